/*
 * Fetches an access token for one user from the token endpoint. It stamps the token with that
 * user's id and an absolute expiry time, which getUserToken returns after send has run.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.UserTokenEntity;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import retrofit.http.GET;
import retrofit.http.Path;

public class UserToken extends EsmeraldaWebserviceRequest<UserToken.Service> implements NormalRequest {

    private int userId;
    private UserTokenEntity token;

    public UserToken (Context context, int userId) {
        super(context);
        this.userId = userId;
    }

    public UserTokenEntity getUserToken() {
        // Returns null until send has completed.
        return token;
    }

    @Override
    public boolean send (Context context, RequestManager.TaskInfo taskInfo, RequestManager.DirectRequest directRequest) {
        token = generateService(context).get(userId);
        token.setUserId(userId);
        // Converts the relative lifetime in seconds to an absolute millisecond time, so expiresIn
        // 3600 gives now plus 3,600,000.
        long expirationTime = DateTimeUtils.now(context) + token.expiresIn() * 1000L;
        token.setExpirationTime(expirationTime);

        return true;
    }

    @Override
    public String description () {
        return null;
    }

    protected interface Service {
        @GET("/token/{userId}")
        UserTokenEntity get (@Path("userId") int userId);
    }
}
