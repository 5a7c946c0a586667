package br.com.lordetia.esmeralda.rest.models;

/**
 * Request body to sign a material transfer.
 */
public class SignMaterialTransferEntity {
    private int materialTransferId;

    public SignMaterialTransferEntity(int materialTransferId) {
        this.materialTransferId = materialTransferId;
    }
}
