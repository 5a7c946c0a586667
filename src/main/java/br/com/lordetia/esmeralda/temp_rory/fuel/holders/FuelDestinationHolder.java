/*
 * Holds one row of a destination list and fills it from a FuelDestinationItem. The constructor
 * looks up the subviews once and tags both the row and its trash icon with this holder. A click
 * listener can therefore recover the holder, and through getDestination its item, from the clicked
 * view. bindDestination then sets the address, letter and connector lines from the row's position
 * and the hint flag.
 */
package br.com.lordetia.esmeralda.temp_rory.fuel.holders;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.temp_rory.fuel.FuelDestinationItem;

import java.util.List;

public class FuelDestinationHolder extends RecyclerView.ViewHolder {

    /**
     * When true, bindDestination never makes the trash icon visible.
     */
    private final boolean isDefined;
    public final View mItemView;
    private final TextView address;
    public final TextView gridLetter;
    public final View upperGridLine;
    public final View lowerGridLine;
    public final ImageView gridIcon;
    public final ImageView trash;
    private Context context;

    private FuelDestinationItem destination;

    public FuelDestinationHolder(Context context, View itemView, boolean isDefined) {
        super(itemView);
        this.context = context;
        this.isDefined = isDefined;
        mItemView = itemView;

        address = (TextView) mItemView.findViewById(R.id.destination_address);
        gridLetter = (TextView) mItemView.findViewById(R.id.destination_letter);

        upperGridLine = mItemView.findViewById(R.id.upper_grid_line);
        lowerGridLine = mItemView.findViewById(R.id.lower_grid_line);

        gridIcon = (ImageView) mItemView.findViewById(R.id.grid_icon);
        trash = (ImageView) mItemView.findViewById(R.id.trash);

        trash.setTag(this);
        itemView.setTag(this);
    }

    public void bindDestination(List<FuelDestinationItem> mDestinationItems, int position, boolean isHintHolding) {

        // Row letters follow list order: position 0 is "A", position 1 is "B", and positions below
        // 0 or above 25 get an empty string.
        destination = mDestinationItems.get(position);

        address.setText(destination.getAddress());
        gridLetter.setVisibility(View.VISIBLE);
        gridLetter.setText(getLetterForNumber(position));

        // Row 0 is the origin: the address is replaced by a styled "Origem:" label plus the
        // address, it cannot be removed, and no line runs above it.
        if (position == 0) {
            String htmlText = "<font color=#A8CF45><b>Origem:</b></font> " + destination.getAddress();
            address.setText(fromHtml(htmlText));

            trash.setVisibility(View.GONE);

            upperGridLine.setVisibility(View.INVISIBLE);

            // The lower line is shown only when another row follows the origin, so a one-item list
            // shows no lines.
            if (mDestinationItems.size() > 1)
                lowerGridLine.setVisibility(View.VISIBLE);
            else
                lowerGridLine.setVisibility(View.INVISIBLE);

        } else {
            if (!isDefined) trash.setVisibility(View.VISIBLE);
            upperGridLine.setVisibility(View.VISIBLE);
            lowerGridLine.setVisibility(View.VISIBLE);

            // The last row keeps its upper line but drops the lower one, since nothing follows it;
            // a one-item list never reaches here because position 0 takes the branch above.
            if (position == mDestinationItems.size() - 1) {
                upperGridLine.setVisibility(View.VISIBLE);
                lowerGridLine.setVisibility(View.INVISIBLE);
            }
        }

        if (isHintHolding) {
            gridLetter.setVisibility(View.INVISIBLE);
            upperGridLine.setVisibility(View.INVISIBLE);
            lowerGridLine.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the shown text, so for row 0 it includes the "Origem:" prefix added in
     * bindDestination.
     */
    public String getTextViewValue() {
        return address.getText().toString();
    }

    private String getLetterForNumber(int number) {
        // 65 is the character code of 'A', so 2 gives 'C'.
        return (number >= 0 && number < 26) ? String.valueOf((char) (number + 65)) : "";
    }

    public static Spanned fromHtml(String htmlText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(htmlText);
    }

    public FuelDestinationItem getDestination() {
        return destination;
    }
}
