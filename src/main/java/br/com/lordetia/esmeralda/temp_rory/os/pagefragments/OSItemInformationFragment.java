/*
 * Shows a fixed instruction text asking the user to fill in the needed fields before pending or
 * finishing the order. The page holds no data, so refreshView does nothing.
 */
package br.com.lordetia.esmeralda.temp_rory.os.pagefragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.temp_rory.os.Utils;

public class OSItemInformationFragment extends OSItemFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView header = new TextView(getActivity());
        header.setTextAppearance(getActivity(), R.style.ChildText);
        header.setText("Para pendenciar ou finalizar a OS, favor preencher os campos necessários de acordo com o que foi realizado.");
        // 8 dp is converted to pixels for the current screen and applied to the left and right
        // sides only.
        int padding = Utils.dp2pixels(getActivity(), 8);
        header.setPadding(padding, 0, padding, 0);
        return header;
    }

    @Override
    public void refreshView() {

    }
}
