/*
 * Shows the materials each team member currently holds, lets the user pick quantities, and creates
 * a transfer of the picked items to a chosen receiver. loadMaterials sends a list request and, on
 * an acknowledged reply, ProcessMaterialsTask turns the reply off the main thread into a flat list
 * of one header per holder followed by that holder's materials. Whichever result arrives is
 * applied through ensureMinLoadingTime, which reads the start time stored in loadingStartTime, so
 * the spinner stays up for at least 600 ms. The adapter reports selection counts back through
 * onSelectionChanged, which toggles the FAB and the activity title. A FAB click validates the
 * selection, asks for a receiver, then processMaterialTransfer groups items by holder, sends the
 * create request, and reloads on success.
 */
package br.com.lordetia.esmeralda.temp_rory.material_transfer;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.CreateMaterialTransferEntity;
import br.com.lordetia.esmeralda.rest.models.MaterialTransferListEntity;
import br.com.lordetia.esmeralda.rest.models.MaterialTransferReceiver;
import br.com.lordetia.esmeralda.rest.requests.MaterialTransferCreateRequest;
import br.com.lordetia.esmeralda.rest.requests.MaterialTransferListRequest;
import br.com.lordetia.esmeralda.temp_rory.MaterialTransferFragment;
import br.com.lordetia.esmeralda.widgets.EmptyList;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementing the adapter's selection listener lets the adapter push selection counts into this
 * fragment, which drive the FAB and the title.
 */
public class CreateTransferFragment extends Fragment implements CreateMaterialTransferAdapter.OnSelectionChangedListener {
    private static final String TAG = "CreateTransferFragment";

    private RecyclerView materialTransferRecyclerView;
    private CreateMaterialTransferAdapter adapter;
    private FloatingActionButton fabProcessSelected;
    private EmptyList emptyList;
    private View progressBarLayout;
    private SearchView materialFilter;
    /**
     * Set at the start of every loadMaterials call and read by ensureMinLoadingTime; a newer load
     * overwrites the value used by an older one still in flight.
     */
    private long loadingStartTime;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // initViews must run before the setup methods because they all dereference the view fields
        // it assigns, and setupRecyclerView must create the adapter before setupFilter's listener
        // can use it.
        View root = inflater.inflate(R.layout.fragment_create_transfer, container, false);

        // Setup options menu
        setHasOptionsMenu(true);

        // Initialize views
        initViews(root);

        // Setup RecyclerView
        setupRecyclerView();

        // Setup FAB
        setupFab();

        // Setup filter
        setupFilter();

        // Load materials
        loadMaterials();

