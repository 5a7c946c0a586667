/*
 * Extends the AppCompat autocomplete text view with the three standard view constructors, and
 * widens performFiltering from protected to public so code outside the view can start filtering
 * for a given text and key code.
 */
package br.com.lordetia.esmeralda.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public CustomAutoCompleteTextView(Context context) {
        super(context);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void performFiltering(CharSequence text, int keyCode) {
        super.performFiltering(text, keyCode);
    }
}
