package br.com.lordetia.esmeralda.events;

/**
 * The selected tab of the team member screen changed. title is the title of the tab now shown.
 */
public class JourneyTeamMemberTabChanged {
    private final String title;

    public JourneyTeamMemberTabChanged(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
