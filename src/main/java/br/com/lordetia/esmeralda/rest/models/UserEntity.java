package br.com.lordetia.esmeralda.rest.models;

/**
 * A user of a team member, as sent in the team member list and stored in the users table. The
 * field names follow the table columns in camelCase, because TMUser reads the rows back by
 * reflection, and the boolean fields are also read by name for the OS shortcuts.
 */
public class UserEntity {
    private int id;
    private int teamId;
    private boolean canReviewServiceOrder;
    private boolean canWaitForClient;

    public UserEntity() {
    }

    public int getId() {
        return id;
    }

    public int getTeamId() {
        return teamId;
    }

    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    public boolean canReviewServiceOrder() {
        return canReviewServiceOrder;
    }

    public boolean canWaitForClient() {
        return canWaitForClient;
    }
}
