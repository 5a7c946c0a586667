/*
 * Opens external apps: a store listing, a portal link carrying the user's token, and a named
 * browser package with a dialog fallback. launchEsmeraldaUrl first checks connectivity, then asks
 * getUserToken for a token. getUserToken reuses a stored unexpired token, or else requests one
 * behind a progress dialog and stores it. The private UserTokenListener carries either outcome
 * back, and both outcomes open a URL through launchChrome.
 */
package br.com.lordetia.esmeralda.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.com.lordetia.esmeralda.data.TMUser;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.UserTokenEntity;
import br.com.lordetia.esmeralda.rest.requests.UserToken;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

public class IntentUtils {

    /**
     * Tries the store-app scheme first, then the web page. Returns true once an activity starts
     * and false if neither resolves.
     */
    public static boolean openPlayStore(Context context, String applicationId) {
        String webBaseUri = "https://play.google.com/store/apps/details?id=";
        String storeBaseUri = "market://details?id=";

        String[] intentUris = {storeBaseUri, webBaseUri};

        for (String baseUri : intentUris) {
            try {
                Uri uri = Uri.parse(baseUri + applicationId);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK lets the start succeed from a context that is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException exception) {
                // Try another store URI
                continue;
            }
        }

        return false;
    }

    public static void launchEsmeraldaUrl(Context context, int osId, String path) {
        boolean isConnected = Device.checkInternetConnection(context);
        // The retry button calls this method again with the same arguments, so the connectivity
        // check repeats until the user cancels.
        if (!isConnected) {

            String title = "Conexão";
            String message = "Sem conexão com a internet." +
                    " Favor se conecte à internet e tente novamente.";

            new CustomDialogBuilder(context).create(title, message,
                    "Tentar Novamente",
                    (dialog, which) -> IntentUtils.launchEsmeraldaUrl(context, osId, path),
                    "Cancelar",
                    null);

            return;
        }

        getUserToken(context, osId, new UserTokenListener() {
            @Override
            public void onTokenRefreshed(UserTokenEntity token) {
                String baseUri = "https://portal.example";
                String authRoute = "auth";
                String usernameParam = "u";
                String tokenParam = "t";
                String redirectParam = "redirect";

                // Uri.Builder encodes login, token and redirect path as query values.
                Uri.Builder uriBuilder = Uri.parse(baseUri).buildUpon()
                        .appendPath(authRoute)
                        .appendQueryParameter(usernameParam, token.getLogin())
                        .appendQueryParameter(tokenParam, token.getToken())
                        .appendQueryParameter(redirectParam, path);

                String authenticatedUrl = uriBuilder.build().toString();
                IntentUtils.launchChrome(context, authenticatedUrl);
            }

            @Override
            public void onTokenFailure() {
                // Appends the path directly to the base address, without the login and token
                // parameters.
                String failedUrl = "https://portal.example" + path;
                IntentUtils.launchChrome(context, failedUrl);
            }
        });
    }

    /**
     * Calls the listener synchronously when a stored token is still valid. Otherwise it sends a
     * UserToken request and answers from its callbacks, dismissing the progress dialog on both
     * paths.
     */
    private static void getUserToken(Context context, int osId, UserTokenListener listener) {
        int userId = osId;
        UserTokenEntity entity = TMUser.getToken(context, userId);

        if (entity != null && !entity.isExpired(context)) {
            listener.onTokenRefreshed(entity);
            return;
        }

        String message = "Autenticando...";
        Dialog dialog = CustomDialogBuilder.progressDialog(context, message);

        RequestManager requestManager = RequestManager.getInstance(context);
        requestManager.send(new UserToken(context, osId) {
            @Override
            public void onPost(Context context, RequestManager.TaskInfo taskInfo) {
                dialog.dismiss();

                UserTokenEntity entity = getUserToken();
                // Stores the new token before notifying, so the next call can reuse it without a
                // request.
                TMUser.updateToken(context, entity);

                listener.onTokenRefreshed(entity);
            }

            @Override
            public void onFailure(Context context, RequestManager.TaskInfo taskInfo) {
                dialog.dismiss();
                listener.onTokenFailure();
            }

        }, null);
    }

    /**
     * Targets the browser package on a copy of the intent and keeps the original untargeted. If
     * that package cannot be found, a dialog offers to install it through openPlayStore or to open
     * the URL with the default handler.
     */
    public static void launchChrome(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            Intent chromeIntent = new Intent(intent);
            chromeIntent.setPackage("com.android.chrome");
            context.startActivity(chromeIntent);

        } catch (ActivityNotFoundException exception) {

            String title = "Navegador";
            String message = "Não foi possível abrir o Google Chrome." +
                    " É recomendado utilizar o Google Chrome como navegador padrão" +
                    " para que todas as funcionalidades do Cristal estejam corretas.";

            new CustomDialogBuilder(context).create(title, message,
                    "Baixar Google Chrome",
                    (dialog, which) -> openPlayStore(context, "com.android.chrome"),
                    "Abrir Navegador Padrão",
                    (dialog, which) -> context.startActivity(intent));

            return;
        }
    }

    private interface UserTokenListener {
        void onTokenRefreshed(UserTokenEntity token);

        void onTokenFailure();
    }

}
