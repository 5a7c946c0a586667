/*
 * Shows quantity items in a RecyclerView and lets the user filter, edit and remove them.
 * quantityItemList is the full list handed in by the caller, while filteredList holds the rows
 * shown; both the Filter and refreshList rebuild filteredList from the full list using the last
 * term kept in filteredTerm. Editing opens EditableItemDialog through showDialog, which rejects a
 * name already used in the full list, then changes the item in place and reports it with a
 * pre-edit copy to OnItemEdited. Removal is handed to OnItemRemoved after a confirmation dialog.
 * The setters redraw nothing and take effect on the next bind.
 */
package br.com.lordetia.esmeralda.temp_rory.os.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.gson.GsonUtils;
import br.com.lordetia.esmeralda.temp_rory.os.Utils;
import br.com.lordetia.esmeralda.temp_rory.os.dialog.EditableItemDialog;
import br.com.lordetia.esmeralda.temp_rory.os.info.MaterialData;
import br.com.lordetia.esmeralda.temp_rory.os.info.QuantityItem;
import br.com.lordetia.esmeralda.temp_rory.os.info.SerialNumber;
import br.com.lordetia.esmeralda.utils.ListUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import java9.util.function.Predicate;
import java9.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

public class EditableQuantityItemAdapter<T extends QuantityItem> extends RecyclerView.Adapter<EditableQuantityItemAdapter.ViewHolder> implements Filterable {
    private final Fragment fragment;
    /**
     * The full, caller-owned list; the adapter reads it but never adds or removes items itself.
     */
    private final List<T> quantityItemList;
    private final boolean serialNumberMandatory;
    /**
     * Rows shown now, always a subset of quantityItemList in its order, as computed by
     * getFilteredList.
     */
    private List<T> filteredList;
    private Filter filter;
    private ValidateOnClick onClickValidator;
    private OnItemEdited onItemEdited;
    private OnItemRemoved onItemRemoved;
    private String quantityLabel = "Quantidade";
    private Integer quantityLabelColor;
    private boolean nameIsEditable = false;
    private boolean isDeletable = false;
    private boolean readOnly = false;
    /**
     * Last search term, kept so refreshList applies the same filter after an edit or removal.
     */
    private String filteredTerm = "";

    public EditableQuantityItemAdapter(Fragment fragment, List<T> quantityItemList, boolean serialNumberMandatory) {
        this.fragment = fragment;
        this.quantityItemList = quantityItemList;
        // quantityItemList must be assigned before this call, and with filteredTerm still empty
        // every item is listed.
        this.filteredList = getFilteredList();
        this.serialNumberMandatory = serialNumberMandatory;
        initFilter();
    }

