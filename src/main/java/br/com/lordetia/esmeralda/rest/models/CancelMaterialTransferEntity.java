package br.com.lordetia.esmeralda.rest.models;

/**
 * Request body to cancel a material transfer.
 */
public class CancelMaterialTransferEntity {
    private int materialTransferId;

    public CancelMaterialTransferEntity(int materialTransferId) {
        this.materialTransferId = materialTransferId;
    }
}
