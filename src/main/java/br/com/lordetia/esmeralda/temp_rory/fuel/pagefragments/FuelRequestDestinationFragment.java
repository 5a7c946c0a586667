/*
 * Shows the ordered destination list for a fuel request in a RecyclerView and keeps the host
 * FuelPageActivity and TMFuelDestination storage in step with it through updateDestinationList. To
 * add or edit a place, requestLocationPosition first records the target row (or NEW_PLACE_POSITION
 * for a new one). Current location, the address search screen or the map picker then supplies the
 * place, and the result goes to addFuelDestination or editFuelDestination. When the fuel entity is
 * defined, adding, deleting and drag reordering are never set up. The route button turns the list
 * into a maps directions URL.
 */
package br.com.lordetia.esmeralda.temp_rory.fuel.pagefragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMFuelDestination;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.gson.GsonUtils;
import br.com.lordetia.esmeralda.temp_rory.fuel.FuelDestinationItem;
import br.com.lordetia.esmeralda.temp_rory.fuel.FuelPageActivity;
import br.com.lordetia.esmeralda.temp_rory.fuel.adapters.FuelDestinationAdapter;
import br.com.lordetia.esmeralda.temp_rory.fuel.adapters.SimpleItemTouchHelperCallback;
import br.com.lordetia.esmeralda.temp_rory.fuel.decoration.GreenVerticalSpaceItemDecorator;
import br.com.lordetia.esmeralda.temp_rory.fuel.decoration.ShadowVerticalSpaceItemDecorator;
import br.com.lordetia.esmeralda.temp_rory.fuel.decoration.VerticalSpaceItemDecorator;
import br.com.lordetia.esmeralda.temp_rory.fuel.holders.FuelDestinationHolder;
import br.com.lordetia.esmeralda.tempnardoni.NavigationUtils;
import br.com.lordetia.esmeralda.widgets.AddOrDeleteButton;
import br.com.lordetia.esmeralda.widgets.AddOrDeleteListener;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;
import br.com.lordetia.esmeralda.widgets.MapPicker;
import br.com.lordetia.esmeralda.widgets.SearchAddressActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class FuelRequestDestinationFragment extends Fragment {
	
	private static final String TAG = FuelRequestDestinationFragment.class.getSimpleName();
	
	/**
	 * Bundle keys for recreation: the list is stored as a JSON string and the pending row as an
	 * int.
	 */
	private static final String BUNDLE_DESTINATION_LIST = "BUNDLE_DESTINATION_LIST";
	
	private static final String BUNDLE_REQUEST_LOCATION_POSITION = "BUNDLE_REQUEST_LOCATION_POSITION";
	
	private RecyclerView mRecyclerView;

    private ProgressBar mProgressBar;
    
    private AddOrDeleteButton addDestinationButton;
    
    private Button viewRouteButton;
    
    private FuelDestinationAdapter mAdapter;
    
    private List<FuelDestinationItem> destinationList;
    
    private ItemTouchHelper mTouchHelper;
    
    /**
     * Row that the next picked place will overwrite, or NEW_PLACE_POSITION to append. It is saved
     * in the instance state because results come back from other activities, possibly into a
     * recreated fragment.
     */
    private int requestLocationPosition;
    
    /**
     * Sentinel -1 can never be a list index, so it cannot be mistaken for a real row.
     */
    private final int NEW_PLACE_POSITION = -1;
    
    /**
     * Request codes let onActivityResult tell which screen answered and so which extras keys to
     * read.
     */
    private final int REQUEST_CODE_AUTOCOMPLETE = 1001;
    private final int REQUEST_CODE_MAP_PICKER = 1002;
    /**
     * Only the add button checks this cap; when the list holds 25 entries a toast is shown instead
     * of the dialog.
     */
    private final int MAX_DESTINATION_NUMBER = 25;
    
    /**
     * Copied from the fuel entity in onActivityCreated; when true the list is shown read-only.
     */
    private boolean isDefined;
	
	public FuelRequestDestinationFragment() {
		// Required empty public constructor
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ConstraintLayout v = (ConstraintLayout) inflater.inflate(R.layout.fragment_fuel_destination_list, container, false);
        addDestinationButton = (AddOrDeleteButton) v.findViewById(R.id.add);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.destination_list);
        viewRouteButton = (Button) v.findViewById(R.id.view_route_button);
        viewRouteButton.getBackground().setColorFilter(getResources().getColor(R.color.quantum_googgreen300), PorterDuff.Mode.SRC_ATOP);
        return v;
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh start takes the list shared by the activity. After recreation the list comes
        // from JSON, and requestLocationPosition is restored only in that branch.
        if (savedInstanceState == null) {
            destinationList = ((FuelPageActivity) getActivity()).getDestinationList();
        } else {
            // The TypeToken keeps the erased element type so Gson builds FuelDestinationItem
            // objects rather than generic maps.
            Type listType = new TypeToken<List<FuelDestinationItem>>(){}.getType();
            destinationList = new Gson().fromJson(savedInstanceState.getString(BUNDLE_DESTINATION_LIST), listType);
            requestLocationPosition = savedInstanceState.getInt(BUNDLE_REQUEST_LOCATION_POSITION, NEW_PLACE_POSITION);
        }
        isDefined = ((FuelPageActivity) getActivity()).getFuelEntity().isDefined();

        mAdapter = new FuelDestinationAdapter(getActivity(), R.layout.fuel_destination_data, isDefined, this);
        
        if (isDefined) {
			addDestinationButton.setVisibility(View.GONE);
		} else {
			// An editable empty list is seeded asynchronously with the device position labelled
			// "Local atual". The callback goes through addFuelDestination, so the entry is also
			// persisted.
			if (destinationList.size() == 0) {
				NavigationUtils.getCoordinates(getActivity(), new NavigationUtils.OnPositionAcquiredListener() {
	                @Override
	                public void onSuccess(Location location, long time) {
	                	addFuelDestination("Local atual", location.getLatitude(), location.getLongitude());
	                }
	            });
			}
						
			addDestinationButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	if (destinationList.size() < MAX_DESTINATION_NUMBER) {						
						// Setting the sentinel before opening the dialog makes whatever place is
						// picked get appended, not written over an old row.
						requestLocationPosition = NEW_PLACE_POSITION;
	                	showDestinationOptionDialog(NEW_PLACE_POSITION);
					} else {
						Toast.makeText(getActivity(), "Número máximo de destinos atingido!", Toast.LENGTH_LONG).show();
					}
		        }
		    });
			
			addDestinationButton.setOnDeleteListener(new AddOrDeleteListener() {
	            @Override
	            public void onDeleteButtonChange() {
	        		// Rebinds every row when the button reports a delete-mode change.
	        		mAdapter.notifyDataSetChanged();
	            }
	        });
		}
		
		final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        
        // Stable ids must be set before setAdapter, because RecyclerView rejects changing this
        // once the adapter has observers.
        mAdapter.setHasStableIds(true);  
        
        final VerticalSpaceItemDecorator spaceDecorator = new VerticalSpaceItemDecorator(1);
        final ShadowVerticalSpaceItemDecorator shadowDecorator = new ShadowVerticalSpaceItemDecorator(getActivity(), R.drawable.drop_shadow);
        final GreenVerticalSpaceItemDecorator greenDecorator = new GreenVerticalSpaceItemDecorator(getActivity());

        mRecyclerView.setLayoutManager(layoutManager);
        // Decorations run in the order they are added: shadow, then green, then spacing.
        mRecyclerView.addItemDecoration(shadowDecorator);
        mRecyclerView.addItemDecoration(greenDecorator);
        mRecyclerView.addItemDecoration(spaceDecorator);
        mRecyclerView.setAdapter(mAdapter);
        // First sync pushes the list to the adapter, the activity and storage, and sets the route
        // button's visibility.
        updateDestinationList(destinationList);

        
        // Drag reordering is wired only for editable requests. mTouchHelper stays null otherwise,
        // which is why onDeleteButtonChangeHandle returns early when isDefined.
        if (!isDefined) {
            ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
            mTouchHelper = new ItemTouchHelper(callback);
            mTouchHelper.attachToRecyclerView(mRecyclerView);
            mAdapter.setTouchHelper(mTouchHelper);
        }

        viewRouteButton.setOnClickListener(v -> {
            int destinationListSize = destinationList.size();
            // The URL carries one origin, the middle entries as waypoints and one destination. For
            // example, 11 entries give 1 + 9 + 1 points; 12 are refused with a toast.
            if (destinationListSize > 11) {
                Toast.makeText(v.getContext(), "Não é possível visualizar a rota pois você " +
                        "adicionou "+destinationListSize+" endereços e o Google Maps suporta " +
                        "a exibição de no máximo 11.", Toast.LENGTH_LONG).show();
                return;
            }

            // updateDestinationList shows this button only when the list has two or more entries,
            // so the first and last items here are distinct.
            FuelDestinationItem origin = destinationList.get(0);
            String url = "https://www.google.com/maps/dir/?api=1&origin="+origin.getLatitude()+","+origin.getLongitude();

            // Middle entries are joined with "|". With 4 entries, indexes 1 and 2 give
            // "&waypoints=lat1,lng1|lat2,lng2"; with exactly 2 entries no waypoints parameter is
            // added.
            if (destinationListSize > 2) {
                url += "&waypoints=";
                for (int i = 1; i < destinationListSize - 1; i++) {
                    if (i > 1) {
                        url += "|";
                    }
                    FuelDestinationItem waypoint = destinationList.get(i);
                    url += waypoint.getLatitude()+","+waypoint.getLongitude();
                }
            }
            FuelDestinationItem destination = destinationList.get(destinationListSize-1);
            url += "&destination="+destination.getLatitude()+","+destination.getLongitude();
            url += "&travelmode=driving";

            Log.d(TAG, "viewRoute URL="+url);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Opens the URL only if some activity can handle it and the maps package is installed;
            // otherwise a toast explains.
            if (Device.canStartActivity(v.getContext(), intent) && Device.isAppInstalled(v.getContext(), "com.google.android.apps.maps")) {
                startActivity(intent);
            } else {
                Toast.makeText(v.getContext(), "Parece que o seu dispositivo não possui o Google Maps instalado.", Toast.LENGTH_LONG).show();
            }
        });
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialized with GsonUtils and read back with Gson and a TypeToken in onActivityCreated.
        outState.putString(BUNDLE_DESTINATION_LIST, GsonUtils.object2json(destinationList));
        outState.putInt(BUNDLE_REQUEST_LOCATION_POSITION, requestLocationPosition);
    }
	
	/**
	 * Same add-or-edit dispatch as onActivityResult, used by the current-location path with the
	 * position captured by its lambda.
	 */
	private void saveDestination(int requestLocationPosition, String address, double latitude, double longitude) {
		if (requestLocationPosition == NEW_PLACE_POSITION) {
			addFuelDestination(address, latitude, longitude);
		} else {
			editFuelDestination(requestLocationPosition, address, latitude, longitude);
		}
	}
	
	/**
	 * While loading, the whole window ignores touches so no second request starts. Each
	 * setLoading(true) needs a matching false, which both reverse-geocode callbacks supply.
	 */
	void setLoading(boolean isLoading) {
        if (isLoading) {
            mProgressBar.setVisibility(View.VISIBLE);
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
	
	public void showDestinationOptionDialog(final int position) {
    	// Recorded in the field because the search and map results arrive later in
    	// onActivityResult, which reads only the field.
    	requestLocationPosition = position;
    	final String[] items = {"Local atual", "Pesquisar endereço", "Selecionar no Mapa"};
        new CustomDialogBuilder(this)
                .setTitle("Selecione o destino")
                .setItems(items, (dialog, pos) -> {
                    // Dispatch compares the label text, so the strings in items and in the cases
                    // must stay identical.
                    switch(items[pos]) {
                        case "Local atual":
                            this.setLoading(true);
                            // The context is captured once so that both nested async callbacks use
                            // the same one.
                            final Context context = this.getContext();
                            NavigationUtils.getCoordinates(context, (location, time) -> {
                                NavigationUtils.reverseGeocode(
                                        context,
                                        location.getLatitude(),
                                        location.getLongitude(),
                                        new NavigationUtils.ReverseGeocodeCallback() {
                                            @Override
                                            public void onSuccess(String formattedAddress) {
                                                saveDestination(
                                                        position,
                                                        formattedAddress,
                                                        location.getLatitude(),
                                                        location.getLongitude()
                                                );
                                                setLoading(false);
                                            }

                                            @Override
                                            public void onError() {
                                                Toast.makeText(
                                                        context,
                                                        "O Google retornou um erro ao buscar seu local. Verifique se você " +
                                                                "possui conexão com a Internet e Sinal GPS",
                                                        Toast.LENGTH_LONG
                                                ).show();
                                                setLoading(false);
                                            }
                                        }
                                );
                            });
                            break;
                        case "Pesquisar endereço":
                            // The search screen gets no position; the result relies on
                            // requestLocationPosition set at the top of this method.
                            this.startAutocomplete(position);
                            break;
                        case "Selecionar no Mapa":
                            Intent intent = new Intent(this.getContext(), MapPicker.class);
                            // Editing opens the map at the existing item's coordinates; a new
                            // place opens the map without initial extras.
                            if (position != NEW_PLACE_POSITION) {
                                FuelDestinationItem item = destinationList.get(position);
                                intent.putExtra("INITIAL_LATITUDE", item.getLatitude());
                                intent.putExtra("INITIAL_LONGITUDE", item.getLongitude());
                            }
                            startActivityForResult(intent, REQUEST_CODE_MAP_PICKER);
                            break;
                    }
                })
                .show();
    }
	
	public void startAutocomplete(final int position) {
        Intent intent = new Intent(getContext(), SearchAddressActivity.class);
        startActivityForResult(intent, REQUEST_CODE_AUTOCOMPLETE);
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored. Any other request code leaves an empty address and zero
        // coordinates, which addFuelDestination then drops.
        if (resultCode == Activity.RESULT_OK) {
            String address = "";
            double latitude = 0;
            double longitude = 0;

            Bundle bundle = data.getExtras();
            if (requestCode == REQUEST_CODE_AUTOCOMPLETE) {
                address = bundle.getString("ADDRESS", "");
                latitude = bundle.getDouble("LATITUDE", 0);
                longitude = bundle.getDouble("LONGITUDE", 0);
            } else if (requestCode == REQUEST_CODE_MAP_PICKER) {
                address = bundle.getString("RETURNED_ADDRESS", "");
                latitude = bundle.getDouble("RETURNED_LATITUDE", 0);
                longitude = bundle.getDouble("RETURNED_LONGITUDE", 0);
            }
            // The target row comes from the field, which survives recreation through the saved
            // state.
            if (requestLocationPosition == NEW_PLACE_POSITION) {
				addFuelDestination(address, latitude, longitude);
			} else {
				editFuelDestination(requestLocationPosition, address, latitude, longitude);
			}
        }
    }
	
	public void addFuelDestination(String address, double latitude, double longitude) {
		FuelDestinationItem item = new FuelDestinationItem();
		item.setAddress(address);
		item.setLatitude(latitude);
		item.setLongitude(longitude);
		
		// The item is built first and then dropped if its address is blank or whitespace only.
		// Nothing is added, synced or stored in that case.
		if (item.getAddress().trim().equals("")) {
			return;
		}
		
		destinationList.add(item);
		updateDestinationList(destinationList);
		// Scrolls to the appended row, now the last index.
		mRecyclerView.smoothScrollToPosition(destinationList.size() - 1);
	}
	
	public void editFuelDestination(int position, String address, double latitude, double longitude) {
		// Updates the item in place and flags it as edited, then syncs the whole list.
		destinationList.get(position).setAddress(address);
		destinationList.get(position).setLatitude(latitude);
		destinationList.get(position).setLongitude(longitude);
		destinationList.get(position).setEdited(true);
		updateDestinationList(destinationList);
	}
	
	@Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page becomes visible, the keyboard is hidden for both the fragment view and the
        // focused view. Failures, such as a null view or activity before creation, are logged
        // instead of thrown.
        if (isVisibleToUser) {
        	try {
	            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	
	            View view = getActivity().getCurrentFocus();
	            if (view != null) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				
        	} catch (Exception e) {
        		Log.e(TAG, "setUserVisibleHint: ", e);
            }
		}
    }
	
	/**
	 * Every change to the list goes through here: the adapter and the activity get the list, the
	 * route button needs at least two entries, and the whole list is written to TMFuelDestination
	 * under the fuel entity id.
	 */
	public void updateDestinationList(List<FuelDestinationItem> destinationList) {
		this.destinationList = destinationList;
		mAdapter.updateDestinationList(destinationList);
		((FuelPageActivity) getActivity()).updateDestinationList(destinationList);

		if (destinationList.size() > 1) {
			viewRouteButton.setVisibility(View.VISIBLE);
		} else {
            viewRouteButton.setVisibility(View.GONE);
        }

		TMFuelDestination.insert(getActivity(), ((FuelPageActivity) getActivity()).getFuelEntity().getId(), destinationList);
	}
	
	/**
	 * Sets up one row's icon by the add button's mode. In delete mode the icon removes the row
	 * after confirmation; otherwise it works as a drag handle.
	 */
	public void onDeleteButtonChangeHandle(FuelDestinationHolder recoverViewHolder) {
		if (isDefined) {
			return;
		}
		FuelDestinationHolder holder = recoverViewHolder;
		Drawable general = null;
		if (addDestinationButton.isDeleteActivated()) {
			general = getActivity().getResources().getDrawable(R.drawable.baseline_delete_forever_24);
			holder.trash.setImageDrawable(general);
			// MULTIPLY with opaque red tints the delete icon red.
			holder.trash.setColorFilter(0xffff0000, PorterDuff.Mode.MULTIPLY);
			// Clears the drag listener so touching the delete icon cannot start a reorder.
			holder.trash.setOnTouchListener(null);
			holder.trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new CustomDialogBuilder(FuelRequestDestinationFragment.this)
                            .setMessage("Tem certeza que deseja remover esse endereço de destino?")
                            .setPositiveButton("Sim", (dialogInterface, i) -> {
                                // The position is read when the user confirms, since rows may have
                                // moved. A negative value means the holder is no longer bound, and
                                // nothing is removed.
                                int position = holder.getAdapterPosition();
                                if (position < 0) return;

                                destinationList.remove(position);
                                updateDestinationList(destinationList);
                            })
                            .setNegativeButton("Não", null)
                            .show();
                }
            });
		} else {
			general = getActivity().getResources().getDrawable(R.drawable.baseline_reorder_black_18);
			holder.trash.setImageDrawable(general);
			holder.trash.setColorFilter(0xffcccccc);
			// Clears the delete click listener left over from delete mode.
			holder.trash.setOnClickListener(null);
			holder.trash.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Requires the icon view's tag to hold its FuelDestinationHolder; only
						// ACTION_DOWN starts the drag.
						FuelDestinationHolder holder = (FuelDestinationHolder) v.getTag();
						int action = MotionEventCompat.getActionMasked(event);
						switch(action) {
	             			case MotionEvent.ACTION_DOWN:
								mTouchHelper.startDrag(holder);
								break;
						}
                        // Returning false leaves the touch event unconsumed for other handlers.
                        return false;
                    }
				});
		}
	}

}
