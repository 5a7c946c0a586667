/*
 * Shows a filterable list of quantity items belonging to a service order, with a placeholder shown
 * in place of the list when nothing is shown. onCreateView inflates the layout and keeps the
 * views, and refreshView later builds a fresh adapter over the subclass list, attaches it, and
 * then wires the empty-state observer, the search filter and the subclass createView hook.
 * refreshView uses views set in onCreateView, so it must run after the view exists. Subclasses
 * supply the list taken from the host activity and the placeholder text.
 */
package br.com.lordetia.esmeralda.temp_rory.os.pagefragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.temp_rory.os.OSPageActivity;
import br.com.lordetia.esmeralda.temp_rory.os.adapters.EditableQuantityItemAdapter;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.temp_rory.os.info.QuantityItem;
import br.com.lordetia.esmeralda.widgets.EmptyList;

import java.util.List;

public abstract class OSItemQuantityFragment<T extends QuantityItem> extends OSItemFragment {

    protected View rootView;
    protected RecyclerView listView;
    protected EditableQuantityItemAdapter mAdapter;
    protected EmptyList emptyList;
    protected SearchView searchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.template_filterable_quantity_item_list, container, false);
        listView = (RecyclerView) rootView.findViewById(R.id.list);
        searchView = (SearchView) rootView.findViewById(R.id.filter);

        emptyList = (EmptyList) rootView.findViewById(R.id.empty_list);
        emptyList.setText(getEmptyListText());
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return rootView;

    }

    @Override
    public void refreshView() {
        MainData mainData = getServiceOrder().getMainData();
        // A new adapter is built on every refresh from the current list and the order's
        // serial-number rule. The click check asks the host activity's canChangeProperty at click
        // time, so it is not fixed when the adapter is built.
        mAdapter = new EditableQuantityItemAdapter<>(this, getList(), mainData.isSerialNumberMandatory());
        mAdapter.setValidateOnClick(() -> ((OSPageActivity) getActivity()).canChangeProperty());

        // Only the finished status forces read-only mode; any other status leaves the adapter's
        // own default.
        if (mainData.getStatus() == MainData.STATUS_FINISHED) {
            mAdapter.setReadOnly(true);
        }
        listView.setAdapter(mAdapter);
        toggleEmptyList();
        // The observer is registered on the adapter just created, so each refresh gets its own
        // observer tied to that adapter.
        observeListChanges();
        initFilter();
        createView();
    }


    private void toggleEmptyList() {
        // The list is hidden if either the backing list is empty or the adapter reports zero
        // items, even when the backing list still has entries.
        if (getList().isEmpty() || mAdapter.getItemCount() == 0) {
            listView.setVisibility(View.GONE);
            emptyList.setVisibility(View.VISIBLE);
        } else {
            emptyList.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private void observeListChanges() {
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                toggleEmptyList();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                toggleEmptyList();
            }
        });
    }

    private void initFilter() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering is
                // already applied on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                mAdapter.getFilter().filter(query);
                return true;
            }
        });
    }

    protected List<T> getList() {
        // Casts the host to OSPageActivity, so the fragment must be hosted there; the list is
        // fetched anew on each call, including every empty check.
        return getList((OSPageActivity) getActivity());
    }

    abstract protected List<T> getList(OSPageActivity osPageActivity);

    abstract void createView();

    abstract protected String getEmptyListText();
}
