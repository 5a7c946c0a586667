/*
 * Request body for moving materials to one receiver. It holds the receiver's code and a list of
 * transfers, where each transfer names one sender and lists the materials taken from that sender
 * by borrowing id and quantity. Callers build Material objects first, group them into Transfer
 * objects, then pass those into the outer constructor. Each constructor stores the lists it is
 * given as references, without copying them, so later changes to those lists show up in this
 * object.
 */
package br.com.lordetia.esmeralda.rest.models;

import java.util.List;

public class CreateMaterialTransferEntity {

    private int receiverColcodigo;
    private List<Transfer> transfers;

    public CreateMaterialTransferEntity(int receiverColcodigo, List<Transfer> transfers) {
        this.receiverColcodigo = receiverColcodigo;
        this.transfers = transfers;
    }

    public int getReceiverColcodigo() {
        return receiverColcodigo;
    }

    public void setReceiverColcodigo(int receiverColcodigo) {
        this.receiverColcodigo = receiverColcodigo;
    }

    public List<Transfer> getTransfers() {
        return transfers;
    }

    public void setTransfers(List<Transfer> transfers) {
        this.transfers = transfers;
    }

    /**
     * One sender's part of the request; several of these can target the same receiver.
     */
    public static class Transfer {

        private int senderColcodigo;
        private List<Material> materials;

        public Transfer(int senderColcodigo, List<Material> materials) {
            this.senderColcodigo = senderColcodigo;
            this.materials = materials;
        }

        public int getSenderColcodigo() {
            return senderColcodigo;
        }

        public void setSenderColcodigo(int senderColcodigo) {
            this.senderColcodigo = senderColcodigo;
        }

        public List<Material> getMaterials() {
            return materials;
        }

        public void setMaterials(List<Material> materials) {
            this.materials = materials;
        }
    }

    /**
     * One borrowed item being passed on, identified by its borrowing id.
     */
    public static class Material {

        private int borrowingId;
        /**
         * Kept as a float, so fractional amounts such as 2.5 can be sent.
         */
        private float quantity;

        public Material(int borrowingId, float quantity) {
            this.borrowingId = borrowingId;
            this.quantity = quantity;
        }

        public int getBorrowingId() {
            return borrowingId;
        }

        public void setBorrowingId(int borrowingId) {
            this.borrowingId = borrowingId;
        }

        public float getQuantity() {
            return quantity;
        }

        public void setQuantity(float quantity) {
            this.quantity = quantity;
        }
    }
}
