/*
 * Reply with one edition request's id, status, and the ack fields.
 */
package br.com.lordetia.esmeralda.rest.models;

import lombok.Getter;

public final class JourneyEditionRequestEntity extends Ack
{
    @Getter
    private int id;
    @Getter
    private int status;
}
