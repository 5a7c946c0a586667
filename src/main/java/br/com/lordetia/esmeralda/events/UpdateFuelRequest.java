package br.com.lordetia.esmeralda.events;

/**
 * The stored fuel requests changed.
 */
public class UpdateFuelRequest {
}
