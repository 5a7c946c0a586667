/*
 * Holds a generic callback interface that receives one value of type T.
 */
package br.com.lordetia.esmeralda.utils;

public class Helpers {

    public interface GenericCallback<T> {
        void callback(T value);
    }
}