        return root;
    }

    @Override
    public void onResume() {
        // Reloading on every resume refreshes the list when the user comes back from another
        // screen.
        super.onResume();
        // Refresh when fragment becomes visible
        loadMaterials();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The isResumed check keeps this from loading before the views exist; a fragment that is
        // not yet resumed will load in onResume anyway.
        if (isVisibleToUser && isResumed()) {
            // Fragment became visible in ViewPager
            loadMaterials();
        }
    }

    private void initViews(View root) {
        materialTransferRecyclerView = root.findViewById(R.id.material_transfer_list);
        emptyList = root.findViewById(R.id.empty_list);
        fabProcessSelected = root.findViewById(R.id.fab_process_selected);
        progressBarLayout = root.findViewById(R.id.progress_bar_layout);
        materialFilter = root.findViewById(R.id.material_filter);

        emptyList.setText("Nenhum material encontrado");
    }

    private void setupRecyclerView() {
        // The listener is attached before the adapter is set on the list, so the first selection
        // change already reaches onSelectionChanged.
        adapter = new CreateMaterialTransferAdapter();
        adapter.setOnSelectionChangedListener(this);

        materialTransferRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        materialTransferRecyclerView.setAdapter(adapter);
    }

    private void setupFab() {
        // The selection is read at click time, and an empty selection does nothing.
        fabProcessSelected.setOnClickListener(v -> {
            List<TeamMemberMaterial> selectedMaterials = adapter.getSelectedMaterials();
            if (!selectedMaterials.isEmpty()) {
                // Check for zero quantities
                int zeroQuantityCount = 0;
                int exceedingQuantityCount = 0;

                for (TeamMemberMaterial material : selectedMaterials) {
                    if (material.getSelectedQuantity() == 0) {
                        zeroQuantityCount++;
                    }
                    if (material.getSelectedQuantity() > material.getAvailableQuantity()) {
                        exceedingQuantityCount++;
                    }
                }

                // Show appropriate error messages
                if (zeroQuantityCount > 0) {
                    showErrorDialog("Insira uma quantidade de material maior que 0");
                    return;
                }

                if (exceedingQuantityCount > 0) {
                    showErrorDialog("A quantidade inserida é maior que a quantidade disponível");
                    return;
                }

                // The receiver dialog opens only after both checks pass, and the captured
                // selection list is what gets sent once a receiver is chosen.
                ReceiverEmployeeDialog.show(this, receiver -> {
                    processMaterialTransfer(selectedMaterials, receiver);
                });
            }
        });
    }

    private void setupFilter() {
        materialFilter.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting is not consumed here because filtering already happened as the text
                // was typed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke re-filters the adapter's items, so clearing the text restores
                // the full list through the same call.
                adapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    private void loadMaterials() {
        // The spinner is shown and the timestamp taken before the request goes out, so the minimum
        // display time is measured from the request start.
        showProgressBar(true);
        loadingStartTime = System.currentTimeMillis();

        MaterialTransferListRequest request = new MaterialTransferListRequest(getContext()) {
            @Override
            public void onPost(Context context, RequestManager.TaskInfo taskInfo) {
                // Only an acknowledged reply with a body is processed; a missing or
                // non-acknowledged reply shows the empty state and an error after the minimum
                // delay.
                if (getResponse() != null && getResponse().isAck()) {
                    // Process response in background
                    new ProcessMaterialsTask(getResponse()).execute();
                } else {
                    ensureMinLoadingTime(() -> {
                        showProgressBar(false);
                        showEmptyState();
                        showErrorDialog("Erro ao carregar materiais");
                    });
                }
            }

            @Override
            public void onFailure(Context context, RequestManager.TaskInfo taskInfo) {
                // The base failure handling runs first, then the same empty-state-plus-error path
                // as a bad reply, with a connection message.
                super.onFailure(context, taskInfo);
                ensureMinLoadingTime(() -> {
                    showProgressBar(false);
                    showEmptyState();
                    showErrorDialog("Erro de conexão");
                });
            }
        };

        RequestManager.getInstance(getContext()).send(request, getActivity());
    }

    private void ensureMinLoadingTime(Runnable action) {
        // With elapsed 250 ms, remaining is 350 ms and the action is posted; with elapsed 800 ms,
        // max(0, -200) gives 0 and it runs at once. new Handler() binds to the calling thread's
        // Looper.
        long elapsed = System.currentTimeMillis() - loadingStartTime;
        long minTime = 600L;
        long remaining = Math.max(0, minTime - elapsed);

        if (remaining > 0) {
            new Handler().postDelayed(action, remaining);
        } else {
            action.run();
        }
    }

    /**
     * As a non-static inner class it keeps a reference to the fragment, and per AsyncTask,
     * onPostExecute runs on the main thread where touching views is allowed.
     */
    private class ProcessMaterialsTask extends AsyncTask<Void, Void, List<CreateMaterialListItem>> {
        private MaterialTransferListEntity response;

        ProcessMaterialsTask(MaterialTransferListEntity response) {
            this.response = response;
        }

        @Override
        protected List<CreateMaterialListItem> doInBackground(Void... voids) {
            // The transformation only reads the reply and builds lists, so it can run on the
            // background thread without touching views.
            return transformApiResponse(response);
        }

        @Override
        protected void onPostExecute(List<CreateMaterialListItem> items) {
            ensureMinLoadingTime(() -> {
                showProgressBar(false);

                // An empty result covers both a reply missing a section and one whose holders or
                // materials all failed to match.
                if (items != null && !items.isEmpty()) {
                    showMaterialsList(items);
                } else {
                    showEmptyState();
                }
            });
        }
    }

    /**
     * Builds lookup maps from the detail sections, groups held materials by holder code, then
     * emits per holder a header and that holder's materials sorted by name. Holder order follows
     * HashMap iteration, not the reply's order.
     */
    private List<CreateMaterialListItem> transformApiResponse(MaterialTransferListEntity response) {
        List<CreateMaterialListItem> items = new ArrayList<>();

        // Check for required data
        if (response.getMaterialsInHand() == null ||
                response.getEmployeeDetails() == null ||
                response.getMaterialDetails() == null) {
            // If any of the three sections is absent, nothing can be joined, so an empty list is
            // returned and shown as the empty state.
            return items;
        }

        // Create maps for quick lookups
        Map<Integer, String> employeeMap = new HashMap<>();
        for (MaterialTransferListEntity.EmployeeDetail emp : response.getEmployeeDetails()) {
            // A repeated employee code keeps the name from the last entry.
            employeeMap.put(emp.getColcodigo(), emp.getName());
        }

        // Create material maps with both names and units
        Map<Integer, String> materialNameMap = new HashMap<>();
        Map<Integer, String> materialUnitMap = new HashMap<>();
        for (MaterialTransferListEntity.MaterialDetail mat : response.getMaterialDetails()) {
            materialNameMap.put(mat.getId(), mat.getName());
            // Names and units share the material id as key; a repeated id keeps the last entry's
            // values.
            materialUnitMap.put(mat.getId(), mat.getUnit());
        }

        // Group materials by employee
        Map<Integer, List<MaterialTransferListEntity.MaterialInHand>> materialsByEmployee = new HashMap<>();
        for (MaterialTransferListEntity.MaterialInHand mat : response.getMaterialsInHand()) {
            // Within each holder's group, items keep the order in which the reply listed them
            // until the name sort below.
            if (!materialsByEmployee.containsKey(mat.getColcodigo())) {
                materialsByEmployee.put(mat.getColcodigo(), new ArrayList<>());
            }
            materialsByEmployee.get(mat.getColcodigo()).add(mat);
        }

        // Transform to expected structure
        for (Map.Entry<Integer, List<MaterialTransferListEntity.MaterialInHand>> entry : materialsByEmployee.entrySet()) {
            int employeeId = entry.getKey();
            String employeeName = employeeMap.get(employeeId);

            // A holder code with no matching employee detail is dropped along with all of its
            // materials, and no header is added.
            if (employeeName == null) continue;

            // Add header
            items.add(new CreateMaterialHeader(employeeName));

            // Add materials
            List<TeamMemberMaterial> employeeMaterials = new ArrayList<>();
            for (MaterialTransferListEntity.MaterialInHand mat : entry.getValue()) {
                String materialName = materialNameMap.get(mat.getMaterialId());
                String materialUnit = materialUnitMap.get(mat.getMaterialId());

                // Materials with an unknown id are skipped; if all of a holder's materials are
                // skipped, the header is still added with no rows under it. A missing unit falls
                // back to "unidades".
                if (materialName != null) {
                    employeeMaterials.add(new TeamMemberMaterial(
                            employeeId,
                            mat.getMaterialId(),
                            mat.getBorrowingId(),
                            materialName,
                            mat.getAvailable(),
                            materialUnit != null ? materialUnit : "unidades",
                            employeeName
                    ));
                }
            }

            // Sort materials by name
            Collections.sort(employeeMaterials, (a, b) ->
                    a.getMaterialName().compareToIgnoreCase(b.getMaterialName()));

            items.addAll(employeeMaterials);
        }

        return items;
    }

    private void showProgressBar(boolean show) {
        progressBarLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showEmptyState() {
        materialTransferRecyclerView.setVisibility(View.GONE);
        emptyList.setVisibility(View.VISIBLE);
        // The FAB is hidden with the list because no selection is possible in the empty state.
        fabProcessSelected.setVisibility(View.GONE);
    }

    private void showMaterialsList(List<CreateMaterialListItem> items) {
        materialTransferRecyclerView.setVisibility(View.VISIBLE);
        emptyList.setVisibility(View.GONE);
        // FAB visibility is left alone here; it follows the selection count through
        // onSelectionChanged.
        adapter.setItems(items);
    }

    @Override
    public void onSelectionChanged(int selectedCount) {
        // With one or more items selected, the FAB appears and the title shows the count, for
        // example "3 selecionado(s)"; at zero both revert.
        if (selectedCount > 0) {
            fabProcessSelected.setVisibility(View.VISIBLE);
        } else {
            fabProcessSelected.setVisibility(View.GONE);
        }
        
        // Update activity title to show selection count
        if (getActivity() != null) {
            if (selectedCount > 0) {
                getActivity().setTitle(selectedCount + " selecionado(s)");
            } else {
                getActivity().setTitle("Repasse de Materiais");
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This is called only because onCreateView enabled the options menu.
        inflater.inflate(R.menu.menu_material_transfer, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh action runs the same load as resume, including the spinner and minimum
        // display time.
        if (item.getItemId() == R.id.action_refresh) {
            loadMaterials();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reset activity title when leaving the fragment
        if (getActivity() != null) {
            // The title set during selection would otherwise stay on the activity after this view
            // is gone.
            getActivity().setTitle("Lordetia");
        }
    }

    /**
     * Items with a zero quantity are left out here as well. Example: two items from holder A and
     * one from holder B yield two Transfer entries, A with two (borrowing id, quantity) pairs and
     * B with one; the entries follow map iteration order.
     */
    private void processMaterialTransfer(List<TeamMemberMaterial> selectedMaterials, MaterialTransferReceiver receiver) {
        // Group materials by transmitter employee
        Map<Integer, List<TeamMemberMaterial>> materialsByEmployee = new HashMap<>();

        for (TeamMemberMaterial material : selectedMaterials) {
            if (material.getSelectedQuantity() > 0) {
                int employeeId = material.getColcodigo();
                if (!materialsByEmployee.containsKey(employeeId)) {
                    materialsByEmployee.put(employeeId, new ArrayList<>());
                }
                materialsByEmployee.get(employeeId).add(material);
            }
        }

        // Build request data
        List<CreateMaterialTransferEntity.Transfer> transfers = new ArrayList<>();

        for (Map.Entry<Integer, List<TeamMemberMaterial>> entry : materialsByEmployee.entrySet()) {
            List<CreateMaterialTransferEntity.Material> transferMaterials = new ArrayList<>();

            for (TeamMemberMaterial material : entry.getValue()) {
                transferMaterials.add(new CreateMaterialTransferEntity.Material(
                        material.getBorrowingId(),
                        material.getSelectedQuantity()
                ));
            }

            // Each transfer is keyed by the holder code, so a holder's materials travel in one
            // transfer entry.
            transfers.add(new CreateMaterialTransferEntity.Transfer(entry.getKey(), transferMaterials));
        }

        // The receiver's code is set once for the whole request and applies to every transfer in
        // it.
        CreateMaterialTransferEntity requestData = new CreateMaterialTransferEntity(
                receiver.getColcodigo(),
                transfers
        );

        // Send request
        showProgressBar(true);

        MaterialTransferCreateRequest request = new MaterialTransferCreateRequest(getContext(), requestData) {
            @Override
            public void onPost(Context context, RequestManager.TaskInfo taskInfo) {
                // The spinner is hidden before the attach check, so a reply that arrives while the
                // fragment is detached still clears it.
                showProgressBar(false);

                if (getResponse() != null && getResponse().isAck()) {
                    // Success!
                    if (!CreateTransferFragment.this.isAdded()) {
                        return;
                    }
                    Toast.makeText(CreateTransferFragment.this.getContext(), "Repasse criado com sucesso!", Toast.LENGTH_LONG).show();

                    // Refresh materials list
                    loadMaterials();

                    // Clear focus and hide keyboard
                    View view = CreateTransferFragment.this.getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) CreateTransferFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // Switch to the pending transfers tab if hosted by MaterialTransferFragment
                    if (CreateTransferFragment.this.getParentFragment() instanceof MaterialTransferFragment) {
                        ((MaterialTransferFragment) CreateTransferFragment.this.getParentFragment()).switchToPendingTransfersTab();
                    }
                } else {
                    // Error
                    String errorMessage = "Erro ao criar repasse";
                    // A non-empty server error text replaces the generic message; a null or empty
                    // one keeps the default.
                    if (getResponse() != null && getResponse().getError() != null && !getResponse().getError().isEmpty()) {
                        errorMessage = getResponse().getError();
                    }
                    showErrorDialog(errorMessage);
                }
            }

            @Override
            public void onFailure(Context context, RequestManager.TaskInfo taskInfo) {
                // The connection error path mirrors the load failure but keeps the current list on
                // screen.
                super.onFailure(context, taskInfo);
                showProgressBar(false);
                showErrorDialog("Erro de conexão");
            }
        };

        RequestManager.getInstance(getContext()).send(request, getActivity());
    }

    private void showErrorDialog(String message) {
        // Dialogs are shown only while attached with a context, so errors reported after detach
        // are silently dropped.
        if (getContext() != null && isAdded()) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Erro")
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }
}
