/*
 * Describes one file attached to an OS and maps it to a local path: the attachments folder under
 * the OS directory from MainData.getOSDir, plus the file name. The static getAttachmentDir and
 * getFile overloads build that path from either a directory or a context and OS id, and the
 * instance overloads feed them the stored fields. downloadFile enqueues an OSAttachment request
 * through RequestManager to fetch the file.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSAttachment;

import java.io.File;

public class AttachmentData {

    private int osId;
    private String filename;
    private long filesize;
    private int attachmentId;

    /**
     * Default instance: ids -1, no file name and size 0.
     */
    public AttachmentData() {
        this(-1, null, 0, -1);
    }

    public AttachmentData(int osId, String filename, long filesize, int id) {
        this.osId = osId;
        this.filename = filename;
        this.filesize = filesize;
        this.attachmentId = id;
    }

    public String getFileName() {
        return this.filename;
    }

    public long getFileSize() {
        return this.filesize;
    }

    public static File getAttachmentDir(File osDir) {
        return new File(osDir, "attachments");
    }

    public static File getAttachmentDir(Context context, int osId) {
        return getAttachmentDir(MainData.getOSDir(context, osId));
    }

    public static File getFile(File attDir, String fileName) {
        return new File(attDir, fileName);
    }

    public static File getFile(Context context, int osId, String fileName) {
        return getFile(getAttachmentDir(context, osId), fileName);
    }

    public File getFile(File attDir) {
        return getFile(attDir, this.filename);
    }

    public File getFile(Context context) {
        return getFile(getAttachmentDir(context, this.osId));
    }

    public void downloadFile(Context context) {
        // Only enqueues when no file exists yet at the local path.
        if (!this.getFile(context).exists()) {
            OSAttachment get = new OSAttachment(context, this.osId, this.filename, Integer.valueOf(this.attachmentId));
            RequestManager.getInstance(context).enqueue(get);
        }
    }

    public int getAttachmentId() {
        return this.attachmentId;
    }

}
