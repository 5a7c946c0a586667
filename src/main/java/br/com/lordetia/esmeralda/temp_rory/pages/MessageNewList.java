/*
 * Tab of new messages: it loads the unread list at view creation and prepends each message that
 * arrives as a MessageReceived event on the bus.
 */
package br.com.lordetia.esmeralda.temp_rory.pages;

import br.com.lordetia.esmeralda.data.TMMessageBroadcast;
import br.com.lordetia.esmeralda.events.MessageReceived;
import br.com.lordetia.esmeralda.rest.models.MessageBroadcastEntity;

import com.squareup.otto.Subscribe;

import java.util.List;

public class MessageNewList extends MessageList {

    private static final String TAG = "MessageNewList";

    List<MessageBroadcastEntity> getMessageList() {
        return TMMessageBroadcast.getNewMessage(getActivity());
    }

    @Subscribe
    public void onMessageReceived(MessageReceived event) {
        addItem(event.getMessageItem());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    String getEmptyListText() {
        return "Nenhum Novo Comunicado";
    }
}
