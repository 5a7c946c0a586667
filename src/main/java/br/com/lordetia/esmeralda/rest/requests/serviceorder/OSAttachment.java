/*
 * Downloads a file attached to a service order, either a photo or a generic attachment, into local
 * storage. The constructor fixes the local destination from the OS's internal id and the file
 * name. send then looks up the OS's server id, builds the remote path with an optional attachment
 * or photo id query, and hands off to the inherited download.
 */
package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.content.Context;

import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.rest.EsmeraldaWebserviceClient;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.DownloadFile;
import br.com.lordetia.esmeralda.temp_rory.os.info.AttachmentData;
import br.com.lordetia.esmeralda.temp_rory.os.info.PhotoData;

import java.io.File;

public class OSAttachment extends DownloadFile<EsmeraldaWebserviceClient> {
    private String extension;
    private int id;
    private String name;
    private boolean photo;
    private Integer attachmentId;
    private Integer photoId;

    /**
     * Short form for a non-photo attachment: photoId and extension are null, so the destination
     * comes from AttachmentData.
     */
    public OSAttachment(Context context, int id, String name, Integer attachmentId) {
        this(context, id, name, attachmentId, null, false, null);
    }

    public OSAttachment(Context context, int id, String name, Integer attachmentId, Integer photoId, boolean isPhoto, String extension) {
        super(new EsmeraldaWebserviceClient(context), "/", getDestinationPath(context, id, name, isPhoto, extension));
        this.id = id;
        this.name = name;
        this.photo = isPhoto;
        this.attachmentId = attachmentId;
        this.photoId = photoId;
    }

    @Override
    public boolean send(Context context, RequestManager.TaskInfo taskInfo, RequestManager.DirectRequest directRequest) {
        // An OS that has no server id yet (-1) is reported as done, and nothing is downloaded.
        int externalId = TMOS.getExternalId(context, id);
        if(externalId == -1){
            return true;
        }

        if(client == null){
            client = new EsmeraldaWebserviceClient(context);
        }

        // Example: externalId 42, name "manual", non-photo, attachmentId 7 gives
        // "os_attachment/42/manual/false?attachmentId=7". An id that is null or not positive adds
        // no query.
        sourcePath = "os_attachment/" + externalId + "/" + name + "/" + photo;

        if(!photo && attachmentId != null && attachmentId > 0) {
            sourcePath += "?attachmentId=" + attachmentId;
        }

        if(photo && photoId != null && photoId > 0) {
            sourcePath += "?photoId=" + photoId;
        }

        if(destinationPath == null) {
            destinationPath = getDestinationPath(context, id, name, photo, extension);
        }

        return super.send(context, taskInfo, directRequest);
    }

    private static String getDestinationPath(Context context, int id, String name, boolean isPhoto, String extension){
        // Photos are stored as "name.extension", with "jpg" when the extension is null or empty;
        // attachments use the bare name.
        File file = isPhoto ? PhotoData.getFile(context, id, name + "." + (extension == null || extension.isEmpty()? "jpg" : extension)) : AttachmentData.getFile(context, id, name);
        return file.getAbsolutePath();
    }
}
