/*
 * Renders the custom fields of a service order in a RecyclerView. It picks a layout for each field
 * type, writes user edits back into each CustomFieldData and saves them through TMCustomFields.
 * The constructor calls setFieldVisibility, which checks each field's "dependencies" JSON against
 * the other fields' current values and applies the "hideNextFields" cut-off to fill
 * visibleFieldList. Every adapter position, getItem, getItemCount and listener callback indexes
 * that filtered list, not the full one. When a select, multi-select or event changes a value,
 * refreshFieldVisibility recomputes visibility and posts a full notifyDataSetChanged. Distance
 * fields measure between the stored locations of two other fields, and a road distance can be
 * fetched on demand and cached through TMCustomDistanceFieldInfo.
 */
package br.com.lordetia.esmeralda.temp_rory.os.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMCustomDistanceFieldInfo;
import br.com.lordetia.esmeralda.data.TMCustomEventFieldInfo;
import br.com.lordetia.esmeralda.data.TMCustomFieldPhotoInfos;
import br.com.lordetia.esmeralda.data.TMCustomFields;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.DirectionsDistance;
import br.com.lordetia.esmeralda.temp_rory.os.Constants;
import br.com.lordetia.esmeralda.temp_rory.os.OSPageActivity;
import br.com.lordetia.esmeralda.temp_rory.os.changelistners.CustomFieldsFocusChangeListener;
import br.com.lordetia.esmeralda.temp_rory.os.changelistners.CustomFieldsTextChangeListener;
import br.com.lordetia.esmeralda.temp_rory.os.info.CustomEventFieldInfoData;
import br.com.lordetia.esmeralda.temp_rory.os.info.CustomFieldData;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.temp_rory.os.inputfilters.DecimalDigitsInputFilter;
import br.com.lordetia.esmeralda.temp_rory.os.pagefragments.OSItemFragment;
import br.com.lordetia.esmeralda.tempnardoni.NavigationUtils;
import br.com.lordetia.esmeralda.utils.LayoutUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;
import br.com.lordetia.esmeralda.widgets.MultiSelect;

import com.github.leandroborgesferreira.loadingbutton.customViews.CircularProgressButton;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import java9.util.stream.Collectors;
import java9.util.stream.StreamSupport;

import kotlin.jvm.functions.Function0;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the raw RecyclerView.Adapter, so onCreateViewHolder can return several unrelated holder
 * classes and onBindViewHolder casts each holder back according to getItemViewType.
 */
@SuppressWarnings("unchecked")
public class CustomFieldsAdapter extends RecyclerView.Adapter {

    //region CONST
    private static final String TAG = CustomFieldsAdapter.class.getName();
    //endregion

    //region FIELDS
    private List<CustomFieldData> customFieldDataList;
    /**
     * The fields of customFieldDataList whose isVisible flag is true, kept in their original
     * order. setFieldVisibility clears and refills this same list instance, and every adapter
     * position refers to it.
     */
    private List<CustomFieldData> visibleFieldList = new ArrayList<>();
    /**
     * Event registrations already made. The event click handler appends to this list, so the list
     * passed to the constructor must be mutable. A later bind finds the new record here and shows
     * the registered state.
     */
    private List<CustomEventFieldInfoData> customEventFieldInfo;
    /**
     * Only stored and returned by the setter and getter below; nothing in this adapter reads it.
     */
    private int selectedPosition;
    /**
     * Null until onAttachedToRecyclerView runs. notifyChanges checks for null, but verticalScroll
     * uses it directly.
     */
    private RecyclerView recyclerView;
    /**
     * Obtained by casting the fragment's activity, so the fragment must already be attached to an
     * OSPageActivity when the adapter is built.
     */
    private OSPageActivity activity;
    private OnPhotoFieldSelectedListener photoListener;
    private OnSignatureFieldSelectedListener signatureListener;

    //endregion

    //region CONSTRUCTORS
    public CustomFieldsAdapter(List<CustomFieldData> customFieldDataList,
                               List<CustomEventFieldInfoData> customEventFieldInfo,
                               OSItemFragment fragment,
                               OnPhotoFieldSelectedListener photoListener,
                               OnSignatureFieldSelectedListener signatureListener) {
        // Stored by reference; binding and click handlers mutate these CustomFieldData objects in
        // place.
        this.customFieldDataList = customFieldDataList;
        this.customEventFieldInfo = customEventFieldInfo;
        this.activity = (OSPageActivity) fragment.getActivity();
        this.photoListener = photoListener;
        this.signatureListener = signatureListener;
        // Visibility is computed before the first layout, so getItemCount already reports the
        // filtered size.
        setFieldVisibility();
    }
    //endregion

