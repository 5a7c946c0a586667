package br.com.lordetia.esmeralda.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.rest.models.MaterialTransferListResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Rows of material transfers (number, date, sender and receiver), used by both the pending and
 * the completed tabs. A tap on a row goes to the OnTransferClickListener.
 *
 * The adapter shows the list it is given, not a copy: updateTransfers only takes the new list and
 * redraws, so callers may clear and refill their own list and then pass it in.
 */
public class PendingTransfersAdapter extends RecyclerView.Adapter<PendingTransfersAdapter.TransferViewHolder> {

    public interface OnTransferClickListener {
        void onTransferClick(MaterialTransferListResponse.Transfer transfer);
    }

    private List<MaterialTransferListResponse.Transfer> transfers;
    private final OnTransferClickListener listener;

    public PendingTransfersAdapter(List<MaterialTransferListResponse.Transfer> transfers, OnTransferClickListener listener) {
        this.transfers = transfers;
        this.listener = listener;
    }

    public void updateTransfers(List<MaterialTransferListResponse.Transfer> transfers) {
        this.transfers = transfers;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TransferViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_material_transfer, parent, false);
        return new TransferViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransferViewHolder holder, int position) {
        MaterialTransferListResponse.Transfer transfer = transfers.get(position);

        holder.transferId.setText("Repasse #" + transfer.getId());
        holder.transferDate.setText(formatDate(transfer.getRequestDate()));
        holder.senderName.setText("De: " + transfer.getSenderName());
        holder.receiverName.setText("Para: " + transfer.getReceiverName());

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onTransferClick(transfer);
            }
        });
    }

    @Override
    public int getItemCount() {
        return transfers == null ? 0 : transfers.size();
    }

    /**
     * Shows "yyyy-MM-dd HH:mm:ss" as "dd/MM/yyyy HH:mm". A date in any other form is shown as it
     * came.
     */
    private static String formatDate(String apiDate) {
        if (apiDate == null) {
            return "";
        }
        try {
            SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            return displayFormat.format(apiFormat.parse(apiDate));
        } catch (ParseException e) {
            return apiDate;
        }
    }

    static class TransferViewHolder extends RecyclerView.ViewHolder {
        final TextView transferId;
        final TextView transferDate;
        final TextView senderName;
        final TextView receiverName;

        TransferViewHolder(View itemView) {
            super(itemView);
            transferId = itemView.findViewById(R.id.transfer_id);
            transferDate = itemView.findViewById(R.id.transfer_date);
            senderName = itemView.findViewById(R.id.sender_name);
            receiverName = itemView.findViewById(R.id.receiver_name);
        }
    }
}
