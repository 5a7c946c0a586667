package br.com.lordetia.esmeralda.events;

/**
 * The login attempt finished.
 */
public class LoginPostExecute {
    private boolean authSuccess;

    public boolean isAuthSuccess() {
        return authSuccess;
    }

    public void setAuthSuccess(boolean authSuccess) {
        this.authSuccess = authSuccess;
    }
}
