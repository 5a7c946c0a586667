// Stand-in for the input-mask-android library (com.redmadrobot:input-mask-android), which no
// registry serves: only the members this app calls.
package com.redmadrobot.inputmask.model;

/**
 * A custom mask character: inside [] of a format, character stands for any one character of
 * characterSet, mandatory unless isOptional.
 */
public class Notation {
    private final char character;
    private final String characterSet;
    private final boolean isOptional;

    public Notation(char character, String characterSet, boolean isOptional) {
        this.character = character;
        this.characterSet = characterSet;
        this.isOptional = isOptional;
    }

    public char getCharacter() {
        return character;
    }

    public String getCharacterSet() {
        return characterSet;
    }

    public boolean isOptional() {
        return isOptional;
    }
}
