/*
 * Drives the fuel-request page: an editable form for a new request, or a read-only view of one
 * already made. For a new draft it asks the server for team vehicles and route data, with a
 * 5-second limit, then offers a vehicle spinner or manual fleet/plate entry. The same response
 * pre-fills the service-order and destination lists, through sibling fragments or directly through
 * the host FuelPageActivity. The odometer photo is taken with a camera activity, geotagged and
 * compressed. The draft is saved to local tables on every pause, and confirming marks it pending
 * and queues a FuelRequest.
 */
package br.com.lordetia.esmeralda.temp_rory.fuel.pagefragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMFuel;
import br.com.lordetia.esmeralda.data.TMFuelDestination;
import br.com.lordetia.esmeralda.data.TMFuelOs;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.FuelEntity;
import br.com.lordetia.esmeralda.rest.requests.FuelRequest;
import br.com.lordetia.esmeralda.rest.requests.FuelRequestAutoFillDataRequest;
import br.com.lordetia.esmeralda.temp_rory.PhotoUtils;
import br.com.lordetia.esmeralda.temp_rory.fuel.FuelDestinationItem;
import br.com.lordetia.esmeralda.temp_rory.fuel.FuelOdometerCameraActivity;
import br.com.lordetia.esmeralda.temp_rory.fuel.FuelPageActivity;
import br.com.lordetia.esmeralda.temp_rory.os.info.PhotoData;
import br.com.lordetia.esmeralda.tempnardoni.NavigationUtils;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;
import br.com.lordetia.esmeralda.widgets.HelpButton;

import com.redmadrobot.inputmask.MaskedTextChangedListener;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The host must be a FuelPageActivity: onActivityCreated, getPhotoFile and the edit-refused
 * handler cast getActivity() to it without checking, while the auto-fill paths check with
 * instanceof first.
 */
public class FuelRequestMainFragment extends Fragment
{
    /**
     * Pattern for the request and status dates in the read-only view; the entity stores those
     * dates as epoch seconds, so they are multiplied by 1000 before formatting.
     */
    private static final String TIME_FORMAT = "dd/MM/yyyy HH:mm";
    private static final String TAG = FuelRequestMainFragment.class.getSimpleName();

    /**
     * Request codes matched in onActivityResult; REQUEST_IMAGE_CAPTURE is the one this fragment
     * starts itself, from DispatchPicture.
     */
    private static final int REQUEST_FILE_SELECT = 0;
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_EDIT_IMAGE = 2;

    /**
     * Bundle key that carries mPhotoPath across recreation, so the camera file can still be found
     * after the result arrives.
     */
    private static final String PHOTO_PATH_KEY = "PHOTO_PATH_KEY";

    /**
     * Set from the host activity in onActivityCreated; every setter in this fragment writes to it,
     * and saveItem persists it.
     */
    private FuelEntity mFuelItem;

    /**
     * Written by the plate mask listener; true only when the plate text completely fills one of
     * its formats, and validate relies on this flag rather than on the text length.
     */
    private boolean mMaskFilled = false;
    private MaskedTextChangedListener plateListner;

    /**
     * Path of the file returned by the camera activity; onPhotoSelected deletes it after writing
     * the compressed copy.
     */
    private String mPhotoPath;

    /**
     * Upper bound for auto-filled destinations, counting the current-location entry that is always
     * appended last.
     */
    private static final int MAX_DESTINATION_NUMBER = 25;
    /**
     * mAutoFillApplied stops a second auto-fill from this fragment; mAutoFillRequestAttempted
     * makes a repeated onActivityCreated redraw from memory instead of fetching again;
     * mVehiclesFetchFinished lets only the first of success, failure or timeout act.
     */
    private boolean mAutoFillApplied = false;
    private boolean mAutoFillRequestAttempted = false;
    private boolean mLoadingVehicles = false;
    /**
     * mUsingVehicleSelect true means the spinner replaces the fleet/plate inputs;
     * mManualFromSelectSelected true means the spinner's manual entry is chosen, which brings
     * those inputs back under it.
     */
    private boolean mUsingVehicleSelect = false;
    private boolean mVehiclesFetchFinished = false;
    private boolean mAllowManualVehicleEntry = false;
    private boolean mManualFromSelectSelected = false;
    /**
     * Progress dialog, in-flight request and timeout runnable of the vehicle load; all three are
     * cleared together by the timeout, the callbacks and onDestroyView.
     */
    private AlertDialog mVehiclesLoadingDialog;
    private RequestManager.DirectRequest mVehiclesRequest;
    /**
     * Bound to the main looper so the timeout runnable touches views on the UI thread.
     */
    private final Handler mVehiclesHandler = new Handler(Looper.getMainLooper());
    private Runnable mVehiclesTimeoutRunnable;

    /**
     * Options in spinner order, after the optional blank placeholder; mSelectedVehicleOptionIndex
     * indexes this list, not the spinner position, and is null while the placeholder or the manual
     * entry is chosen.
     */
    private final List<FuelVehicleOption> mVehicleOptions = new ArrayList<>();
    private Integer mSelectedVehicleOptionIndex = null;

    /**
     * Address of the destination entry made from the device position; applyAutoFillData also uses
     * it to spot a list nobody has touched.
     */
    private static final String CURRENT_LOCATION_LABEL = "Local atual";
    private static final String MANUAL_OPTION_LABEL = "Inserir manualmente";
    /**
     * Used both for the local fallback timer and as the timeout handed to the auto-fill request.
     */
    private static final long VEHICLES_LOAD_TIMEOUT_MS = 5000L;

    /**
     * One spinner choice: vehicleType 0 carries a fleet number and an empty plate, 1 carries a
     * plate and fleet 0, matching how applyVehicleOptionToEntity writes the entity.
     */
    private static class FuelVehicleOption
    {
        String label;
        int vehicleType;
        int fleet;
        String plate;
    }

    /**
     * View references looked up once in onCreateView and used by every other method.
     */
    ViewHolder holder;

