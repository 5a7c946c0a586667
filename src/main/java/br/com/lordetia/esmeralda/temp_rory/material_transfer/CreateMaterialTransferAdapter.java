/*
 * Drives a RecyclerView of employee header rows, each followed by that employee's material rows,
 * where the user ticks materials and types a quantity for each. The adapter keeps the full list
 * passed to setItems and a separate displayed list. Positions always refer to the displayed list,
 * which the Filter rebuilds from the full list by material name. Selection flags and typed
 * quantities live on the TeamMemberMaterial objects, which both lists share, so
 * getSelectedMaterials also sees selections hidden by the filter. A running selectedCount is
 * changed by the checkbox listener, reset by setItems and recomputed by selectAll, and each of
 * these pushes it to the OnSelectionChangedListener.
 */
package br.com.lordetia.esmeralda.temp_rory.material_transfer;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;

import java.util.ArrayList;
import java.util.List;

public class CreateMaterialTransferAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Full list as given by the caller; setItems stores the reference itself, not a copy.
     */
    private List<CreateMaterialListItem> items = new ArrayList<>();
    /**
     * What the RecyclerView shows; getItemCount, view types, binding and the holder listeners all
     * index into this list.
     */
    private List<CreateMaterialListItem> filteredItems = new ArrayList<>();
    private OnSelectionChangedListener selectionListener;
    private Filter filter;
    /**
     * Running count reported to the listener; the checkbox listener adjusts it by one per toggle
     * instead of recounting.
     */
    private int selectedCount = 0;

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selectedCount);
    }

    public CreateMaterialTransferAdapter() {
        initFilter();
    }

    public void setItems(List<CreateMaterialListItem> newItems) {
        this.items = newItems;
        // Rebuilding with an empty query shows the whole new list, so filter text applied earlier
        // is no longer reflected in the display.
        this.filteredItems = getFilteredList("");
        // The count is reset and reported without reading the new items' selection flags.
        this.selectedCount = 0;
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedCount);
        }
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Walks the full list rather than the displayed one, so materials selected and then hidden by
     * the filter are still returned, in list order.
     */
    public List<TeamMemberMaterial> getSelectedMaterials() {
        List<TeamMemberMaterial> selected = new ArrayList<>();
        for (CreateMaterialListItem item : items) {
            if (item.getItemType() == CreateMaterialListItem.TYPE_MATERIAL) {
                TeamMemberMaterial material = (TeamMemberMaterial) item;
                if (material.isSelected()) {
                    selected.add(material);
                }
            }
        }
        return selected;
    }

    /**
     * Only currently visible materials are changed. The count is then recomputed over the full
     * list, while hidden materials keep their previous flags.
     */
    public void selectAll(boolean select) {
        for (CreateMaterialListItem item : filteredItems) {
            if (item.getItemType() == CreateMaterialListItem.TYPE_MATERIAL) {
                ((TeamMemberMaterial) item).setSelected(select);
            }
        }
        selectedCount = getSelectedMaterials().size();
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedCount);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns TYPE_HEADER or TYPE_MATERIAL, which onCreateViewHolder uses to choose the
        // layout.
        return filteredItems.get(position).getItemType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than TYPE_HEADER gets the material row layout.
        if (viewType == CreateMaterialListItem.TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_create_material_transfer_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_create_material_transfer, parent, false);
            return new MaterialViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CreateMaterialListItem item = filteredItems.get(position);

        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind((CreateMaterialHeader) item);
        } else if (holder instanceof MaterialViewHolder) {
            MaterialViewHolder materialHolder = (MaterialViewHolder) holder;
            TeamMemberMaterial material = (TeamMemberMaterial) item;

            // Calcular o índice do item para zebra striping
            int itemIndex = 0;
            for (int i = 0; i <= position; i++) {
                if (filteredItems.get(i).getItemType() == CreateMaterialListItem.TYPE_MATERIAL) {
                    if (i == position) break;
                    itemIndex++;
                }
            }

            // Aplicar zebra striping (0,2,4,6,... = branco, 1,3,5,7,... = cinza)
            if (itemIndex % 2 == 0) {
                // Both branches set a color, so a recycled row never keeps the stripe from its
                // previous position.
                materialHolder.itemView.setBackgroundColor(Color.WHITE);
            } else {
                materialHolder.itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
            }

            materialHolder.bind(material);
        }
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private void initFilter() {
        filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Lowercased and trimmed here so getFilteredList can compare against lowercased
                // names directly; Filter runs this step on a worker thread.
                String filterPattern = constraint.toString().toLowerCase().trim();
                List<CreateMaterialListItem> filteredList = getFilteredList(filterPattern);

                FilterResults results = new FilterResults();
                results.count = filteredList.size();
                results.values = filteredList;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter runs publishResults on the UI thread, where the displayed list is swapped
                // and fully rebound.
                filteredItems = (List<CreateMaterialListItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * An empty query returns a new list holding all items of the full list. Otherwise, materials
     * whose lowercased name contains the query are kept in groups under their preceding header,
     * and a header appears only if at least one of its materials matched. For items [header X,
     * "Cabo", "Fita", header Y, "Tubo"] and the query "ca", the result is [header X, "Cabo"].
     */
    private List<CreateMaterialListItem> getFilteredList(String query) {
        if (query.isEmpty()) {
            return new ArrayList<>(items);
        }

        List<CreateMaterialListItem> filtered = new ArrayList<>();
        List<TeamMemberMaterial> currentGroup = new ArrayList<>();
        // Stays null until the first header, so materials listed before any header are never added
        // to a filtered result.
        String currentHeader = null;

        for (CreateMaterialListItem item : items) {
            if (item.getItemType() == CreateMaterialListItem.TYPE_HEADER) {
                // Se temos um grupo anterior com itens, adicionar ao resultado
                if (currentHeader != null && !currentGroup.isEmpty()) {
                    // A new header object is built from the display text; only the material
                    // objects are shared with the full list.
                    filtered.add(new CreateMaterialHeader(currentHeader));
                    filtered.addAll(currentGroup);
                }
                currentHeader = ((CreateMaterialHeader) item).getDisplayText();
                currentGroup.clear();
            } else if (item.getItemType() == CreateMaterialListItem.TYPE_MATERIAL) {
                TeamMemberMaterial material = (TeamMemberMaterial) item;
                if (material.getMaterialName().toLowerCase().contains(query)) {
                    currentGroup.add(material);
                }
            }
        }

        // Adiciona o último grupo se tiver itens
        if (currentHeader != null && !currentGroup.isEmpty()) {
            // No later header flushes the last group, so it is added after the loop.
            filtered.add(new CreateMaterialHeader(currentHeader));
            filtered.addAll(currentGroup);
        }

        return filtered;
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView headerText;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.header_text);
        }

        public void bind(CreateMaterialHeader header) {
            headerText.setText(header.getDisplayText());
        }
    }

    private class MaterialViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkboxSelect;
        private TextView materialName;
        private TextView materialQuantity;
        private EditText quantityInput;

        public MaterialViewHolder(@NonNull View itemView) {
            super(itemView);
            checkboxSelect = itemView.findViewById(R.id.checkbox_select);
            materialName = itemView.findViewById(R.id.material_name);
            materialQuantity = itemView.findViewById(R.id.material_quantity);
            quantityInput = itemView.findViewById(R.id.quantity_input);

            // Configurar o EditText para aceitar números decimais
            quantityInput.setInputType(InputType.TYPE_CLASS_TEXT);
            // A text input type combined with a numeric raw input type brings up a numeric
            // keyboard with a decimal key without a digits-only key listener, so the comma used as
            // the decimal separator can still be typed.
            quantityInput.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            // Configurar o listener para o botão "Concluído" do teclado
            quantityInput.setOnEditorActionListener((v, actionId, event) -> {
                // Only the Done action is consumed; returning false leaves other actions to their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    quantityInput.clearFocus();
                    android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                            v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            });

            // Clique em qualquer lugar do item lista alterna o checkbox
            itemView.setOnClickListener(v -> {
                // Toggling the box this way fires the checked listener installed in bind, so
                // tapping the row behaves like tapping the box.
                checkboxSelect.setChecked(!checkboxSelect.isChecked());
            });

            // TextWatcher que limita o campo a no máximo 2 casas decimais
            quantityInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String text = s.toString();

                    // Limitar a 2 casas decimais
                    int commaIndex = text.indexOf(',');
                    // With a comma present and more than two characters after it, the text is cut
                    // to two decimals, so "1,234" becomes "1,23" with the cursor at the end. The
                    // watcher is removed around setText so that the replacement does not re-enter
                    // this method.
                    if (commaIndex != -1) {
                        String afterComma = text.substring(commaIndex + 1);
                        if (afterComma.length() > 2) {
                            quantityInput.removeTextChangedListener(this);
                            String limitedText = text.substring(0, commaIndex + 3);
                            quantityInput.setText(limitedText);
                            quantityInput.setSelection(limitedText.length());
                            quantityInput.addTextChangedListener(this);
                            // Returning here skips the separator handling for this change.
                            return;
                        }
                    }

                    // Substituir ponto por vírgula automaticamente (especialmente útil para números)
                    if (count == 1 && start < s.length()) {
                        // count == 1 means a single character was put in at start, as by a key
                        // press; multi-character edits skip this conversion.
                        char newChar = s.charAt(start);
                        if (newChar == '.' || newChar == ',') {
                            // Verificar se já existe uma vírgula no texto
                            String textWithoutNewChar = text.substring(0, start) + text.substring(start + 1);
                            // Typing "." into "12,5" gives back "12,5" with the cursor at the
                            // insertion point, so a second separator typed by key is dropped.
                            if (textWithoutNewChar.contains(",")) {
                                // Se já existe vírgula, remover o caractere digitado
                                quantityInput.removeTextChangedListener(this);
                                quantityInput.setText(textWithoutNewChar);
                                quantityInput.setSelection(start);
                                quantityInput.addTextChangedListener(this);
                            } else {
                                // Substituir ponto por vírgula
                                if (newChar == '.') {
                                    quantityInput.removeTextChangedListener(this);
                                    // Every dot is replaced, so "12." becomes "12," and the cursor
                                    // lands just after the new comma.
                                    String newText = text.replace('.', ',');
                                    quantityInput.setText(newText);
                                    quantityInput.setSelection(start + 1);
                                    quantityInput.addTextChangedListener(this);
                                }
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Looks the item up by the holder's current adapter position, so a recycled
                    // holder writes to the material it is bound to now; a holder with no position
                    // is ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;

                    CreateMaterialListItem item = filteredItems.get(position);
                    if (item.getItemType() == CreateMaterialListItem.TYPE_MATERIAL) {
                        TeamMemberMaterial material = (TeamMemberMaterial) item;
                        try {
                            String quantityText = s.toString().trim();
                            if (!quantityText.isEmpty()) {
                                // Converter vírgula para ponto para parse
                                float quantity = Float.parseFloat(quantityText.replace(",", "."));
                                // Float parsing needs a dot, so the comma is converted first;
                                // "1,5" stores 1.5, while an empty field or text that will not
                                // parse, such as a lone ",", stores 0.
                                material.setSelectedQuantity(quantity);
                            } else {
                                material.setSelectedQuantity(0);
                            }
                        } catch (NumberFormatException e) {
                            material.setSelectedQuantity(0);
                        }
                    }
                }
            });
        }

        /**
         * Restores the checkbox and the quantity field from the material object, because a
         * recycled holder may still show another material's state.
         */
        public void bind(TeamMemberMaterial material) {
            materialName.setText(material.getMaterialName());
            materialQuantity.setText(material.getQuantityDisplay());

            // The old listener is removed first; otherwise setChecked here would run it as if the
            // user had toggled the box, changing selectedCount and the keyboard state.
            checkboxSelect.setOnCheckedChangeListener(null);
            checkboxSelect.setChecked(material.isSelected());

            if (material.isSelected()) {
                quantityInput.setVisibility(View.VISIBLE);
                quantityInput.setText(material.getSelectedQuantityDisplay());
            } else {
                quantityInput.setVisibility(View.GONE);
                quantityInput.setText("");
            }

            // On a user toggle, updates the material's flag, shows or hides the quantity field and
            // adjusts selectedCount by one before notifying the listener.
            checkboxSelect.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;

                CreateMaterialListItem item = filteredItems.get(position);
                if (item.getItemType() == CreateMaterialListItem.TYPE_MATERIAL) {
                    TeamMemberMaterial mat = (TeamMemberMaterial) item;
                    mat.setSelected(isChecked);

                    quantityInput.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                    if (isChecked) {
                        selectedCount++;
                        // The field is prefilled with the quantity already stored on the material.
                        quantityInput.setText(mat.getSelectedQuantityDisplay());
                        quantityInput.requestFocus();
                        // Seleciona todo o texto para fácil substituição
                        quantityInput.selectAll();
                        // Mostra o teclado automaticamente
                        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                                itemView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(quantityInput, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
                        }
                    } else {
                        selectedCount--;
                        // Clearing the field fires the text watcher, which stores 0 as the
                        // material's selected quantity.
                        quantityInput.setText("");
                        quantityInput.clearFocus();
                        // Esconde o teclado quando desmarca
                        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                                itemView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(quantityInput.getWindowToken(), 0);
                        }
                    }

                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged(selectedCount);
                    }
                }
            });
        }
    }
}
