/*
 * Creates Retrofit RestAdapter builders with logging off, the given endpoint and a Gson converter.
 * The converter's single adapter is registered for both Boolean and boolean, so boxed and
 * primitive fields alike accept booleans sent as JSON booleans, numbers or strings.
 */
package br.com.lordetia.esmeralda.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class ServiceGenerator {

    private ServiceGenerator() {
    }

    /**
     * Writes booleans as JSON true/false, never as numbers; only reading accepts the numeric and
     * string forms.
     */
    private static final TypeAdapter<Boolean> booleanAsIntAdapter = new TypeAdapter<Boolean>() {
        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            if (value == null) {
                out.nullValue();
            }
            else {
                out.value(value);
            }
        }
        @Override
        public Boolean read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            switch (token) {
                case BOOLEAN:
                    return in.nextBoolean();
                case NULL:
                    in.nextNull();
                    return null;
                case NUMBER:
                    // Any nonzero integer is true: 0 gives false, 1 or 2 give true; nextInt throws
                    // for a non-integer such as 1.5.
                    return in.nextInt() != 0;
                case STRING:
                    // Only the exact string "1" is true; "true", "0" or "yes" all read as false.
                    return in.nextString().equals("1");
                default:
                    throw new IllegalStateException("Expected BOOLEAN or NUMBER but was " + token);
            }
        }
    };

    public static RestAdapter.Builder createBuilder(String baseUrl) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Boolean.class, booleanAsIntAdapter)
                .registerTypeAdapter(boolean.class, booleanAsIntAdapter)
                .create();

        return new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(baseUrl)
                .setConverter(new GsonConverter(gson));
    }
}