    /**
     * Saves the draft on each pause, so typed values survive leaving the page; saveItem itself
     * skips requests that are no longer editable.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveItem();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Cancels the timer and the request and closes the dialog so that neither a late timeout
        // nor a late response touches views that are gone; the callbacks also check isAdded.
        cancelVehiclesTimeout();

        if (this.mVehiclesRequest != null)
        {
            this.mVehiclesRequest.cancel(true);
            this.mVehiclesRequest = null;
        }

        dismissVehiclesDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK results are handled; for a capture, mPhotoPath is set to the camera's
        // file first, so the deletion in onPhotoSelected removes that file once the compressed
        // copy exists.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == REQUEST_FILE_SELECT)
            {
                Uri selectedFileUri = data.getData();
                onPhotoSelected(selectedFileUri, true, true, false);
            }
            else if (requestCode == REQUEST_IMAGE_CAPTURE)
            {
                Uri capturedFileUri = data.getData();
                mPhotoPath = capturedFileUri.getPath();
                onPhotoSelected(capturedFileUri, false, true, false);
            }
            else if (requestCode == REQUEST_EDIT_IMAGE && data == null)
            {
                mFuelItem.setOdometerPhoto("");
                holder.photo.setImageResource(android.R.drawable.ic_menu_camera);
            }
        }
    }

    /**
     * Does nothing until a location fix arrives; the photo's timestamp and coordinates both come
     * from that fix, and the file at mPhotoPath is deleted when deleteOldFile is set, whether or
     * not compression succeeded.
     */
    private void onPhotoSelected(final Uri selectedFileUri, final boolean attached, final boolean deleteOldFile, final boolean edit)
    {
        NavigationUtils.getCoordinates(getActivity(), new NavigationUtils.OnPositionAcquiredListener()
        {
            @Override
            public void onSuccess(Location location, long timestamp)
            {
                PhotoData photoData = new PhotoData(-1, null, timestamp, true, location.getLatitude(), location.getLongitude(), attached, 0);
                // PhotoData builds the file name from this metadata, inside the request directory
                // that the host activity provides.
                File photoFile = getPhotoFile(photoData);
                boolean res = PhotoUtils.saveCompressedImage(FuelRequestMainFragment.this.requireActivity(), selectedFileUri, photoFile);
                if (res)
                {
                    mFuelItem.setOdometerPhotoFile(photoFile);
                    // The fix timestamp is in milliseconds and the entity keeps seconds, e.g.
                    // 1234567890123 becomes 1234567890.
                    mFuelItem.setPhoto_time(timestamp / 1000L);
                    mFuelItem.setPhoto_latitude(location.getLatitude());
                    mFuelItem.setPhoto_longitude(location.getLongitude());

                    holder.photo.setImageURI(Uri.fromFile(photoFile));
                    if (edit)
                    {
                        // With edit set, the editor opens on the new compressed file, not on the
                        // source Uri.
                        PhotoUtils.editImage(FuelRequestMainFragment.this, photoFile, null, false);
                    }
                }

                if (deleteOldFile)
                {
                    new File(mPhotoPath).delete();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only finds views and attaches the listeners that need no entity data; the entity is read
        // later, in onActivityCreated.
        super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_fuel_main_data, container, false);
        holder = new ViewHolder();
        holder.vehicleSelectPane = view.findViewById(R.id.vehicle_select_pane);
        holder.vehicleSelectLabel = view.findViewById(R.id.vehicle_select_label);
        holder.vehicleSelect = view.findViewById(R.id.vehicle_select);
        holder.fleetType = view.findViewById(R.id.fleet_type);
        holder.fleetType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The switch maps checked to vehicle_type 1 (plate) and unchecked to 0 (fleet),
                // then swaps the panes with clearEditText true, which empties the field that has
                // just been hidden.
                mFuelItem.setVehicle_type(holder.fleetType.isChecked() ? 1 : 0);
                setFleetEditTextVisibility(true);
            }
        });
        holder.saveButton = view.findViewById(R.id.request_button);
        holder.editRefusedButton = view.findViewById(R.id.edit_refused);
        holder.externalIdEditText = view.findViewById(R.id.external_id);
        holder.fleet = view.findViewById(R.id.fleet);
        holder.odometer = view.findViewById(R.id.odometer);
        holder.plate = view.findViewById(R.id.plate);
        holder.description = view.findViewById(R.id.description);
        holder.requestDate = view.findViewById(R.id.request_date);
        holder.approvedValue = view.findViewById(R.id.approved_value);
        holder.refusalReason = view.findViewById(R.id.refusal_reason);
        holder.statusDate = view.findViewById(R.id.status_date);
        holder.statusDateLabel = view.findViewById(R.id.status_date_label);
        holder.status = view.findViewById(R.id.status);
        holder.externalIdPane = view.findViewById(R.id.external_id_pane);
        holder.fleetPane = view.findViewById(R.id.fleet_pane);
        holder.platePane = view.findViewById(R.id.plate_pane);
        holder.fleetTypePane = view.findViewById(R.id.fleet_type_pane);
        holder.statusDatePane = view.findViewById(R.id.status_date_pane);
        holder.statusPane = view.findViewById(R.id.status_pane);
        holder.refusalReasonPane = view.findViewById(R.id.refusal_reason_pane);
        holder.approvedValuePane = view.findViewById(R.id.approved_value_pane);
        holder.requestDatePane = view.findViewById(R.id.request_date_pane);
        holder.photoLayout = view.findViewById(R.id.photoLayout);
        holder.photo = view.findViewById(R.id.photo);
        holder.photo.setImageResource(android.R.drawable.ic_menu_camera);
        holder.photoLayout.setOnClickListener(new DispatchPicture());
        holder.photoHeader = view.findViewById(R.id.header);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // mPhotoPath is restored first so that a camera result arriving after recreation can still
        // delete its file.
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null)
        {
            mPhotoPath = savedInstanceState.getString(PHOTO_PATH_KEY);
        }

        mFuelItem = ((FuelPageActivity) getActivity()).getFuelEntity();

        // For a new draft the host decides whether auto-fill runs; a cached response is reused
        // without a request, a request already tried by this instance is redrawn from memory, and
        // only otherwise is a fetch started.
        if (!mFuelItem.isDefined())
        {
            FuelPageActivity activity = (FuelPageActivity) getActivity();
            boolean shouldAutoFill = activity.shouldFetchAutoFillData();

            if (shouldAutoFill)
            {
                FuelRequestAutoFillDataRequest.Response cachedData = activity.getAutoFillData();

                if (cachedData != null)
                {
                    applyAutoFillData(cachedData);
                    showVehicleSelectOrFallback(cachedData);
                }
                else if (mAutoFillRequestAttempted)
                {
                    restoreVehiclePane();
                }
                else
                {
                    startVehiclesLoad();
                }
            }
            else
            {
                showManualVehicleFields();
            }
        }
        else
        {
            // An existing request shows only the fleet or plate pane that its stored vehicle_type
            // selects.
            setFleetEditTextVisibility();
        }

