/*
 * Base for webservice calls that turns a Retrofit interface into a working service object.
 * generateService finds that interface by walking the subclass's generic superclass chain. It then
 * builds a Retrofit adapter on the client's endpoint and OkHttp client. It also installs an error
 * handler that maps Retrofit failures to an HttpErrorException with a user-facing message.
 * Subclasses call generateService inside send, and can override createClient to change timeouts.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;
import android.util.Log;

import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.rest.Client;
import br.com.lordetia.esmeralda.rest.ServiceGenerator;
import br.com.lordetia.esmeralda.rest.models.Error;
import br.com.lordetia.esmeralda.throwable.HttpErrorException;

import com.squareup.okhttp.OkHttpClient;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import retrofit.RetrofitError;
import retrofit.client.OkClient;

@SuppressWarnings("unused")
public class Request<S, T extends Client> {

    protected T client;

    public Request(T client) {
        this.client = client;
    }

    protected S generateService(Context context) {
        return generateService(context, "");
    }

    /**
     * The generic superclass is checked first, then the search repeats on the raw superclass, so
     * the nearest declared service interface wins. The method returns null when nothing is found
     * up to the top of the chain.
     */
    private Type getInterface(Class clazz) {
        if (clazz == null) return null;
        Type superClassType = getInterface(clazz.getGenericSuperclass());
        if (superClassType != null) return superClassType;
        return getInterface(clazz.getSuperclass());
    }

    private Type getInterface(Type superClassType) {
        if (superClassType == null) return null;
        if (superClassType instanceof ParameterizedType) {
            // Only the first type argument that is an interface is used. For example, Provision's
            // argument prints as "interface ...Provision$Service" and is returned at once.
            for (Type actualType : ((ParameterizedType) superClassType).getActualTypeArguments()) {
                String actualTypeString = actualType.toString();
                if(actualTypeString.startsWith("interface")){
                    return actualType;
                } else if(actualTypeString.contains("$")){
                    Class actualTypeClass;
                    boolean isInterface;
                    try {
                        int index = actualTypeString.indexOf("<");
                        if(index != -1) actualTypeString = actualTypeString.substring(0, index);
                        actualTypeClass = Class.forName(actualTypeString);
                        isInterface = actualTypeClass.isInterface();
                    } catch (ClassNotFoundException e) {
                        // A name that cannot be loaded stops service creation instead of being
                        // skipped.
                        throw new RuntimeException(e);
                    }
                    if(isInterface) return actualTypeClass;
                }
            }
        }
        return null;
    }

    protected S generateService(final Context context, String params) {
        // The search starts from the runtime class, so the interface comes from the concrete
        // subclass.
        Type type = getInterface(getClass());
        if (type == null) {
            throw new RuntimeException("Interface não encontrada na classe " + getClass().getName());
        } else {
            Class aClass = (Class) type;
            return (S) ServiceGenerator
                    .createBuilder(client.createEndpoint(params))
                    .setClient(new OkClient(createClient(context)))
                    .setErrorHandler(cause -> {
                        Log.d("KAI", "" + cause.getMessage() + " - " + cause.getCause());
                        Error error = new Error();
                        error.message = "Um erro inesperado ocorreu.";
                        HttpErrorException result;
                        if (cause.getKind() == RetrofitError.Kind.NETWORK) {
                                // Timeout is checked before connectivity, so a timeout is reported
                                // as a timeout even when the device is also offline.
                                if ("timeout".equals(cause.getMessage()) || cause.getCause() instanceof SocketTimeoutException) {
                                    error.message = "Timeout de comunicação.";
                            } else if (!Device.checkInternetConnection(context)) {
                                error.message = "Erro de rede. Verifique sua conexão com a internet.";
                            } else if (cause.getCause() instanceof ConnectException) {
                                error.message = "Falha de conexão com o servidor.";
                            }
                        } else if (cause.getKind() == RetrofitError.Kind.HTTP) {
                            // For HTTP errors, the server's Error body is used when it parses and
                            // has a message, and otherwise the generic message stays. The status
                            // code is set in both cases.
                            try {
                                Error oerror = (Error) cause.getBodyAs(Error.class);
                                if (oerror.message != null) {
                                    error = oerror;
                                }
                            } catch (Exception e) {
                            }
                            error.status = cause.getResponse().getStatus();
                        }
                        // Conversion and unexpected errors reach this point with the generic
                        // message and no status set here.
                        result = new HttpErrorException(error);
                        return result;
                    })
                    .build()
                    .create(aClass);
        }
    }

    protected OkHttpClient createClient(Context context) {
        return client.createClient(context);
    }
}
