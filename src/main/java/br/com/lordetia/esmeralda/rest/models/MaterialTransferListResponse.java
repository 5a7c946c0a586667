package br.com.lordetia.esmeralda.rest.models;

import java.util.List;

import lombok.Getter;

/**
 * Material transfers (repasses) of the employee. Dates are "yyyy-MM-dd HH:mm:ss" texts; a
 * signature date is null or empty while that side has not signed. status 1 is pending, 2
 * effective and 3 cancelled.
 */
@Getter
public class MaterialTransferListResponse extends Ack {
    private List<Transfer> transfers;

    @Getter
    public static class Transfer {
        private int id;
        private int status;
        private String requestDate;
        private String senderName;
        private String receiverName;
        private String senderSignatureDate;
        private String receiverSignatureDate;
        /**
         * Whether the logged-in user still has to sign as sender, or as receiver.
         */
        private boolean senderCanSign;
        private boolean receiverCanSign;
        private List<Material> materials;
    }

    @Getter
    public static class Material {
        private String name;
        private float quantity;
    }
}