        // If the stored photo file no longer exists, its path is cleared and the row updated, so
        // validate asks for a new photo.
        if (mFuelItem.getOdometerPhoto() != null && !mFuelItem.getOdometerPhoto().isEmpty())
        {
            File photoFile = new File(mFuelItem.getOdometerPhoto());
            if (photoFile.exists())
            {
                Uri photoUrl = Uri.fromFile(photoFile);
                holder.photo.setImageURI(photoUrl);
                holder.odometer.setText(Integer.toString(mFuelItem.getOdometer()));
            }
            else
            {
                mFuelItem.setOdometerPhoto("");
                TMFuel.update(getActivity(), mFuelItem);
            }
        }
        else
        {
            holder.photoLayout.setOnClickListener(new DispatchPicture());
        }

        if (!mFuelItem.isDefined())
        {
            // Editable draft: the save button and the plate mask are wired only here.
            holder.saveButton.setOnClickListener(new SaveButton());
            // Mask of three letters, a literal dash and four digits, with an affine format for the
            // other plate layout; the library picks the better match, and the hint shows both.
            String mask = "[AAA]{-}[0000]";
            List<String> affine_formats = Collections.singletonList("[AAA0A00]");

            plateListner = new MaskedTextChangedListener(mask,
                    affine_formats,
                    false,
                    holder.plate,
                    null,
                    new MaskedTextChangedListener.ValueListener()
                    {
                        @Override
                        public void onTextChanged(boolean maskFilled, @NonNull String extractedValue, @NonNull String formattedValue)
                        {
                            mMaskFilled = maskFilled;
                        }
                    });

            // Setting the stored plate through the listener formats it and computes mMaskFilled
            // before the user types.
            plateListner.setText(mFuelItem.getPlate());
            holder.plate.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
            holder.plate.addTextChangedListener(plateListner);
            holder.plate.setOnFocusChangeListener(plateListner);
            holder.plate.setHint("ZZZ-9999 ou ZZZ9Z99");
        }

        else
        {
            // Read-only view: inputs are disabled, and only the panes for the current status are
            // shown.
            NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();

            // Ao visualizar a solicitação, esconde o teclado.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            int externalId = mFuelItem.getExternalId();

            // An external id of 0 or less means no server id, and its pane stays hidden.
            if (externalId > 0)
            {
                holder.externalIdEditText.setText(Integer.toString(externalId));
                holder.externalIdPane.setVisibility(View.VISIBLE);
            }

            holder.saveButton.setVisibility(View.GONE);
            holder.fleetTypePane.setVisibility(View.GONE);
            holder.vehicleSelectPane.setVisibility(View.GONE);
            holder.fleet.setEnabled(false);
            holder.odometer.setEnabled(false);
            holder.plate.setEnabled(false);
            holder.description.setEnabled(false);
            holder.odometer.setText(Integer.toString(mFuelItem.getOdometer()));
            holder.statusPane.setVisibility(View.VISIBLE);
            holder.status.setText(mFuelItem.getStatusLabel());
            holder.requestDatePane.setVisibility(View.VISIBLE);
            holder.requestDate.setText(DateTimeUtils.format(mFuelItem.getRequest_date() * 1000L, TIME_FORMAT));

            // APPROVED shows the value through the device locale's currency format and the
            // approval date; REFUSED shows the reason, the refusal date and the edit button.
            if (mFuelItem.getStatus() == FuelEntity.APPROVED)
            {
                holder.approvedValuePane.setVisibility(View.VISIBLE);
                holder.approvedValue.setText(currencyFormatter.format(mFuelItem.getApproved_value()));
                holder.statusDatePane.setVisibility(View.VISIBLE);
                holder.statusDateLabel.setText("Data de aprovação");
                holder.statusDate.setText(DateTimeUtils.format(mFuelItem.getStatus_date() * 1000L, TIME_FORMAT));
            }

            else if (mFuelItem.getStatus() == FuelEntity.REFUSED)
            {
                holder.refusalReasonPane.setVisibility(View.VISIBLE);
                holder.refusalReason.setText(mFuelItem.getRefusal_reason());
                holder.statusDatePane.setVisibility(View.VISIBLE);
                holder.statusDateLabel.setText("Data da recusa");
                holder.statusDate.setText(DateTimeUtils.format(mFuelItem.getStatus_date() * 1000L, TIME_FORMAT));

                holder.editRefusedButton.setVisibility(View.VISIBLE);
                // Turns the refused request into a new draft that remembers the old external id;
                // the old row is deleted and the entity inserted again, and the returned id
                // becomes its own.
                holder.editRefusedButton.setOnClickListener(view -> {
                    mFuelItem.setEditedFromId(mFuelItem.getExternalId());
                    mFuelItem.setExternalId(0);
                    mFuelItem.setStatus(FuelEntity.NEW);

                    TMFuel.delete(view.getContext(), mFuelItem.getId());
                    int newFuelId = (int) TMFuel.insert(view.getContext(), mFuelItem);

                    mFuelItem.setId(newFuelId);

                    Intent intent = new Intent(view.getContext(), FuelPageActivity.class);
                    intent.putExtra("EXTRA_FUEL_ID", newFuelId);
                    // The new page opens with auto-fill off because the copied entity already
                    // holds the vehicle, destinations and service orders.
                    intent.putExtra("EXTRA_SHOULD_FETCH_AUTO_FILL_DATA", false);

                    // The current activity finishes before the new one for the new id is started.
                    getActivity().finish();
                    startActivity(intent);
                });
            }
        }

        holder.description.setText(mFuelItem.getDescription());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        // Simulates a click on the restored switch so its checked state is written to vehicle_type
        // and the panes match it; this also clears the hidden field.
        if (holder.fleetTypePane.getVisibility() == View.VISIBLE)
        {
            holder.fleetType.callOnClick();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the camera file path needs saving here; the entity itself lives in the host
        // activity.
        outState.putString(PHOTO_PATH_KEY, mPhotoPath);
    }

    /**
     * With a photo present the editor always opens, and the last argument passes whether the
     * request is already defined; without a photo only an editable draft can start the camera.
     */
    private class DispatchPicture implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (mFuelItem.getOdometerPhoto() != null && !mFuelItem.getOdometerPhoto().isEmpty())
            {
                File photoFile = new File(mFuelItem.getOdometerPhoto());
                PhotoUtils.editImage(FuelRequestMainFragment.this, photoFile, null, false, mFuelItem.isDefined());
            }

