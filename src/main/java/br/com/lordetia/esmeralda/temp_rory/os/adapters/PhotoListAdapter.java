/*
 * Drives an animated expandable list in which each group is a category of photos and each child is
 * one photo or video file. Group rows show the category title with its photo count out of the
 * maximum. Child rows reuse the attachment file holder for the thumbnail and add a video marker, a
 * description, the formatted capture time and an edit or info icon. Files are found through each
 * group's photo folder under the order directory, and a tap on a child goes to the listener with
 * its group and child positions.
 */
package br.com.lordetia.esmeralda.temp_rory.os.adapters;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.temp_rory.os.Constants;
import br.com.lordetia.esmeralda.temp_rory.os.info.PhotoData;
import br.com.lordetia.esmeralda.temp_rory.os.info.PhotoListData;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.utils.FileUtils;
import br.com.lordetia.esmeralda.widgets.AnimatedExpandableListView;
import br.com.lordetia.esmeralda.widgets.ExpandableTextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class PhotoListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    private static final String TIME_FORMAT = "dd/MM HH:mm";
    private static final String TAG = PhotoListAdapter.class.getName();

    /**
     * Sets the inherited thumbnail, description and progressBar fields after super, pointing them
     * at this layout's views.
     */
    public static class PhotoViewHolder extends AttachmentListAdapter.FileViewHolder {
        final ImageView videoIndicator;
        final TextView photoHeader;

        PhotoViewHolder(View view) {
            super(view);

            thumbnail = view.findViewById(R.id.photo);
            videoIndicator = view.findViewById(R.id.video_indicator);
            description = view.findViewById(R.id.description);
            photoHeader = view.findViewById(R.id.header);
            progressBar = view.findViewById(R.id.downloading_photo);
        }

        @Override
        public void setFile(@Nullable File file, @Nullable String extension, ViewGroup parent){
            removeListeners();

            // With no file, the progress bar and video indicator are hidden.
            if (file == null) {
                progressBar.setVisibility(View.GONE);
                videoIndicator.setVisibility(View.GONE);
            } else {
                super.setFile(file, extension, parent);
                // The type comes from the file or the given extension; the video marker shows only
                // when a type is found and that type is a video.
                FileUtils.MimeType mimeType = FileUtils.MimeType.fromFileOrExtension(file, extension);
                videoIndicator.setVisibility(mimeType != null && mimeType.isVideo() ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * A null or empty description is replaced by a placeholder and forced to italic,
         * overriding the style passed in. markIfEmpty only appends " *" and does not test for
         * emptiness, so ("", true, BOLD) shows the placeholder plus " *" in italic.
         */
        public void setDescription(@Nullable String description, boolean markIfEmpty, int style) {
            if(description == null || description.isEmpty()) {
                description = "Mídia sem descrição";
                style = Typeface.ITALIC;
            }

            // Keeps the current typeface and applies only the style.
            this.description.setTypeface(this.description.getTypeface(), style);
            setDescription(description + (markIfEmpty ? " *" : ""));
        }

        // activity type 5: photo, 6: signature
        public void setImageResource(int activityTypeCode) {
            // The map is rebuilt on each call and has entries only for PHOTO and SIGNATURE.
            HashMap<Integer, Integer> activityImageResourceId = new HashMap<>();
            activityImageResourceId.put(Constants.PHOTO, android.R.drawable.ic_menu_camera);
            activityImageResourceId.put(Constants.SIGNATURE, R.drawable.pencil);
            thumbnail.setImageResource(activityImageResourceId.get(activityTypeCode));
        }
    }

    static class ParentViewHolder {
        ExpandableTextView title;
    }

    public interface OnPhotoSelectedListener {
        void onPhotoSelected(ImageView thumbnail, int groupPosition, int childPosition, ViewGroup parent);
    }

    private List<PhotoListData> photoListDataList;
    private File OSDirectory;
    private OnPhotoSelectedListener listener;
    /**
     * Side length in pixels of the header icon, set on the first inflated child to 1.5 times the
     * header text size, for example 36 for text 24 pixels high; zero means it has not been
     * measured yet.
     */
    private int mDrawableSize;

    public PhotoListAdapter(
            List<PhotoListData> photoListDataList,
            File OSDirectory,
            OnPhotoSelectedListener listener
    ) {
        this.photoListDataList = photoListDataList;
        this.OSDirectory = OSDirectory;
        this.listener = listener;
    }

    @Override
    public View getRealChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        PhotoViewHolder photoHolder;

        if (convertView == null) {
            convertView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.expandable_child_photo, parent, false);
            photoHolder = new PhotoViewHolder(convertView);
            convertView.setTag(photoHolder);

            if (mDrawableSize == 0)
                mDrawableSize = (int) (photoHolder.photoHeader.getTextSize() * 1.5F);
        } else
            photoHolder = (PhotoViewHolder) convertView.getTag();

        // Both newly inflated and recycled views are fully rebound here.
        configureChild(photoHolder, groupPosition, childPosition, parent);

        return convertView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        return ((PhotoListData) getGroup(groupPosition)).getPhotoList().size();
    }

    @Override
    public int getGroupCount() {
        return photoListDataList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return photoListDataList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return ((PhotoListData) getGroup(groupPosition)).getPhotoList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getRealGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ParentViewHolder holder;
        PhotoListData category = (PhotoListData) getGroup(groupPosition);
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_list_group, parent, false);
            holder = new ParentViewHolder();
            holder.title = convertView.findViewById(R.id.lblListHeader);
            convertView.setTag(holder);
        } else
            holder = (ParentViewHolder) convertView.getTag();
        // For a group titled Poles with two photos and a maximum of five, the header reads "Poles
        // (2/5)".
        holder.title.setText(category.getTitle() + " (" + Integer.toString(category.getPhotoList().size()) + "/" + Integer.toString(category.getMaxPhotos()) + ")");
        return convertView;
    }

    private void configureChild(PhotoViewHolder holder, final int groupPosition, final int childPosition, ViewGroup parent) {
        PhotoListData photoListData = (PhotoListData) getGroup(groupPosition);
        // Child positions index straight into the group's photo list, the same list that
        // getRealChildrenCount counts.
        PhotoData photoData = photoListData.getPhotoList().get(childPosition);

        holder.setFile(getPhotoFile(photoListData, photoData), photoData.getFileExtension(), parent);
        holder.setDescription(photoData.getDescription(), false, Typeface.BOLD);
        holder.photoHeader.setText(DateTimeUtils.format(photoData.getImageTime(), TIME_FORMAT));

        // The listener is replaced on every bind so a recycled row reports its current group and
        // child positions.
        holder.setOnClickListener(view -> {
            listener.onPhotoSelected(holder.thumbnail, groupPosition, childPosition, parent);
        });
        // Editable photos get an edit icon, others an info icon.
        int resourceId = photoData.isEditable() ? android.R.drawable.ic_menu_edit : android.R.drawable.ic_menu_info_details;
        Drawable drawable = holder.photoHeader.getContext().getResources().getDrawable(resourceId);
        // setCompoundDrawables uses the drawable's own bounds, so they are set here to the
        // measured square size.
        drawable.setBounds(0, 0, mDrawableSize, mDrawableSize);
        holder.photoHeader.setCompoundDrawables(null, null, drawable ,null);
    }

    /**
     * Finds the group's folder under the order directory first, then the photo's file inside it.
     */
    public File getPhotoFile(PhotoListData photoListData, PhotoData photoData) {
        return photoData.getImageFile(photoListData.getPhotoDir(OSDirectory));
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
