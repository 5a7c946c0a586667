package br.com.lordetia.esmeralda.events;

import br.com.lordetia.esmeralda.rest.models.MessageBroadcastEntity;

/**
 * A message (comunicado) that the user has not seen yet arrived.
 */
public class MessageReceived {
    private final MessageBroadcastEntity messageItem;

    public MessageReceived(MessageBroadcastEntity messageItem) {
        this.messageItem = messageItem;
    }

    public MessageBroadcastEntity getMessageItem() {
        return messageItem;
    }
}
