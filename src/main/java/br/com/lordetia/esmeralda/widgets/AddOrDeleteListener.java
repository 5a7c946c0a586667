package br.com.lordetia.esmeralda.widgets;

/**
 * Told when an AddOrDeleteButton enters or leaves delete mode; read the new mode from
 * AddOrDeleteButton.isDeleteActivated().
 */
public interface AddOrDeleteListener {
    void onDeleteButtonChange();
}
