package br.com.lordetia.esmeralda.slidingmenu;

/**
 * One entry of the navigation drawer: its title and the drawable resource of its icon.
 */
public class NavDrawerItem {
    private String title;
    private int icon;

    public NavDrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
