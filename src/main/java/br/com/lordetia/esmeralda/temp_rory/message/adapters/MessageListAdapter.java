/*
 * Binds a list of broadcast message entities to list rows and opens a dialog with the full message
 * when a row is tapped. getView inflates list_item_message once per recycled row and caches its
 * TextViews in a ViewHolder stored as the view's tag. Closing the dialog, by dismissing it or
 * pressing its negative button, calls updateViewedMessage. That method records the viewed date on
 * the entity, updates the local record through TMMessageBroadcast and enqueues a MessageBroadcast
 * request through RequestManager. The adapter reads the list passed in, so it reflects whatever
 * the caller later does to that list.
 */
package br.com.lordetia.esmeralda.temp_rory.message.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMMessageBroadcast;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.MessageBroadcastEntity;
import br.com.lordetia.esmeralda.rest.requests.MessageBroadcast;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {


    @SuppressWarnings("unused")
    private static final String TAG = MessageListAdapter.class.getName();

    private static final String TIME_FORMAT = "dd/MM HH:mm";


    /**
     * Same list instance the caller passed in; count, items and rows all read it directly.
     */
    private List<MessageBroadcastEntity> MessageItens;
    private Fragment fragment;

    public MessageListAdapter(Fragment fragment, List<MessageBroadcastEntity> mainItens) {
        super();
        this.fragment   = fragment;
        MessageItens = mainItens;
    }


    @Override
    public int getCount() {
        return MessageItens.size();
    }

    @Override
    public Object getItem(int position) {
        return MessageItens.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the row position, so it changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no row is free for reuse; otherwise the cached holder from the
        // tag avoids repeated findViewById calls.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) fragment.requireContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.list_item_message, parent, false);

            holder = new ViewHolder();

            holder.date = convertView.findViewById(R.id.hour);
            holder.message = convertView.findViewById(R.id.message);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so the click listener and dialog lambdas below can capture the entity for this
        // position.
        final MessageBroadcastEntity mainData = MessageItens.get(position);

        // The send date is shown as stored, and the message row shows the sender rather than the
        // message body.
        holder.date.setText(mainData.getSendDate());
        holder.message.setText(mainData.getUserSend());

        // The listener is reset on every bind, so a recycled row never opens the dialog of its
        // previous entity.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CustomDialogBuilder(fragment)
                        .setMessage(mainData.getMessage())
                        .setOnDismissListener((dialog) -> updateViewedMessage(mainData))
                        .setNegativeButton("Fechar", (dialog, which) -> updateViewedMessage(mainData))
                        .show();
            }
        });

        return convertView;
    }

    /**
     * Both the dismiss listener and the negative button call this, so one close can trigger it
     * twice. The guard makes only the first call do work once a date other than "0" has been
     * stored.
     */
    private void updateViewedMessage(MessageBroadcastEntity entity){

        // A null date or "0" counts as not yet viewed; any other value ends the call here.
        if(entity.getViewedDate() != null && !entity.getViewedDate().equals("0"))
            return;

        // The entity is stamped before the local update and the request are built, so the request
        // is created from the updated entity.
        entity.setViewedDate(DateTimeUtils.formatUTCDatabase(DateTimeUtils.now(fragment.requireContext())));
        TMMessageBroadcast.updateViewed(fragment.requireContext(), entity.getIdBroadcast());

        MessageBroadcast updateRequest = new MessageBroadcast(fragment.requireContext(), entity);

        RequestManager.getInstance(fragment.requireContext()).enqueue(updateRequest);
    }

    static class ViewHolder {
        TextView date;
        TextView message;
        TextView person;
    }

    @SuppressWarnings("SameParameterValue")
    private String formatDate(String time) {

        // Converts a string from year-month-day order to day/month/year order with the time kept.
        // If parsing fails, the input string is returned unchanged.
        SimpleDateFormat oldFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat newFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        try {
            final Date parsedDate = oldFormatter.parse(time);

            return newFormatter.format(parsedDate);

        } catch (ParseException e) {
            e.printStackTrace();

            return time;
        }

    }
}
