/*
 * Lists shortcuts in a vertical RecyclerView with dividers and opens a URL built from the tapped
 * shortcut's user id and path through IntentUtils.launchEsmeraldaUrl. The list handed to the
 * constructor is copied into the fragment arguments, and onCreate reads it back from there, so the
 * field holds the same data whether the fragment was built by hand or recreated by the system
 * through the no-argument constructor. Shortcut is the Serializable row value that travels inside
 * that Bundle.
 */
package br.com.lordetia.esmeralda.temp_rory.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.temp_rory.os.adapters.ShortcutAdapter;
import br.com.lordetia.esmeralda.utils.IntentUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShortcutList extends Fragment {

    /**
     * Bundle key that carries the shortcut list between the constructor and onCreate.
     */
    private static final String ARG_SHORTCUTS = "shortcuts";

    /**
     * Set by the list constructor, then replaced in onCreate by the copy held in the arguments;
     * the click handler indexes this same list.
     */
    private List<Shortcut> shortcutList;

    /**
     * The one the system uses when it recreates the page; the list comes back from the arguments.
     */
    public ShortcutList() {
    }

    public ShortcutList(List<Shortcut> shortcutList) {
        this.shortcutList = shortcutList;
        Bundle arguments = new Bundle();
        // Copied into an ArrayList because putSerializable needs a Serializable and List is only
        // an interface; every Shortcut must be Serializable as well for the Bundle to be saved.
        arguments.putSerializable(ARG_SHORTCUTS, new ArrayList<>(shortcutList));
        setArguments(arguments);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs for both constructors; requireArguments throws IllegalStateException if no
        // arguments were ever set, so the no-argument constructor only works when the system
        // restores saved arguments.
        shortcutList = (List<Shortcut>) requireArguments().getSerializable(ARG_SHORTCUTS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shortcut_list, container,  false);

        final RecyclerView apps = (RecyclerView) v.findViewById(R.id.shortcut_list);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        apps.setLayoutManager(linearLayoutManager);
        apps.addItemDecoration(new DividerItemDecoration(apps.getContext(), linearLayoutManager.getOrientation()));

        // The click handler turns the tapped row view into its layout position and uses it as an
        // index into shortcutList, which relies on the adapter showing the list in the same order.
        apps.setAdapter(new ShortcutAdapter(shortcutList, v1 -> {
            int position = apps.getChildLayoutPosition(v1);
            Shortcut shortcut = shortcutList.get(position);
            IntentUtils.launchEsmeraldaUrl(getContext(), shortcut.getUserId(), shortcut.getPath());
        }));

        return v;
    }

    /**
     * Serializable so that a whole list of these can be stored in the fragment arguments; icon is
     * kept as an int.
     */
    public static class Shortcut implements Serializable {
        private String path;
        private String title;
        private int icon;
        private int userId;

        public Shortcut(String path, String title, int icon, int userId) {
            this.path = path;
            this.title = title;
            this.icon = icon;
            this.userId = userId;
        }

        public String getPath() {
            return path;
        }

        public String getTitle() {
            return title;
        }

        public int getIcon() {
            return icon;
        }

        public int getUserId() {
            return userId;
        }
    }
}
