package br.com.lordetia.esmeralda.rest.models;

import android.content.Context;

import br.com.lordetia.esmeralda.utils.DateTimeUtils;

/**
 * Access token of a user for the web portal. The server sends token, login and expiresIn (in
 * seconds); userId and the absolute expirationTime (in ms) are set by the app.
 */
public class UserTokenEntity {
    private int userId;
    private String token;
    private String login;
    private int expiresIn;
    private long expirationTime;

    public UserTokenEntity(int userId, String token, String login, long expirationTime) {
        this.userId = userId;
        this.token = token;
        this.login = login;
        this.expirationTime = expirationTime;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getLogin() {
        return login;
    }

    /**
     * Lifetime in seconds, as sent by the server.
     */
    public int expiresIn() {
        return expiresIn;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public boolean isExpired(Context context) {
        return DateTimeUtils.now(context) >= expirationTime;
    }
}
