package br.com.lordetia.esmeralda.events;

/**
 * Loading the journey history failed.
 */
public class JourneyHistoryFailed {
}
