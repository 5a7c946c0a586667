package br.com.lordetia.esmeralda.events;

/**
 * The first location fix since the app started was acquired.
 */
public class FirstPositionAcquired {
}
