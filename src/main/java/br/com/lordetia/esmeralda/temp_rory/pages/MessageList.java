/*
 * Base fragment for message tabs: it loads a list of broadcast messages from the subclass, shows
 * it in a ListView with a placeholder, and registers itself on the application bus while its view
 * exists so subclass @Subscribe methods can receive events. addItem puts a new message at the top
 * of the shown list on the UI thread.
 */
package br.com.lordetia.esmeralda.temp_rory.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.rest.models.MessageBroadcastEntity;
import br.com.lordetia.esmeralda.temp_rory.message.adapters.MessageListAdapter;
import br.com.lordetia.esmeralda.widgets.EmptyList;

import java.util.List;

public abstract class MessageList extends Fragment {

    private static final String TAG = "OSList";
    private ListView mListView;

    private List<MessageBroadcastEntity> mMessageList;
    private MessageListAdapter mAdapter;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView; without it the bus would keep delivering
        // events to a fragment whose view is gone.
        MyApplication.bus.unregister(this);
    }

    @Override
    public android.view.View onCreateView( LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {

        // Registering before the list is built means an event can reach addItem only after
        // onCreateView has also set mMessageList and mAdapter, because both run on the UI thread.
        MyApplication.bus.register(this);

        android.view.View view = inflater.inflate(R.layout.fragment_message_list, container, false);
        mListView = (ListView) view.findViewById(R.id.message_list);

        // This is the list handed to the adapter; addItem edits it and then notifies the adapter.
        mMessageList = getMessageList();
        mAdapter = new MessageListAdapter(this, mMessageList);
        mListView.setAdapter(mAdapter);

        EmptyList emptyList = (EmptyList)view.findViewById(R.id.empty_list);
        emptyList.setText(getEmptyListText());
        // The ListView shows the placeholder by itself whenever the adapter is empty, so no manual
        // toggling is needed.
        mListView.setEmptyView(emptyList);
        return view;
    }


    abstract List<MessageBroadcastEntity> getMessageList();

    abstract String getEmptyListText();

    protected void addItem(final MessageBroadcastEntity message) {
        // Bus events may be posted off the main thread, while list and adapter changes must happen
        // on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Index 0 puts the newest message first.
                mMessageList.add(0, message);
                mAdapter.notifyDataSetChanged();
            }
        });
    }
}