    //region LIFECYCLE MANAGEMENT
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so notifications and scrolls can be posted to the view and so photo holders receive
        // it in setFile.
        this.recyclerView = recyclerView;
    }

    /**
     * Runs in two passes. It first indexes every field by name, where a later duplicate name
     * replaces an earlier one. It then marks each field visible only if its dependencies hold and
     * no earlier field has started the hide cut-off. Dependencies are checked against all fields,
     * so a hidden field's stored value still counts.
     */
    private void setFieldVisibility() {
        HashMap<String, CustomFieldData> fieldByNameMap = new HashMap<>();
        for (CustomFieldData field : customFieldDataList)
            fieldByNameMap.put(field.getName(), field);

        // Example: fields A, E (empty event with hideNextFields), B and C give A and E visible, B
        // and C hidden. Once E is registered and its value is no longer empty, the next pass shows
        // B and C if their dependencies allow it.
        boolean hideAllNextFields = false;
        for (CustomFieldData field : customFieldDataList) {
            boolean isVisible = isFieldVisibleByDependencies(field, fieldByNameMap) && !hideAllNextFields;
            // The visibility flag lives on the field object itself, and the filter below reads it
            // back.
            field.setVisible(isVisible);
            // Only a visible field can start the cut-off; a hidden hideNextFields event has no
            // effect.
            if (!isVisible) continue;

            // an unregistered event field (type 7) with "hideNextFields" hides every field after it
            if (field.getType() == Constants.EVENT
                && field.getValue().equals("")
                && hasHideNextFieldsParameter(field)) {
                hideAllNextFields = true;
            }

        }

        // Cleared and refilled in place, so getItemCount and getItem see the new contents right
        // away.
        visibleFieldList.clear();
        visibleFieldList.addAll(StreamSupport.stream(customFieldDataList)
            .filter(CustomFieldData::isVisible)
            .collect(Collectors.toList()));

    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the field at this position in the visible list, not in the full
        // list.
        CustomFieldData field = getItem(position);

        // photo, signature, event, topic, distance and checkbox fields have their own layouts
        int fieldType = field.getType();
        // The int constants are autoboxed, so contains compares Integer values. Text, decimal,
        // integer, select and any other type all share view type 0 and the general holder.
        if (Arrays.asList(Constants.PHOTO, Constants.SIGNATURE, Constants.EVENT, Constants.TOPIC, Constants.DISTANCE, Constants.CHECKBOX)
            .contains(fieldType))
            return fieldType;

        // for all the other fields, returns 0
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (Arrays.asList(Constants.PHOTO, Constants.SIGNATURE).contains(viewType)) {
            // the structure for both photo and signature custom fields is the same, so we can reuse their holders
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.expandable_child_photo, parent, false);
            // The holder class comes from PhotoListAdapter; the click and image settings made in
            // onBindViewHolder tell photo and signature rows apart.
            return new PhotoListAdapter.PhotoViewHolder(view);
        } else if (viewType == Constants.EVENT) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_custom_event_field, parent, false);
            return new EventViewHolder(view);
        } else if (viewType == Constants.TOPIC) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_custom_topic_field, parent, false);
            return new TopicViewHolder(view);
        } else if (viewType == Constants.DISTANCE) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_custom_distance_field, parent, false);
            return new DistanceViewHolder(view);
        } else if (viewType == Constants.CHECKBOX) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_custom_checkbox_field, parent, false);
            return new CheckboxViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_custom_field, parent, false);
            // The general layout holds an EditText, a Spinner and a MultiSelect at once;
            // onBindViewHolder toggles which of them is shown for the field type.
            return new ViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CustomFieldData field = getItem(position);

        try {
            // Options are parsed again on every bind. A JSONException here or from getString below
            // goes to the catch at the end, which stops the bind and leaves the holder partly set.
            JSONObject jsonOptions = new JSONObject(field.getJsonOptions());

            // A field marked "fieldRequired" is still treated as optional while the activity
            // reports unproductive.
            boolean required = jsonOptions.optBoolean("fieldRequired")
                && !activity.isUnproductive();

            final int viewType = getItemViewType(position);

            if (Arrays.asList(Constants.PHOTO, Constants.SIGNATURE)
                .contains(viewType)) {
                // the structure for both photo and signature custom fields is the same, so we can reuse their holders
                PhotoListAdapter.PhotoViewHolder photoView = (PhotoListAdapter.PhotoViewHolder) holder;
                // The row is labelled with the field name, plus the required marker when required
                // is true.
                photoView.setDescription(field.getName(), required, 0);

                photoView.setImageResource(viewType);
                // The lambda captures the position in the visible list at bind time, and that
                // index is what the listeners receive.
                photoView.setOnClickListener((view) -> {

                    if (viewType == Constants.PHOTO) {
                        // The "allow_attachment" option is passed on as the photoFromGallery flag,
                        // defaulting to false.
                        photoListener.onPhotoFieldSelected(view, position,
                            jsonOptions.optBoolean("allow_attachment"));

                    } else if (viewType == Constants.SIGNATURE) {
                        // The "text_under_the_line" option becomes the signature legend,
                        // defaulting to an empty string.
                        signatureListener.onSignatureFieldSelected(view, position,
                            jsonOptions.optString("text_under_the_line", ""));
                    }

                });

            } else if (viewType == Constants.EVENT) {
                EventViewHolder eventViewHolder = (EventViewHolder) holder;
                // A null result means the event has not been registered yet; the button label and
                // the click handler both depend on this.
                CustomEventFieldInfoData fieldInfo = CustomEventFieldInfoData
                    .getEventInfoFromList(customEventFieldInfo, field);

                boolean finalRequired = required;
                // Renders the label with the required marker and, if fieldInfo exists, the
                // registered line.
                eventViewHolder.updateText(activity, field, fieldInfo, required);

                eventViewHolder.button.setOnClickListener(v -> {
                        // Nothing happens when the activity does not allow changes.
                        if (!activity.canChangeProperty())
                            return;

                        // The callback supplies a Location and a value; the value becomes both the
                        // field value and part of the event record.
                        NavigationUtils.getCoordinates(activity, (location, value) -> {

                            // fieldInfo is the record captured at bind time. After a registration,
                            // refreshFieldVisibility rebinds the row with the new record from
                            // customEventFieldInfo, so later presses end here. This check only
                            // runs after the coordinates have been obtained.
                            if (fieldInfo != null) {
                                Toast.makeText(activity, "O Evento \"" + field.getName()
                                        + "\" já foi registrado anteriormente.",
                                    Toast.LENGTH_LONG).show();
                                return;
                            }

                            // Only fields that come before this one in the visible list are
                            // checked. Hidden fields never block an event.
                            if (!validateIfPreviousFieldsAreRequiredAndShowError(jsonOptions, position))
                                return;

                            // A non-empty value also lifts this field's hideNextFields cut-off on
                            // the next visibility pass.
                            field.setValue(String.valueOf(value));

                            CustomEventFieldInfoData info = new CustomEventFieldInfoData(
                                field.getId(), value, location.getLatitude(), location.getLongitude());

                            // in-memory list
                            customEventFieldInfo.add(info);
                            // The row is updated at once with the new record, before the full
                            // rebind that refreshFieldVisibility posts.
                            eventViewHolder.updateText(activity, field, info, finalRequired);

                            // DB storage
                            TMCustomFields.saveField(activity, field);
                            // The field value and the event record are saved separately; both must
                            // be written for the registered state to survive a reload.
                            TMCustomEventFieldInfo.insert(activity, info);

                            // Passes true so the list scrolls when registering this event reveals
                            // more fields, for example fields that were cut off by hideNextFields.
                            refreshFieldVisibility(true);
                        });
                    }
                );
            } else if (viewType == Constants.TOPIC) {
                TopicViewHolder topicViewHolder = (TopicViewHolder) holder;
                topicViewHolder.name.setText(field.getName());
                // Padding and subtitle visibility are reset first because the holder may have
                // shown another topic before.
                topicViewHolder.name.setPadding(0, 0, 0, 0);
                topicViewHolder.subtitle.setVisibility(View.VISIBLE);

                // getString throws when "subtitle" is missing, which ends this bind through the
                // catch below.
                String subtitle = jsonOptions.getString("subtitle");
                if (subtitle.equals("")) {
                    topicViewHolder.subtitle.setVisibility(View.GONE);
                    // With no subtitle, the subtitle view is hidden and the title gets 20 px of
                    // padding above and below instead.
                    topicViewHolder.name.setPadding(0, 20, 0, 20);
                } else
                    topicViewHolder.subtitle.setText(subtitle);

            } else if (viewType == Constants.CHECKBOX) {
                CheckboxViewHolder checkboxHolder = (CheckboxViewHolder) holder;
                checkboxHolder.name.setText(field.getName());
                // The switch ignores taps itself; only the container's listener below changes it,
                // after checking permissions.
                checkboxHolder.btnSwitch.setClickable(false);
                // Only the stored value "1" counts as checked; any other value shows unchecked.
                boolean checked = field.getValue().equals("1");
                checkboxHolder.btnSwitch.setChecked(checked);

                checkboxHolder.container.setOnClickListener(view -> {
                    if (activity.canChangeProperty()){
                        checkboxHolder.btnSwitch.toggle();
                        checkboxHolder.btnSwitch.setChecked(checkboxHolder.btnSwitch.isChecked());
                        // Stored as "1" or "0" and saved. Visibility is not recomputed here, so
                        // dependencies on this field update only at the next refresh.
                        field.setValue(checkboxHolder.btnSwitch.isChecked() ? "1" : "0");
                        TMCustomFields.saveField(activity, field);
                    }

                });

            } else if (viewType == Constants.DISTANCE) {
                DistanceViewHolder distanceViewHolder = (DistanceViewHolder) holder;
                distanceViewHolder.name.setText(field.getName());
                distanceViewHolder.name.setPadding(0, 0, 0, 0);
                distanceViewHolder.distance.setText(activity.getBaseContext().getResources()
                    .getString(R.string.field_distance_text_not_available));
                distanceViewHolder.roadDistance.setVisibility(View.GONE);
                // Reset to the "not available" state with no click action, since a reused holder
                // may still carry another distance field's text and listener.
                distanceViewHolder.layout.setOnClickListener(null);

                int osId = activity.getInfo().getMainData().getId();
                // Null when either referenced field is missing or has no stored location. The row
                // then stays "not available" and cannot be tapped.
                Integer distance = calculateDistanceFieldValue(activity, osId, field);
                if (distance == null)
                    return;

                distanceViewHolder.distance.setText(activity.getBaseContext().getResources()
                    .getString(R.string.field_distance_text, distance));

                // A road distance cached by an earlier fetch in the dialog; the extra line is
                // shown only when one exists.
                Integer roadDistance = TMCustomDistanceFieldInfo.getRoadDistance(activity, field.getId());
                if (roadDistance != null) {
                    distanceViewHolder.roadDistance.setText(activity.getBaseContext().getResources()
                        .getString(R.string.field_distance_road_distance_text, roadDistance));

                    distanceViewHolder.roadDistance.setVisibility(View.VISIBLE);
                }

                // The dialog receives the rounded straight-line distance computed above.
                distanceViewHolder.layout.setOnClickListener((view) -> showDistanceFieldDialog(field, distance));
                // The ripple background is only applied to rows that got a click action.
                LayoutUtils.setBackgroundToRippleEffect(activity, distanceViewHolder.layout);


            } else {
                ViewHolder generalFieldViewHolder = (ViewHolder) holder;

                //region SETTING CHANGE LISTENERS

                // update the watcher and focus handler with the current field info.
                // This code is necessary because the Holder is being reused between fields,
                // so we gotta keep the custom fields replaced as well
                generalFieldViewHolder.mWatcher.changeFieldData(field);
                // The position is given to the focus handler as well, so it can tell which visible
                // row it belongs to.
                generalFieldViewHolder.mFocus.changeFieldData(field, position);

                //endregion

                //region VISIBILITY INITIALIZATION

                generalFieldViewHolder.fieldTitle.setVisibility(View.VISIBLE);
                generalFieldViewHolder.fieldValue.setVisibility(View.VISIBLE);
                generalFieldViewHolder.fieldValue.setError(null);
                generalFieldViewHolder.fieldValueSelect.setVisibility(View.GONE);
                // All four views are reset because one general holder can be reused for text,
                // numeric and select fields in turn.
                generalFieldViewHolder.multiSelect.setVisibility(View.GONE);

                //endregion

                switch (field.getType()) {
                    case Constants.TEXT:
                        generalFieldViewHolder.fieldValue.setInputType(InputType.TYPE_CLASS_TEXT);

                        // Default -1. Any value of 0 or less falls back to 255 characters; for
                        // example maxRange 50 allows 50 characters and 0 allows 255.
                        int maxRange = jsonOptions.optInt("maxRange", -1);

                        if (maxRange > 0) {
                            InputFilter inputFilter = new InputFilter.LengthFilter(maxRange);
                            // setFilters replaces the whole filter array, so filters left by a
                            // previous binding of this holder are dropped.
                            generalFieldViewHolder.fieldValue.setFilters(new InputFilter[]{inputFilter});

                        } else {
                            InputFilter inputFilter = new InputFilter.LengthFilter(255);
                            generalFieldViewHolder.fieldValue.setFilters(new InputFilter[]{inputFilter});
                        }

                        break;

                    case Constants.DECIMAL:
                        // Defaults to 2 decimal places when the option is absent.
                        int decimalPlaces = jsonOptions.optInt("decimal_places", 2);

                        generalFieldViewHolder.fieldValue.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        // The input type allows a sign and a decimal separator; the digit limits
                        // themselves are enforced by DecimalDigitsInputFilter.
                        DecimalDigitsInputFilter digitsFilter = new DecimalDigitsInputFilter(9, decimalPlaces);
                        generalFieldViewHolder.fieldValue.setFilters(new InputFilter[]{digitsFilter});

                        break;

                    case Constants.INTEGER:
                        generalFieldViewHolder.fieldValue.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        // At most 9 characters, sign included, so entries range from -99999999 to
                        // 999999999 and fit in an int.
                        InputFilter inputFilter = new InputFilter.LengthFilter(9);
                        generalFieldViewHolder.fieldValue.setFilters(new InputFilter[]{inputFilter});

                        break;

                    case Constants.SELECT:
                        // Selects never use the EditText; either the spinner or the multi-select
                        // is shown below.
                        generalFieldViewHolder.fieldValue.setVisibility(View.GONE);

                        boolean multipleSelection = jsonOptions.optBoolean("multipleSelection", false);
                        if (!multipleSelection) {
                             String strOptionList = jsonOptions.optString("optionList");

                            // An optional single select gets a blank " " item first so the user
                            // can leave it empty. Example: "A;B" gives [" ", "A", "B"] when
                            // optional and ["A", "B"] when required.
                            if (!required)
                                strOptionList = " ;" + strOptionList;

                            // Pattern.quote makes split treat ";" literally instead of as a
                            // regular expression.
                            String[] items = strOptionList.split(Pattern.quote(";"));

                            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                activity,
                                android.R.layout.simple_spinner_dropdown_item,
                                items);

                            generalFieldViewHolder.fieldValueSelect.setAdapter(adapter);

                            String value = field.getValue();
                            // Preselects the item equal to the stored value; when nothing matches,
                            // the selection is left as the spinner sets it.
                            for (int i = 0; i < items.length; i++) {
                                if (items[i].equals(value)) {
                                    generalFieldViewHolder.fieldValueSelect.setSelection(i);
                                    break;
                                }
                            }

                            generalFieldViewHolder.fieldValueSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    String prevValue = field.getValue();
                                    Object item = parent.getSelectedItem();

                                    // A null selection is stored as an empty string.
                                    String newValue = (item == null) ? "" : item.toString();
                                    field.setValue(newValue);

                                    // Skips saving and refreshing when the spinner reports the
                                    // value already stored, as happens when it first shows the
                                    // preselected item.
                                    if (field.getValue().equals(prevValue))
                                        return;

                                    TMCustomFields.saveField(activity, field);

                                    // Fields whose dependencies name this field can appear or
                                    // disappear, so visibility is recomputed and the list rebinds.
                                    refreshFieldVisibility(true);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }

                            });

                            generalFieldViewHolder.fieldValueSelect.setVisibility(View.VISIBLE);
                            // With changes blocked, the spinner is shown but disabled.
                            if (!activity.canChangeProperty(false))
                                generalFieldViewHolder.fieldValueSelect.setEnabled(false);

                        }else //== Multiple Select
                            initMultiSelect(generalFieldViewHolder.multiSelect, field, jsonOptions);


                        break;

                    default:
                        // Any other type in the general layout hides the EditText, so only the
                        // title from defaultAction remains.
                        generalFieldViewHolder.fieldValue.setVisibility(View.GONE);
                }

                // sets the title and value, and blocks editing when the OS can't be changed
                defaultAction(generalFieldViewHolder, field, required);
            }

        } catch (JSONException e) {
            // Parse errors are only printed; the row keeps whatever this bind managed to set
            // before the exception.
            e.printStackTrace();
        }

    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Only photo and signature rows load a file when they come on screen.
        if (!(holder instanceof PhotoListAdapter.PhotoViewHolder))
            return;

        CustomFieldData viewedField = getItem(holder.getAdapterPosition());
        // A photo or signature field's value is used as a file path; an empty field passes null so
        // the holder shows its empty state.
        File file = !viewedField.isEmpty() ? new File(viewedField.getValue()) : null;

        PhotoListAdapter.PhotoViewHolder photoViewHolder = (PhotoListAdapter.PhotoViewHolder) holder;
        photoViewHolder.setFile(file, null, this.recyclerView);

    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (!(holder instanceof PhotoListAdapter.PhotoViewHolder))
            return;

        PhotoListAdapter.PhotoViewHolder photoViewHolder = (PhotoListAdapter.PhotoViewHolder) holder;
        // Paired with setFile in onViewAttachedToWindow: listeners are dropped while the row is
        // off screen.
        photoViewHolder.removeListeners();

    }
    //endregion

    //region HELPERS

    public int getItemCount() {
        // Counts only visible fields, so hidden fields take no rows.
        return this.visibleFieldList.size();
    }

    private String comma2dot(String value) throws ParseException {
        // Parses with the default locale's NumberFormat and returns the Number's toString. In a
        // locale that uses a decimal comma, "1,5" gives "1.5" and "3,0" parses to a Long and gives
        // "3".
        return NumberFormat.getInstance().parse(value).toString();
    }

    private void defaultAction(ViewHolder viewHolder, CustomFieldData field, boolean required) {

        // Required fields get " *" added to the title.
        String asterisk = required ? " *" : "";
        viewHolder.fieldTitle.setText(field.getName() + asterisk);

        // select fields (type 4) are shown through the spinner or the multi-select
        if (field.getType() == Constants.SELECT)
            return;

        // pagina da OS bloqueada pro usuario
        if (!activity.canChangeProperty(false)) {
            // The EditText cannot take focus but stays clickable, so a tap can still reach the
            // listener below.
            viewHolder.fieldValue.setFocusable(false);
            viewHolder.fieldValue.setClickable(true);
            // Only orders that are not finished show the out-of-checkin message; for finished
            // orders the tap does nothing here.
            if (activity.getInfo().getMainData().getStatus() != MainData.STATUS_FINISHED) {
                viewHolder.fieldValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OSPageActivity.showOutOfCheckinErrorMessage(activity);
                    }
                });
            }
        }

        String fieldValueStr = field.getValue();
        // Set after the watcher was switched to this field at the top of the bind, so if the
        // watcher reacts to this text change it does so for the current field.
        viewHolder.fieldValue.setText(fieldValueStr);

    }

    public CustomFieldData getItem(int pos) {
        // Indexes the visible list; a position outside it throws IndexOutOfBoundsException.
        return this.visibleFieldList.get(pos);
    }

    public int getVisiblePosition(CustomFieldData field) {
        // Returns -1 when the field is hidden or absent; matching uses CustomFieldData's equals.
        return this.visibleFieldList.indexOf(field);
    }

    public void refreshFieldVisibility() {
        // Recomputes visibility without the auto-scroll.
        refreshFieldVisibility(false);
    }

    public void refreshFieldVisibility(boolean keepVisibleFieldsToTheFront) {
        // Sizes are compared before and after so the scroll only happens when fields were added.
        // Example: 5 visible before and 8 after, with the flag set, scrolls 200 px down.
        int oldSize = visibleFieldList.size();
        setFieldVisibility();
        int newSize = visibleFieldList.size();

        /*
         * If new fields have been added, and the keepVisibleFieldsToTheFront flag is on,
         * then we automatically scroll down so the added item isn't hidden.
         */
        if (keepVisibleFieldsToTheFront && newSize > oldSize) {
            verticalScroll(200);
        }

        // Notifies on every call, even when no visibility changed, so edited rows also rebind.
        notifyChanges();
    }

    public void setSelectedPosition(int pos) {
        // No range check; the value is kept as given.
        this.selectedPosition = pos;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    //region MULTI-SELECT
    /**
     * Initializes the multi-select component with all possible options, and then sets which
     * ones are currently selected.
     *
     * @param multiSelect the multi-select widget.
     * @param field       the field info.
     * @param jsonOptions the field's jsonOptions, which will be parsed so we can get all
     *                    optionList that the multi-select needs to work.
     */
    private void initMultiSelect(MultiSelect multiSelect, CustomFieldData field, JSONObject jsonOptions) {

        // The field name is used as the dialog title.
        multiSelect.setDialogTitle(field.getName());

        // remove any previously set OnChangeListener so we can reset the options and selection.
        multiSelect.setOnSelectedOptionsChangeListener(null);

        // get each option for the options checkbox list.
        multiSelect.setOptions(new HashSet<>(
            Arrays.asList(jsonOptions.optString("optionList").split(";"))));

        // get the field's current selected options from its 'value' property.
        multiSelect.setSelectedOptions(new HashSet<>(
            Arrays.asList(field.getValue().split(";"))));

        // callback that is triggered whenever the user selects or unselects an option
        multiSelect.setOnSelectedOptionsChangeListener(selectedOptions -> {

            String prevValue = field.getValue();

            String[] optionsArr = selectedOptions.toArray(new String[0]);
            // The joined order follows the set's iteration order. {"A","B"} may be stored as "A;B"
            // or "B;A", so a reorder alone counts as a change below.
            field.setValue(String.join(";", optionsArr));

            // if we didn't actually change anything, then just return.
            if (field.getValue().equals(prevValue)) return;

            TMCustomFields.saveField(activity, field);
            // Passes true so the list scrolls when the new selection reveals more fields.
            refreshFieldVisibility(true);
        });


        // Read-only when the activity blocks changes. A tap in that state runs the no-argument
        // canChangeProperty, the same check used before other edits.
        multiSelect.setReadOnly(!activity.canChangeProperty(false));
        multiSelect.setCallbackOnClickWhenReadOnly(() -> activity.canChangeProperty());

        multiSelect.setVisibility(View.VISIBLE);
    }
    //endregion

    //region RECYCLER VIEW ACTIONS

    private void notifyChanges() {
        // recyclerView is null until the adapter is attached to one.
        // If that's the case just use notifyDataSetChanged().
        if (this.recyclerView == null) {
            // Before attachment there is no view to post to, so the notification is sent directly.
            notifyDataSetChanged();
            return;
        }

        // Post the notification so it runs on a later pass, outside any layout computation.
        this.recyclerView.post(this::notifyDataSetChanged);
    }

    /**
     * Scrolls the attached RecyclerView by y pixels; it is posted so it runs after the pending
     * changes.
     */
    private void verticalScroll(final int y) {
        // posted so the scroll runs on the UI thread after the pending changes
        recyclerView.post(new Runnable() {
            public void run() {
                // scrollBy moves by a relative amount, not to an absolute offset.
                recyclerView.scrollBy(0, y);
            }
        });
    }
    //endregion

    //endregion

    //region UTILS

    private boolean hasHideNextFieldsParameter(CustomFieldData field){
        try{
            // getJsonOptions already turns parse errors into an empty object, which reads as false
            // here.
            return getJsonOptions(field)
                .optBoolean("hideNextFields", false);

        }catch (Exception e){
            ACRA.getErrorReporter().handleException(e);
            // Any failure is reported through ACRA and treated as having no hideNextFields option.
            return false;
        }

    }

    /**
     * "dependencies" is an array of groups. The conditions in a group must all hold, and any one
     * group holding is enough. Example:
     * [[{fieldName:"Kind",option:"A"},{fieldName:"Color",option:"X"}],[{fieldName:"Kind",option:"B"}]]
     * shows the field when Kind has A and Color has X, or when Kind has B. A missing or empty
     * array means always visible.
     */
    private boolean isFieldVisibleByDependencies(CustomFieldData field, HashMap<String, CustomFieldData> fieldByNameMap){
        JSONArray dependencies = getJsonOptions(field).optJSONArray("dependencies");
        if(dependencies == null || dependencies.length() == 0)
            return true;

        // This controls if there were any relevant dependencies set. If none of them is valid,
        // for instance, if all of them lacked the dependency "fieldName" or "option" parameter,
        // then there are actually no dependencies to be met.
        boolean atLeastOneDependencyFound = false;

        for(int i = 0; i < dependencies.length(); i++){
            JSONArray subList = dependencies.optJSONArray(i);
            // Entries that are not arrays are skipped rather than failing the field.
            if(subList == null) continue;

            boolean allSelectedOptionsFound = true;
            boolean atLeastOneSelectedOptionFound = false;
            for(int j = 0; j < subList.length(); j++){
                JSONObject selectedOption = subList.optJSONObject(j);
                if(selectedOption == null) continue;

                String fieldName = selectedOption.optString("fieldName", "").trim();
                String option = selectedOption.optString("option", "").trim();
                // Names and options are trimmed, and a condition missing either one is ignored as
                // if it were absent.
                if(fieldName.isEmpty() || option.isEmpty()) continue;

                atLeastOneSelectedOptionFound = true;

                CustomFieldData currentField = fieldByNameMap.get(fieldName);
                // A condition naming a field that does not exist fails the group. Names must match
                // exactly, and map keys are not trimmed.
                if(currentField == null
                    || !getSelectedOptions(currentField).contains(option))
                {
                    allSelectedOptionsFound = false;
                    break;
                }
            }

            // A group with no usable condition neither shows nor hides the field.
            if(!atLeastOneSelectedOptionFound) continue;
            atLeastOneDependencyFound = true;
            // Returns at the first group whose conditions all hold.
            if(allSelectedOptionsFound) return true;
        }

        // Reaching here means no group held. The field is still visible if no group had any usable
        // condition, and hidden otherwise.
        return !atLeastOneDependencyFound;
    }

    /**
     * Turns a stored value into a set of trimmed, non-blank options, so both single and multiple
     * selects can be tested. Example: " A; B;;" gives {A, B}, and the blank " " of an optional
     * select gives an empty set.
     */
    private HashSet<String> getSelectedOptions(CustomFieldData field){
        HashSet<String> selectedOptions = new HashSet<>();

        String value = field.getValue();
        if(value == null || value.trim().isEmpty()) return selectedOptions;

        String[] optionsArr = value.split(Pattern.quote(";"));
        for(String opt : optionsArr){
            opt = opt.trim();
            if(opt.isEmpty()) continue;
            selectedOptions.add(opt);
        }

        return selectedOptions;

    }

    /**
     * Any parse failure is reported through ACRA and yields an empty object, which makes the field
     * behave as having no options: visible, no cut-off.
     */
    private JSONObject getJsonOptions(CustomFieldData field){
        try{
            return new JSONObject(field.getJsonOptions());

        }catch (Exception e){
            ACRA.getErrorReporter().handleException(e);
            return new JSONObject();
        }

    }

    /**
     * Retorna true se o campo em questão não exige os campos anteriores, ou se todos os campos
     * obrigatórios anteriores a ele já tiverem sido preenchidos (não estiverem em branco).
     * Caso contrário, mostra um erro e retorna false.
     */
    private boolean validateIfPreviousFieldsAreRequiredAndShowError(JSONObject jsonOptions, int position) {
        // This check reads the raw "fieldRequired" flag, without the unproductive exception used
        // when binding.
        if (!jsonOptions.optBoolean("previousFieldsAreRequired", false))
            return true;

        // Only fields before this one in the visible list are checked, and the first empty
        // required one is named in the toast.
        for (int i = 0; i < position; i++) {
            CustomFieldData prevField = getItem(i);

            boolean requiredField;
            try {
                JSONObject prevJsonOptions = new JSONObject(prevField.getJsonOptions());
                requiredField = prevJsonOptions.optBoolean("fieldRequired", false);
            } catch (Exception e) {
                ACRA.getErrorReporter().handleException(e);
                // Options that fail to parse mark the earlier field as not required.
                requiredField = false;
            }

            String prevFieldValue = prevField.getValue();
            // Only null or "" counts as empty. A blank " " chosen in an optional select passes as
            // filled.
            if (requiredField && (prevFieldValue == null || prevFieldValue.equals(""))) {
                String error = "Primeiro é necessário preencher o campo \"" + prevField.getName() + "\"";
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        return true;
    }

    @Nullable
    private static Location getFieldLocation(Context context, CustomFieldData field){
        // Photo fields take their location from photo info by id and event fields from their event
        // record. Every other type yields null, so distances to them are never computed.
        if(field.getType() == Constants.PHOTO)
            return TMCustomFieldPhotoInfos.getPhotoLocation(context, field.getId());

        else if(field.getType() == Constants.EVENT)
            return TMCustomEventFieldInfo.getEventLocation(context, field);

        return null;
    }

    /**
     * Retorna os dois campos dos quais iremos medir a distância, de acordo com os parâmetros
     * firstFieldName e secondFieldName do JSON Options.
     * Se eles não forem encontrados de acordo com os parâmetros, então retorna null.
     */
    @Nullable
    public static CustomFieldData[] getDistanceFields(Context context, int osId, CustomFieldData field){
        JSONObject jsonOptions;

        try{
            // Invalid options make the distance field unusable, so null is returned without
            // reporting.
            jsonOptions = new JSONObject(field.getJsonOptions());
        }catch (Exception e){
            return null;
        }

        String firstFieldName = jsonOptions.optString("firstFieldName", "");
        String secondFieldName = jsonOptions.optString("secondFieldName", "");

        // Both fields are looked up by name in storage for this order, not in the adapter's lists.
        // A missing name option is looked up as "".
        CustomFieldData firstField = TMCustomFields.getFieldByName(context, osId, firstFieldName);
        CustomFieldData secondField = TMCustomFields.getFieldByName(context, osId, secondFieldName);

        boolean fieldsNotFound = firstField == null || secondField == null;
        if(fieldsNotFound) return null;

        return new CustomFieldData[]{ firstField, secondField };
    }

    /**
     * Calcula a distância entre a localização (lat,lng) dos dois campos de acordo com os
     * parâmetros "firstFieldName" e "secondFieldName" do JSON Options do próprio campo da distância.
     * Caso esses campos não sejam encontrados, então retorna null.
     */
    @Nullable
    public static Integer calculateDistanceFieldValue(Context context, int osId, CustomFieldData field){
        // Returns the straight-line distance rounded to a whole number; the dialog labels it in
        // meters.
        CustomFieldData[] fields = getDistanceFields(context, osId, field);
        if(fields == null) return null;

        CustomFieldData firstField = fields[0];
        CustomFieldData secondField = fields[1];

        Location firstLocation = getFieldLocation(context, firstField);
        Location secondLocation = getFieldLocation(context, secondField);
        if(firstLocation == null || secondLocation == null){
            // A missing location also deletes any cached road distance, so an outdated road value
            // is not shown again.
            TMCustomDistanceFieldInfo.delete(context, field.getId());
            return null;
        }

        double distance = NavigationUtils.getDistanceBetween(firstLocation, secondLocation);
        // Math.round on a float yields an int; for example 152.6 becomes 153.
        return Math.round((float) distance);
    }

    private void showDistanceFieldDialog(CustomFieldData distanceField, int linearDistance){
        AlertDialog.Builder builder = new CustomDialogBuilder(activity)
            .setTitle(distanceField.getName())
            .setPositiveButton("Fechar", null);

        // The dialog's custom content, filled below only if both fields and locations still
        // resolve.
        View dialogView = activity.getLayoutInflater().inflate(R.layout.custom_field_distance_dialog, null);

        // Looks up the fields with the distance field's own getOsInternalId, whereas binding uses
        // the order id from the activity's main data.
        CustomFieldData[] fields = getDistanceFields(
            activity, distanceField.getOsInternalId(), distanceField);
        if(fields == null) return;

        Location firstLocation = getFieldLocation(activity, fields[0]);
        Location secondLocation = getFieldLocation(activity, fields[1]);
        // No dialog is shown when either location is missing.
        if(firstLocation == null || secondLocation == null) return;

        TextView fieldsLabel = dialogView.findViewById(R.id.fields);
        // The field names are inserted into HTML markup and shown in bold.
        fieldsLabel.setText(Html.fromHtml("Distância entre os campos <b>"+ fields[0].getName() + "</b> e <b>"+ fields[1].getName() +"</b>"));

        TextView linearDistanceText = dialogView.findViewById(R.id.linear_distance);
        linearDistanceText.setText(Html.fromHtml("<b>Distância Linear:</b> "+ linearDistance +" m"));

        TextView roadDistanceText = dialogView.findViewById(R.id.road_distance);
        CircularProgressButton fetchRoadDistanceBtn = dialogView.findViewById(R.id.fetch_road_distance_btn);

        Integer roadDistance = TMCustomDistanceFieldInfo.getRoadDistance(activity, distanceField.getId());
        // Without a cached road distance, the fetch button is offered; otherwise the cached value
        // is shown directly.
        if(roadDistance == null){
            showCalculateRoadDistanceBtn(
                roadDistanceText,
                fetchRoadDistanceBtn,
                firstLocation,
                secondLocation,
                distanceField,
                linearDistance);

        }else
            showRoadDistanceTextView(roadDistanceText, fetchRoadDistanceBtn, roadDistance);

        builder.setView(dialogView);
        builder.create().show();

    }

    private void showCalculateRoadDistanceBtn(
        TextView roadDistanceText,
        CircularProgressButton fetchRoadDistanceBtn,
        Location firstFieldLocation,
        Location secondFieldLocation,
        CustomFieldData field,
        int linearDistance)
    {
        // The button starts the progress animation and does its work in the animation callback.
        fetchRoadDistanceBtn.setVisibility(View.VISIBLE);
        fetchRoadDistanceBtn.setOnClickListener(view -> {
            fetchRoadDistanceBtn.startAnimation(new Function0() {
                @Override
                public Object invoke() {
                    // Below 100 m straight-line distance no request is sent; the button reverts
                    // and a toast explains why. Example: 80 m shows the toast, while 250 m sends
                    // the request.
                    if(linearDistance < 100){
                        fetchRoadDistanceBtn.revertAnimation(); // resets calculate btn button back to its initial state

                        Toast toast = Toast.makeText(activity,
                            "Não é possível calcular a Distância Viária quando a Distância Linear é menor que 100 metros.",
                            Toast.LENGTH_LONG);

                        // getView can return null for text toasts on newer platforms, so the
                        // styling is applied only when a view exists.
                        View view = toast.getView();
                        if(view != null){
                            view.setBackgroundColor(activity.getResources().getColor(R.color.black));
                            view.setPadding(20,20,20,20);
                        }

                        toast.show();
                        return null;
                    }

                    // Coordinates are sent as "latitude,longitude" strings.
                    String firstCoordinates = firstFieldLocation.getLatitude() +","+ firstFieldLocation.getLongitude();
                    String secondCoordinates = secondFieldLocation.getLatitude() +","+ secondFieldLocation.getLongitude();

                    RequestManager.getInstance(activity).send(new DirectionsDistance(activity, firstCoordinates, secondCoordinates){

                        @Override
                        public void onPost(Context context, RequestManager.TaskInfo info) {
                            super.onPost(context, info);

                            // The road distance comes from the response object of the
                            // DirectionsDistance request.
                            int roadDistance = response.getDistance();
                            // Saved before the destroyed check, so the result is cached even when
                            // the screen is gone.
                            TMCustomDistanceFieldInfo.insert(context, field.getId(), roadDistance);

                            if(activity.isDestroyed()) return;

                            // Replaces the button with the road distance text in the open dialog.
                            showRoadDistanceTextView(roadDistanceText, fetchRoadDistanceBtn, roadDistance);

                            // Rebinds the list so the distance row also shows its road distance
                            // line.
                            notifyChanges();
                        }

                        @Override
                        public void onFailure(Context context, RequestManager.TaskInfo info) {
                            super.onFailure(context, info);

                            // No error dialog is shown once the activity has been destroyed.
                            if(activity.isDestroyed()) return;

                            new CustomDialogBuilder(activity)
                                .create(
                                    "Erro",
                                    "Falha ao calcular Distância Viária. Caso o erro persista, contate o Suporte Técnico.",
                                    "Fechar", null, null, null)
                                .show();
                        }

                    }, null);

                    // Function0 requires a return value; the callback returns null.
                    return null;

                }
            });
        });
    }

    /**
     * Hides the fetch button and shows the road distance in meters.
     */
    private void showRoadDistanceTextView(TextView text, CircularProgressButton btn, int roadDistance){
        btn.setVisibility(View.GONE);
        text.setText(Html.fromHtml("<b>Distância Viária:</b> "+ roadDistance +" m"));
        text.setVisibility(View.VISIBLE);

    }

    //endregion

    //region INTERFACES

    public interface OnPhotoFieldSelectedListener {
        /**
         * The position is an index into the visible list; photoFromGallery carries the
         * "allow_attachment" option.
         */
        void onPhotoFieldSelected(@NonNull View view, int selectedPosition, boolean photoFromGallery);
    }

    public interface OnSignatureFieldSelectedListener {
        /**
         * The legend carries the "text_under_the_line" option, or "" when it is absent.
         */
        void onSignatureFieldSelected(@NonNull View view, int selectedPosition, @NonNull String legend);
    }

    //endregion

    //region VIEW HOLDERS

    private static class TopicViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView subtitle;

        public TopicViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
            subtitle = itemView.findViewById(R.id.subtitle);

        }
    }

    private static class DistanceViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout layout;
        final TextView name;
        final TextView distance;
        final TextView roadDistance;

        public DistanceViewHolder(@NonNull View itemView) {
            super(itemView);

            // The item's root view is used as the clickable row, so the distance layout's root
            // must be a LinearLayout.
            layout = (LinearLayout) itemView;
            name = itemView.findViewById(R.id.name);
            distance = itemView.findViewById(R.id.distance);
            roadDistance = itemView.findViewById(R.id.road_distance);

        }
    }

    private static class CheckboxViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final Switch btnSwitch;
        final ConstraintLayout container;

        public CheckboxViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.txt_name);
            btnSwitch = itemView.findViewById(R.id.btn_switch);
            // The root view is the tap target, so the checkbox layout's root must be a
            // ConstraintLayout.
            container = (ConstraintLayout) itemView;

        }
    }

    /**
     * An inner class, not static, because its constructor reads the activity and passes the
     * adapter to the focus handler.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        final TextView fieldTitle;
        final EditText fieldValue;
        final Spinner fieldValueSelect;
        final MultiSelect multiSelect;

        final CustomFieldsTextChangeListener mWatcher;
        final CustomFieldsFocusChangeListener mFocus;

        ViewHolder(View fieldView) {
            super(fieldView);
            fieldTitle = fieldView.findViewById(R.id.fieldName);
            fieldValue = fieldView.findViewById(R.id.fieldValue);
            fieldValueSelect = fieldView.findViewById(R.id.fieldValueSelect);
            multiSelect = fieldView.findViewById(R.id.multiSelectCustomField);

            // The watcher and focus handler are created once per holder, with the unproductive
            // flag as it was then. onBindViewHolder only switches which field they handle.
            mWatcher = new CustomFieldsTextChangeListener(fieldValue, activity.isUnproductive());
            mFocus = new CustomFieldsFocusChangeListener(fieldView.getContext(), CustomFieldsAdapter.this, activity.isUnproductive());

            fieldValue.addTextChangedListener(mWatcher);
            fieldValue.setOnFocusChangeListener(mFocus);
            fieldValue.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // Looks for the next focusable view and tries to move focus to it directly.
                    View nextView = v.focusSearch(View.FOCUS_FORWARD);
                    // consume the action when the next view refuses the focus
                    if (nextView != null && !nextView.requestFocus(View.FOCUS_FORWARD))
                        return true;
                }

                // Returning false lets the platform's default editor action run.
                return false;
            });

        }

    }

    private static class EventViewHolder extends RecyclerView.ViewHolder {
        final Button button;

        public EventViewHolder(View itemView) {
            super(itemView);

            // The button both shows the event label and starts the registration.
            button = itemView.findViewById(R.id.event_button);
        }

        public void updateText(Context context, CustomFieldData eventField, CustomEventFieldInfoData fieldInfo,
                               boolean fieldRequired) {
            // Chooses the required or the plain label string and inserts the field name into it.
            String fieldName = context.getResources().getString(
                fieldRequired ? R.string.required_custom_field_label : R.string.custom_field_label,
                eventField.getName());
            String printedLocation = fieldInfo != null ? "<br><font color='#2f6f44'><small><i>Evento Registrado</i></small></font>" : "";
            // The text is parsed as HTML, so the registered line added above appears on its own
            // line, in smaller italic text.
            button.setText(Html.fromHtml(fieldName + printedLocation));
        }

    }
    //endregion

}
