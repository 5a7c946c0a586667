/*
 * Public-field holder for an upload's ids, byte count and file path.
 */
package br.com.lordetia.esmeralda.rest.models;

public class FileUpload {
    public long id;
    public long bytesUploaded;
    public String path;
    public long fileId;
}
