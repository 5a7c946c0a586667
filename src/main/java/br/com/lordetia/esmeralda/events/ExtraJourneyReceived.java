package br.com.lordetia.esmeralda.events;

import br.com.lordetia.esmeralda.gcm.models.ExtraJourney;

/**
 * An extra journey (terceiro turno) was granted to some team members.
 */
public class ExtraJourneyReceived {
    private final ExtraJourney extraJourney;

    public ExtraJourneyReceived(ExtraJourney extraJourney) {
        this.extraJourney = extraJourney;
    }

    public ExtraJourney getExtraJourney() {
        return extraJourney;
    }
}
