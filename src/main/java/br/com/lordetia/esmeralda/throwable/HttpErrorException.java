/*
 * Unchecked exception that wraps an Error model, takes the model's message as its own message and
 * returns the model through getError.
 */
package br.com.lordetia.esmeralda.throwable;

import br.com.lordetia.esmeralda.rest.models.Error;

public class HttpErrorException extends RuntimeException {

    private Error error;

    public HttpErrorException(Error error) {
        super(error.message);

        this.error = error;
    }

    public Error getError() {
        return error;
    }
}