            else if (!mFuelItem.isDefined())
            {
                // Clears the "photo required" error from a previous validate before the camera
                // opens.
                holder.photoHeader.setError(null);
                getActivity().startActivityFromFragment(FuelRequestMainFragment.this, new Intent(requireActivity(), FuelOdometerCameraActivity.class), REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Used when restoring from the entity: the inputs are filled from stored values and not
     * cleared.
     */
    private void setFleetEditTextVisibility()
    {
        setFleetEditTextVisibility(false);
    }

    private void setFleetEditTextVisibility(boolean clearEditText)
    {
        // While a spinner option, or the placeholder, is chosen, all manual vehicle inputs stay
        // hidden whatever vehicle_type holds.
        if (mUsingVehicleSelect && !mManualFromSelectSelected)
        {
            holder.fleetTypePane.setVisibility(View.GONE);
            holder.fleetPane.setVisibility(View.GONE);
            holder.platePane.setVisibility(View.GONE);
            return;
        }

        if (mFuelItem.getVehicle_type() == 1)
        {
            holder.platePane.setVisibility(View.VISIBLE);
            holder.fleetPane.setVisibility(View.GONE);
            holder.fleetType.setChecked(true);

            // clearEditText empties the field of the other type; otherwise this type's field is
            // filled from the entity, for a plate only if it is non-null and for a fleet only if
            // it is non-zero.
            if (clearEditText)
            {
                holder.fleet.setText("");
            }

            else if (mFuelItem.getPlate() != null)
            {
                holder.plate.setText(mFuelItem.getPlate());
            }

        }
        else
        {
            holder.fleetPane.setVisibility(View.VISIBLE);
            holder.platePane.setVisibility(View.GONE);
            holder.fleetType.setChecked(false);

            if (clearEditText)
            {
                holder.plate.setText("");
            }

            else if (mFuelItem.getFleet() != 0)
            {
                holder.fleet.setText(Integer.toString(mFuelItem.getFleet()));
            }
        }
    }

    // Validação do formulário.
    private boolean validate()
    {
        // Every check runs even after a failure so that all fields show their errors at once; the
        // result is true only when none failed.
        boolean hasError = false;

        boolean isArmored = holder.fleetType.isChecked();
        String odometer = holder.odometer.getText().toString();
        String plate = holder.plate.getText().toString().trim();
        String description = holder.description.getText().toString();
        String fleet = holder.fleet.getText().toString();

        // With the spinner in use, either a real option or the manual entry must be chosen; the
        // placeholder and the single blank item of showEmptyVehicleSelect both fail here.
        if (mUsingVehicleSelect && getSelectedVehicleOption() == null && !mManualFromSelectSelected)
        {
            holder.vehicleSelectLabel.setError("Por gentileza selecione o veículo.");
            hasError = true;
        }
        else
        {
            holder.vehicleSelectLabel.setError(null);
        }

        // Validações do Odômetro.
        if (odometer.trim().equals("") || Integer.parseInt(odometer) == 0)
        {
            // A blank reading or one that parses to zero, e.g. "0" or "000", counts as missing.
            holder.odometer.setError("Por gentileza informe o odômetro.");
            hasError = true;
        }
        else
        {
            holder.odometer.setError(null);
        }

        // Fleet or plate is required only when typed by hand; a spinner option already supplies
        // them.
        boolean requireFleetOrPlate = !mUsingVehicleSelect || mManualFromSelectSelected;

        // A checked switch means the plate pane is in use, and there a plate counts only if the
        // mask was completely filled.
        if (requireFleetOrPlate && isArmored && !mMaskFilled)
        {
            holder.plate.setError("Por gentileza informe a placa.");
            hasError = true;
        }
        else
        {
            holder.plate.setError(null);
        }

        if (mFuelItem.getOdometerPhoto() == null || mFuelItem.getOdometerPhoto().isEmpty())
        {
            holder.photoHeader.setError("Por gentileza tirar a foto do odômetro");
            hasError = true;
        }
        else
        {
            holder.photoHeader.setError(null);
        }

        // Validação da descrição.
        if (description.trim().equals(""))
        {
            holder.description.setError("Por gentileza informe o motivo.");
            hasError = true;
        }
        else
        {
            holder.description.setError(null);
        }

        // With the switch off the fleet number is required, and a value that parses to zero counts
        // as missing.
        if (requireFleetOrPlate && !isArmored && (fleet.trim().equals("") || Integer.parseInt(fleet) == 0))
        {
            holder.fleet.setError("Por gentileza informe o número da frota");
            hasError = true;
        }

        else
        {
            holder.fleet.setError(null);
        }

        return !hasError;
    }

    private File getPhotoFile(PhotoData photoData)
    {
        // The photo lands in the per-request directory of the host activity.
        return photoData.getImageFile(((FuelPageActivity) getActivity()).getFuelRequestDir());
    }

    private void saveItem()
    {
        // Saves only a NEW draft, or a PENDING_SEND one whose status date is within 5 s of now;
        // e.g. now 1000003000 ms and status date 1000000 s give a gap of 3000 ms, so the confirm
        // handler's own save goes through, while a later onPause does not.
        if (mFuelItem.getStatus() != FuelEntity.NEW && (mFuelItem.getStatus() != FuelEntity.PENDING_SEND || Math.abs(DateTimeUtils.now(getContext()) - mFuelItem.getStatus_date() * 1000L) > 5000L))
        {
            return;
        }

        String fleet = holder.fleet.getText().toString();
        String odometer = holder.odometer.getText().toString();

        // The plate is written here unconditionally and then overwritten below by the
        // vehicle-source branch.
        mFuelItem.setPlate(holder.plate.getText().toString());
        mFuelItem.setDescription(holder.description.getText().toString());
        mFuelItem.setOdometer(odometer.isEmpty() ? 0 : Integer.parseInt(odometer));

        // A chosen spinner option overrides the fields; with the placeholder still chosen,
        // vehicle_type, fleet and plate keep the values the entity already had.
        if (mUsingVehicleSelect && !mManualFromSelectSelected)
        {
            FuelVehicleOption selectedOption = getSelectedVehicleOption();
            if (selectedOption != null)
            {
                applyVehicleOptionToEntity(selectedOption);
            }
        }
        else
        {
            mFuelItem.setVehicle_type(holder.fleetType.isChecked() ? 1 : 0);
            if (mFuelItem.getVehicle_type() == 0)
            {
                // A fleet vehicle drops the plate, and a plate vehicle drops the fleet, so the
                // entity never carries both.
                mFuelItem.setFleet(fleet.isEmpty() ? 0 : Integer.parseInt(fleet));
                mFuelItem.setPlate("");
            }
            else
            {
                mFuelItem.setFleet(0);
                mFuelItem.setPlate(holder.plate.getText().toString());
            }
        }

        // The request date is reset to now, in seconds, on every save.
        mFuelItem.setRequest_date(DateTimeUtils.now(getContext()) / 1000L);

        // Writes the entity row, then the destination and service-order lists under the same
        // entity id.
        TMFuel.update(getActivity(), mFuelItem);
        TMFuelDestination.insert(getActivity(), mFuelItem.getId(), mFuelItem.getDestinationList());
        TMFuelOs.insert(getActivity(), mFuelItem.getId(), mFuelItem.getOsList());
    }

    private class SaveButton implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The checks run in order: form fields, then at least two destination entries, then at
            // least one service order; the first failure shows a toast and stops.
            if (!validate())
            {
                Toast.makeText(getActivity(), "Verifique todos os campos.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (mFuelItem.getDestinationList().size() < 2)
            {
                Toast.makeText(getActivity(), "Adicione pelo menos um destino na Rota.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (mFuelItem.getOsList().size() == 0)
            {
                Toast.makeText(getActivity(), "Adicione pelo menos uma ordem de serviço.", Toast.LENGTH_SHORT).show();
                return;
            }

            DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Status and date are set before saveItem, so saveItem falls inside its
                    // 5-second PENDING_SEND window and writes the final values.
                    mFuelItem.setStatus(FuelEntity.PENDING_SEND);
                    mFuelItem.setStatus_date(DateTimeUtils.now(v.getContext()) / 1000L);

                    saveItem();

                    // The request is queued with the entity id, the fix's coordinates and its
                    // timestamp only inside the location callback.
                    NavigationUtils.getCoordinates(getActivity(), new NavigationUtils.OnPositionAcquiredListener()
                    {
                        @Override
                        public void onSuccess(Location location, long timestamp)
                        {
                            FuelRequest request = new FuelRequest(getActivity(), mFuelItem, location.getLatitude(), location.getLongitude());
                            RequestManager.getInstance(getActivity()).enqueue(RequestManager.FUEL_TYPE, mFuelItem.getId(), timestamp, request);
                        }
                    });

                    // finish is called right after asking for coordinates; it does not wait for
                    // the callback.
                    getActivity().finish();
                }
            };

            AlertDialog dialog = new CustomDialogBuilder(FuelRequestMainFragment.this)
                    .setMessage("Deseja realizar a solicitação?")
                    .setPositiveButton("Sim", positiveButtonListener)
                    .setNegativeButton("Não", null)
                    .create();
            dialog.show();
        }
    }

    /**
     * Plain holder for the views found in onCreateView; panes are the containers whose visibility
     * is switched, the other fields are the inputs and labels inside them.
     */
    static class ViewHolder
    {
        LinearLayout vehicleSelectPane;
        TextView vehicleSelectLabel;
        Spinner vehicleSelect;
        EditText externalIdEditText;
        EditText fleet;
        EditText plate;
        Switch fleetType;
        EditText odometer;
        ImageView photo;
        RelativeLayout photoLayout;
        TextView photoHeader;
        EditText description;
        HelpButton saveButton;
        HelpButton editRefusedButton;
        TextView status;
        TextView statusDate;
        TextView statusDateLabel;
        TextView requestDate;
        TextView approvedValue;
        TextView refusalReason;
        LinearLayout externalIdPane;
        LinearLayout fleetPane;
        LinearLayout platePane;
        LinearLayout fleetTypePane;
        LinearLayout statusPane;
        LinearLayout statusDatePane;
        LinearLayout refusalReasonPane;
        LinearLayout approvedValuePane;
        LinearLayout requestDatePane;
    }

    private void startVehiclesLoad()
    {
        // Resets every picker flag and the option list before fetching, so state from an earlier
        // attempt cannot leak into this one.
        mAutoFillRequestAttempted = true;
        mLoadingVehicles = true;
        mVehiclesFetchFinished = false;
        mUsingVehicleSelect = false;
        mAllowManualVehicleEntry = false;
        mManualFromSelectSelected = false;
        mSelectedVehicleOptionIndex = null;
        mVehicleOptions.clear();

        // All vehicle panes stay hidden until the response, the failure or the timeout decides
        // what to show.
        holder.vehicleSelectPane.setVisibility(View.GONE);
        holder.fleetTypePane.setVisibility(View.GONE);
        holder.fleetPane.setVisibility(View.GONE);
        holder.platePane.setVisibility(View.GONE);

        dismissVehiclesDialog();
        mVehiclesLoadingDialog = CustomDialogBuilder.progressDialog(getActivity(), "Carregando dados...");

        cancelVehiclesTimeout();
        // The timeout falls back to manual entry and cancels the request; checking
        // mVehiclesFetchFinished first stops it from acting after a callback has already done so.
        mVehiclesTimeoutRunnable = () -> {
            if (mVehiclesFetchFinished)
            {
                return;
            }

            mVehiclesFetchFinished = true;
            if (mVehiclesRequest != null)
            {
                mVehiclesRequest.cancel(true);
                mVehiclesRequest = null;
            }

            dismissVehiclesDialog();
            showManualVehicleFields();
        };
        mVehiclesHandler.postDelayed(mVehiclesTimeoutRunnable, VEHICLES_LOAD_TIMEOUT_MS);

        RequestManager manager = RequestManager.getInstance(getActivity());
        mVehiclesRequest = manager.send(new FuelRequestAutoFillDataRequest(getActivity(), new FuelRequestAutoFillDataRequest.Listener()
        {
            @Override
            public void onSuccess(FuelRequestAutoFillDataRequest.Response response)
            {
                // A callback that arrives after the timeout, or after the fragment is detached, is
                // ignored.
                if (mVehiclesFetchFinished || !isAdded())
                {
                    return;
                }
                mVehiclesFetchFinished = true;
                cancelVehiclesTimeout();
                dismissVehiclesDialog();
                // The response is cached in the host so that a recreated fragment reuses it
                // instead of fetching again.
                if (getActivity() instanceof FuelPageActivity)
                {
                    ((FuelPageActivity) getActivity()).setAutoFillData(response);
                }
                applyAutoFillData(response);
                showVehicleSelectOrFallback(response);
            }

            @Override
            public void onFailure(String message)
            {
                if (mVehiclesFetchFinished || !isAdded())
                {
                    return;
                }
                mVehiclesFetchFinished = true;
                cancelVehiclesTimeout();
                dismissVehiclesDialog();
                // A failure that reads as a timeout falls back to manual entry; any other failure
                // leaves an empty spinner that validate will reject.
                if (isTimeoutMessage(message))
                {
                    showManualVehicleFields();
                }
                else
                {
                    showEmptyVehicleSelect();
                }
            }
        }, VEHICLES_LOAD_TIMEOUT_MS), getActivity());
    }

    private void restoreVehiclePane()
    {
        // Redraws from the state in memory; without an active spinner it shows the manual inputs.
        if (mUsingVehicleSelect)
        {
            showVehicleSelectFromState();
            return;
        }

        showManualVehicleFields();
    }

    /**
     * Rebuilds the spinner from mVehicleOptions and the saved choice without changing the entity,
     * unless there is just one vehicle, which is applied again.
     */
    private void showVehicleSelectFromState()
    {
        mLoadingVehicles = false;
        mUsingVehicleSelect = true;

        holder.vehicleSelectPane.setVisibility(View.VISIBLE);
        holder.fleetTypePane.setVisibility(View.GONE);
        holder.fleetPane.setVisibility(View.GONE);
        holder.platePane.setVisibility(View.GONE);

        List<String> items = new ArrayList<>();
        // A blank placeholder is added only when there is more than one entry, e.g. two vehicles
        // and manual give ["", v0, v1, manual], while one vehicle alone gives [v0].
        int totalOptions = mVehicleOptions.size() + (mAllowManualVehicleEntry ? 1 : 0);
        boolean hasPlaceholder = totalOptions > 1;
        if (hasPlaceholder)
        {
            items.add("");
        }
        for (FuelVehicleOption option : mVehicleOptions)
        {
            items.add(option.label);
        }
        if (mAllowManualVehicleEntry)
        {
            items.add(MANUAL_OPTION_LABEL);
        }

        final int placeholderOffset = hasPlaceholder ? 1 : 0;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The listener is detached while the adapter and the initial selection are set and
        // attached afterwards; the handler also returns early if select mode is off.
        holder.vehicleSelect.setOnItemSelectedListener(null);
        holder.vehicleSelect.setAdapter(adapter);

        int selectionIndex = 0;
        // A single vehicle is always chosen and written to the entity; a single manual entry is
        // always chosen and opens the manual inputs.
        if (totalOptions == 1 && mVehicleOptions.size() == 1)
        {
            mSelectedVehicleOptionIndex = 0;
            mManualFromSelectSelected = false;
            applyVehicleOptionToEntity(mVehicleOptions.get(0));
        }
        else if (totalOptions == 1 && mAllowManualVehicleEntry)
        {
            mSelectedVehicleOptionIndex = null;
            mManualFromSelectSelected = true;
        }
        else if (mSelectedVehicleOptionIndex != null)
        {
            // The saved index is shifted by the placeholder, e.g. index 1 with a placeholder gives
            // position 2.
            selectionIndex = mSelectedVehicleOptionIndex + placeholderOffset;
        }
        else if (mManualFromSelectSelected)
        {
            // Manual comes after all vehicles, e.g. two vehicles with a placeholder put it at
            // position 3.
            selectionIndex = mVehicleOptions.size() + placeholderOffset;
        }

        holder.vehicleSelect.setSelection(selectionIndex, false);
        if (mManualFromSelectSelected)
        {
            showManualVehicleFieldsBelowSelect();
        }
        else
        {
            hideManualVehicleFieldsBelowSelect();
        }

        holder.vehicleSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (!mUsingVehicleSelect)
                {
                    return;
                }

                // Maps position back to an index: the placeholder becomes -1 and clears the
                // choice, an index below the list size is a vehicle, and an index equal to the
                // size is the manual entry when it is allowed.
                int index = hasPlaceholder ? position - 1 : position;
                if (index < 0)
                {
                    mSelectedVehicleOptionIndex = null;
                    mManualFromSelectSelected = false;
                    hideManualVehicleFieldsBelowSelect();
                    return;
                }

                holder.vehicleSelectLabel.setError(null);
                if (index < mVehicleOptions.size())
                {
                    mSelectedVehicleOptionIndex = index;
                    mManualFromSelectSelected = false;
                    hideManualVehicleFieldsBelowSelect();
                    // Picking a vehicle writes it to the entity at once, so saveItem and validate
                    // see it without reading the fields.
                    applyVehicleOptionToEntity(mVehicleOptions.get(index));
                }
                else if (mAllowManualVehicleEntry && index == mVehicleOptions.size())
                {
                    mSelectedVehicleOptionIndex = null;
                    mManualFromSelectSelected = true;
                    showManualVehicleFieldsBelowSelect();
                }
                else
                {
                    mSelectedVehicleOptionIndex = null;
                    mManualFromSelectSelected = false;
                    hideManualVehicleFieldsBelowSelect();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // Losing the selection clears both the chosen index and the manual state.
                mSelectedVehicleOptionIndex = null;
                mManualFromSelectSelected = false;
                hideManualVehicleFieldsBelowSelect();
            }
        });
    }