    @NonNull
    @Override
    public EditableQuantityItemAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean shouldAttachToParentImmediately = false;
        View view = inflater.inflate(R.layout.editable_quantity_item, parent, shouldAttachToParentImmediately);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EditableQuantityItemAdapter.ViewHolder holder, int position) {
        // Positions index filteredList, not the full list.
        T item = filteredList.get(position);
        initDeleteWrapper(holder, item);
        initEditWrapper(holder, item);
        setRowColor(holder, position);

        if (item instanceof MaterialData) {
            addSerialNumbers(holder, (MaterialData<?>) item);
        }
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    private void addSerialNumbers(ViewHolder holder, MaterialData<?> item) {
        // The row may be recycled, so serial numbers from a previous item are cleared before one
        // TextView is added per serial number.
        holder.serialNumberList.removeAllViews();
        List<SerialNumber> serialNumbers = (List<SerialNumber>) (List<?>) item.getSerialNumberList();
        if (!serialNumbers.isEmpty()) {
            for (SerialNumber serialNumber : serialNumbers) {
                TextView textView = new TextView(fragment.requireContext());
                textView.setText(serialNumber.serialNumber);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                holder.serialNumberList.addView(textView, params);
            }
        }
    }

    private void setRowColor(ViewHolder holder, int position) {
        // Alternates shades by position in filteredList, so a row's color can change when the
        // filter changes.
        if (position % 2 == 1) {
            holder.wrapper.setBackgroundColor(Color.parseColor("#EEEEEE"));
        } else {
            holder.wrapper.setBackgroundColor(Color.parseColor("#DDDDDD"));
        }
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private void initEditWrapper(ViewHolder holder, T item) {
        holder.nameTextView.setText(item.getName());

        Integer itemId = item.getItemId();
        // Each pair is a bold label and its value; pairs whose value is null or an empty string
        // are dropped, so an item with only a number shows a single "Número" line, and the view is
        // hidden when no pair remains.
        Object[][] fieldsForBoldInfo
                = {
                {"Código Interno", itemId},
                {"Código Externo", item.getAcronym()},
                {"Número", item.getNumber()},
        };

        List<String> fieldInfo = new ArrayList<>();
        for (Object[] infoSet : fieldsForBoldInfo) {
            if (infoSet[1] != null && !infoSet[1].equals("")) {
                fieldInfo.add("<b>" + infoSet[0] + "</b>: " + infoSet[1]);
            }
        }

        String field = StringUtils.join(fieldInfo, "<br>");
        holder.itemIdTextView.setText(Html.fromHtml(field));
        holder.itemIdTextView.setVisibility(field.isEmpty() ? View.GONE : View.VISIBLE);

        String unit = "";
        if (item.getUnit() != null && !item.getUnit().isEmpty()) {
            unit = " " + item.getUnit();
        }

        // For a formatted quantity F and unit "m" this renders "Quantidade: F m" with F in bold;
        // the unit gets its leading space only when present.
        String formattedQuantity = Utils.format(item.getQuantity(), item.getDecimalPlaces());
        holder.quantityTextView.setText(Html.fromHtml(quantityLabel + ": <b>" + formattedQuantity + "</b>" + unit));
        // The color is applied only when one was set; otherwise the layout's color stays.
        if (quantityLabelColor != null) {
            holder.quantityTextView.setTextColor(quantityLabelColor);
        }

        holder.editIconWrapper.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        // In read-only mode the listener is removed so a recycled row doesn't keep an earlier edit
        // action.
        holder.editWrapper.setOnClickListener(readOnly ? null : view -> {
            // The validator can veto the click before any dialog opens.
            if (onClickValidator != null && !onClickValidator.validate()) {
                return;
            }

            showDialog(item, (newName, newQuantity, serialNumbers) -> {
                // The copy is made through a JSON round trip before the item is changed, so
                // OnItemEdited receives the state from before the edit as oldItem.
                T copy = (T) GsonUtils.json2Object(GsonUtils.object2json(item), item.getClass().getName());
                item.setName(newName);
                item.setQuantity(newQuantity);
                if (item instanceof MaterialData) {
                    ((MaterialData) item).setSerialNumberList(serialNumbers);
                }
                // A false answer from OnItemEdited is passed back to the dialog and the row is not
                // redrawn.
                if (onItemEdited != null && !onItemEdited.edited(item, copy)) {
                    return false;
                }

                // The holder's current position is used because the position it was bound at may
                // be stale after other changes.
                notifyItemChanged(holder.getAdapterPosition());
                return true;
            });
        });
    }

    /**
     * Opens the edit dialog and screens its result before handing it to onDialogConfirm. If the
     * item's current name, trimmed, equals the new name, the duplicate check is skipped, so
     * keeping the name and changing only the quantity goes straight through. Any other name is
     * checked against the full list, not just the visible rows, and a match shows an error dialog
     * and returns false.
     */
    public void showDialog(T item, EditableItemDialog.OnDialogConfirm onDialogConfirm) {
        EditableItemDialog.show(fragment, item, nameIsEditable, quantityLabel, (newName, newQuantity, serialNumbers) -> {
            if (item.getName() != null && item.getName().trim().equals(newName)) {
                return onDialogConfirm.result(newName, newQuantity, serialNumbers);
            }

            if (StreamSupport.stream(quantityItemList).anyMatch(t -> t.getName().equals(newName))) {
                new CustomDialogBuilder(fragment)
                        .create("Erro", Html.fromHtml("<b>" + newName + "</b> já está inserido"), "Fechar", null, null, null)
                        .show();

                return false;
            }


            return onDialogConfirm.result(newName, newQuantity, serialNumbers);
        }, serialNumberMandatory);
    }

    private void initDeleteWrapper(ViewHolder holder, T item) {
        // Both visibility and listener are cleared, since the holder may be reused from a
        // deletable row.
        if (!isDeletable || readOnly) {
            holder.deleteWrapper.setVisibility(View.GONE);
            holder.deleteWrapper.setOnClickListener(null);
            return;
        }

        holder.deleteWrapper.setVisibility(View.VISIBLE);
        holder.deleteWrapper.setOnClickListener(view -> {
            // Nothing happens unless a removal callback is set and the optional validator passes.
            if (onItemRemoved != null && (onClickValidator == null || onClickValidator.validate())) {
                new CustomDialogBuilder(fragment)
                        .create("Atenção",
                                Html.fromHtml("Deseja remover <b>" + item.getName() + "</b>?"),
                                "Remover", (dialog, which) -> {
                                    // The callback must remove the item from the list given to the
                                    // constructor; refreshList then rebuilds the visible rows from
                                    // that list.
                                    onItemRemoved.removed(item);
                                    refreshList();
                                },
                                "Cancelar", null
                        )
                        .show();
            }
        });
    }

    private void initFilter() {
        filter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                filteredList = (List<T>) filterResults.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // The term is saved before filtering so later refreshList calls reuse it; Android
                // runs this off the UI thread, and publishResults then swaps the list on the UI
                // thread.
                filteredTerm = charSequence.toString();
                FilterResults results = new FilterResults();

                List<T> filteredList = getFilteredList();
                results.count = filteredList.size();
                results.values = filteredList;

                return results;
            }
        };
    }

    /**
     * An item matches when its name, acronym or number contains the term, ignoring case, or, for
     * an all-digit term, when its item id starts with it. For example "12" matches an item with id
     * 1234 even if no text field contains "12", while "ab" can match only through the text fields.
     * An empty term counts as all digits and is contained in every non-null string, so it matches
     * every item.
     */
    private List<T> getFilteredList() {
        String termAsLower = filteredTerm.toLowerCase();
        Predicate<QuantityItem> filterById = item -> false;

        if (termAsLower.chars().allMatch(Character::isDigit)) {
            filterById = item -> Integer.toString(item.getItemId()).startsWith(termAsLower);
        }

        Predicate<QuantityItem> finalFilterById = filterById;
        return ListUtils.filter(quantityItemList, item -> {
            String[] values = {
                    item.getName(),
                    item.getAcronym(),
                    item.getNumber()
            };

            for (String value : values) {
                if (value != null && value.toLowerCase().contains(termAsLower)) {
                    return true;
                }
            }

            return finalFilterById.test(item);
        });
    }

    /**
     * Call after changing quantityItemList outside the adapter; the current search term is kept.
     */
    public void refreshList() {
        filteredList = getFilteredList();
        notifyDataSetChanged();
    }

    public void setQuantityLabel(String quantityLabel) {
        this.quantityLabel = quantityLabel;
    }

    public void setQuantityLabelColor(int quantityLabelColor) {
        this.quantityLabelColor = quantityLabelColor;
    }

    public void setNameIsEditable(boolean nameIsEditable) {
        this.nameIsEditable = nameIsEditable;
    }

    public void setDeletable(boolean deletable) {
        isDeletable = deletable;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setValidateOnClick(ValidateOnClick onClickValidator) {
        this.onClickValidator = onClickValidator;
    }

    public void setOnQuantityEdited(OnItemEdited onItemEdited) {
        this.onItemEdited = onItemEdited;
    }

    public void setOnItemDeleted(OnItemRemoved onItemRemoved) {
        this.onItemRemoved = onItemRemoved;
    }

    /**
     * Checked before an edit dialog or a removal confirmation opens; returning false cancels the
     * click.
     */
    public interface ValidateOnClick {
        boolean validate();
    }

    /**
     * Returns whether to accept the edit; newItem is the already changed item and oldItem its copy
     * from before the change.
     */
    public interface OnItemEdited {
        boolean edited(QuantityItem newItem, Object oldItem);
    }

    /**
     * Receives the item the user confirmed for removal; the adapter itself leaves the list
     * untouched.
     */
    public interface OnItemRemoved {
        void removed(QuantityItem item);
    }

    /**
     * Looks up the row's views once so that binding does no searches.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout wrapper;
        private final LinearLayout editWrapper;
        private final LinearLayout editIconWrapper;
        private final LinearLayout deleteWrapper;
        private final TextView nameTextView;
        private final TextView quantityTextView;
        private final TextView itemIdTextView;
        private final LinearLayout serialNumberList;

        public ViewHolder(View itemView) {
            super(itemView);
            this.wrapper = (LinearLayout) itemView.findViewById(R.id.wrapper);
            this.editWrapper = (LinearLayout) itemView.findViewById(R.id.edit_wrapper);
            this.editIconWrapper = (LinearLayout) itemView.findViewById(R.id.edit_icon_wrapper);
            this.deleteWrapper = (LinearLayout) itemView.findViewById(R.id.delete_wrapper);
            this.nameTextView = (TextView) itemView.findViewById(R.id.name);
            this.quantityTextView = (TextView) itemView.findViewById(R.id.quantity);
            this.itemIdTextView = (TextView) itemView.findViewById(R.id.item_id);
            this.serialNumberList = itemView.findViewById(R.id.serialNumberList);
        }
    }
}
