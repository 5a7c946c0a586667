package br.com.lordetia.esmeralda.events;

/**
 * Asks the navigation service to open a remote support socket for a user in a room.
 */
public class CreateSocket {
    private final String userId;
    private final String roomId;

    public CreateSocket(String userId, String roomId) {
        this.userId = userId;
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public String getRoomId() {
        return roomId;
    }
}
