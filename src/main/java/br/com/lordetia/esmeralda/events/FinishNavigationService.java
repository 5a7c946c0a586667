package br.com.lordetia.esmeralda.events;

/**
 * Asks the navigation service to stop.
 */
public class FinishNavigationService {
}
