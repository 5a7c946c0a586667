/*
 * Shows completed material transfers in a list and opens a read-only details dialog when a row is
 * tapped. The list is fetched with a list request built with "finished", and loading starts on
 * view creation, on each resume, when the fragment becomes visible while resumed, and from the
 * refresh menu item. Each load shows the progress layout first. The request callbacks then either
 * refill the shared transfers list or show an error dialog, and after that they hide the progress
 * layout. List, progress and error updates are posted through the host activity's runOnUiThread,
 * and they are skipped when the fragment has no activity.
 */
package br.com.lordetia.esmeralda.temp_rory.material_transfer;

import android.app.Dialog;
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
import br.com.lordetia.esmeralda.rest.requests.MaterialTransferGetListRequest;
import br.com.lordetia.esmeralda.widgets.EmptyList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CompletedTransfersFragment extends Fragment implements PendingTransfersAdapter.OnTransferClickListener {

    private static final String TAG = "CompletedTransfersFragment";

    private RecyclerView recyclerView;
    private EmptyList emptyList;
    private ConstraintLayout loadingLayout;
    private PendingTransfersAdapter adapter;
    /**
     * Backing list handed to the adapter in setupRecyclerView; updateTransfersList clears and
     * refills this same instance rather than replacing it.
     */
    private List<MaterialTransferListResponse.Transfer> transfers = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_completed_transfers, container, false);

        // Enables onCreateOptionsMenu, so the refresh item from menu_material_transfer gets added
        // to the menu.
        setHasOptionsMenu(true);
        // initViews must run before setupRecyclerView, which uses recyclerView, and both must run
        // before the first load, whose callbacks touch the views and the adapter.
        initViews(view);
        setupRecyclerView();
        loadCompletedTransfers();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Atualizar lista quando o fragment volta a ser visível
        loadCompletedTransfers();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads only when the fragment is also resumed, so a visibility change before onResume
        // has run does not start a request.
        if (isVisibleToUser && isResumed()) {
            // Fragment ficou visível, atualizar dados
            loadCompletedTransfers();
        }
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.completed_transfers_list);
        emptyList = view.findViewById(R.id.empty_list);
        loadingLayout = view.findViewById(R.id.progress_bar_layout);

        emptyList.setText("Nenhum repasse finalizado encontrado");
    }

    private void setupRecyclerView() {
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
        // Returning true marks the refresh item as handled; any other item goes to the default
        // handling.
        if (item.getItemId() == R.id.action_refresh) {
            loadCompletedTransfers();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadCompletedTransfers() {
        // The progress layout stays visible until one of the two callbacks below hides it.
        showLoading(true);

        MaterialTransferGetListRequest request = new MaterialTransferGetListRequest(getContext(), "finished") {
            @Override
            public void onPost(Context context, RequestManager.TaskInfo info) {
                MaterialTransferListResponse response = getResponse();

                // Success requires a present, acknowledged response; otherwise the message uses
                // the server error, or "Resposta inválida" when no response object exists.
                if (response != null && response.isAck()) {
                    CompletedTransfersFragment.this.updateTransfersList(response.getTransfers());
                } else {
                    String errorMsg = "Erro ao carregar repasses: " +
                            (response != null ? response.getError() : "Resposta inválida");
                    CompletedTransfersFragment.this.showError(errorMsg);
                }

                // Runs after either branch, so an unacknowledged or missing response still ends
                // the loading state.
                CompletedTransfersFragment.this.showLoading(false);
            }

            @Override
            public void onFailure(Context context, RequestManager.TaskInfo info) {
                // Transport failure shows a fixed connection message and clears the loading state,
                // leaving the current list as it was.
                CompletedTransfersFragment.this.showError("Erro de conexão ao carregar repasses");
                CompletedTransfersFragment.this.showLoading(false);
            }
        };

        // Sent through the shared RequestManager instance; results come back only through onPost
        // or onFailure above.
        RequestManager.getInstance(getContext()).send(request, getContext());
    }

    private void updateTransfersList(List<MaterialTransferListResponse.Transfer> newTransfers) {
        // Nothing is updated once the fragment is detached from its activity.
        if (getActivity() == null) return;

        getActivity().runOnUiThread(() -> {
            // A null result leaves the list empty, which then shows the empty-state view in place
            // of the RecyclerView.
            transfers.clear();
            if (newTransfers != null) {
                transfers.addAll(newTransfers);
            }

            adapter.updateTransfers(transfers);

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

        // Logs only while attached; the dialog itself is built inside the UI-thread task.
        Log.e(TAG, message);
        getActivity().runOnUiThread(() -> {
            showErrorDialog(message);
        });
    }

    private void showErrorDialog(String message) {
        // Checked again inside the posted task because the fragment may be removed between posting
        // and running.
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
        // Mostrar detalhes do repasse finalizado
        showTransferDetailsDialog(transfer);
    }

    /**
     * A new dialog is inflated on every open, so material rows added to materials_container never
     * pile up across openings.
     */
    private void showTransferDetailsDialog(MaterialTransferListResponse.Transfer transfer) {
        Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_transfer_details);

        TextView title = dialog.findViewById(R.id.tv_title);
        TextView date = dialog.findViewById(R.id.tv_date);
        TextView sender = dialog.findViewById(R.id.tv_sender);
        TextView receiver = dialog.findViewById(R.id.tv_receiver);
        TextView status = dialog.findViewById(R.id.tv_status);
        LinearLayout materialsContainer = dialog.findViewById(R.id.materials_container);

        Button btnSign = dialog.findViewById(R.id.btn_sign);
        Button btnCancel = dialog.findViewById(R.id.btn_cancel_transfer);
        Button btnClose = dialog.findViewById(R.id.btn_close);

        title.setText("Repasse #" + transfer.getId());
        date.setText("Data: " + formatDateForDisplay(transfer.getRequestDate()));
        sender.setText("De: " + transfer.getSenderName());
        receiver.setText("Para: " + transfer.getReceiverName());
        status.setText("Status: " + getStatusText(transfer));

        // Adicionar materiais
        if (transfer.getMaterials() != null) {
            // One plain TextView per material, showing a bullet, the name and the quantity; a null
            // material list leaves the container empty.
            for (MaterialTransferListResponse.Material material : transfer.getMaterials()) {
                TextView materialView = new TextView(getContext());
                materialView.setText("• " + material.getName() + " - Qtd: " + material.getQuantity());
                materialView.setTextSize(14);
                materialView.setPadding(0, 4, 0, 4);
                materialsContainer.addView(materialView);
            }
        }

        // Ocultar botões de ação para repasses finalizados
        btnSign.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);

        btnClose.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Reformats yyyy-MM-dd HH:mm:ss text as dd/MM/yyyy HH:mm, dropping the seconds; any parse
     * failure, such as a differently shaped string, returns the input unchanged.
     */
    private String formatDateForDisplay(String dateStr) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            Date date = inputFormat.parse(dateStr);
            return outputFormat.format(date);
        } catch (Exception e) {
            return dateStr;
        }
    }

    /**
     * Codes 2 and 3 map directly to "Efetivado" and "Cancelado"; any other code is inferred from
     * the two signature dates, where null or empty means unsigned: both signed gives "Efetivado",
     * neither gives "Cancelado", and exactly one gives "Parcialmente assinado".
     */
    private String getStatusText(MaterialTransferListResponse.Transfer transfer) {
        if (transfer.getStatus() == 2) return "Efetivado";
        if (transfer.getStatus() == 3) return "Cancelado";

        boolean hasSenderSignature = transfer.getSenderSignatureDate() != null && !transfer.getSenderSignatureDate().isEmpty();
        boolean hasReceiverSignature = transfer.getReceiverSignatureDate() != null && !transfer.getReceiverSignatureDate().isEmpty();

        if (hasSenderSignature && hasReceiverSignature) return "Efetivado";
        if (!hasSenderSignature && !hasReceiverSignature) return "Cancelado";
        return "Parcialmente assinado";
    }
}
