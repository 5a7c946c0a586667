/*
 * Shows a list of service orders (MainData) in a fragment, keeps it ordered, and lets the user
 * create a manual order. Subclasses supply the list, the labels, whether the create button shows,
 * which ids go to the top and which items may stay. onCreateView builds the adapter over the
 * working list and registers on the event bus. onResume reloads the list, sets each item's
 * distance from the last confirmed location and sorts it. Bus events then add, remove or replace
 * single items, and updatePriorities keeps the other items' priorities in step. Manual creation
 * goes from the button checks to a dialog, then a position fix, a local save, queued requests, an
 * alarm, and finally opens the new order.
 */
package br.com.lordetia.esmeralda.temp_rory.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.alarms.OSEndReminder;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.data.TMOSManualDirectProjects;
import br.com.lordetia.esmeralda.events.ManualOSOptionChanged;
import br.com.lordetia.esmeralda.events.NewPositionAcquired;
import br.com.lordetia.esmeralda.events.OSInfoChanged;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.LocationManager;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.OSManualDirectDetailsEntity;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSManual;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSManualDirect;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSManualDirectDetails;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;
import br.com.lordetia.esmeralda.temp_rory.os.OSItemParentActivity;
import br.com.lordetia.esmeralda.temp_rory.os.Utils;
import br.com.lordetia.esmeralda.temp_rory.os.adapters.OSListAdapter;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.tempnardoni.NavigationUtils;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.utils.FileUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;
import br.com.lordetia.esmeralda.widgets.EmptyList;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;

public abstract class OSList extends Fragment {

    private static final String TAG = "OSList";

