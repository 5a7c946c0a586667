/*
 * Shows the RequestManager requests that are running and have a description, fading each out and
 * dropping it when it succeeds or is cancelled. One list backs the adapter and is changed by the
 * manager listener's callbacks. An adapter data observer swaps between the list and an empty-state
 * view on every insert or removal. The manager listener is registered when the view is created and
 * removed when the view lifecycle is destroyed.
 */
package br.com.lordetia.esmeralda.temp_rory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.temp_rory.request.RequestAdapter;
import br.com.lordetia.esmeralda.widgets.EmptyList;

import java.util.ArrayList;
import java.util.List;

public class RequestFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_request_list, container, false);

        RecyclerView recyclerView = root.findViewById(R.id.request_list);
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));

        // This list is shared with the adapter. Every change must be followed by the matching
        // notify call so that the adapter and the empty-view observer stay in step.
        List tempRequestTasks = new ArrayList<>();
        RequestAdapter adapter = new RequestAdapter(tempRequestTasks);
        EmptyList emptyList = root.findViewById(R.id.empty_list);
        RecyclerView.AdapterDataObserver emptyObserver = new RecyclerView.AdapterDataObserver(){
            @Override
            public void onChanged() {
                if (adapter.getItemCount() == 0) {
                    emptyList.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyList.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }
        };
        adapter.registerAdapterDataObserver(emptyObserver);
        // Called once by hand because the observer only fires on later changes. With the list
        // empty at start, this shows the empty view first.
        emptyObserver.onChanged();
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Cria os listeners para acompanhar pedidos em andamento
        RequestManager.QueueListener requestListener = request -> {
            // ignora pedidos sem descrição
            if (request.request.description() == null)
                return;

            tempRequestTasks.add(request);
            request.addListener(new RequestManager.RequestListener() {
                @Override
                public void onRequestSuccess() {
                    request.removeListener(this);
                    // With a view on screen, the row fades to 20% opacity over 2000 ms before it
                    // is removed. Without one, the timeout stays 0 and removal is only posted.
                    int index = tempRequestTasks.indexOf(request);
                    RequestAdapter.RequestViewHolder view = (RequestAdapter.RequestViewHolder)
                            recyclerView.findViewHolderForAdapterPosition(index);
                    int timeout = 0;
                    if (view != null) {
                        view.itemView.animate().alpha(.2f).setDuration(2000);
                        timeout += 2000;
                    }

                    recyclerView.postDelayed(() -> {
                        // The index is looked up again after the delay because other removals
                        // during the fade may have shifted positions.
                        int postIndex = tempRequestTasks.indexOf(request);
                        tempRequestTasks.remove(postIndex);
                        adapter.notifyItemRemoved(postIndex);
                    }, timeout);
                }

                @Override
                public void onRequestCancelled() {
                    // A cancelled request is removed from the list in the same way as a finished
                    // one.
                    onRequestSuccess();
                }

                @Override
                public void onRequestBeingSent() {

                }

                @Override
                public void onRequestProgress(int progress) {

                }

                @Override
                public void onRequestFailure(Exception exception) {

                }
            }, recyclerView);
            // The new item was appended, so its position is the last index.
            adapter.notifyItemInserted(tempRequestTasks.size() - 1);
        };
        RequestManager.getInstance(getActivity()).addListener(requestListener);

        // Unregisters when the view is destroyed, so the manager stops calling into views that
        // are gone.
        getViewLifecycleOwner().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                // getActivity() is still attached at view destruction, so the same manager
                // instance is reached as at registration.
                RequestManager.getInstance(getActivity()).removeListener(requestListener);
            }
        });
        return root;
    }
}
