/*
 * Static file helpers for copying and moving bytes, recursive directory deletion, name and
 * extension splitting, swapping two files' names, provider URIs, and thumbnails. setThumbnail
 * relies on the nested MimeType, which looks up an extension in Android's MimeTypeMap and reports
 * video, image or PDF. An unknown extension yields null and the default icon.
 */
package br.com.lordetia.esmeralda.utils;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.providers.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies before deleting, so a copy that throws leaves the source in place; the delete result
     * is not checked.
     */
    public static void mvFile(String source, String target) throws IOException {
        cpFile(source, target);
        new File(source).delete();
    }

    /**
     * Streams through a 1 KB buffer until read returns -1; try-with-resources closes both streams
     * even when an exception is thrown.
     */
    public static void cpFile(String source, String target) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
        }
    }

    /**
     * Recurses with emptyDir, which calls back here for subdirectories. The directory itself is
     * removed only when every child was deleted, and a missing directory gives false.
     */
    public static boolean deleteDirectory(File file) {
        return emptyDir(file) && file.delete();
    }

    public static boolean emptyDir(File file) {
        if (file.exists()) {
            boolean deleted = true;
            File files[] = file.listFiles();
            for (File child : files) {
                // &= keeps deleting after a failure while remembering that one child failed.
                deleted &= child.isDirectory() ? deleteDirectory(child) : child.delete();
            }
            return deleted;
        }
        return false;
    }

    /**
     * Takes text after the last dot; with no dot, lastIndexOf is -1 and the whole name returns,
     * e.g. a.tar.gz gives gz and README gives README.
     */
    public static String getFileExtension(String filename) {
        return filename.substring(filename.lastIndexOf('.') + 1);
    }

    /**
     * Cuts at the first dot, so a.tar.gz gives a, unlike getFileExtension, which uses the last
     * dot.
     */
    public static String extractNameWithoutExtension(File file) {
        String filename = file.getName();
        String separator = ".";
        int position = filename.indexOf(separator);
        return filename.substring(0, position);
    }

    /**
     * Swaps via a _tmp path beside fileB: B to temp, A to B's path, temp to A's path. Each rename
     * runs only if the previous one succeeded, so a false result can leave a file under the
     * temporary name.
     */
    public static boolean switchRenameFiles(File fileA, File fileB) {
        File tempFile = new File(fileB.getAbsolutePath() + "_tmp");
        boolean renamingSuccess = fileB.renameTo(tempFile);
        renamingSuccess = renamingSuccess && fileA.renameTo(new File(fileB.getAbsolutePath()));
        renamingSuccess = renamingSuccess && tempFile.renameTo(new File(fileA.getAbsolutePath()));
        return renamingSuccess;
    }

    /**
     * Removes the files-directory prefix and appends the remainder to CONTENT_URI; e.g.
     * sandbox/docs/a.pdf gives CONTENT_URI plus /docs/a.pdf. The file is expected to lie under
     * getFilesDir.
     */
    public static Uri getInternalFileProviderUri(Context context, File file) {
        File sandbox = context.getFilesDir();
        String filePath = file.getAbsolutePath();
        int preLen = sandbox.getAbsolutePath().length();
        filePath = filePath.substring(preLen);
        return Uri.parse(FileProvider.CONTENT_URI + filePath);
    }

    /**
     * Uses the androidx provider registered under the authority packageName.provider.
     */
    public static Uri getExternalFileProviderUri(Context context, File file) {
        String packageName = context.getPackageName();
        return androidx.core.content.FileProvider.getUriForFile(context, packageName + ".provider", file);
    }

    public static void setThumbnail(ImageView imageView, File file, String extension) {
        MimeType mime = MimeType.fromFileOrExtension(file, extension);
        RequestOptions requestOptions = new RequestOptions().override(150, 150);

        if (mime != null) {
            if (mime.isVideo() || mime.isImage()) {
                Glide.with(imageView.getContext())
                        .load(file)
                        .apply(requestOptions)
                        .into(imageView);
                return;
            }
            if (mime.isPDF()) {
                imageView.setImageResource(R.drawable.ic_file_pdf_box);
                return;
            }
        }
        imageView.setImageResource(R.drawable.ic_default_icon);
    }

    public static class MimeType {

        public static MimeType fromFile(File file) {
            String extension = getFileExtension(file.getName());
            return fromExtension(extension);
        }

        public static MimeType fromExtension(String extension) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            // Lower-casing makes PDF and pdf map alike; an extension unknown to the map gives
            // null.
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase());
            return mimeType == null ? null : new MimeType(mimeType);
        }

        public static MimeType fromFileOrExtension(File file, String extension) {
            // An explicit extension takes precedence, so files whose names carry none can still be
            // classified.
            extension = extension == null ? FileUtils.getFileExtension(file.getName()) : extension;
            return fromExtension(extension);
        }

        private MimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        private String mimeType;

        public boolean isVideo() {
            return mimeType.startsWith("video");
        }

        public boolean isImage() {
            return mimeType.startsWith("image");
        }

        public boolean isPDF() {
            return mimeType.equals("application/pdf");
        }

        public String getMimeType() {
            return mimeType;
        }
    }

}
