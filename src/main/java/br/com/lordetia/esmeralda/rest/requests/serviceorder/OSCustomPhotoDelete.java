/*
 * Deletes a custom model-field photo on the server with DELETE /custom-photo?modelFieldId=…, then
 * removes the local copy. send stores the Ack, and onPost reads it afterwards.
 */
package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.rest.requests.TimedRequest;

import java.io.File;

import org.acra.ACRA;

import retrofit.http.DELETE;
import retrofit.http.Query;

public class OSCustomPhotoDelete extends ServiceOrderRequest<OSCustomPhotoDelete.Service> implements TimedRequest {

    private int modelFieldId;
    private Ack response;
    private String photoFilePath;

    public OSCustomPhotoDelete(Context context, int id, String photoFilePath) {
        super(context);
        this.modelFieldId = id;
        this.photoFilePath = photoFilePath;
    }

    @Override
    public String description() {
        return "Remoção de foto do modelo.";
    }

    @Override
    Ack send(Context context, RequestManager.TimedTaskInfo taskInfo, Service service) {
        return response = service.insert(modelFieldId);
    }

    @Override
    public void onPost(Context context, RequestManager.TimedTaskInfo taskInfo) {
        // A null response is only reported to ACRA; the local file is still deleted below.
        if(response == null){
            ACRA.getErrorReporter().handleException(new Exception("NULL RESPONSE FOR MODEL FIELD ID " + modelFieldId));
        }

        // Any exception from the delete, including the NullPointerException that new File throws
        // when photoFilePath is null, is reported to ACRA and not rethrown.
        try {
            new File(photoFilePath).delete();
        } catch (Exception e){
            ACRA.getErrorReporter().handleException(e);
        }
    }

    protected interface Service {

        @DELETE("/custom-photo")
        Ack insert(@Query("modelFieldId") int id);
    }
}
