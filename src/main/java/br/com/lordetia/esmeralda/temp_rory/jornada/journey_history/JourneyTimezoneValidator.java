/*
 * Reports whether a string exactly matches a time zone ID known to the runtime; null gives false.
 */
package br.com.lordetia.esmeralda.temp_rory.jornada.journey_history;

import java.util.Arrays;
import java.util.TimeZone;

public final class JourneyTimezoneValidator {

    private JourneyTimezoneValidator() {
    }

    public static boolean isValidIanaTimezone(String timezone) {
        return timezone != null && Arrays.asList(TimeZone.getAvailableIDs()).contains(timezone);
    }
}