    /**
     * The adapter is given the same list object held in mOSItems, in onCreateView and again in
     * onResume. Every change to that list is followed by a notify call on this adapter.
     */
    protected OSListAdapter mAdapter;
    /**
     * Made visible while the direct-manual details request runs; createDirectManualOSDialog hides
     * it again.
     */
    protected ConstraintLayout loadingLayout;
    /**
     * Working list. onResume replaces it, and addItem, removeItem, replaceItem and sortList change
     * it in place.
     */
    private List<MainData> mOSItems;
    private EmptyList mEmptyList;
    private RecyclerView mListView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyApplication.bus.unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_os_list, container, false);
        mListView = view.findViewById(R.id.os_list);
        mEmptyList = view.findViewById(R.id.empty_list);
        mEmptyList.setText("Nenhuma OS " + getLabel());
        mOSItems = getOSList();
        mAdapter = new OSListAdapter(this, mOSItems, getTabName(), getReviewListener());
        mListView.setAdapter(mAdapter);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The observer needs mAdapter, so it must be registered after the adapter is created; it
        // switches between the list and the empty view.
        observeOSListChanges();
        loadingLayout = view.findViewById(R.id.progress_bar_layout);
        setupManualButton(view);
        // Registered last, so any event handler finds the views and the adapter already built.
        MyApplication.bus.register(this);
        return view;
    }

    private void setupManualButton(View view) {
        Button createManualOS = view.findViewById(R.id.create_manual_os);
        // A subclass can drop the button entirely; no click listener is attached then.
        if (removeButton()) {
            createManualOS.setVisibility(View.GONE);
            return;
        }
        createManualOS.setOnClickListener(v -> {
            // Creation needs a confirmed location fix, because the new order is created from
            // coordinates.
            if (LocationManager.getLastConfirmedLocation(getActivity()) == null) {
                Toast.makeText(getActivity(), "Inicializando GPS. Tente novamente em alguns minutos...", Toast.LENGTH_LONG).show();
                return;
            }

            boolean isDirectManualOSProject = TMCredentials.get(getActivity()).isDirectManualOS();
            // For non-direct projects, a manual order is refused when the device is online and
            // inside working hours. Direct projects skip this check.
            if (Device.checkInternetConnection(getActivity()) && Utils.isExpedientTime() && !isDirectManualOSProject) {
                Toast.makeText(getActivity(), "Você possui conexão com a internet e está em horário de expediente, então não é possível abrir uma OS manual!", Toast.LENGTH_LONG).show();
                return;
            }

            // Only one manual order that is neither canceled nor finished may be open, checked
            // against the loaded list.
            if (hasOpenOSManual()) {
                Toast.makeText(getActivity(), "Já existe uma OS Manual aberta!", Toast.LENGTH_LONG).show();
                return;
            }

            if (isDirectManualOSProject) {
                // Touches are blocked while the details request runs. Both callbacks reach
                // createDirectManualOSDialog, which clears the flag.
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                loadingLayout.setVisibility(View.VISIBLE);

                // Success and error both open the dialog, which reads the locally stored project
                // list; on error, whatever list is already stored is what gets shown.
                RequestManager.getInstance(requireActivity()).send(new OSManualDirectDetails(getActivity(), new OSManualDirectDetails.Callback() {
                    @Override
                    public void onSuccess() {
                        createDirectManualOSDialog();
                    }

                    @Override
                    public void onError() {
                        createDirectManualOSDialog();
                    }
                }), requireActivity());
            } else {
                createManualOSDialog();
            }
        });
        // The listener is attached even when the button starts hidden, so a later option change
        // can show a working button.
        if (!TMCredentials.get(getActivity()).isManualOptionEnabled()) {
            createManualOS.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded from storage on every resume, so changes made in other screens
        // appear here.
        mOSItems = getOSList();
        mAdapter.setOSItems(mOSItems);
        updateBasedOnLastLocation(mOSItems);
        sortList();
    }

    /**
     * Recomputes every item's distance for the new position and refreshes the whole list, without
     * re-sorting it.
     */
    public void onNewPosition(NewPositionAcquired event) {
        Location location = event.getLocation();
        updateListLocation(mOSItems, location);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Wraps one item so the list version can be reused.
     */
    private void updateBasedOnLastLocation(MainData mainData) {
        List<MainData> mainDataList = new ArrayList<>();
        mainDataList.add(mainData);
        updateBasedOnLastLocation(mainDataList);
    }

    public void updateBasedOnLastLocation(List<MainData> mainDataList) {
        Location lastLocation = LocationManager.getLastConfirmedLocation(getActivity());
        updateListLocation(mainDataList, lastLocation);
    }

    private void updateListLocation(List<MainData> list, Location location) {
        for (MainData mainData : list) {
            // The distance is stored on the item itself, where the adapter can read it.
            mainData.setCurrentDistanceToLocation(mainData.getDistanceTo(location));
        }
    }

    /**
     * Sorting by priority must come first, because check-in rights follow that order. Only the
     * first restricted item keeps check-in; later restricted items lose it, and unrestricted items
     * always keep it. Example: in order A (restricted), B, C (restricted), A and B can check in
     * and C cannot.
     */
    private void sortList() {
        MainData.sortListByPriority(mOSItems);
        boolean swappedFirstItem = false;
        for (MainData mainData : mOSItems) {
            if (mainData.hasPriorityAndScheduleRestriction()) {
                if (!swappedFirstItem) {
                    swappedFirstItem = true;
                } else {
                    mainData.setCheckInAvailable(false);
                    continue;
                }
            }
            mainData.setCheckInAvailable(true);
        }
        // Ids that the subclass puts ahead of all others; the base class returns none.
        Set<Integer> topPriorityIds = new HashSet<>(getTopPriorityOSIds(mOSItems));
        // Top-priority items come first, newest statusTime first, with ties broken by the higher
        // id. Two finished items go newest first. Otherwise executing, traveling, paused and new
        // rank in that order (executing vs new gives 0 - 3 = -3). Any other pair compares equal,
        // and since Collections.sort is stable, such items keep their priority order from the
        // first step.
        Collections.sort(mOSItems, (mainData1, mainData2) -> {
            boolean isTopPriority1 = topPriorityIds.contains(mainData1.getId());
            boolean isTopPriority2 = topPriorityIds.contains(mainData2.getId());
            if (isTopPriority1 != isTopPriority2) {
                return isTopPriority1 ? -1 : 1;
            }
            if (isTopPriority1) {
                int result = Long.compare(mainData2.getStatusTime(), mainData1.getStatusTime());
                if (result == 0) return Integer.compare(mainData2.getId(), mainData1.getId());
                return result;
            }
            else if (mainData1.getStatus() == MainData.STATUS_FINISHED && mainData2.getStatus() == MainData.STATUS_FINISHED) {
                return Long.compare(mainData2.getStatusTime(), mainData1.getStatusTime());
            }
            int[] positions = new int[]{MainData.STATUS_EXECUTING, MainData.STATUS_TRAVELING, MainData.STATUS_PAUSED, MainData.STATUS_NEW};
            int status1 = ArrayUtils.indexOf(positions, mainData1.getStatus());
            int status2 = ArrayUtils.indexOf(positions, mainData2.getStatus());
            if (mainData1.getStatus() != mainData2.getStatus() && status1 != -1 && status2 != -1) {
                return status1 - status2;
            }
            return 0;
        });
        // This full notification also reaches the empty-view observer.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Hook for subclasses; the ids it returns are sorted ahead of all other items.
     */
    protected List<Integer> getTopPriorityOSIds(List<MainData> mOSItems) {
        return new ArrayList<>();
    }

    private void observeOSListChanges() {
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (mOSItems.size() == 0) {
                    mListView.setVisibility(View.GONE);
                    mEmptyList.setVisibility(View.VISIBLE);
                } else {
                    mEmptyList.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Removing an item at priority p is treated as moving it to MAX_VALUE, so every item above p
     * moves down one. Example: priorities 1,2,3,4 with 2 removed leave 1,2,3. Relative order does
     * not change, so no re-sort is done.
     */
    protected void removeItem(int itemPosition) {
        MainData mainData = mOSItems.get(itemPosition);
        mOSItems.remove(itemPosition);
        updatePriorities(mainData.getId(), Integer.MAX_VALUE, mainData.getPriority());
        mAdapter.notifyItemRemoved(itemPosition);
    }

    /**
     * The item is inserted at the top, then treated as moving from MAX_VALUE to its own priority.
     * Example: with existing 1,2,3, adding one at 2 turns the old 2,3 into 3,4. sortList then
     * moves it into place.
     */
    protected void addItem(MainData mainData) {
        mOSItems.add(0, mainData);
        updateBasedOnLastLocation(mainData);
        updatePriorities(mainData.getId(), mainData.getPriority(), Integer.MAX_VALUE);
        sortList();
    }

    // Shifts the priorities of the other items lying between the old and the new priority of the given OS
    private void updatePriorities(int id, int newPriority, int oldPriority) {
        int lowest;
        int highest;
        int shift;
        // Moving to a smaller number shifts the items from new to old-1 up by one; moving to a
        // larger number shifts old+1 to new down by one. Example: moving from 5 to 2 turns 2,3,4
        // into 3,4,5. The moved item is skipped by its id.
        if (newPriority < oldPriority) {
            shift = 1;
            lowest = newPriority;
            highest = oldPriority - 1;
        } else {
            shift = -1;
            lowest = oldPriority + 1;
            highest = newPriority;
        }
        for (MainData mainData : mOSItems) {
            if (mainData.getId() != id && mainData.getPriority() >= lowest && mainData.getPriority() <= highest) {
                mainData.setPriority(mainData.getPriority() + shift);
            }
        }
    }

    /**
     * Linear search by id; returns -1 when the order is not in the loaded list.
     */
    protected int findOSPosition(int osId) {
        for (int i = 0; i < mOSItems.size(); i++) {
            if (osId == mOSItems.get(i).getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Brings HomeActivity back with CLEAR_TOP, clearing the activities above it, and asks it to
     * show the OS fragment.
     */
    public void restartActivityClearTop() {
        Intent i = new Intent(getActivity(), HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(HomeActivity.FRAGMENT_ID_EXTRA, HomeActivity.OS_FRAGMENT_ID);
        getActivity().startActivity(i);
    }

    private boolean hasOpenOSManual() {
        for (MainData mainData : mOSItems) {
            if (mainData.isManual() && mainData.getStatus() != MainData.STATUS_CANCELED && mainData.getStatus() != MainData.STATUS_FINISHED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the item screen; the order id travels as the "EXTRA_OS_ID" extra.
     */
    private void startOSActivity(int id) {
        Intent i = new Intent(getActivity(), OSItemParentActivity.class);
        i.putExtra("EXTRA_OS_ID", id);
        startActivity(i);
    }

    abstract String getLabel();

    /**
     * Called at view creation and on every resume; the result becomes the working list.
     */
    abstract List<MainData> getOSList();

    abstract String getTabName();

    /**
     * True hides the manual-creation button and leaves it without a listener.
     */
    abstract boolean removeButton();

    /**
     * With no override, the adapter receives a null review listener.
     */
    protected OSListAdapter.OnReviewClickedListener getReviewListener() {
        return null;
    }

    private void createManualOSDialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.manual_os_dialog, null);
        final EditText ticketName = view.findViewById(R.id.ticket);
        final Spinner typeSpinner = view.findViewById(R.id.type);

        // Spinner positions 0, 1 and 2 map to the type codes chosen in the positive button handler
        // below.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.os_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);

        final AlertDialog dialog = new CustomDialogBuilder(this)
                .setView(view)
                .setPositiveButton("Criar", null)
                .setNegativeButton("Cancelar", null)
                .create();
        // Forces the ticket text to upper case as it is typed.
        ticketName.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        ticketName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Puts the cursor right after the type prefix: index 3 follows "AT-" and index 4
                // follows "REC-", so the number is typed before the "/".
                if (hasFocus && ticketName.getText().length() > 3) {
                    if (typeSpinner.getSelectedItemPosition() == 0) {
                        ticketName.setSelection(3);
                    } else if (typeSpinner.getSelectedItemPosition() == 1) {
                        ticketName.setSelection(4);
                    }
                }
            }
        });
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // The year comes from DateTimeUtils.now rather than directly from Calendar's
                // default time.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(DateTimeUtils.now(v.getContext()));
                int year = calendar.get(Calendar.YEAR);
                // Position 0 prefills "AT-/" plus the year and position 1 "REC-/" plus the year.
                // Position 2 leaves the text as it is.
                if (pos == 0) {
                    ticketName.setText("AT-/" + year);
                } else if (pos == 1) {
                    ticketName.setText("REC-/" + year);
                }
                ticketName.requestFocus();
                if (ticketName.getText().length() > 3) {
                    if (typeSpinner.getSelectedItemPosition() == 0) {
                        ticketName.setSelection(3);
                    } else if (typeSpinner.getSelectedItemPosition() == 1) {
                        ticketName.setSelection(4);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Keeps the soft keyboard open for the ticket field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Opens the type dropdown as soon as the dialog shows, so the type is picked
                // first.
                typeSpinner.performClick();
            }
        });
        dialog.show();
        // The real listener is set after show(), because getButton needs a shown dialog. Replacing
        // it this way keeps the dialog open on invalid input, since only an explicit dismiss
        // closes it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String type;
                // Turns the spinner position into the type code; any other position yields null
                // and is refused.
                switch (typeSpinner.getSelectedItemPosition()) {
                    case 0: type = "at";
                        break;
                    case 1: type = "rec";
                        break;
                    case 2: type = "dados";
                        break;
                    default: type = null;
                }
                if (type == null) {
                    Toast.makeText(getActivity(), "Favor selecionar o tipo da OS!", Toast.LENGTH_LONG).show();
                    return;
                }

                String ticket = ticketName.getText().toString();
                if (!Pattern.compile(".*").matcher(ticket).matches()) {
                    Toast.makeText(getActivity(), "O formato do número do bilhete está incorreto!", Toast.LENGTH_LONG).show();
                    return;
                }

                // Creation itself is asynchronous, so the dialog closes before the order exists.
                createManualOS(type, ticket);
                dialog.dismiss();
            }
        });
    }

    private void createDirectManualOSDialog() {
        // Undoes the touch block and loading view set when the details request started.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        loadingLayout.setVisibility(View.GONE);

        View view = getActivity().getLayoutInflater().inflate(R.layout.direct_manual_os_dialog, null);
        SearchableSpinner projectList = view.findViewById(R.id.project_list);
        projectList.setTitle("Obra");
        projectList.setPositiveButton("Selecionar");

        List<OSManualDirectDetailsEntity.Project> projects = TMOSManualDirectProjects.getList(getActivity());
        List<String> projectsName = new ArrayList<>();
        // A placeholder at index 0 shifts every project one position down in the spinner.
        projectsName.add("Selecione a Obra dessa OS");
        for (OSManualDirectDetailsEntity.Project project : projects) {
            projectsName.add(project.getName());
        }
        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, projectsName);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        projectList.setAdapter(adapter);
        // A size of 2 means exactly one project, which is then preselected (position 1).
        if (projectsName.size() == 2) {
            projectList.setSelection(1);
        }

        final AlertDialog dialog = new CustomDialogBuilder(this)
                .setView(view)
                .setMessage("Tem certeza que deseja criar uma OS Manual?")
                .setPositiveButton("Criar", null)
                .setNegativeButton("Cancelar", null)
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedSpinnerItem = projectList.getSelectedItemPosition();
                if (selectedSpinnerItem == 0) {
                    Toast.makeText(getActivity(), "Selecione a Obra", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Subtracts the placeholder to get back the index in projects.
                OSManualDirectDetailsEntity.Project project = projects.get(selectedSpinnerItem - 1);

                createDirectManualOS(project);
                dialog.dismiss();
            }
        });
    }

    private void createManualOS(String type, String ticket) {
        // Everything happens once coordinates arrive. The order is saved locally, the create
        // request is queued under its local id and request time, the end alarm is set and a list
        // refresh is queued. The order is then shown and opened.
        NavigationUtils.getCoordinates(getActivity(), new NavigationUtils.OnPositionAcquiredListener() {
            @Override
            public void onSuccess(Location location, long requestTime) {
                MainData mainData;
                try {
                    mainData = createManualOS(getActivity(), ticket, type, requestTime);

                    RequestManager.getInstance(getActivity()).enqueue(RequestManager.OS_TYPE, mainData.getId(), requestTime,
                            new OSManual(getActivity(), type, ticket, location));
                    OSEndReminder.setAlarm(getActivity(), mainData);

                    RequestManager.getInstance(getActivity()).enqueue(new br.com.lordetia.esmeralda.rest.requests.serviceorder.OSList(getActivity(), true));

                    Toast.makeText(getActivity(), "OS manual criada com sucesso!", Toast.LENGTH_LONG).show();
                    addItem(mainData);
                    startOSActivity(mainData.getId());
                } catch (SQLException | android.database.SQLException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Já existe uma OS manual aberta!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Like the typed-ticket path, but with an empty ticket and the project's type. It also stores
     * the project id locally and sends the project, coordinates and address.
     */
    private void createDirectManualOS(OSManualDirectDetailsEntity.Project project, Location location, long requestTime, String address) {
        MainData mainData;
        try {
            mainData = createManualOS(getActivity(), "", project.getType(), requestTime);
            TMOS.setProjectId(getActivity(), mainData.getId(), project.getId());

            RequestManager.getInstance(getActivity()).enqueue(RequestManager.OS_TYPE, mainData.getId(), requestTime,
                    new OSManualDirect(getActivity(), project.getId(), location.getLatitude(), location.getLongitude(), address, project.getType()));
            OSEndReminder.setAlarm(getActivity(), mainData);

            RequestManager.getInstance(getActivity()).enqueue(new br.com.lordetia.esmeralda.rest.requests.serviceorder.OSList(getActivity(), true));

            Toast.makeText(getActivity(), "OS manual criada com sucesso!", Toast.LENGTH_LONG).show();
            addItem(mainData);
            startOSActivity(mainData.getId());
        } catch (SQLException | android.database.SQLException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Já existe uma OS manual aberta!", Toast.LENGTH_LONG).show();
        }
    }

    private void createDirectManualOS(OSManualDirectDetailsEntity.Project project) {
        NavigationUtils.getCoordinates(getActivity(), new NavigationUtils.OnPositionAcquiredListener() {
            @Override
            public void onSuccess(Location location, long requestTime) {
                // Creation goes ahead on geocoding failure too, with an empty address.
                NavigationUtils.reverseGeocode(getActivity(), location.getLatitude(), location.getLongitude(), new NavigationUtils.ReverseGeocodeCallback() {
                    @Override
                    public void onSuccess(String address) {
                        createDirectManualOS(project, location, requestTime, address);
                    }

                    @Override
                    public void onError() {
                       createDirectManualOS(project, location, requestTime, "");
                    }
                });
            }
        });
    }

    /**
     * Hook for subclasses; OpenOSList uses it to show or hide the button.
     */
    public void onManualOSOptionChanged(ManualOSOptionChanged event) {

    }

    public void onOSAssociated(int osId) {
        int osPosition = findOSPosition(osId);
        if (osPosition != -1) {
            // Reloads the order from storage instead of reusing a caller's object.
            MainData mainData = TMOS.getMainData(getActivity(), osId);
            replaceItem(mainData, osPosition);
        }
    }

    public void onOSInfoChanged(OSInfoChanged event) {
        MainData mainData = event.getMainData();
        int osPosition = findOSPosition(mainData.getId());
        // Three cases. Not listed but allowed: it is added, reloaded from storage by id. Listed
        // but no longer allowed: it is removed. Listed and allowed: it is replaced with the
        // event's object.
        if (osPosition == -1) {
            if (canAdd(mainData)) {
                addItem(TMOS.getMainData(getActivity(), mainData.getId()));
            }
            return;
        }
        if (!canAdd(mainData)) {
            removeItem(osPosition);
            return;
        }
        replaceItem(mainData, osPosition);
    }

    private void replaceItem(MainData mainData, int itemPosition) {
        MainData oldMainData = mOSItems.get(itemPosition);
        mOSItems.set(itemPosition, mainData);
        updateBasedOnLastLocation(mainData);
        // Only a priority change shifts the others and re-sorts. Any other change, status
        // included, refreshes just that row in place.
        if (oldMainData.getPriority() != mainData.getPriority()) {
            updatePriorities(mainData.getId(), mainData.getPriority(), oldMainData.getPriority());
            sortList();
            return;
        }
        mAdapter.notifyItemChanged(itemPosition);
    }

    /**
     * Builds a new manual order whose deadline is the request time plus the SLA for its type, then
     * saves it to get its id.
     */
    public static MainData createManualOS(Context context, String ticket, String type, long requestTime) throws SQLException {
        MainData mainData = new MainData();
        mainData.setManual(true);
        mainData.setTicket(ticket);
        mainData.setType(type);
        mainData.setStatus(MainData.STATUS_NEW);
        mainData.setStartTime(requestTime);
        mainData.setEndTime(requestTime + MainData.getSLABasedOnType(type));

        int osId = TMOS.save(context, mainData);
        mainData.setId(osId);

        File osDir = mainData.getOSDir(context);
        // mkdirs returns false when the folder already exists, for example one left from an
        // earlier order with the same id. It is then deleted and recreated empty.
        if (!osDir.mkdirs()) {
            FileUtils.deleteDirectory(osDir);
            osDir.mkdirs();
        }

        return mainData;
    }

    /**
     * Same as createManualOS, plus storing the project id for the new order.
     */
    public static MainData createDirectManualOS(Context context, String ticket, String type, long requestTime, int projectId) throws SQLException {
        MainData mainData = createManualOS(context, ticket, type, requestTime);
        TMOS.setProjectId(context, mainData.getId(), projectId);
        return mainData;
    }

    protected boolean isValidStatus(int status) {
        // Finished, canceled and has-changed orders are not valid for the list.
        return !Arrays.asList(MainData.STATUS_FINISHED, MainData.STATUS_CANCELED, MainData.STATUS_HAS_CHANGED).contains(status);
    }

    /**
     * Decides whether an updated order may be, or stay, in this list; subclasses narrow or widen
     * it.
     */
    protected boolean canAdd(MainData mainData) {
        return isValidStatus(mainData.getStatus());
    }
}
