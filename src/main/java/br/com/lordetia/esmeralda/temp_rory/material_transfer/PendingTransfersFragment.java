/*
 * Shows the user's pending material transfers in a list and lets them open, sign or cancel each
 * one. The list is fetched with a "pending" request when the view is created, on resume, when the
 * page becomes visible and from the refresh menu. Results replace the contents of the transfers
 * list that the adapter also holds, and switch the screen between the list and an empty message.
 * Tapping an item opens a details dialog whose sign and cancel buttons go through a confirmation,
 * then a request under a blocking progress dialog; on success they close the details and reload
 * the list. Network callbacks reach the views only through helpers that post to the UI thread and
 * drop the work once the fragment has no activity.
 */
package br.com.lordetia.esmeralda.temp_rory.material_transfer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.adapters.PendingTransfersAdapter;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.MaterialTransferListResponse;
import br.com.lordetia.esmeralda.rest.requests.MaterialTransferCancelRequest;
import br.com.lordetia.esmeralda.rest.requests.MaterialTransferGetListRequest;
import br.com.lordetia.esmeralda.rest.requests.MaterialTransferSignRequest;
import br.com.lordetia.esmeralda.widgets.EmptyList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PendingTransfersFragment extends Fragment implements PendingTransfersAdapter.OnTransferClickListener {
    private static final String TAG = "PendingTransfersFragment";
    
    private RecyclerView recyclerView;
    private EmptyList emptyList;
    private ConstraintLayout loadingLayout;
    private PendingTransfersAdapter adapter;
    /**
     * Backing list that is also handed to the adapter; it is created once here and afterwards only
     * cleared and refilled in updateTransfersList, never reassigned, so the adapter keeps working
     * on the same instance.
     */
    private List<MaterialTransferListResponse.Transfer> transfers = new ArrayList<>();
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pending_transfers, container, false);
        
        // Without this the fragment's onCreateOptionsMenu is not called and the refresh action
        // never appears.
        setHasOptionsMenu(true);
        
        // Order matters: views must be found and the adapter attached before loading, because the
        // load's callbacks touch loadingLayout, the adapter, recyclerView and emptyList.
        initViews(view);
        setupRecyclerView();
        loadPendingTransfers();
        
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from another screen shows current transfers; on
        // first display this runs in addition to the load in onCreateView.
        loadPendingTransfers();
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads when the page becomes visible to the user; the isResumed check skips hints that
        // arrive before the fragment is resumed, when initViews may not have run yet.
        if (isVisibleToUser && isResumed()) {
            loadPendingTransfers();
        }
    }
    
    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.pending_transfers_list);
        emptyList = view.findViewById(R.id.empty_list);
        loadingLayout = view.findViewById(R.id.progress_bar_layout);
        
        // Message shown in place of the list when a load returns no transfers.
        emptyList.setText("Nenhum repasse pendente encontrado");
    }
    
    private void setupRecyclerView() {
        // The adapter receives the transfers list itself, not a copy, which is why
        // updateTransfersList refills that same list.
        adapter = new PendingTransfersAdapter(transfers, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }
    
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_material_transfer, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the refresh action is handled here; any other item falls through to the superclass.
        if (item.getItemId() == R.id.action_refresh) {
            loadPendingTransfers();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void loadPendingTransfers() {
        // The indicator goes on before the request; every callback path below turns it off again
        // after handling the result.
        showLoading(true);
        
        // The anonymous subclass supplies the callbacks. onPost handles a reply that arrived: an
        // acknowledged response fills the list, while a null or unacknowledged one shows the
        // server's error text or "Resposta inválida". onFailure covers a request that got no
        // usable reply.
        MaterialTransferGetListRequest request = new MaterialTransferGetListRequest(getContext(), "pending") {
            @Override
            public void onPost(Context context, RequestManager.TaskInfo info) {
                MaterialTransferListResponse response = getResponse();
                if (response != null && response.isAck()) {
                    updateTransfersList(response.getTransfers());
                } else {
                    showError("Erro ao carregar repasses: " + (response != null ? response.getError() : "Resposta inválida"));
                }
                showLoading(false);
            }
            
            @Override
            public void onFailure(Context context, RequestManager.TaskInfo info) {
                showError("Erro de conexão ao carregar repasses");
                showLoading(false);
            }
        };
        
        // Sends the request; the result arrives later through onPost or onFailure, not as a return
        // value.
        RequestManager.getInstance(getContext()).send(request, getContext());
    }
    
    private void updateTransfersList(List<MaterialTransferListResponse.Transfer> newTransfers) {
        // If the fragment has been detached the result is dropped and the list keeps its previous
        // contents.
        if (getActivity() == null) return;
        
        getActivity().runOnUiThread(() -> {
            transfers.clear();
            // A null transfer list from the server is treated as empty, so the empty message is
            // shown rather than failing.
            if (newTransfers != null) {
                transfers.addAll(newTransfers);
            }
            
            adapter.updateTransfers(transfers);
            
            // Exactly one of the list and the empty message is visible after each load.
            if (transfers.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyList.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyList.setVisibility(View.GONE);
            }
        });
    }
    
    private void showLoading(boolean show) {
        // Skipped when detached, since the lambda would need the activity's UI thread.
        if (getActivity() == null) return;
        
        getActivity().runOnUiThread(() -> {
            if (show) {
                loadingLayout.setVisibility(View.VISIBLE);
            } else {
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }
    
    private void showError(String message) {
        if (getActivity() == null) return;
        
        // Logged before the activity-thread post, so the message is recorded even if the dialog is
        // later skipped.
        Log.e(TAG, message);
        getActivity().runOnUiThread(() -> showErrorDialog(message));
    }
    
    private void showErrorDialog(String message) {
        // Checked again because this runs later, posted from showError, by which time the fragment
        // may have been removed and an AlertDialog would have no valid context.
        if (getContext() != null && isAdded()) {
            new AlertDialog.Builder(getContext())
                .setTitle("Erro")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
        }
    }
    
    @Override
    public void onTransferClick(MaterialTransferListResponse.Transfer transfer) {
        showTransferDetailsDialog(transfer);
    }
    
    private void showTransferDetailsDialog(MaterialTransferListResponse.Transfer transfer) {
        // A plain Dialog built from the detail layout; each view below is looked up inside it and
        // filled from the tapped transfer.
        Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_transfer_details);
        
        // Populate dialog with transfer data
        TextView titleText = dialog.findViewById(R.id.tv_title);
        titleText.setText("Repasse #" + transfer.getId());
        
        TextView dateText = dialog.findViewById(R.id.tv_date);
        // The request date is reformatted for display, or shown raw if it cannot be parsed.
        dateText.setText("Data: " + formatDateForDisplay(transfer.getRequestDate()));
        
        TextView senderText = dialog.findViewById(R.id.tv_sender);
        senderText.setText("De: " + transfer.getSenderName());
        
        TextView receiverText = dialog.findViewById(R.id.tv_receiver);
        receiverText.setText("Para: " + transfer.getReceiverName());
        
        TextView statusText = dialog.findViewById(R.id.tv_status);
        statusText.setText("Status: " + getStatusText(transfer));
        
        // Add materials
        LinearLayout materialsContainer = dialog.findViewById(R.id.materials_container);
        // A null materials list leaves the container empty; otherwise each material becomes one
        // line, for example name X with quantity 3 appears as "• X - Qtd: 3".
        if (transfer.getMaterials() != null) {
            for (MaterialTransferListResponse.Material material : transfer.getMaterials()) {
                TextView materialText = new TextView(getContext());
                materialText.setText("• " + material.getName() + " - Qtd: " + material.getQuantity());
                materialText.setTextSize(14);
                materialText.setPadding(0, 4, 0, 4);
                materialsContainer.addView(materialText);
            }
        }
        
        // Setup sign button
        Button signButton = dialog.findViewById(R.id.btn_sign);
        // The sender flag is checked first, so if both flags are set the button signs as sender;
        // the two branches differ only in button text and the word used in the confirmation
        // warning.
        if (transfer.isSenderCanSign()) {
            signButton.setText("Assinar, confirmando envio dos materiais");
            signButton.setVisibility(View.VISIBLE);
            signButton.setOnClickListener(v -> confirmTransferSignature(transfer, dialog, true));
        } else if (transfer.isReceiverCanSign()) {
            signButton.setText("Assinar, confirmando recebimento dos materiais");
            signButton.setVisibility(View.VISIBLE);
            signButton.setOnClickListener(v -> confirmTransferSignature(transfer, dialog, false));
        } else {
            signButton.setVisibility(View.GONE);
        }
        
        // Setup cancel button
        Button cancelButton = dialog.findViewById(R.id.btn_cancel_transfer);
        // Cancelling is offered only when the transfer's status code equals 1; for any other
        // status the button is hidden.
        if (transfer.getStatus() == 1) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(v -> confirmCancelTransfer(transfer, dialog));
        } else {
            cancelButton.setVisibility(View.GONE);
        }
        
        // Setup close button
        Button closeButton = dialog.findViewById(R.id.btn_close);
        // The close button only dismisses; nothing is reloaded.
        closeButton.setOnClickListener(v -> dialog.dismiss());
        
        dialog.show();
    }
    
    /**
     * Reparses an API timestamp of the form yyyy-MM-dd HH:mm:ss and rewrites it as dd/MM/yyyy
     * HH:mm, dropping the seconds.
     */
    private String formatDateForDisplay(String apiDate) {
        try {
            SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            
            // A null or differently shaped string makes parse throw, which the catch below turns
            // into returning the input unchanged.
            return displayFormat.format(apiFormat.parse(apiDate));
        } catch (Exception e) {
            return apiDate; // Return original if parsing fails
        }
    }
    
    /**
     * Any pending action for the current user wins; otherwise the text comes from which signature
     * dates are filled, with a null or empty date counting as unsigned.
     */
    private String getStatusText(MaterialTransferListResponse.Transfer transfer) {
        if (transfer.isSenderCanSign() || transfer.isReceiverCanSign()) {
            return "Aguardando sua assinatura";
        } else {
            boolean senderSigned = transfer.getSenderSignatureDate() != null && !transfer.getSenderSignatureDate().isEmpty();
            boolean receiverSigned = transfer.getReceiverSignatureDate() != null && !transfer.getReceiverSignatureDate().isEmpty();
            
            // For example, a sender date set and an empty receiver date skips the first two
            // branches and returns "Aguardando assinatura do recebedor".
            if (!senderSigned && !receiverSigned) {
                return "Aguardando ambas assinaturas";
            } else if (!senderSigned) {
                return "Aguardando assinatura do emitente";
            } else if (!receiverSigned) {
                return "Aguardando assinatura do recebedor";
            } else {
                return "Assinado";
            }
        }
    }
    
    private void confirmTransferSignature(MaterialTransferListResponse.Transfer transfer, Dialog parentDialog, boolean isSender) {
        // Only this word in the warning depends on the role; the sign request itself is the same
        // for sender and receiver.
        String actionText = isSender ? "repassado" : "recebido";
        
        // Nothing is sent until the user confirms with "Sim"; "Cancelar" just closes this
        // confirmation and leaves the details dialog open.
        new AlertDialog.Builder(getContext())
            .setTitle("Confirmar assinatura")
            .setMessage("Tem certeza que deseja assinar este repasse?\n\n" +
                       "ATENÇÃO: Só assine após ter " + actionText + " todos os materiais da lista.")
            .setPositiveButton("Sim", (dialog, which) -> signTransfer(transfer, parentDialog))
            .setNegativeButton("Cancelar", null)
            .show();
    }
    
    /**
     * Sends the signature for the transfer's id and, on success, closes the details dialog passed
     * in and reloads the list.
     */
    private void signTransfer(MaterialTransferListResponse.Transfer transfer, Dialog parentDialog) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Assinando repasse...");
        // Not cancelable, so the user cannot dismiss it while the request runs; both callbacks
        // dismiss it before doing anything else.
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        MaterialTransferSignRequest request = new MaterialTransferSignRequest(getContext(), transfer.getId()) {
            @Override
            public void onPost(Context context, RequestManager.TaskInfo info) {
                progressDialog.dismiss();
                if (getResponse() != null && getResponse().isAck()) {
                    showSuccess("Repasse assinado com sucesso!");
                    // The details dialog closes only on success; on any error it stays open so the
                    // user can try again.
                    parentDialog.dismiss();
                    loadPendingTransfers(); // Refresh the list
                } else {
                    showError("Erro ao assinar repasse: " + (getResponse() != null ? getResponse().getError() : "Resposta inválida"));
                }
            }
            
            @Override
            public void onFailure(Context context, RequestManager.TaskInfo info) {
                progressDialog.dismiss();
                showError("Erro de conexão ao assinar repasse");
            }
        };
        
        RequestManager.getInstance(getContext()).send(request, getContext());
    }
    
    private void showSuccess(String message) {
        // Skipped when detached, because there is no activity to post the toast to.
        if (getActivity() == null) return;
        
        getActivity().runOnUiThread(() -> {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        });
    }
    
    /**
     * Same confirm-then-act flow as signing, asking before the cancel request is sent.
     */
    private void confirmCancelTransfer(MaterialTransferListResponse.Transfer transfer, Dialog parentDialog) {
        new AlertDialog.Builder(getContext())
            .setTitle("Cancelar repasse")
            .setMessage("Tem certeza que deseja cancelar este repasse?")
            .setPositiveButton("Sim", (dialog, which) -> cancelTransfer(transfer, parentDialog))
            .setNegativeButton("Não", null)
            .show();
    }
    
    /**
     * Mirrors signTransfer with the cancel request: blocking progress, then on acknowledgement
     * close the details and reload, otherwise show the error.
     */
    private void cancelTransfer(MaterialTransferListResponse.Transfer transfer, Dialog parentDialog) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Cancelando repasse...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        MaterialTransferCancelRequest request = new MaterialTransferCancelRequest(getContext(), transfer.getId()) {
            @Override
            public void onPost(Context context, RequestManager.TaskInfo info) {
                progressDialog.dismiss();
                if (getResponse() != null && getResponse().isAck()) {
                    showSuccess("Repasse cancelado com sucesso!");
                    parentDialog.dismiss();
                    loadPendingTransfers(); // Refresh the list
                } else {
                    showError("Erro ao cancelar repasse: " + (getResponse() != null ? getResponse().getError() : "Resposta inválida"));
                }
            }
            
            @Override
            public void onFailure(Context context, RequestManager.TaskInfo info) {
                progressDialog.dismiss();
                showError("Erro de conexão ao cancelar repasse");
            }
        };
        
        RequestManager.getInstance(getContext()).send(request, getContext());
    }
}
