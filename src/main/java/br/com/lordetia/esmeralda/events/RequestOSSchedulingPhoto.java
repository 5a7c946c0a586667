package br.com.lordetia.esmeralda.events;

/**
 * Asks the OS screen to open its photo tab, where the scheduling photo is taken.
 */
public class RequestOSSchedulingPhoto {
}
