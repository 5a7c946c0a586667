/*
 * Public-field holder for an error reply: status number, message, untyped error payload.
 */
package br.com.lordetia.esmeralda.rest.models;

public class Error {
    public int status;
    public String message;
    public Object error;
}