    /**
     * Builds the options from a fresh response; entries that toVehicleOption rejects are dropped,
     * and a null response counts as no vehicles with manual entry off.
     */
    private void showVehicleSelectOrFallback(FuelRequestAutoFillDataRequest.Response response)
    {
        mLoadingVehicles = false;
        mVehicleOptions.clear();
        mManualFromSelectSelected = false;
        mAllowManualVehicleEntry = response != null && response.allowManual;

        List<FuelRequestAutoFillDataRequest.MemberVehicle> vehicles = response != null ? response.vehicles : null;
        if (vehicles != null)
        {
            for (FuelRequestAutoFillDataRequest.MemberVehicle vehicle : vehicles)
            {
                FuelVehicleOption option = toVehicleOption(vehicle);
                if (option != null)
                {
                    mVehicleOptions.add(option);
                }
            }
        }

        // With no usable vehicle and manual entry off, the empty spinner blocks submission, and
        // the notice dialog explains why.
        if (mVehicleOptions.isEmpty() && !mAllowManualVehicleEntry)
        {
            showEmptyVehicleSelect();
            showNoVehiclesFoundDialog();
            return;
        }

        mUsingVehicleSelect = true;
        holder.vehicleSelectPane.setVisibility(View.VISIBLE);
        holder.fleetTypePane.setVisibility(View.GONE);
        holder.fleetPane.setVisibility(View.GONE);
        holder.platePane.setVisibility(View.GONE);

        List<String> items = new ArrayList<>();
        int totalOptions = mVehicleOptions.size() + (mAllowManualVehicleEntry ? 1 : 0);
        boolean hasPlaceholder = totalOptions > 1;
        if (hasPlaceholder)
        {
            items.add("");
        }
        for (FuelVehicleOption option : mVehicleOptions)
        {
            items.add(option.label);
        }
        if (mAllowManualVehicleEntry)
        {
            items.add(MANUAL_OPTION_LABEL);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.vehicleSelect.setOnItemSelectedListener(null);
        holder.vehicleSelect.setAdapter(adapter);

        // A single vehicle is applied right away; a manual entry alone is chosen and opens the
        // inputs; otherwise the placeholder stays chosen and nothing is applied.
        if (totalOptions == 1 && mVehicleOptions.size() == 1)
        {
            mSelectedVehicleOptionIndex = 0;
            holder.vehicleSelect.setSelection(0, false);
            applyVehicleOptionToEntity(mVehicleOptions.get(0));
        }
        else if (totalOptions == 1 && mAllowManualVehicleEntry)
        {
            mSelectedVehicleOptionIndex = null;
            mManualFromSelectSelected = true;
            holder.vehicleSelect.setSelection(0, false);
            showManualVehicleFieldsBelowSelect();
        }
        else
        {
            mSelectedVehicleOptionIndex = null;
            holder.vehicleSelect.setSelection(0, false);
        }

        // Same position mapping as in showVehicleSelectFromState: placeholder, then vehicles, then
        // the manual entry.
        holder.vehicleSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (!mUsingVehicleSelect)
                {
                    return;
                }

                int index = hasPlaceholder ? position - 1 : position;
                if (index < 0)
                {
                    mSelectedVehicleOptionIndex = null;
                    mManualFromSelectSelected = false;
                    hideManualVehicleFieldsBelowSelect();
                    return;
                }

                holder.vehicleSelectLabel.setError(null);
                if (index < mVehicleOptions.size())
                {
                    mSelectedVehicleOptionIndex = index;
                    mManualFromSelectSelected = false;
                    hideManualVehicleFieldsBelowSelect();
                    applyVehicleOptionToEntity(mVehicleOptions.get(index));
                }
                else if (mAllowManualVehicleEntry && index == mVehicleOptions.size())
                {
                    mSelectedVehicleOptionIndex = null;
                    mManualFromSelectSelected = true;
                    showManualVehicleFieldsBelowSelect();
                }
                else
                {
                    mSelectedVehicleOptionIndex = null;
                    mManualFromSelectSelected = false;
                    hideManualVehicleFieldsBelowSelect();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                mSelectedVehicleOptionIndex = null;
                mManualFromSelectSelected = false;
                hideManualVehicleFieldsBelowSelect();
            }
        });

