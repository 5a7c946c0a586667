/*
 * Uploads a file in resumable steps and converts the server's final reply into a caller-chosen
 * type. The constructor records a row in the file_uploads table. send() reloads that row,
 * registers the file with the server to get a file id and resume offset, then streams the rest of
 * the file. Progress is saved back to the row and published as a percentage. parseResponse deletes
 * the row once a reply has been converted.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.data.DBHelper;
import br.com.lordetia.esmeralda.events.FileProgress;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.FileUpload;
import br.com.lordetia.esmeralda.throwable.HttpErrorException;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.acra.ACRA;

import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

public class UploadFile<T> {

    private static final String TAG = UploadFile.class.getCanonicalName();
    protected long id;
    private String sourcePath;
    protected boolean allowNoFile;

    public UploadFile (Context context, String path) {
        // The single-path constructor allows a missing file exactly when the path is null.
        this(context, path, path == null);
    }

    public UploadFile (Context context, String path, boolean allowNoFile) {
        this(DBHelper.getInstance(context).getWritableDatabase(), path, allowNoFile);
    }

    public UploadFile (SQLiteDatabase db, String path, boolean allowNoFile) {
        // A null path throws unless allowNoFile is set, in which case an empty path is stored.
        if (path == null) {
            if (!allowNoFile) {
                throw new RuntimeException("Arquivo não informado para upload.");
            }

            path = "";
        }

        FileUpload fileUpload = new FileUpload();
        fileUpload.path = path;

        this.id = DatabaseUtils.save(db, "file_uploads", fileUpload).id;

        this.allowNoFile = allowNoFile;
        sourcePath = path;
    }

    /**
     * Returns null when the row is gone, the local file is missing and allowNoFile is false, the
     * server answers 404, or it reports -1 bytes uploaded. Any other HTTP error is rethrown.
     */
    public T send (Context context, RequestManager.DirectRequest directRequest, UploadFile.Service service, String uri, HashMap<String, Object> data, final Class<T> clazz) {
        final FileUpload fileUpload = DatabaseUtils.find(context, "file_uploads", id, FileUpload.class);

        if (fileUpload == null) {
            ACRA.getErrorReporter().handleException(new IOException("Upload " + id + "not found!"));
            return null;
        } else if (sourcePath == null) {
            this.sourcePath = fileUpload.path;
        }

        final File sourceFile = new File(fileUpload.path);

        if (!sourceFile.exists()) {
            // An allowed missing file turns the upload into a plain form post of data, with no
            // file step.
            if (allowNoFile) {
                return parseResponse(context, fileUpload, service.post(uri, data), clazz);
            }

            ACRA.getErrorReporter().handleException(new IOException("File " + sourceFile.getAbsolutePath() + " not found!"));
            DatabaseUtils.delete(context, fileUpload, "file_uploads");

            return null;
        }

        // Once the server has assigned a file id, the form data is not sent again on later
        // attempts.
        HashMap<String, Object> p = fileUpload.fileId > 0 ? null : data;

        FileUploadResponse response;

        try {
            response = service.post(fileUpload.fileId, uri, p);
        } catch (HttpErrorException e) {
            if (e.getError().status == 404) {
                return null;
            }

            throw e;
        }

        if (response.bytesUploaded == -1) {
            return null;
        }

        // Persisting the id on first registration lets a later retry send it in the X-File-Id
        // header.
        if (fileUpload.fileId == 0) {
            fileUpload.fileId = response.id;
            DatabaseUtils.save(context, "file_uploads", fileUpload);
        }

        ProgressCallback progressCallback = new ProgressCallback() {
            @Override
            public void onProgress (long bytes, long total) {
                fileUpload.bytesUploaded = bytes;
                DatabaseUtils.save(context, "file_uploads", fileUpload);

                // Reports a percentage of the whole file, for example 2048 of 8192 bytes gives 25.
                directRequest.publish(new FileProgress(sourceFile.getAbsolutePath(), (int) (bytes * 100 / total)));
            }
        };

        // Streaming starts at the byte offset the server reported, not at the locally saved
        // progress.
        PartialTypedFile file = new PartialTypedFile("application/octet-stream", sourceFile, response.bytesUploaded, progressCallback);
        T t = parseResponse(context, fileUpload, service.post(uri, fileUpload.fileId, file), clazz);

        // The source file is deleted only when allowNoFile is set.
        if (allowNoFile) {
            sourceFile.delete();
        }

        return t;
    }

    /**
     * Serializes whatever Retrofit produced to JSON and parses it back with Gson into clazz.
     * Because this also deletes the tracking row, every path that reaches it ends the upload's
     * bookkeeping.
     */
    private T parseResponse (Context context, FileUpload fileUpload, Object object, final Class<T> clazz) {
        Gson gson = new Gson();
        String json = gson.toJson(object);
        object = gson.fromJson(json, clazz);

        DatabaseUtils.delete(context, fileUpload, "file_uploads");

        return (T) object;
    }

    public String getSourcePath () {
        return sourcePath;
    }

    public interface ProgressCallback {
        void onProgress (long bytes, long total);
    }

    public interface Service {
        @FormUrlEncoded
        @POST("/{uri}")
        Object post (@Path(value = "uri", encode = false) String uri, @FieldMap HashMap<String, Object> data);

        @FormUrlEncoded
        @POST("/{uri}/file")
        FileUploadResponse post (@Header("X-File-Id") long id, @Path(value = "uri", encode = false) String uri, @FieldMap HashMap<String, Object> data);

        @Multipart
        @POST("/{uri}/file/{id}")
        Object post (@Path(value = "uri", encode = false) String uri, @Path("id") long fileId, @Part("file") PartialTypedFile file);
    }

    private static class PartialTypedFile extends TypedFile {

        private long offset;
        private ProgressCallback callback;

        public PartialTypedFile (String mimeType, File file, long offset, ProgressCallback callback) {
            super(mimeType, file);
            this.offset = offset;
            this.callback = callback;
        }

        @Override
        public long length () {
            // Reports only the remaining bytes, so a 10000-byte file at offset 4000 declares 6000.
            // This matches what writeTo sends.
            return super.length() - offset;
        }

        /**
         * Skips to the offset and copies the rest in 4096-byte chunks, closing the stream in
         * finally. Progress counts include the skipped offset and are measured against the full
         * file length.
         */
        @Override
        public void writeTo (OutputStream out) throws IOException {
            byte[] b = new byte[4096];
            FileInputStream in = (FileInputStream) in();

            in.skip(offset);
            long bytesRead = offset;

            try {
                for (int read; (read = in.read(b)) != -1; ) {
                    bytesRead += read;

                    callback.onProgress(bytesRead, super.length());
                    out.write(b, 0, read);
                }
            } finally {
                in.close();
            }
        }
    }

    public static class FileUploadResponse {
        public int id;
        /**
         * A value of -1 makes send return null without streaming anything.
         */
        public long bytesUploaded;
    }
}
