/*
 * Lists the service order's text notes and lets the user add, edit or delete them through a dialog
 * and a two-item popup menu. refreshView binds the adapter to the order's note list. A tap on an
 * unsent note stores its index in selectedPostscript and shows the menu, and the menu's actions
 * read that index. Each change is written to the local store, keyed by order id and note time,
 * then applied to the in-memory list. notifyDataSetChanged then drives the empty-view toggle
 * through the registered observer. invalidMessage checks that a finished, unproductive order has
 * at least one photo and one note.
 */
package br.com.lordetia.esmeralda.temp_rory.os.pagefragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.data.TMPostscriptList;
import br.com.lordetia.esmeralda.temp_rory.os.OSPageActivity;
import br.com.lordetia.esmeralda.temp_rory.os.adapters.PostscriptListAdapter;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.temp_rory.os.info.OSData;
import br.com.lordetia.esmeralda.temp_rory.os.info.PostscriptData;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;
import br.com.lordetia.esmeralda.widgets.EmptyList;

import java.util.List;

public class OSItemPostscriptFragment extends OSItemFragment {

	private static final String TAG = OSItemPostscriptFragment.class.getSimpleName();

	private PostscriptListAdapter adapter;
	private Button addInfoButton;
	private ListView listView;
	private EmptyList emptyList;
	private List<PostscriptData> postscriptList;
	private MenuPopupHelper mPopup;
	private int selectedPostscript;

	@Nullable
	@Override
	public View onCreateView(final @NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_os_item_postscript, container, false);

