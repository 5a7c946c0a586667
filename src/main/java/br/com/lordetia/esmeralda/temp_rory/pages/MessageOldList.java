/*
 * Tab of read messages: the list is loaded once when the view is created and has no bus handler,
 * so it does not change while shown.
 */
package br.com.lordetia.esmeralda.temp_rory.pages;

import br.com.lordetia.esmeralda.data.TMMessageBroadcast;
import br.com.lordetia.esmeralda.rest.models.MessageBroadcastEntity;

import java.util.List;

public class MessageOldList extends MessageList {

    List<MessageBroadcastEntity> getMessageList() {
        return TMMessageBroadcast.getOldMessage(getActivity());
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    String getEmptyListText() {
        return "Nenhum Comunicado Lido";
    }
}
