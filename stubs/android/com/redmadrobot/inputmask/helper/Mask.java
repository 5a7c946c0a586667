// Stand-in for the input-mask-android library (com.redmadrobot:input-mask-android), which no
// registry serves: only the members this app calls.
package com.redmadrobot.inputmask.helper;

import com.redmadrobot.inputmask.model.Notation;

import java.util.ArrayList;
import java.util.List;

/**
 * A compiled mask format. Format syntax, as in the library:
 * <ul>
 * <li>[] holds value characters: 0 a digit, 9 an optional digit, A a letter, a an optional letter,
 * _ a letter or digit, - an optional letter or digit, or the character of a custom Notation.
 * Value characters go to the text and to the extracted value.</li>
 * <li>{} holds fixed characters, written to the text and to the extracted value.</li>
 * <li>Any other character is a separator, written to the text only. A backslash escapes the next
 * character outside [].</li>
 * </ul>
 * Example: "[000].[000]-[00]" turns "12345678" into "123.456.78" with the value "12345678".
 */
public class Mask {
    private static final int FREE = 0;
    private static final int FIXED = 1;
    private static final int VALUE = 2;

    private static final class State {
        final int kind;
        final char character;
        final boolean optional;
        // For VALUE: 'd' digit, 'l' letter, 'x' letter or digit, 'c' custom characterSet.
        final char type;
        final String characterSet;

        State(int kind, char character, boolean optional, char type, String characterSet) {
            this.kind = kind;
            this.character = character;
            this.optional = optional;
            this.type = type;
            this.characterSet = characterSet;
        }

        boolean accepts(char c) {
            switch (type) {
                case 'd':
                    return Character.isDigit(c);
                case 'l':
                    return Character.isLetter(c);
                case 'x':
                    return Character.isLetterOrDigit(c);
                default:
                    return characterSet.indexOf(c) >= 0;
            }
        }
    }

    /**
     * The outcome of applying the mask to a text.
     */
    public static final class Result {
        private final String formattedText;
        private final int caretPosition;
        private final String extractedValue;
        private final int affinity;
        private final boolean complete;

        Result(String formattedText, int caretPosition, String extractedValue, int affinity, boolean complete) {
            this.formattedText = formattedText;
            this.caretPosition = caretPosition;
            this.extractedValue = extractedValue;
            this.affinity = affinity;
            this.complete = complete;
        }

        public String getFormattedText() {
            return formattedText;
        }

        public int getCaretPosition() {
            return caretPosition;
        }

        public String getExtractedValue() {
            return extractedValue;
        }

        public int getAffinity() {
            return affinity;
        }

        /**
         * True when no mandatory character of the mask is left unfilled.
         */
        public boolean isComplete() {
            return complete;
        }
    }

    private final List<State> states;

    public Mask(String format, List<Notation> customNotations) {
        states = compile(format, customNotations);
    }

    private static List<State> compile(String format, List<Notation> customNotations) {
        List<State> states = new ArrayList<>();
        boolean inValue = false;
        boolean inFixed = false;
        boolean escaped = false;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (inValue) {
                if (c == ']') {
                    inValue = false;
                } else {
                    states.add(valueState(c, customNotations, format));
                }
            } else if (escaped) {
                states.add(new State(inFixed ? FIXED : FREE, c, false, ' ', null));
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (inFixed) {
                if (c == '}') {
                    inFixed = false;
                } else {
                    states.add(new State(FIXED, c, false, ' ', null));
                }
            } else if (c == '[') {
                inValue = true;
            } else if (c == '{') {
                inFixed = true;
            } else {
                states.add(new State(FREE, c, false, ' ', null));
            }
        }
        if (inValue || inFixed) {
            throw new IllegalArgumentException("Unclosed block in mask format: " + format);
        }
        return states;
    }

    private static State valueState(char c, List<Notation> customNotations, String format) {
        switch (c) {
            case '0':
                return new State(VALUE, c, false, 'd', null);
            case '9':
                return new State(VALUE, c, true, 'd', null);
            case 'A':
                return new State(VALUE, c, false, 'l', null);
            case 'a':
                return new State(VALUE, c, true, 'l', null);
            case '_':
                return new State(VALUE, c, false, 'x', null);
            case '-':
                return new State(VALUE, c, true, 'x', null);
            default:
                if (customNotations != null) {
                    for (Notation notation : customNotations) {
                        if (notation.getCharacter() == c) {
                            return new State(VALUE, c, notation.isOptional(), 'c', notation.getCharacterSet());
                        }
                    }
                }
                throw new IllegalArgumentException("Unknown character '" + c + "' in mask format: " + format);
        }
    }

    /**
     * Runs the text through the mask.
     *
     * @param caretPosition where the caret is in text; the result says where it goes in the
     *                      formatted text
     * @param deletion      the edit removed characters: separators are not added at the caret
     * @param autocomplete  separators and fixed characters that follow the end of the text are
     *                      added when the caret is at its end
     */
    public Result apply(String text, int caretPosition, boolean deletion, boolean autocomplete) {
        StringBuilder formatted = new StringBuilder();
        StringBuilder extracted = new StringBuilder();
        int affinity = 0;
        int caret = caretPosition;
        int stateIndex = 0;
        int index = 0;

        while (index < text.length()) {
            char c = text.charAt(index);
            boolean insertionAffectsCaret = deletion ? index < caretPosition : index <= caretPosition;
            boolean deletionAffectsCaret = index < caretPosition;

            if (stateIndex >= states.size()) {
                // The mask is full: the rest of the text is dropped.
                if (deletionAffectsCaret) caret--;
                index++;
                affinity--;
                continue;
            }

            State state = states.get(stateIndex);
            if (state.kind == VALUE) {
                if (state.accepts(c)) {
                    formatted.append(c);
                    extracted.append(c);
                    stateIndex++;
                    index++;
                    affinity++;
                } else if (state.optional) {
                    // The optional place stays empty and the character is tried on the next one.
                    stateIndex++;
                    affinity--;
                } else {
                    if (deletionAffectsCaret) caret--;
                    index++;
                    affinity--;
                }
            } else {
                formatted.append(state.character);
                if (state.kind == FIXED) extracted.append(state.character);
                stateIndex++;
                if (c == state.character) {
                    index++;
                    affinity++;
                } else {
                    if (insertionAffectsCaret) caret++;
                    affinity--;
                }
            }
        }

        boolean caretAtEnd = deletion ? index < caretPosition : index <= caretPosition;
        if (autocomplete && !deletion && caretAtEnd) {
            while (stateIndex < states.size() && states.get(stateIndex).kind != VALUE) {
                State state = states.get(stateIndex);
                formatted.append(state.character);
                if (state.kind == FIXED) extracted.append(state.character);
                caret++;
                stateIndex++;
            }
        }

        caret = Math.max(0, Math.min(caret, formatted.length()));
        return new Result(formatted.toString(), caret, extracted.toString(), affinity,
                noMandatoryCharactersLeft(stateIndex));
    }

    private boolean noMandatoryCharactersLeft(int stateIndex) {
        for (int i = stateIndex; i < states.size(); i++) {
            State state = states.get(i);
            if (state.kind == FIXED || (state.kind == VALUE && !state.optional)) {
                return false;
            }
        }
        return true;
    }
}
