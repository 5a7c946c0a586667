/*
 * Callback contract for reporting main-data changes, optionally flagging an already-refreshed
 * view.
 */
package br.com.lordetia.esmeralda.temp_rory.os.interfaces;

public interface ActivityCommunicator {
    void notifyMainDataChange(boolean viewHasBeenRefreshed);

    void notifyMainDataChange();
}
