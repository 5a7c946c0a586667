/*
 * Sends the cancellation of a service order as a multipart POST to /os_cancel. The request carries
 * the OS id, time, reason, a validate-only flag and any number of photos. The constructor only
 * stores these values. send turns the image files into named file parts, calls the service and
 * keeps the Ack in response.
 */
package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.content.Context;
import android.util.Log;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.rest.requests.TimedRequest;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.mime.TypedFile;

public class OSCancel extends ServiceOrderRequest<OSCancel.Service> implements TimedRequest {
    private static final String TAG = OSCancel.class.getName();

    private int osId;
    private long time;
    private String reason;
    private boolean validateOnly;
    private List<File> imageFiles;
    protected Ack response;

    /**
     * validateOnly is passed to the server unchanged; imageFiles may be null, in which case no
     * photo parts are sent.
     */
    public OSCancel(Context context, int osId, long time, String reason, boolean validateOnly, List<File> imageFiles) {
        super(context);
        this.osId = osId;
        this.time = time;
        this.reason = reason;
        this.validateOnly = validateOnly;
        this.imageFiles = imageFiles;
        Log.i("OSCancel", "Constructor osId=" + osId + " time=" + time + " reason=" + reason + " validateOnly=" + validateOnly);
    }

    @Override
    public String description() {
        return "Cancelamento de OS.";
    }

    @Override
    Ack send(Context context, RequestManager.TimedTaskInfo taskInfo, Service service) {
        HashMap<String, TypedFile> photos = new HashMap<>();
        if (imageFiles != null) {
            // Parts are keyed by list position, so three files become photos[0], photos[1] and
            // photos[2], each typed application/octet-stream.
            for (int i = 0; i < imageFiles.size(); i++) {
                TypedFile photo = new TypedFile("application/octet-stream", imageFiles.get(i));
                photos.put("photos[" + i + "]", photo);
            }
        }

        // The Ack is stored in the protected field as well as returned, where subclasses can read
        // it after sending.
        response = service.insert(osId, time, reason, validateOnly, photos);
        Log.i("OSCancel", "send osId=" + osId + " time=" + time + " reason=" + reason + " validateOnly=" + validateOnly + " response=" + response);
        return response;
    }

    protected interface Service {

        @POST("/os_cancel")
        @Multipart
        Ack insert(@Part("osId") int osId,
                   @Part("time") long time,
                   @Part("reason") String reason,
                   @Part("validateOnly") boolean validateOnly,
                   @PartMap HashMap<String, TypedFile> photos);
    }
}
