/*
 * Holds one custom field of an OS: its ids, name, type, JSON options, order, default and current
 * value, and a visibility flag. Input is normalized: name, value and options are trimmed and null
 * becomes an empty string, so none of these getters return null. For photo and signature types the
 * value is a file reference; downloadFile replaces a remote value with a local path in the OS
 * directory, saves the field through TMCustomFields, then enqueues a GetFile request to fetch the
 * file to that path.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

import android.content.Context;
import android.webkit.URLUtil;

import br.com.lordetia.esmeralda.data.TMCustomFields;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.GetFile;
import br.com.lordetia.esmeralda.temp_rory.os.Constants;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class CustomFieldData {

    private int id;
    private int modelId;
    private int osInternalId;
    private String name;
    private int type;
    private String jsonOptions;
    private int fieldOrder;
    private String defaultValue;
    private String value;
    /**
     * Starts true and is changed only by setVisible; the constructor leaves it alone.
     */
    private boolean visible = true;

    public CustomFieldData(int id, int modelId, int osInternalId, String name, int type, String value, String defaultValue, String options, int order) {
        this.id = id;
        this.modelId = modelId;
        this.osInternalId = osInternalId;
        this.name = name == null ? "" : name.trim();
        this.type = type;
        this.setValue(value);
        this.setDefaultValue(defaultValue);
        this.jsonOptions = options != null ? options.trim() : "";
        this.fieldOrder = order;
    }

    public CustomFieldData() {
        this(0, 0, 0, null, 0, null, null, null, 0);
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getType() {
        return this.type;
    }

    public String getJsonOptions() {
        return this.jsonOptions;
    }

    public int getOrder() {
        return this.fieldOrder;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        // Unlike setValue this keeps surrounding whitespace; only null is mapped to an empty
        // string.
        this.defaultValue = defaultValue == null ? "" : defaultValue;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value.trim();
    }

    public int getModelId() {
        return this.modelId;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public int getOsInternalId() {
        return this.osInternalId;
    }

    public void setOsInternalId(int osInternalId) {
        this.osInternalId = osInternalId;
    }

    public File getFileDirectory(Context context) {
        return MainData.getOSDir(context, this.osInternalId);
    }

    public boolean isEmpty() {
        // Whitespace-only input counts as empty because setValue trims it.
        return (this.value == null || this.value.isEmpty());
    }

    public boolean hasFile() {
        // Field types whose value refers to a file
        List<Integer> filesList = Arrays.asList(Constants.PHOTO, Constants.SIGNATURE);
        return filesList.contains(this.type);
    }

    public void downloadFile(Context context) {
        if (!this.isEmpty() && this.hasFile()) {
            // Keeps the remote value before setValue below overwrites it with the local path.
            String remotePath = this.value;

            File osDir = this.getFileDirectory(context);
            // Derives the name from the URL alone, since no content disposition or MIME type is
            // passed.
            String filename =  URLUtil.guessFileName(this.value, null, null);
            // The file goes directly into the OS directory, not into an attachments subfolder.
            String localPath = new File(osDir.getAbsolutePath(), filename).getAbsolutePath();

            // The field is saved with the local path before the download is queued, so the stored
            // field already points at the local file while the request is pending.
            this.setValue(localPath); // update field value
            TMCustomFields.saveField(context, this);

            GetFile request = new GetFile(remotePath, localPath);
            RequestManager.getInstance(context).enqueue(request);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
