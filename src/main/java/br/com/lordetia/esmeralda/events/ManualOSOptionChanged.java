package br.com.lordetia.esmeralda.events;

/**
 * Whether the user may create manual OSs, as received on authentication.
 */
public class ManualOSOptionChanged {
    private final boolean enabled;

    public ManualOSOptionChanged(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
