/*
 * Lists attachments as rows with a display name and a thumbnail, and ties each row to any running
 * network task for the same file. getView binds an AttachmentData to a recycled FileViewHolder,
 * which asks RequestManager for a download task matched by destination path and, when none is
 * running, an upload photo task matched by source path. While a download runs, the thumbnail is
 * hidden and taps only show a wait message. When the tracked request finishes, the holder repeats
 * the lookup so the thumbnail comes back.
 */
package br.com.lordetia.esmeralda.temp_rory.os.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.DownloadFile;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.ServiceOrderPhoto;
import br.com.lordetia.esmeralda.temp_rory.os.info.AttachmentData;
import br.com.lordetia.esmeralda.temp_rory.request.RequestAdapter;
import br.com.lordetia.esmeralda.utils.FileUtils;

import java.io.File;
import java.util.List;

public class AttachmentListAdapter extends BaseAdapter {

    private List<AttachmentData> attachmentList;

    public AttachmentListAdapter(List<AttachmentData> attachmentList) {
        this.attachmentList = attachmentList;
    }

    @Override
    public int getCount() {
        return attachmentList.size();
    }

    @Override
    public Object getItem(int position) {
        return attachmentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AttachmentData attachmentData = (AttachmentData) getItem(position);
        FileViewHolder holder;

        // Views are inflated only for a new row; a recycled row reuses the holder stored in its
        // tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_view_attachment, parent, false);
            holder = new FileViewHolder(convertView);
            // These views must be assigned before setFile below, because the task lookup reads the
            // thumbnail's context.
            holder.description = convertView.findViewById(R.id.name);
            holder.thumbnail = convertView.findViewById(R.id.thumbnail);
            holder.progressBar = convertView.findViewById(R.id.progress);
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }


        String extension = FileUtils.getFileExtension(attachmentData.getFileName());
        holder.setDescription(formatString(attachmentData.getFileName(), extension));
        holder.setFile(attachmentData.getFile(parent.getContext()), null, parent);

        return convertView;
    }

    /**
     * Builds a display name by cutting at the last underscore and appending a dot and the
     * extension; for example "laudo_a1" with extension "pdf" becomes "laudo.pdf", while a name
     * without an underscore is returned unchanged.
     */
    private String formatString(String string, String extension) {
        int index = string.lastIndexOf('_');

        if (index == -1) {
            return string;
        }

        return string.substring(0, index) + '.' + extension;
    }

    /**
     * Row holder that shows one file and follows the request, if any, that works on that file;
     * file, extension and isDownloading are reset on every bind.
     */
    static class FileViewHolder extends RequestAdapter.RequestViewHolder {
        File file;
        String extension;
        ImageView thumbnail;
        boolean isDownloading = false;

        public FileViewHolder(@NonNull View itemView) {
            super(itemView);
            // Reads the theme's selectableItemBackground so the row gets the standard touch
            // feedback; the TypedArray is recycled right after its one drawable is taken.
            int[] attrs = {android.R.attr.selectableItemBackground};
            TypedArray typedArray = itemView.getContext().obtainStyledAttributes(attrs);
            Drawable backgroundDrawable = typedArray.getDrawable(0);
            typedArray.recycle();
            itemView.setBackground(backgroundDrawable);
        }

        /**
         * Wraps the given listener so that while a download is in progress a tap shows a toast
         * instead, using the isDownloading value current at tap time.
         */
        public void setOnClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(view -> {
                if (isDownloading) {
                    String message = "Aguarde o download do arquivo";
                    Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG).show();
                } else {
                    listener.onClick(view);
                }
            });
        }

        public void setFile(File file, String extension, ViewGroup parent) {
            // removeListeners runs before the fields change, while they still describe the row
            // this holder showed before.
            removeListeners();
            this.file = file;
            this.extension = extension;
            this.container = parent;

            // A pending download for this exact file takes priority; its destination path is
            // compared with the file's absolute path.
            RequestManager.Task<?> task = findTask(DownloadFile.class, DownloadFile::getDestinationPath);
            setFile(task);
        }

        /**
         * Chooses the row state from the download task: null means no download, so the thumbnail
         * is drawn and an upload task for the same path is looked up instead; otherwise the
         * thumbnail is hidden. The progress bar starts hidden until setError shows it, and a
         * listener is attached only when a task was found.
         */
        private void setFile(RequestManager.Task<?> task) {
            isDownloading = task != null;

            int visibility;
            if (!isDownloading) {
                visibility = View.VISIBLE;
                FileUtils.setThumbnail(thumbnail, file, extension);
                task = findTask(ServiceOrderPhoto.class, ServiceOrderPhoto::getSourcePath);
            } else {
                visibility = View.GONE;
            }

            thumbnail.setVisibility(visibility);
            progressBar.setVisibility(View.GONE);

            if (task != null) {
                setRequestListener(task);
            }
        }

        /**
         * Asks RequestManager for a task of the given request type whose path, read through
         * requestFile, equals the current file's absolute path; requests with a null path never
         * match.
         */
        private <T> RequestManager.Task<?> findTask(Class<T> type, RequestFilePath<T> requestFile) {
            return RequestManager.getInstance(thumbnail.getContext()).findTask(type, request -> {
                String path = requestFile.getPath(request);
                return path != null && path.equals(file.getAbsolutePath());
            });
        }

        @Override
        protected void setError(Context context, @Nullable Exception error) {
            int resource;

            if (error == null) {
                resource = R.drawable.baseline_cloud_queue_24;
            } else {
                resource = R.drawable.baseline_error_outline_24;
            }

            progressBar.setProgressDrawable(ResourcesCompat.getDrawable(
                            context.getResources(), resource, context.getTheme()
                    )
            );
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onRequestFinish() {
            super.onRequestFinish();
            setFile(null);
        }
    }

    /**
     * Reads the file path that a request of type T refers to, so one lookup works for both
     * download and upload requests.
     */
    private interface RequestFilePath<T> {
        String getPath(T obj);
    }
}
