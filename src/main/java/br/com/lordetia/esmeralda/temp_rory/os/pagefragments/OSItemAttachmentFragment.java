/*
 * Shows the service order's attachments in a list and opens a tapped one in another app.
 * onCreateView inflates the list and wires the click handler. refreshView replaces the adapter
 * with the order's current attachment list, so it needs mListView, which onCreateView sets.
 */
package br.com.lordetia.esmeralda.temp_rory.os.pagefragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.temp_rory.os.adapters.AttachmentListAdapter;
import br.com.lordetia.esmeralda.temp_rory.os.info.AttachmentData;
import br.com.lordetia.esmeralda.utils.FileUtils;

import java.io.File;
import java.util.List;

public class OSItemAttachmentFragment extends OSItemFragment {
    private static final String TAG = "OSItemAttachmentFragment";

    private List<AttachmentData> attachmentList;
    private ListView mListView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.template_list, container, false);
        mListView = rootView.findViewById(R.id.list);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            AttachmentData data = (AttachmentData) parent.getItemAtPosition(position);
            File file = data.getFile(getActivity());
            // A missing file, or one whose length differs from the expected size, counts as not
            // yet downloaded, so a partly written file is not opened.
            if (!file.exists() || file.length() != data.getFileSize()) {
                Toast.makeText(getActivity(), "Arquivo ainda não foi baixado.", Toast.LENGTH_LONG).show();
                return;
            } else {
                // The file is passed as a provider URI, and the read-permission flag lets the
                // receiving app read it.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        FileUtils.getInternalFileProviderUri(requireActivity(), file));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // startActivity runs only when Device.canStartActivity accepts the intent;
                // otherwise a toast explains that no app can open the file.
                if (Device.canStartActivity(requireActivity(), intent)) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "Não há aplicativo disponível " +
                            "para abrir esse tipo de arquivo.", Toast.LENGTH_LONG).show();
                }
            }
        });

        return rootView;
    }

    @Override
    public void refreshView() {
        attachmentList = getServiceOrder().getAttachmentList();
        // A new adapter is built on each refresh, so the list always reflects the latest
        // attachment list.
        AttachmentListAdapter adapter = new AttachmentListAdapter(attachmentList);
        mListView.setAdapter(adapter);
    }
}
