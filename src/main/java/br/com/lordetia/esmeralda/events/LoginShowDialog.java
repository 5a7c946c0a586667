package br.com.lordetia.esmeralda.events;

/**
 * A message of the login attempt to be shown in a dialog.
 */
public class LoginShowDialog {
    private String title;
    private String message;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
