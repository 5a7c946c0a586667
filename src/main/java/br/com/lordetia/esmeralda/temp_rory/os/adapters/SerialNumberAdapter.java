/*
 * Edits a material's serial numbers in a RecyclerView, with one ScannableEditText per entry. The
 * constructor works on the list returned by ListUtils.clone. It uses reflection on the material
 * class's generic superclass to find the concrete SerialNumber subclass to create when rows are
 * added. Typed text is written back into list entries while a row is attached to the window.
 * setItemCount grows or shrinks the list to a requested count and notifies the RecyclerView for
 * each item, and getList exposes the edited list.
 */
package br.com.lordetia.esmeralda.temp_rory.os.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.R;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.temp_rory.os.info.MaterialData;
import br.com.lordetia.esmeralda.temp_rory.os.info.SerialNumber;
import br.com.lordetia.esmeralda.utils.ListUtils;
import br.com.lordetia.esmeralda.widgets.ScannableEditText;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public class SerialNumberAdapter extends RecyclerView.Adapter<SerialNumberAdapter.ViewHolder> {
    private Context context;
    private List<SerialNumber> serialNumberList;
    /**
     * Concrete SerialNumber subclass resolved in the constructor; setItemCount uses it to create
     * new blank entries.
     */
    private Class<?> serialNumberClass;

    public SerialNumberAdapter(Context context, MaterialData<?> materialData) {
        this.context = context;
        // All edits and size changes apply to this list, which is the one getList returns.
        this.serialNumberList = ListUtils.clone(materialData.getSerialNumberList());

        Type superclass = materialData.getClass().getGenericSuperclass();
        // Takes the first type argument of the generic superclass and keeps the part after the
        // first space in its toString. For a class type that string reads "class pkg.Name", which
        // yields the qualified name for Class.forName. This requires materialData's class to
        // directly extend a parameterized type whose first argument is a class.
        String type = ((ParameterizedType) superclass).getActualTypeArguments()[0].toString().split(" ")[1];
        try {
            serialNumberClass = Class.forName(type);
        } catch (ClassNotFoundException ex) {
            // A missing class is rethrown unchecked, so construction fails at once.
            throw new RuntimeException(ex);
        }
    }

    static public class ViewHolder extends RecyclerView.ViewHolder {
        public ScannableEditText scannableEditText;

        public ViewHolder(View itemView) {
            super(itemView);
            // The id is androidx.core's R.id.text, the same one onCreateViewHolder assigns to the
            // field it creates.
            scannableEditText = itemView.findViewById(R.id.text);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are built in code as a full-width LinearLayout wrapping a single ScannableEditText,
        // which gets the id that ViewHolder looks up.
        ScannableEditText scannableEditText = new ScannableEditText(context);
        scannableEditText.setId(R.id.text);
        LinearLayout l = new LinearLayout(context);
        l.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        l.addView(scannableEditText);
        return new ViewHolder(l);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String serialNumber = serialNumberList.get(position).serialNumber;
        holder.scannableEditText.setText(serialNumber);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        // The listener is set on attach and cleared on detach, so only attached rows write back.
        // The position is read on each change, and the size check skips positions past the end of
        // the list, for example after setItemCount has removed rows.
        holder.scannableEditText.setOnTextChangedListener((s, text) -> {
            if (serialNumberList.size() <= holder.getAdapterPosition()) {
                return;
            }
            serialNumberList.get(holder.getAdapterPosition()).serialNumber = text;
        });
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        holder.scannableEditText.setOnTextChangedListener(null);
    }

    @Override
    public int getItemCount() {
        return serialNumberList.size();
    }

    public List<? extends SerialNumber> getList() {
        return serialNumberList;
    }

    /**
     * Growing appends blank entries of serialNumberClass, which needs a no-argument constructor;
     * reflective failures are rethrown unchecked. Shrinking first drops empty entries and then
     * filled ones, each pass scanning from the end and stopping as soon as the size matches. For
     * example, shrinking [A, "", B, ""] to 2 removes index 3, then index 1, leaving [A, B].
     */
    public void setItemCount(int itemCount) {
        if (serialNumberList.size() == itemCount) {
            return;
        }
        if (itemCount > serialNumberList.size()) {
            for (int i = serialNumberList.size(); i < itemCount; i++) {
                try {
                    SerialNumber s = (SerialNumber) serialNumberClass.newInstance();
                    s.serialNumber = "";
                    serialNumberList.add(s);
                    notifyItemInserted(i);
                } catch (IllegalAccessException | InstantiationException ex) {
                    throw new RuntimeException(ex);
                }
            }
        } else {
            // Remove empty entries first, then filled ones
            boolean[] conditions = {true, false};
            for (boolean condition: conditions) {
                // Scanning backwards keeps the indices below i unchanged after each removal, so
                // notifyItemRemoved(i) reports the right position.
                for (int i = serialNumberList.size() - 1; i >= 0; i--) {
                    if (serialNumberList.get(i).serialNumber.isEmpty() == condition) {
                        serialNumberList.remove(i);
                        notifyItemRemoved(i);
                        if (serialNumberList.size() == itemCount) {
                            return;
                        }
                    }
                }
            }
        }
    }
}
