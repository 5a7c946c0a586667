package br.com.lordetia.esmeralda.temp_rory.os.inputfilters;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts a decimal number with an optional leading minus sign, at most digitsBefore digits before
 * the '.' and at most digitsAfter digits after it (no '.' at all when digitsAfter is 0). An edit
 * whose result would not match is rejected whole and the text stays as it was.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private final Pattern pattern;

    public DecimalDigitsInputFilter(int digitsBefore, int digitsAfter) {
        String decimals = digitsAfter > 0 ? "(\\.[0-9]{0," + digitsAfter + "})?" : "";
        // Partial values such as "-", "12." or ".5" must pass, since the user types them on the way
        // to a complete number.
        pattern = Pattern.compile("-?[0-9]{0," + digitsBefore + "}" + decimals);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());

        if (pattern.matcher(result).matches()) {
            // null keeps the edit as typed.
            return null;
        }

        // An edit that leaves an invalid value (e.g. removing the '.' of a long number, or typing
        // over a selection) keeps the text it would have replaced.
        return dest.subSequence(dstart, dend);
    }
}
