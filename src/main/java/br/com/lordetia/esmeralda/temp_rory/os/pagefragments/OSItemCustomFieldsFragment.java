/*
 * Edits the service order's custom fields in a RecyclerView, including photo and signature fields
 * whose values are file paths. refreshView builds the adapter with camera and signature click
 * handlers that record lastPhotoPosition. onActivityResult later uses that position to store the
 * result through onPhotoSelected and setFieldValue, which save the field and queue photo upload or
 * delete requests. The fragment is registered on the event bus while its view exists, so status
 * changes can show or hide the reset button. It also registers with the host activity so
 * notifyDataChange can copy stored values onto the screen. invalidMessage runs the field
 * validators when the order is being finished.
 */
package br.com.lordetia.esmeralda.temp_rory.os.pagefragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMCustomFieldPhotoInfos;
import br.com.lordetia.esmeralda.data.TMCustomFields;
import br.com.lordetia.esmeralda.events.OSInfoChanged;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSCustomPhoto;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSCustomPhotoDelete;
import br.com.lordetia.esmeralda.temp_rory.PhotoUtils;
import br.com.lordetia.esmeralda.temp_rory.os.OSPageActivity;
import br.com.lordetia.esmeralda.temp_rory.os.Utils;
import br.com.lordetia.esmeralda.temp_rory.os.adapters.CustomFieldsAdapter;
import br.com.lordetia.esmeralda.temp_rory.os.changelistners.CustomFieldsValidators;
import br.com.lordetia.esmeralda.temp_rory.os.divider.OSDividerItemDecoration;
import br.com.lordetia.esmeralda.temp_rory.os.info.CustomFieldData;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.temp_rory.os.info.OSData;
import br.com.lordetia.esmeralda.temp_rory.os.info.PhotoData;
import br.com.lordetia.esmeralda.temp_rory.os.interfaces.FragmentCommunicator;
import br.com.lordetia.esmeralda.tempnardoni.NavigationUtils;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;
import br.com.lordetia.esmeralda.widgets.HelpButton;
import br.com.lordetia.esmeralda.widgets.SignatureActivity;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONException;

public class OSItemCustomFieldsFragment extends OSItemFragment implements FragmentCommunicator {
    private static final String TAG = "OSItemCustomFieldsFragment";
    /**
     * Bundle key that keeps lastPhotoPosition when the fragment is recreated before a camera,
     * gallery or signature result arrives.
     */
    private static final String BUNDLE_LAST_PHOTO_POSITION = "BUNDLE_LAST_PHOTO_POSITION";
    /**
     * Separate request code so signature results are routed before the photo request codes are
     * checked.
     */
    private static final int SIGNATURE_REQUEST_CODE = 1001;

