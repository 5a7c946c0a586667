/*
 * Shows the service order's photos and videos in one expandable group titled "Extras", lets the
 * user add media, and routes each tap to an editor, an external video player or an in-place zoom.
 * refreshView builds the group and adapter from the service order. The add button and a tap both
 * lead to other activities, whose results come back through onActivityResult. selectedParent and
 * childListPosition carry the chosen item from the tap or capture to that result, so a description
 * update or deletion acts on the item last selected. Each change is written to the local store and
 * then handed to enqueue or deletePhoto.
 */
package br.com.lordetia.esmeralda.temp_rory.os.pagefragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMListPhotoList;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSPhoto;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSPhotoDelete;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSPhotoEditDescription;
import br.com.lordetia.esmeralda.temp_rory.PhotoUtils;
import br.com.lordetia.esmeralda.temp_rory.os.activities.DisplayImageActivity;
import br.com.lordetia.esmeralda.temp_rory.os.adapters.PhotoListAdapter;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.temp_rory.os.info.OSData;
import br.com.lordetia.esmeralda.temp_rory.os.info.PhotoData;
import br.com.lordetia.esmeralda.temp_rory.os.info.PhotoListData;
import br.com.lordetia.esmeralda.tempnardoni.NavigationUtils;
import br.com.lordetia.esmeralda.utils.FileUtils;
import br.com.lordetia.esmeralda.widgets.AnimatedExpandableListView;
import br.com.lordetia.esmeralda.widgets.EmptyList;
import br.com.lordetia.esmeralda.widgets.ZoomableImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OSItemPhotoFragment extends OSItemFragment {

	private static final String TAG = OSItemPhotoFragment.class.getSimpleName();

	/**
	 * These are the request codes onActivityResult tells apart; the activities whose results
	 * arrive there must be started with these same values.
	 */
	private static final int REQUEST_FILE_SELECT = 0;
	private static final int REQUEST_IMAGE_CAPTURE = 1;
	private static final int REQUEST_EDIT_IMAGE = 2;

	private PhotoListAdapter adapter;
	private ZoomableImageView expandedImage;
	private Button mAddPhotoButton;
	private FrameLayout mContainer;
	private EmptyList mEmptyList;
	private List<PhotoListData> photoListDataList;
	/**
	 * Holds the zoom animation that is running, or null, so that a new zoom or the zoom-out can
	 * cancel it before starting.
	 */
	private Animator mCurrentAnimator;
	private int mShortAnimationDuration;
	private AnimatedExpandableListView listView;
	private String mPhotoPath;
	/**
	 * These hold the group index and photo-list index of the item being edited. They are set on
	 * tap or after a new capture and read back when the editor returns, so they must not change in
	 * between. Both start at 0, so media added before any tap goes to the first group, which is
	 * the only one.
	 */
	private int selectedParent;
	private int childListPosition;

	/**
	 * Only a non-null path is written. onViewStateRestored reads it back under the same key and
	 * leaves the field untouched when the key is absent.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mPhotoPath != null) {
			outState.putString("mPhotoPath", mPhotoPath);
		}
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("mPhotoPath")) {
				mPhotoPath = savedInstanceState.getString("mPhotoPath");
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_os_item_photos, container, false);
		expandedImage = rootView.findViewById(R.id.expanded_image);
		mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
		mAddPhotoButton = rootView.findViewById(R.id.add_item);
		mContainer = rootView.findViewById(R.id.container);
		mEmptyList = rootView.findViewById(R.id.empty_list);
		listView = rootView.findViewById(R.id.lvExp);
		((ViewGroup)listView.getParent()).removeView(rootView.findViewById(R.id.filter));
		return rootView;
	}

	@Override
	public void refreshView() {
		final OSData os = getServiceOrder();
		// The list is rebuilt on each refresh from the service order's current photos. It has a
		// single group at index 0, and toggleEmptyList relies on that.
		photoListDataList = new ArrayList<>();
		PhotoListData photoListData = new PhotoListData("Extras", 250);
		photoListData.setPhotoList(os.getPhotoDataList());
		photoListDataList.add(photoListData);

		File imagesDir = os.getMainData().getOSDir(getActivity());
		adapter = new PhotoListAdapter(photoListDataList, imagesDir, (view, groupPosition, childPosition, mContainer) -> {
			selectedParent = groupPosition;
			// The index into the group's photo list is the adapter's child id, not the visible
			// child position.
			childListPosition = (int) adapter.getChildId(groupPosition, childPosition);

			PhotoListData parent = (PhotoListData) adapter.getGroup(selectedParent);
			PhotoData photoData = parent.getPhotoList().get(childListPosition);
			// Editable media reopens in the editor with its current description. Media that is not
			// editable is read-only: a video goes to an external player, and an image zooms in
			// place after a toast saying the media was already sent.
			if (photoData.isEditable()) {
				editImage(adapter.getPhotoFile(parent, photoData), photoData.getDescription());
			} else {
				File imageFile = adapter.getPhotoFile(parent, photoData);
				if (photoData.isVideo()) {
					openVideo(imageFile);
				} else {
					Toast.makeText(getActivity(), "Mídia já enviada!", Toast.LENGTH_LONG).show();
					zoomImageFromThumb(view, mContainer, Uri.fromFile(imageFile));
				}
			}
		});
		// Each refresh makes a new adapter, so the observer is registered on that new adapter. The
		// direct toggleEmptyList call sets the first state.
		observePhotoListChanges();
		toggleEmptyList();

		// Media files live in imagesDir/<group title>. If either directory cannot be created, a
		// toast is shown and the host activity is finished, and the method returns before the
		// button and list are wired.
		if (!imagesDir.exists()) {
			if (!imagesDir.mkdirs()) {
				Toast.makeText(getActivity(), "Um erro inesperado aconteceu!", Toast.LENGTH_LONG).show();
				getActivity().finish();
				return;
			}
		}
		for (int i = 0; i < photoListDataList.size(); i++) {
			File dir = new File(imagesDir, photoListDataList.get(i).getTitle());
			if (!dir.exists()) {
				if (!dir.mkdir()) {
					Toast.makeText(getActivity(), "Um erro inesperado aconteceu!", Toast.LENGTH_LONG).show();
					getActivity().finish();
					return;
				}
			}
		}
		// A finished order hides the add button, but its listener is still set below.
		if (os.getMainData().getStatus() == MainData.STATUS_FINISHED) {
			mAddPhotoButton.setVisibility(View.GONE);
		}
		mAddPhotoButton.setOnClickListener(view -> {
			// Adding media is refused when the location fix is too old or another service order is
			// being executed.
			if(NavigationUtils.isLocationTooOld(getActivity()) || isExecutingOtherServiceOrder()){
				return;
			}

			PhotoUtils.showActionChooser(this, os, true);
		});

		listView.setAdapter(adapter);
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			listView.expandGroup(i);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "[onActivityResult] " + requestCode);
		// Results other than RESULT_OK, such as a cancelled editor, change nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_FILE_SELECT) {
				// A picked file passes true as selectContent, and a camera capture passes false.
				onMediaSelected(data.getData(), true);

			} else if (requestCode == REQUEST_IMAGE_CAPTURE) {
				onMediaSelected(data.getData(), false);

			} else if (requestCode == REQUEST_EDIT_IMAGE) {
				// From the editor, a returned intent carries the new description, and a null
				// intent leads to deletePicture. Either way, notifyDataSetChanged refreshes the
				// list and, through the observer, the empty view.
				if (data != null) {
					updateDescription(data.getStringExtra(DisplayImageActivity.DESCRIPTION_EXTRA));
				} else {
					deletePicture();
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The work runs inside the coordinates callback, so the location and its time are stamped on
	 * the new PhotoData. That location time becomes the image time, which later identifies the
	 * photo in the local store and in queued requests.
	 */
	private void onMediaSelected(Uri data, boolean selectContent) {
		NavigationUtils.getCoordinates(getActivity(), (lastLocation, locationTime) -> {
			PhotoListData selectedGroup = (PhotoListData) adapter.getGroup(selectedParent);
			final List<PhotoData> photoList = selectedGroup.getPhotoList();
			String extension = PhotoUtils.getExtension(getActivity(), data);
			boolean isVideo = PhotoUtils.isVideo(extension);
			PhotoData photoData = new PhotoData(getServiceOrder().getMainData()
					.getId(), null, locationTime, true,
					lastLocation.getLatitude(), lastLocation.getLongitude(), selectContent, 0, extension);

			// The target file is derived from the group and the new PhotoData, so the data must
			// exist before the media is copied. If saving fails, nothing is stored, queued or
			// opened.
			File imageFile = adapter.getPhotoFile(selectedGroup, photoData);
			if (PhotoUtils.saveMediaFile(getActivity(), data, imageFile, isVideo)) {
				addPicture(photoData);
				final OSPhoto osPhoto = new OSPhoto(getActivity(),
						selectedGroup.getTitle(),
						photoData.getImageTime(),
						photoData.getDescription(),
						photoData.getLatitude(),
						photoData.getLongitude(),
						photoData.isAttached(),
						imageFile);
				enqueue(osPhoto, photoData.getImageTime());

				// photoList is the same list addPicture appended to, so size - 1 is the new item's
				// index; for example, 3 photos before the add gives index 3. The editor result
				// then updates or deletes that item.
				childListPosition = photoList.size() - 1;
				editImage(imageFile, null);
			}
		});
	}

	private void addPicture(PhotoData photoData) {
		PhotoListData selectedGroup = (PhotoListData) adapter.getGroup(selectedParent);
		final List<PhotoData> photos = selectedGroup.getPhotoList();
		TMListPhotoList.insert(getActivity(), photoData);
		photos.add(photoData);
	}

	public void editImage(File imageFile, String description) {
		PhotoUtils.editImage(this, imageFile, description, true);
	}

	private void deletePicture() {
		PhotoListData selectedGroup = (PhotoListData) adapter.getGroup(selectedParent);
		final List<PhotoData> photos = selectedGroup.getPhotoList();
		// photoData is read before removal because its image time is needed for the queue
		// predicate and for the store delete.
		final PhotoData photoData = photos.get(childListPosition);
		int osId = getServiceOrder().getMainData().getId();

		// The predicate matches queued OSPhoto entries by image time, the same value passed to
		// OSPhotoDelete and to TMListPhotoList.delete.
		deletePhoto(
				OSPhoto.class,
				(e) -> e.getTime() == photoData.getImageTime(),
				new OSPhotoDelete(
						getActivity(),
						photoData.getImageTime()
				));

		TMListPhotoList.delete(getActivity(), osId, photoData.getImageTime());

		// The item is removed by index last, after every lookup that needs photoData.
		photos.remove(childListPosition);
	}

	private void updateDescription(final String description){
		PhotoListData selectedGroup = (PhotoListData) adapter.getGroup(selectedParent);
		final List<PhotoData> photos = selectedGroup.getPhotoList();
		final PhotoData photoData = photos.get(childListPosition);
		int osId = getServiceOrder().getMainData().getId();
		// The local store is updated first, then the in-memory item, then an edit request is
		// queued. All three use the image time as the key.
		TMListPhotoList.updateDescription(getActivity(), osId, photoData.getImageTime(), description);
		photoData.setDescription(description);

		enqueue(new OSPhotoEditDescription(
				getActivity(),
				photoData.getImageTime(),
				description));
	}

	private void openVideo(File videoFile) {
		Context context = getActivity();
		// Returns without doing anything when the fragment is no longer attached to an activity.
		if (context == null) {
			return;
		}
		Uri photoURI = FileUtils.getInternalFileProviderUri(context, videoFile);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		FileUtils.MimeType mimeType = FileUtils.MimeType.fromFile(videoFile);
		intent.setDataAndType(photoURI, mimeType != null ? mimeType.getMimeType() : "video/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The code first checks that some activity can handle the intent, so it never starts an
		// intent nothing can open. Otherwise a toast says no app can play the video.
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			startActivity(intent);
		} else {
			Toast.makeText(context, "Não há aplicativo para abrir este vídeo.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The mContainer parameter shadows the field, so the view faded out and back is the one the
	 * adapter passed in.
	 */
	private void zoomImageFromThumb(final View thumbView, final View mContainer, @NonNull final Uri imageUri) {
		if (mCurrentAnimator != null) {
			mCurrentAnimator.cancel();
		}

		expandedImage.setImageURI(imageUri);
		expandedImage.resetZoom();

		final Rect startBounds = new Rect();
		final Rect finalBounds = new Rect();
		final Point globalOffset = new Point();

		// Both rectangles are shifted by the root view's global offset, so start and end share the
		// coordinate space used by View.X and View.Y.
		thumbView.getGlobalVisibleRect(startBounds);
		getView().getGlobalVisibleRect(finalBounds, globalOffset);
		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);
		float startScale;
		float startScaleFinal;
		// The start bounds are widened or heightened around their centre to match the final
		// bounds' aspect ratio, so one scale fits both axes. For example, a 100x100 thumbnail and
		// a 1000x2000 final area take the else branch: startScale is 100/1000 = 0.1, startHeight
		// is 200 and deltaHeight is 50, so the start rect becomes 100x200.
		if ((float) finalBounds.width() / finalBounds.height()
				> (float) startBounds.width() / startBounds.height()) {
			startScale = (float) startBounds.height() / finalBounds.height();
			float startWidth = startScale * finalBounds.width();
			float deltaWidth = (startWidth - startBounds.width()) / 2;
			startBounds.left -= deltaWidth;
			startBounds.right += deltaWidth;
		} else {
			startScale = (float) startBounds.width() / finalBounds.width();
			float startHeight = startScale * finalBounds.height();
			float deltaHeight = (startHeight - startBounds.height()) / 2;
			startBounds.top -= deltaHeight;
			startBounds.bottom += deltaHeight;
		}
		startScaleFinal = startScale;
		// Hides the list while the enlarged image is shown.
		mContainer.setAlpha(0f);
		expandedImage.setVisibility(View.VISIBLE);
		// Set the pivot point for SCALE_X and SCALE_Y transformations
		// to the top-left corner of the zoomed-in view (the default
		// is the center of the view).
		expandedImage.setPivotX(0f);
		expandedImage.setPivotY(0f);

		// Construct and run the parallel animation of the four translation and
		// scale properties (X, Y, SCALE_X, and SCALE_Y).
		AnimatorSet set = new AnimatorSet();
		set.play(ObjectAnimator.ofFloat(expandedImage, View.X, startBounds.left, finalBounds.left))
				.with(ObjectAnimator.ofFloat(expandedImage, View.Y, startBounds.top, finalBounds.top))
				.with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_X, startScale, 1f))
				.with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_Y, startScale, 1f));
		set.setDuration(mShortAnimationDuration);
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mCurrentAnimator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				mCurrentAnimator = null;
			}
		});
		set.start();
		mCurrentAnimator = set;

		// Upon clicking the zoomed-in image, it should zoom back down
		// to the original bounds and show the thumbnail instead of
		// the expanded image.
		expandedImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCurrentAnimator != null) {
					mCurrentAnimator.cancel();
				}

				// Animate the four positioning/sizing properties in parallel,
				// back to their original values.
				AnimatorSet set = new AnimatorSet();
				// Single-value animators start from the image's current position and scale, so a
				// zoom-out that interrupts the zoom-in still ends on the thumbnail bounds.
				set.play(ObjectAnimator.ofFloat(expandedImage, View.X, startBounds.left))
						.with(ObjectAnimator.ofFloat(expandedImage,
								View.Y, startBounds.top))
						.with(ObjectAnimator
								.ofFloat(expandedImage,
										View.SCALE_X, startScaleFinal))
						.with(ObjectAnimator
								.ofFloat(expandedImage,
										View.SCALE_Y, startScaleFinal));
				set.setDuration(mShortAnimationDuration);
				set.setInterpolator(new DecelerateInterpolator());
				set.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mContainer.setAlpha(1f);
						expandedImage.setVisibility(View.GONE);
						mCurrentAnimator = null;
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						// The list is restored and the image hidden on cancel as well, so an
						// interrupted zoom-out cannot leave the list invisible.
						mContainer.setAlpha(1f);
						expandedImage.setVisibility(View.GONE);
						mCurrentAnimator = null;
					}
				});
				set.start();
				mCurrentAnimator = set;
			}
		});
	}

	private void observePhotoListChanges() {
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				toggleEmptyList();
			}
		});
	}

	private void toggleEmptyList() {
		// Only group 0 is checked, which works because refreshView builds a single group. With no
		// photos, the list container is hidden and the empty view is shown.
		if (photoListDataList.get(0).getPhotoList().isEmpty()) {
			mContainer.setVisibility(View.GONE);
			mEmptyList.setVisibility(View.VISIBLE);
		} else {
			mEmptyList.setVisibility(View.GONE);
			mContainer.setVisibility(View.VISIBLE);
		}
	}
}
