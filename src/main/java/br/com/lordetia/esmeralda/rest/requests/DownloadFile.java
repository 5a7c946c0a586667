/*
 * Downloads a server path into destinationPath and resumes a partial file by sending a Range
 * header that starts at its current size. A 200 reply discards the partial file, a 206 reply
 * appends to it, and other statuses fail. Progress percentages are published through the
 * DirectRequest while streaming. HttpErrorException with status 404 deletes the file and counts as
 * done. Status 416 deletes it and returns false so a later attempt restarts from zero. Other
 * statuses are rethrown.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;
import android.util.Log;

import br.com.lordetia.esmeralda.events.FileProgress;
import br.com.lordetia.esmeralda.rest.Client;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.throwable.HttpErrorException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.acra.ACRA;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;
import retrofit.http.Streaming;
import retrofit.mime.TypedInput;

public class DownloadFile<S extends Client> extends Request<DownloadFile.Service, S> implements NormalRequest {
    private static final String TAG = DownloadFile.class.getName();

    protected String sourcePath;

    protected String destinationPath;

    public DownloadFile(S client, String source, String destinationPath) {
        super(client);
        // Drops one leading slash because the Service template already begins with "/". For
        // example, "/docs/a.pdf" becomes "docs/a.pdf". An empty source throws
        // StringIndexOutOfBoundsException at charAt(0).
        this.sourcePath = (source.charAt(0) == '/' ? source.substring(1) : source);
        this.destinationPath = destinationPath;
    }

    @Override
    public boolean send(Context context, RequestManager.TaskInfo taskInfo, RequestManager.DirectRequest directRequest) {
        InputStream is = null;
        OutputStream os = null;
        File destination = new File(destinationPath);
        File parentDir = destination.getParentFile();
        // The parent directory must exist before the FileOutputStream opens. A failed mkdirs is
        // reported to ACRA and ends the attempt.
        if (!parentDir.exists() && !parentDir.mkdirs()) {
            ACRA.getErrorReporter().handleException(new Exception("Could not create directory "
                    + parentDir.getAbsolutePath()));
            return false;
        }

        // Resume from the bytes already on disk
        long downloadedBytes = destination.exists() ? destination.length() : 0;
        try {
            Service service = generateService(context);

            // A 1500-byte partial file sends "bytes=1500-". A missing file sends "bytes=0-".
            Response response = service.get("bytes=" + downloadedBytes + "-", sourcePath);

            // A 200 reply means the whole file is coming. Appending it to the partial copy would
            // duplicate bytes, so the copy is deleted and the count reset.
            if (response.getStatus() == 200) {
                if (destination.exists()) destination.delete();
                downloadedBytes = 0;
            } else if (response.getStatus() != 206) {
                return false;
            }

            TypedInput body = response.getBody();

            if (body == null) {
                Log.e(TAG, "Returning true, because response was empty.");
                return true;
            }

            // TypedInput.length() is -1 when the size is unknown. Only a positive length gets the
            // bytes already on disk added, so it describes the full file.
            long finalLength = body.length();

            if (finalLength > 0) finalLength += downloadedBytes;

            is = body.in();
            // Append mode continues after the bytes already on disk, or writes a fresh file after
            // the 200 branch deleted it.
            os = new FileOutputStream(destination, true);

            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                downloadedBytes += read;

                // Computed in long before the int cast. With 2000 total bytes and 1800 written, it
                // publishes 90. An unknown length publishes nothing.
                if (finalLength > 0)
                    directRequest.publish(new FileProgress(destination.getAbsolutePath(), (int) (100 *
                            downloadedBytes / finalLength)));

                os.write(buffer, 0, read);
            }
            return true;
        } catch (HttpErrorException e) {
            switch (e.getError().status) {
                case 404:
                    Log.e(TAG, "File not found on server.");
                    destination.delete();
                    return true;
                // Falls through to the final return false. The partial file is gone, so the next
                // attempt sends "bytes=0-".
                case 416:
                    Log.e(TAG, "Deleting file, because range is not satisfiable.");
                    destination.delete();
                    break;
                default:
                    throw e;
            }
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        } finally {
            // A failed close returns false from the finally block, which overrides any return
            // value or exception from the try.
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    @Override
    public String description() {
        return null;
    }

    protected interface Service {
        /**
         * encode=false keeps the slashes in uri, so nested paths reach the server as path
         * segments.
         */
        @GET("/{uri}")
        @Streaming
        Response get(
                @Header("Range") String rangeSource,
                @Path(value = "uri", encode = false) String uri
        );
    }
}
