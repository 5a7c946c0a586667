/*
 * Uploads an extra media file for a service order under the photo path. It adds the title, time,
 * description, extension and a generated file name to the base upload parameters.
 */
package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

/**
 * Envio de fotos da ordem de serviço.
 */
public class OSPhoto extends ServiceOrderPhoto {
	private String title;
	private long time;
	private String description;
	private String fileExtension;
	private String fileName;

    public OSPhoto(Context context, String title, long time, String description, double latitude, double longitude, boolean attached, File source) {
        super(context, source, latitude, longitude, attached);
		this.title = title;
		this.time = time;
		this.description = description;
		this.fileExtension = extractExtension(source);
		// The time doubles as the file name: time 1500 with source IMG.JPEG gives extension jpeg
		// and name 1500.jpeg.
		this.fileName = this.time + "." + fileExtension;
    }

	@Override
	protected String getUri() {
		return "photo";
	}

	@Override
	protected void put(HashMap<String, Object> params) {
		params.put("title", title);
		params.put("time", time);
		params.put("description", description);
		params.put("fileExtension", fileExtension);
		params.put("fileName", fileName);
	}

	@Override
	public String description() {
		return "Upload de mídia extra.";
	}

	private String extractExtension(File source) {
		if (source == null)
			return "jpg";

		String fileName = source.getName();
		int idx = fileName.lastIndexOf('.');
		// Falls back to jpg when there is no dot or the dot is the last character, as in photo.; a
		// name like .png yields png.
		return idx >= 0 && idx < fileName.length() - 1 ? fileName.substring(idx + 1).toLowerCase() : "jpg";
	}

	public long getTime() {
		return time;
	}
}
