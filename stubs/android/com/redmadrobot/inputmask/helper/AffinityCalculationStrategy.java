// Stand-in for the input-mask-android library (com.redmadrobot:input-mask-android), which no
// registry serves: only the members this app calls.
package com.redmadrobot.inputmask.helper;

/**
 * How MaskedTextChangedListener rates each of its masks against the text to pick the one to
 * apply.
 */
public enum AffinityCalculationStrategy {
    /**
     * The whole text is run through the mask: each character the mask takes counts +1, each one it
     * drops or has to insert counts -1.
     */
    WHOLE_STRING;

    public int calculateAffinityOfMask(Mask mask, String text, int caretPosition, boolean deletion, boolean autocomplete) {
        return mask.apply(text, caretPosition, deletion, autocomplete).getAffinity();
    }
}