		// Item ids 1 and 2 are the values the callback's switch dispatches on.
		MenuBuilder mMenuBuilder = new MenuBuilder(getActivity());
		mMenuBuilder.add(0, 1, 0, "Editar").setIcon(android.R.drawable.ic_menu_edit);
		mMenuBuilder.add(0, 2, 0, "Deletar").setIcon(android.R.drawable.ic_menu_delete);
		mMenuBuilder.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
				switch (item.getItemId()) {
					case 1:
						createEditDialog(postscriptList.get(selectedPostscript));
						return true;
					case 2:
						createDeleteDialog();
						return true;
				}
				return false;
			}

			@Override
			public void onMenuModeChange(MenuBuilder menu) {
			}
		});
		mPopup = new MenuPopupHelper(getActivity(), mMenuBuilder);
		mPopup.setForceShowIcon(true);

		addInfoButton = view.findViewById(R.id.add_postscript);

		addInfoButton.setOnClickListener(v -> {
			// Adding a note, like editing one, needs the host activity to allow changes; the cast
			// assumes the host is an OSPageActivity.
			if(!((OSPageActivity) getActivity()).canChangeProperty()){
				return;
			}

			createEditDialog(null);
		});

		emptyList = view.findViewById(R.id.empty_list);

		listView = view.findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if(!((OSPageActivity) requireActivity()).canChangeProperty()){
					return;
				}

				// Subtracting the header views turns the list position into an adapter index; for
				// example, position 2 with one header gives index 1.
				selectedPostscript = position - listView.getHeaderViewsCount();
				// Notes already sent are read-only, and only unsent notes open the menu.
				if(!((PostscriptData)(adapter.getItem(selectedPostscript))).isSent()) {
					mPopup.setAnchorView(view);
					mPopup.show();
				}else{
					Toast.makeText(getActivity(), "Observação foi enviada, portanto não é mais editável!", Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		return view;
	}

	@Override
	public void refreshView() {
		OSData osItem = getServiceOrder();
		postscriptList = osItem.getPostscriptList();
		if (osItem.getMainData().getStatus() == MainData.STATUS_FINISHED) {
			addInfoButton.setVisibility(View.GONE);
		}
		// The adapter wraps the same list object that add, edit and remove change, so notifying it
		// is enough to redraw the list.
		adapter = new PostscriptListAdapter(postscriptList);
		listView.setAdapter(adapter);
		toggleEmptyList();
		observeListChanges();
	}

	private void addPostscript(String text) {
		PostscriptData postscriptData = new PostscriptData(
				text,
				DateTimeUtils.now(getContext()),
				false);
		TMPostscriptList.insert(getActivity(), ((OSPageActivity) getActivity())
				.getInfo().getMainData().getId(), postscriptData);
		postscriptList.add(postscriptData);
		adapter.notifyDataSetChanged();
	}

	private void editPostscript(String text) {
		// An edit replaces the note with a new object carrying the new text and the current time.
		// The store finds the old row by the old note's time.
		PostscriptData newData = new PostscriptData(
				text,
				DateTimeUtils.now(getContext()),
				false);
		PostscriptData oldData = postscriptList.get(selectedPostscript);
		TMPostscriptList.update(getActivity(), ((OSPageActivity) getActivity())
				.getInfo().getMainData().getId(),
				oldData.getTime(),
				newData);
		postscriptList.set(selectedPostscript, newData);
		adapter.notifyDataSetChanged();
	}

	private void removePostscript() {
		PostscriptData oldData = postscriptList.get(selectedPostscript);
		TMPostscriptList.delete(getActivity(), ((OSPageActivity) getActivity())
				.getInfo().getMainData().getId(), oldData.getTime());
		postscriptList.remove(selectedPostscript);
		adapter.notifyDataSetChanged();
	}

	/**
	 * A null argument opens an empty dialog for a new note. Otherwise the text is prefilled, and
	 * confirming changed text edits the note.
	 */
	private void createEditDialog(final PostscriptData postscriptData) {
		final EditText postscript = (EditText) getActivity().getLayoutInflater().inflate(R.layout.dialog_postscript, null);
		String positiveButton;
		if (postscriptData != null) {
			postscript.setText(postscriptData.getText());
			positiveButton = "Concluir";
		} else {
			positiveButton = "Adicionar";
		}
		DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				String text = postscript.getText().toString();
				// Whitespace-only input is rejected with a toast, and confirming an edit with
				// unchanged text writes nothing.
				if (text.trim().length() == 0) {
					Toast.makeText(getActivity(), "Nada foi inserido...", Toast.LENGTH_LONG).show();
				} else if (postscriptData == null) {
					addPostscript(text);
				} else if (!postscriptData.getText().equals(text)) {
					editPostscript(text);
				}
			}
		};
		AlertDialog dialog = new CustomDialogBuilder(this)
				.setMessage("Digite sua observação:")
				.setPositiveButton(positiveButton, onConfirm)
				.setNegativeButton("Cancelar", null)
				.setView(postscript)
				.create();
		dialog.show();
		// The soft-input mode is set on the dialog's window after show(), forcing the keyboard to
		// stay visible.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	private void createDeleteDialog() {
		DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				removePostscript();
			}
		};
		new CustomDialogBuilder(this)
				.setMessage("Tem certeza que deseja excluir esta observação?")
				.setPositiveButton("Excluir", onConfirm)
				.setNegativeButton("Cancelar", null)
				.show();
	}

	private void observeListChanges() {
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				toggleEmptyList();
			}
		});
	}

	private void toggleEmptyList() {
		// Hides the list and shows the empty view when there are no notes, and does the reverse
		// otherwise.
		if (postscriptList.isEmpty()) {
			listView.setVisibility(View.GONE);
			emptyList.setVisibility(View.VISIBLE);
		} else {
			emptyList.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Spanned invalidMessage(OSPageActivity activity) {
		// Reads the order from TMOS by id rather than using the list this fragment holds.
		OSData osItem = TMOS.getOSItem(activity, activity.getInfo().getMainData().getId());
		// The check applies only to a finished, unproductive order. A missing photo is reported
		// first, then a missing note. The method returns null when nothing is missing or the order
		// is not found.
		if (osItem != null && activity.getStatus() == MainData.STATUS_FINISHED && activity.isUnproductive()) {
			if (osItem.getPhotoDataList().isEmpty()) {
				return Html.fromHtml("É necessário inserir pelo menos uma Foto que comprove a OS improdutiva.");
			} else if (osItem.getPostscriptList().isEmpty()) {
				return Html.fromHtml("É necessário preencher pelo menos uma observação com a justificativa da OS improdutiva.");
			}
		}
		return null;
	}
}
