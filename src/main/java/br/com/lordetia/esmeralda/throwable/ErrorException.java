/*
 * Unchecked exception that carries only a message; PermissionNotGrantedException builds on it.
 */
package br.com.lordetia.esmeralda.throwable;

public class ErrorException extends RuntimeException {

    public ErrorException(String message) {
        super(message);
    }
}
