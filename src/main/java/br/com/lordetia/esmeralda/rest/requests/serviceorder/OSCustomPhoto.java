/*
 * Uploads a photo tied to a custom model field by reusing ServiceOrderPhoto, supplying only the
 * "custom-photo" path and the model id.
 */
package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

public class OSCustomPhoto extends ServiceOrderPhoto {

    private int modelId;

    public OSCustomPhoto(Context context, int modelId, File originalFile, double latitude, double longitude, boolean shouldCompress) {
        super(context, originalFile, latitude, longitude, shouldCompress);
        this.modelId = modelId;
    }

    @Override
    protected String getUri() {
        return "custom-photo";
    }

    /**
     * Adds modelId under the "modelId" key to the hash the parent passes in.
     */
    @Override
    protected void put(HashMap<String, Object> hash) {
        hash.put("modelId", modelId);
    }

    @Override
    public String description() {
        return "Upload de foto do modelo.";
    }

    public int getModelId() {
        return modelId;
    }
}