        // Reached only when manual entry is allowed, so the user still sees the notice but can
        // type the vehicle.
        if (mVehicleOptions.isEmpty())
        {
            showNoVehiclesFoundDialog();
        }
    }

    /**
     * Turns the spinner off entirely and shows the switch with the fleet or plate input that
     * vehicle_type selects.
     */
    private void showManualVehicleFields()
    {
        mLoadingVehicles = false;
        mUsingVehicleSelect = false;
        mAllowManualVehicleEntry = false;
        mManualFromSelectSelected = false;
        holder.vehicleSelectPane.setVisibility(View.GONE);
        holder.fleetTypePane.setVisibility(View.VISIBLE);
        setFleetEditTextVisibility();
    }

    /**
     * Spinner mode with a single blank item: validate keeps failing, and there is no manual option
     * to get past it.
     */
    private void showEmptyVehicleSelect()
    {
        mLoadingVehicles = false;
        mUsingVehicleSelect = true;
        mAllowManualVehicleEntry = false;
        mManualFromSelectSelected = false;
        mSelectedVehicleOptionIndex = null;
        mVehicleOptions.clear();

        holder.vehicleSelectPane.setVisibility(View.VISIBLE);
        holder.fleetTypePane.setVisibility(View.GONE);
        holder.fleetPane.setVisibility(View.GONE);
        holder.platePane.setVisibility(View.GONE);

        List<String> items = new ArrayList<>();
        items.add("");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.vehicleSelect.setOnItemSelectedListener(null);
        holder.vehicleSelect.setAdapter(adapter);
        holder.vehicleSelect.setSelection(0, false);
    }

    /**
     * Shown under the spinner when its manual entry is chosen; setFleetEditTextVisibility sees
     * mManualFromSelectSelected and fills the inputs.
     */
    private void showManualVehicleFieldsBelowSelect()
    {
        holder.fleetTypePane.setVisibility(View.VISIBLE);
        setFleetEditTextVisibility();
    }

    private void hideManualVehicleFieldsBelowSelect()
    {
        holder.fleetTypePane.setVisibility(View.GONE);
        holder.fleetPane.setVisibility(View.GONE);
        holder.platePane.setVisibility(View.GONE);
    }

    /**
     * Shown at most once per host activity through its flag; a host that is not a FuelPageActivity
     * would show it every time.
     */
    private void showNoVehiclesFoundDialog()
    {
        if (!isAdded())
        {
            return;
        }

        if (getActivity() instanceof FuelPageActivity)
        {
            FuelPageActivity activity = (FuelPageActivity) getActivity();
            if (activity.isNoVehiclesFoundDialogShown())
            {
                return;
            }
            activity.setNoVehiclesFoundDialogShown(true);
        }

        AlertDialog dialog = new CustomDialogBuilder(this)
            .setMessage("Nenhum veículo foi encontrado para nenhum dos membros da equipe.")
            .setPositiveButton("OK", null)
            .create();

        dialog.show();
    }

    /**
     * Returns null outside spinner mode, with no choice, or when the saved index no longer fits
     * the list.
     */
    private FuelVehicleOption getSelectedVehicleOption()
    {
        if (!mUsingVehicleSelect || mSelectedVehicleOptionIndex == null)
        {
            return null;
        }

        int index = mSelectedVehicleOptionIndex;
        if (index < 0 || index >= mVehicleOptions.size())
        {
            return null;
        }

        return mVehicleOptions.get(index);
    }

    /**
     * Mirrors the manual branch of saveItem: a fleet option empties the plate, and a plate option
     * sets the fleet to 0.
     */
    private void applyVehicleOptionToEntity(FuelVehicleOption option)
    {
        mFuelItem.setVehicle_type(option.vehicleType);
        if (option.vehicleType == 0)
        {
            mFuelItem.setFleet(option.fleet);
            mFuelItem.setPlate("");
        }
        else
        {
            mFuelItem.setFleet(0);
            mFuelItem.setPlate(option.plate);
        }
    }

    /**
     * veiproprio 1 gives a fleet option keyed by veicodigo, which must be positive; anything else
     * gives a plate option, trimmed and upper-cased, and is dropped when the plate is blank.
     */
    private FuelVehicleOption toVehicleOption(FuelRequestAutoFillDataRequest.MemberVehicle vehicle)
    {
        if (vehicle == null)
        {
            return null;
        }

        FuelVehicleOption option = new FuelVehicleOption();

        if (vehicle.veiproprio == 1)
        {
            if (vehicle.veicodigo <= 0)
            {
                return null;
            }

            option.vehicleType = 0;
            option.fleet = vehicle.veicodigo;
            option.plate = "";
            option.label = "Frota " + vehicle.veicodigo;
            return option;
        }

        if (vehicle.veiplaca == null || vehicle.veiplaca.trim().isEmpty())
        {
            return null;
        }

        option.vehicleType = 1;
        option.fleet = 0;
        option.plate = vehicle.veiplaca.trim().toUpperCase();
        option.label = "Veículo Locado " + option.plate;
        return option;
    }

    /**
     * Removes the pending runnable and forgets it, so a second call does nothing.
     */
    private void cancelVehiclesTimeout()
    {
        if (mVehiclesTimeoutRunnable != null)
        {
            mVehiclesHandler.removeCallbacks(mVehiclesTimeoutRunnable);
            mVehiclesTimeoutRunnable = null;
        }
    }

    /**
     * Errors from dismiss are swallowed, and the reference is dropped either way so the dialog is
     * not dismissed twice.
     */
    private void dismissVehiclesDialog()
    {
        if (mVehiclesLoadingDialog != null)
        {
            try
            {
                if (mVehiclesLoadingDialog.isShowing())
                {
                    mVehiclesLoadingDialog.dismiss();
                }
            }
            catch (Exception ignored)
            {
            }
            mVehiclesLoadingDialog = null;
        }
    }

    /**
     * Matching is case-insensitive, so "Read Timeout" counts; a null message never does.
     */
    private boolean isTimeoutMessage(String message)
    {
        if (message == null)
        {
            return false;
        }
        String lower = message.toLowerCase();
        return lower.contains("timeout");
    }

    /**
     * Runs at most once per fragment and per host activity, only for a new draft with a non-empty
     * event list, and fills only the lists the user has left untouched.
     */
    private void applyAutoFillData(FuelRequestAutoFillDataRequest.Response response)
    {
        if (mAutoFillApplied || response == null || response.routeEvents == null || response.routeEvents.isEmpty())
        {
            return;
        }

        if (mFuelItem == null || mFuelItem.isDefined())
        {
            return;
        }

        if (!(getActivity() instanceof FuelPageActivity))
        {
            return;
        }

        FuelPageActivity activity = (FuelPageActivity) getActivity();
        if (activity.isAutoFillApplied())
        {
            return;
        }

        List<FuelDestinationItem> existingDestinations = activity.getDestinationList();
        boolean destinationsEmpty = existingDestinations == null || existingDestinations.isEmpty();
        // A list holding only the unedited current-location entry counts as empty, so it may be
        // replaced.
        boolean destinationsOnlyCurrent = existingDestinations != null
            && existingDestinations.size() == 1
            && CURRENT_LOCATION_LABEL.equals(existingDestinations.get(0).getAddress())
            && !existingDestinations.get(0).isEdited();

        boolean fillDestinations = destinationsEmpty || destinationsOnlyCurrent;

        List<String> existingOsList = activity.getOsList();
        boolean fillOs = existingOsList == null || existingOsList.isEmpty();

        if (!fillDestinations && !fillOs)
        {
            return;
        }

        // Both flags are set before the asynchronous fill, so a recreated fragment will not fill
        // again.
        mAutoFillApplied = true;
        activity.setAutoFillApplied(true);

        if (fillOs)
        {
            List<String> osIds = new ArrayList<>();
            // The set drops repeated service-order ids while keeping the order of first
            // appearance, e.g. events for 7, 3, 7 give ["7", "3"].
            Set<String> seen = new LinkedHashSet<>();

            for (FuelRequestAutoFillDataRequest.RouteEvent event : response.routeEvents)
            {
                String osId = Long.toString(event.osId);
                if (seen.add(osId))
                {
                    osIds.add(osId);
                }
            }

            // A live fragment updates its own list; otherwise the host's list is changed and the
            // ids are saved directly.
            FuelRequestOSFragment osFragment = activity.getOsFragment();
            if (osFragment != null && osFragment.isAdded())
            {
                osFragment.updateOsList(osIds);
            }
            else
            {
                activity.updateOsList(osIds);
                TMFuelOs.insert(activity, activity.getFuelEntity().getId(), osIds);
            }
        }

        if (fillDestinations)
        {
            // Destinations wait for a location fix because the last entry is the device's current
            // position.
            NavigationUtils.getCoordinates(getActivity(), (location, timestamp) -> {
                List<FuelDestinationItem> destinations = new ArrayList<>();

                // Reserva a última posição para o local atual.
                for (FuelRequestAutoFillDataRequest.RouteEvent event : response.routeEvents)
                {
                    // Stops at 24 route events to leave room for the current location, e.g. 30
                    // events give 24 entries plus the current one, 25 in all.
                    if (destinations.size() >= MAX_DESTINATION_NUMBER - 1)
                    {
                        break;
                    }

                    FuelDestinationItem item = new FuelDestinationItem();
                    item.setLatitude(event.latitude);
                    item.setLongitude(event.longitude);
                    item.setEdited(false);
                    item.setAddress(getRouteEventLabel(event));
                    destinations.add(item);
                }

                FuelDestinationItem currentLocation = new FuelDestinationItem();
                currentLocation.setAddress(CURRENT_LOCATION_LABEL);
                currentLocation.setLatitude(location.getLatitude());
                currentLocation.setLongitude(location.getLongitude());
                currentLocation.setEdited(false);
                destinations.add(currentLocation);

                // The same split as for service orders: through a live fragment, or through the
                // host plus a direct save.
                FuelRequestDestinationFragment destinationFragment = activity.getDestinationFragment();
                if (destinationFragment != null && destinationFragment.isAdded())
                {
                    destinationFragment.updateDestinationList(destinations);
                }
                else
                {
                    activity.updateDestinationList(destinations);
                    TMFuelDestination.insert(activity, activity.getFuelEntity().getId(), destinations);
                }
            });
        }
    }

    /**
     * Type ids 24 and 2 get their own label prefixes; every other type uses the generic event
     * prefix, always followed by the service-order id.
     */
    private String getRouteEventLabel(FuelRequestAutoFillDataRequest.RouteEvent event)
    {
        String osId = "OS " + event.osId;

        if (event.typeId == 24)
        {
            return "Início do deslocamento - " + osId;
        }

        if (event.typeId == 2)
        {
            return "Check-in - " + osId;
        }

        return "Evento - " + osId;
    }

}
