/*
 * Reacts to a REST error message: only when it equals AUTH_FAILED exactly and
 * TMCredentials.isSet(context) is true does it post ClearAppData(false) on MyApplication.bus; a
 * null or any other message does nothing.
 */
package br.com.lordetia.esmeralda.rest;

import android.content.Context;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.events.ClearAppData;

public class ErrorHandler {
    private static final String TAG = ErrorHandler.class.getName();

    public static final String AUTH_FAILED = "Authentication failed";

    public static void AckError(Context context, String errorMessage) {
        if (errorMessage != null &&
                errorMessage.equals(AUTH_FAILED) &&
                TMCredentials.isSet(context)) {
            MyApplication.bus.post(new ClearAppData(false));
        }
    }
}
