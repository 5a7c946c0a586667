package br.com.lordetia.esmeralda.events;

import br.com.lordetia.esmeralda.gcm.models.EarlyJourney;

/**
 * An early journey release arrived for some team members.
 */
public class EarlyJourneyReceived {
    private final EarlyJourney earlyJourney;

    public EarlyJourneyReceived(EarlyJourney earlyJourney) {
        this.earlyJourney = earlyJourney;
    }

    public EarlyJourney getEarlyJourney() {
        return earlyJourney;
    }
}
