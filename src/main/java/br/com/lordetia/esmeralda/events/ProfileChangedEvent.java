package br.com.lordetia.esmeralda.events;

/**
 * The stored journey profiles changed.
 */
public class ProfileChangedEvent {
}
