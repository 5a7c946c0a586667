package br.com.lordetia.esmeralda.gcm.models;

import java.util.List;

/**
 * Early journey release sent by a push message: the ids of the team members allowed to start
 * their journey early.
 */
public class EarlyJourney {
    private List<String> members;

    public EarlyJourney(List<String> members) {
        this.members = members;
    }

    public List<String> getMembers() {
        return members;
    }
}
