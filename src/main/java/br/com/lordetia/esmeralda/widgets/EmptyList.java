/*
 * Inflates a layout holding one text view into this ConstraintLayout and shows an optional message
 * from the XML text attribute; setText can replace it later, in upper case.
 */
package br.com.lordetia.esmeralda.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import br.com.lordetia.esmeralda.R;

public class EmptyList extends ConstraintLayout {
    private TextView mText;

    public EmptyList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_empty_list, this);
        mText = findViewById(R.id.empty_list_text);

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.EmptyList);
        String text = styledAttributes.getString(R.styleable.EmptyList_text);
        styledAttributes.recycle();
        // A missing text attribute leaves the inflated layout's own text in place.
        if (text != null) {
            setText(text);
        }
    }

    public void setText(String text) {
        // Upper-casing uses the default locale; callers must pass non-null text.
        mText.setText(text.toUpperCase());
    }
}
