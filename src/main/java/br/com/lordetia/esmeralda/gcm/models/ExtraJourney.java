package br.com.lordetia.esmeralda.gcm.models;

import java.util.List;

/**
 * Extra journey (terceiro turno) granted by a push message: the period, in ms since the epoch, and
 * the ids of the team members it applies to.
 */
public class ExtraJourney {
    private long startDate;
    private long endDate;
    private List<String> members;

    public ExtraJourney(long startDate, long endDate, List<String> members) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.members = members;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public List<String> getMembers() {
        return members;
    }
}