    private List<CustomFieldData> customFieldsList;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private CustomFieldsAdapter adapter;
    /**
     * Adapter position of the field whose camera or signature button was last pressed; results are
     * written to this field.
     */
    private int lastPhotoPosition;
    /**
     * Order loaded by refreshView; it stays null until the first refresh, which onInfoChanged
     * checks.
     */
    private OSData OSItem;
    private HelpButton resetValuesButton;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView, so bus events stop reaching this fragment
        // once its view is gone.
        MyApplication.bus.unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_os_custom_fields, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.fieldsList);
        mRecyclerView.setHasFixedSize(true);
        resetValuesButton = (HelpButton) rootView.findViewById(R.id.reset_button);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // A bottom edge rising by more than 150dp, converted by Utils.dp2pixels, is treated as
            // the keyboard opening.
            if ((oldBottom - bottom) > Utils.dp2pixels(requireActivity(),150)) { // Keyboard appeared?
                // Scroll to edittext if layout shrinks (because keyboard appeared)
                mLayoutManager.smoothScrollToPosition(mRecyclerView, new RecyclerView.State(), adapter.getSelectedPosition());
                // Focus is requested 200 ms later so the smooth scroll can bring the row on
                // screen; findViewByPosition returns null for a row not laid out, hence the null
                // check.
                new Handler().postDelayed(() -> {
                    View item = mLayoutManager.findViewByPosition(adapter.getSelectedPosition());
                    if (item != null && !item.hasFocus()) {
                        item.requestFocus();
                    }
                }, 200);
            }
        });

        // create custom divider (dataItems separator line)
        RecyclerView.ItemDecoration dividerItemDecoration = new OSDividerItemDecoration(requireActivity());
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        // Registering here pairs with the unregister in onDestroyView, so onInfoChanged runs only
        // while the view exists.
        MyApplication.bus.register(this);

        return rootView;
    }

    private void setResetDefaultButtonVisibility(int status) {
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        resetValuesButton.setVisibility(status == MainData.STATUS_EXECUTING ? View.VISIBLE : View.GONE);
    }

    private void initResetDefaultValuesButton() {
        // The click listener is always attached, so a later status change to 2 finds it in place.
        // The button is visible only at status 2.
        if (OSItem != null) {
            resetValuesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The restore dialog opens only when the host activity allows property
                    // changes.
                    if (((OSPageActivity) getActivity()).canChangeProperty())
                        createResetDialog();
                }
            });
            setResetDefaultButtonVisibility(OSItem.getMainData().getStatus());
        } else {
            setResetDefaultButtonVisibility(OSItem.getMainData().getStatus());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the target field position so a result delivered after recreation goes to
            // the right field.
            lastPhotoPosition = savedInstanceState.getInt(BUNDLE_LAST_PHOTO_POSITION);
        }
        ((OSPageActivity) requireActivity()).fragmentCommunicatorCustomField = this;
    }

    @Override
    public void refreshView() {
        // Each refresh reloads the order and rebuilds the adapter around its field list, so value
        // changes on those field objects appear on screen after a notify.
        OSItem = getServiceOrder();
        customFieldsList = OSItem.getCustomFieldsList();
        adapter = new CustomFieldsAdapter(customFieldsList, OSItem.getCustomEventFieldInfo(), this,
                (v, position, actionChooser) -> {
                    // Camera button clicked
                    if (NavigationUtils.isLocationTooOld(getActivity())) return;
                    // The position is recorded before the permission checks, so it always names
                    // the last field tapped.
                    lastPhotoPosition = position;
                    boolean isOSFinished = ((OSPageActivity) getActivity()).isOSFinished();
                    // A finished order can still open existing photos, but an open one needs
                    // canChangeProperty.
                    if (!isOSFinished && !((OSPageActivity) getActivity()).canChangeProperty()) return;
                    CustomFieldData fieldData = adapter.getItem(position);
                    // A non-empty value is the path of the stored photo.
                    if (!fieldData.getValue().isEmpty()) {
                        File photoFile = new File(fieldData.getValue());
                        if (photoFile.exists()) {
                            PhotoUtils.editImage(this, photoFile, null,
                                    false, isOSFinished, false);
                        } else { // File was deleted for some reason
                            // The stale path is cleared and saved before the view is clicked
                            // again, so the field no longer points at a missing file.
                            fieldData.setValue("");
                            TMCustomFields.saveField(getActivity(), fieldData);
                            v.performClick();
                            adapter.notifyDataSetChanged();
                        }
                    } else if (!isOSFinished) {
                        // actionChooser chooses between direct camera capture and a chooser
                        // dialog.
                        if (!actionChooser) {
                            PhotoUtils.dispatchTakePictureIntent(getActivity(), this, OSItem);
                        } else {
                            PhotoUtils.showActionChooser(this, OSItem);
                        }
                    }
                }, ((v, position, isFocusLoser) -> {
                    // Signature button clicked
                    if (NavigationUtils.isLocationTooOld(getActivity())) return;
                    boolean isOSFinished = ((OSPageActivity) getActivity()).isOSFinished();
                    if (!isOSFinished && !((OSPageActivity) getActivity()).canChangeProperty()) return;
                    lastPhotoPosition = position;
                    // An existing signature file opens in the editor with the signature flag set;
                    // otherwise SignatureActivity is started and its result returns under
                    // SIGNATURE_REQUEST_CODE.
                    File photoFile = new File(adapter.getItem(position).getValue());
                    if (photoFile.exists()) {
                        PhotoUtils.editImage(this, photoFile, null,
                                false, isOSFinished, true);
                    } else {
                        Intent i = new Intent(getContext(), SignatureActivity.class);
                        i.putExtra("EXTRA_TEXT_UNDER_THE_LINE", isFocusLoser);
                        startActivityForResult(i, SIGNATURE_REQUEST_CODE);
                    }
                }));

        mRecyclerView.setAdapter(adapter);
        // The reset button is set up only after OSItem has been loaded.
        initResetDefaultValuesButton();
    }

    @Subscribe
    public void onInfoChanged(OSInfoChanged event) {
        MainData newData = event.getMainData();
        // Reacts only to events for this order's id whose status differs from the status loaded at
        // the last refresh.
        if (OSItem != null
                && OSItem.getMainData().getId() == newData.getId()
                && OSItem.getMainData().getStatus() != newData.getStatus()) {
            setResetDefaultButtonVisibility(newData.getStatus());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the target position so onActivityCreated can restore it.
        outState.putInt(BUNDLE_LAST_PHOTO_POSITION, lastPhotoPosition);
    }

    //region Reset Default values
    private void createResetDialog() {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetDefaultValues();
            }
        };

        CustomDialogBuilder dialog = new CustomDialogBuilder(this);
        dialog.setMessage("Atenção!\nSe clicar em RESTAURAR, os valores preenchidos serão perdidos e retornarão aos originais.\nDeseja restaurar?")
                .setPositiveButton("Restaurar", okListener)
                .setNegativeButton("Cancelar", null)
                .create()
                .show();
    }

    private void resetDefaultValues() {
        for (CustomFieldData fieldItem : customFieldsList) {
            // Each field is saved with showLoading false, and the adapter is notified once after
            // the loop; a photo field with a non-empty old value also queues deletion of that
            // photo.
            setFieldValue(fieldItem, fieldItem.getDefaultValue(), false);
        }
        adapter.notifyDataSetChanged();
    }
    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Signature results are handled apart from the photo request codes handled below.
        if (requestCode == SIGNATURE_REQUEST_CODE) {
            onSignatureResult(resultCode, data);
            return;
        }
        // The result always applies to the field recorded in lastPhotoPosition.
        CustomFieldData fieldData = adapter.getItem(lastPhotoPosition);
        if (resultCode != Activity.RESULT_OK) {
            // A cancelled result clears the field, except for an edit, which keeps the current
            // value.
            if (requestCode != PhotoUtils.REQUEST_EDIT_IMAGE) {
                setFieldValue(fieldData, "");
            }
            return;
        }

        // A selected file is saved with fromGallery true and a camera photo with false.
        if (requestCode == PhotoUtils.REQUEST_FILE_SELECT) {
            onPhotoSelected(getContext(), data.getData(), true);
        } else if (requestCode == PhotoUtils.REQUEST_IMAGE_CAPTURE) {
            Uri uri = data.getData();
            onPhotoSelected(getContext(), uri, false);
        } else if (requestCode == PhotoUtils.REQUEST_EDIT_IMAGE) {
            // For an edit, an OK result without data clears the field and deletes its stored photo
            // info. With data, nothing changes.
            if (data == null) {
                setFieldValue(fieldData, "");
                TMCustomFieldPhotoInfos.delete(getContext(), fieldData);
            }
        }
    }

    private void onPhotoSelected(Context context, Uri photoUri, boolean fromGallery) {
        CustomFieldData fData = adapter.getItem(lastPhotoPosition);
        // The new file goes in the field's own directory, with a name built by
        // PhotoData.getImageFile from the current time.
        File photoFile = PhotoData.getImageFile(fData.getFileDirectory(getActivity()), DateTimeUtils.now(context));
        boolean success = PhotoUtils.saveCompressedImage(getActivity(), photoUri, photoFile);
        String filePath = success ? photoFile.getPath() : ""; // Empty value if the photo could not be saved
        // showLoading true makes the adapter redraw once the field is saved.
        setFieldValue(fData, filePath, fromGallery, true);
    }

    @Override
    public void notifyDataChange(boolean viewHasBeenRefreshed) {
        // The false branch compares stored and on-screen values by index, so both lists must list
        // the same fields in the same order and customFieldsList must be at least as long.
        List<CustomFieldData> fields = getServiceOrder().getCustomFieldsList();
        if (viewHasBeenRefreshed) {
            // Detaching and re-attaching the same adapter makes the RecyclerView rebind every row.
            mRecyclerView.setAdapter(null);
            mRecyclerView.setAdapter(adapter);
            adapter.refreshFieldVisibility();
        } else {
            boolean changed = false;
            for (int i = 0; i < fields.size(); i++) {
                String bdValue = fields.get(i).getValue();
                String screenValue = customFieldsList.get(i).getValue();
                // For example, stored "A" against screen "B" copies "A" to the screen and sets
                // changed, so field visibility is recomputed once after the loop.
                if (!bdValue.equals(screenValue)) {
                    customFieldsList.get(i).setValue(fields.get(i).getValue());
                    changed = true;
                }
            }

            if (changed) {
                adapter.refreshFieldVisibility();
            }
        }
    }

    //region Signature
    private void onSignatureResult(int resultCode, Intent data) {
       // A cancelled signature leaves the field unchanged, unlike a cancelled photo, which clears
       // it.
       if (resultCode != Activity.RESULT_OK) return;
       try {
           byte[] signatureBytes = data.getByteArrayExtra("SIGNATURE_BITMAP_BYTES");
           Bitmap signatureBitmap = SignatureActivity.decodeBitmapBytes(signatureBytes);

           // The signature bitmap is written to a JPEG at quality 100 and then goes through the
           // same path as a camera photo, with fromGallery false.
           File outputFile = PhotoUtils.createImageFile(getContext());
           FileOutputStream fos = new FileOutputStream(outputFile);
           signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
           fos.flush();
           fos.close();

           Uri outputUri = Uri.fromFile(outputFile);
           onPhotoSelected(getContext(), outputUri, false);
       } catch (Exception e) {
           e.printStackTrace();
           // Any failure while decoding or writing is reported through ACRA, and the field keeps
           // its previous value.
           ACRA.getErrorReporter().handleException(e);
       }
    }


    //endregion

    @Override
    public Spanned invalidMessage(final OSPageActivity activity) {
        OSData os = activity.getInfo();
        // Validation runs only at STATUS_FINISHED and only when the order has custom fields.
        if (activity.getStatus() != MainData.STATUS_FINISHED || os.getCustomFieldsList().isEmpty()) {
            return null;
        }

        // One validator is reused, with changeFieldData switching it to each field; the first
        // non-null message is returned.
        CustomFieldsValidators validators = new CustomFieldsValidators(getActivity(), null, activity.isUnproductive());
        for (CustomFieldData fieldData : os.getCustomFieldsList()) {
            validators.changeFieldData(fieldData);
            try {
                String msg = validators.validate(true);
                if (msg != null) return Html.fromHtml(msg);
            } catch (JSONException | ParseException e) {
                // A JSON or date parse error only prints its stack trace, so that field produces
                // no message.
                e.printStackTrace();
            }
        }

        return null;
    }

    // Notifies adapter.
    private void setFieldValue(CustomFieldData fieldData, String value) {
        // Defaults showLoading to true so the adapter redraws after the save.
        setFieldValue(fieldData, value, true);
    }

    private void setFieldValue(CustomFieldData fieldData, String value, boolean showLoading) {
        // Values set this way are always saved as not coming from the gallery.
        setFieldValue(fieldData, value,false, showLoading);
    }

    private void setFieldValue(CustomFieldData fieldData, String value,
                               boolean fromGallery, boolean showLoading) {
        // An unchanged value returns at once: no save, no upload request and no adapter notify.
        if (fieldData.getValue().equals(value)) return;
        String oldValue = fieldData.getValue();
        fieldData.setValue(value);

        if (fieldData.hasFile()) {
            if (!oldValue.isEmpty()) {
                // The old photo is deleted through deletePhoto, matched by the field's model id
                // and sent with the old path.
                deletePhoto(OSCustomPhoto.class,
                        photo -> photo.getModelId() == fieldData.getModelId(),
                        new OSCustomPhotoDelete(getActivity(), fieldData.getModelId(), oldValue));
            }

            if (!value.isEmpty()) {
                // A new non-empty path waits for coordinates, then queues the upload and saves the
                // field with that latitude and longitude; the return skips the plain save below.
                NavigationUtils.getCoordinates(getActivity(), ((location, getCoordinatesCallback) -> {
                    OSCustomPhoto osCustomPhotoCommander =
                            new OSCustomPhoto(getActivity(), fieldData.getModelId(),
                                    new File(value),
                                    location.getLatitude(), location.getLongitude(), fromGallery);
                    enqueue(osCustomPhotoCommander, getCoordinatesCallback);

                    TMCustomFields.saveImageField(getActivity(), fieldData,
                            location.getLatitude(), location.getLongitude());
                    if (showLoading) {
                        // Notifying here, after the save, lets the redraw show the saved value.
                        adapter.notifyDataSetChanged();
                    }
                }));
                return;
            }
        }

        // If its not uploading an image
        TMCustomFields.saveField(getActivity(), fieldData);
        // Reached by non-file fields and by file fields being cleared; for example, clearing a
        // photo queues deletion of the old one and saves an empty value.
        if (showLoading) {
            adapter.notifyDataSetChanged();
        }
    }
}
