package br.com.lordetia.esmeralda.gson;

import com.google.gson.Gson;

public class GsonUtils {

    private static final String TAG = GsonUtils.class.getName();

    //******************************************************************************************************************
    //*    PUBLIC METHODS
    //******************************************************************************************************************
    public static String object2json(Object o) {
        // Serializes by the runtime class of o, so subclass fields are written too; o must not be
        // null because getClass() is called on it.
        return new Gson().toJson( o, o.getClass() );
    }

    /**
     * Returns null when the class cannot be loaded or parsing throws; the error is only printed.
     */
    public static Object json2Object(String json, String className) {
        try {
            Class<?> clazz = Class.forName( className );
            return json2Object( json, clazz );
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> T json2Object(String json, Class<T> clazz) {
        return new Gson().fromJson( json, clazz );
    }
}
