/*
 * Describes one photo or media attachment belonging to the record identified by osId, with its
 * capture time, location, flags and server photoId. Its local file name is the capture time plus a
 * normalized extension, placed in an "Extras" folder inside the directory that MainData.getOSDir
 * returns. Every path helper funnels through sanitizeExtension, so a null, empty or dotted
 * extension still yields a usable name. downloadFile works out the same path and queues an
 * OSAttachment request on RequestManager only when that file does not exist yet.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSAttachment;
import br.com.lordetia.esmeralda.utils.FileUtils;

import java.io.File;

public class PhotoData {
	private static final String DEFAULT_EXTENSION = "jpg";
	/**
	 * Name of the subfolder that getPhotoDir appends to an order directory.
	 */
	public static final String EXTRA_PHOTO_TITLE = "Extras";

	private int osId;
	private String description;
	private long time;
	private boolean editable;
	private double latitude;
	private double longitude;
	private boolean attached;
	private int photoId;
	private String fileExtension = DEFAULT_EXTENSION;
	
	/**
	 * Every other constructor chains here, so the description trimming and extension normalization
	 * below apply to all instances.
	 */
	public PhotoData(int osId, String description, long time, boolean editable, double latitude, double longitude, boolean attached, int photoId, String fileExtension) {
		this.osId = osId;
		this.description = description == null ? null : description.trim();
		this.time = time;
		this.editable = editable;
		this.latitude = latitude;
		this.longitude = longitude;
		this.attached = attached;
		this.photoId = photoId;
		this.setFileExtension(fileExtension);
	}

	public PhotoData() {
		// Yields osId -1 and time 0, so getFileName gives "0.jpg".
		this(-1, 0);
	}

	public PhotoData(int osId, long time) {
		this(osId, null, time, false, 0, 0, false, 0, DEFAULT_EXTENSION);
	}

	public PhotoData(int osId, String description, long time, boolean editable, double latitude, double longitude, boolean attached, int photoId) {
		this(osId, description, time, editable, latitude, longitude, attached, photoId, DEFAULT_EXTENSION);
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getImageTime() {
		return time;
	}

	public boolean isEditable() {
		return editable;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public boolean isAttached() {
		return attached;
	}
	
	public File getImageFile(File photoDir) {
		return getMediaFile(photoDir, this.time, this.getFileExtension());
	}
	
	/**
	 * Always uses the default extension, so it matches the instance getImageFile only for records
	 * whose extension is jpg.
	 */
	public static File getImageFile(File photoDir, long time) {
		return getMediaFile(photoDir, time, DEFAULT_EXTENSION);
	}
	
	public static File getMediaFile(File photoDir, long time, String extension) {
		extension = sanitizeExtension(extension);
		
		return new File(photoDir, time + "." + extension);
	}

	public static File getPhotoDir(File orderDir) {
		return new File(orderDir, EXTRA_PHOTO_TITLE);
	}
	
	public static File getAttachmentDir(Context context, int osId) {
		return PhotoData.getPhotoDir(MainData.getOSDir(context, osId));
	}
	
	public static File getFile(File attachmentDir, String fileName) {
		return new File(attachmentDir, fileName);
	}
	
	public static File getFile(Context context, int osId, String fileName) {
		return PhotoData.getFile(PhotoData.getAttachmentDir(context, osId), fileName);
	}
	
	public File getFile(File attachmentDir) {
		return PhotoData.getFile(attachmentDir, this.getFileName());
	}
	
	public File getFile(Context context, int osId) {
		return this.getFile(PhotoData.getAttachmentDir(context, osId));
	}
	
	public void downloadFile(Context context) {
		// The path is built the same way as getFileName, so the existence check looks for exactly
		// the file the request is expected to produce.
		File file = this.getImageFile(PhotoData.getAttachmentDir(context, this.osId));
		
		if (!file.exists()) {
			RequestManager reqManager = RequestManager.getInstance(context);
			// The time is sent as its decimal string, and the extension is the normalized one,
			// matching the local name.
			reqManager.enqueue(new OSAttachment(context, this.osId, Long.toString(this.time), null, this.photoId, true, this.getFileExtension()));
		}
	}
	
	public int getPhotoId() {
		return this.photoId;
	}

	public String getFileExtension() {
		// Both the field initializer and the setter store normalized values, so this never returns
		// null or an empty string.
		return sanitizeExtension(this.fileExtension);
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = sanitizeExtension(fileExtension);
	}

	/**
	 * Example: time 1234 with extension "MP4" gives "1234.mp4".
	 */
	public String getFileName() {
		return this.time + "." + this.getFileExtension();
	}

	public boolean isVideo() {
		FileUtils.MimeType mime = FileUtils.MimeType.fromExtension(this.getFileExtension());

		// An extension FileUtils does not recognize gives a null MimeType, which counts as not a
		// video.
		return mime != null && mime.isVideo();
	}

	/**
	 * Example: ".PNG" becomes ".png" and then "png"; null or "" gives "jpg".
	 */
	private static String sanitizeExtension(String extension) {
		if (extension == null || extension.isEmpty()) {
			return DEFAULT_EXTENSION;
		}

		extension = extension.toLowerCase();

		if (extension.startsWith(".")) {
			extension = extension.substring(1);
		}

		// Catches input that was only a dot, such as ".", which is empty once the dot is stripped.
		if (extension.isEmpty()) {
			return DEFAULT_EXTENSION;
		}

		return extension;
	}
}
