/*
 * Callback contract telling a fragment its data changed, and whether its view was already
 * refreshed.
 */
package br.com.lordetia.esmeralda.temp_rory.os.interfaces;

public interface FragmentCommunicator {
    void notifyDataChange(boolean viewHasBeenRefreshed);
}
