/*
 * Holds the placement, size, opacity and file name of a watermark image tied to a model id. The
 * image is stored in a "watermarks" folder under the app's internal files directory, named by
 * filename. downloadFile queues a GetFile request for the server path "/watermarks/" plus
 * filename, with the local absolute path as its target, and skips the request when the file is
 * already present.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.GetFile;

import java.io.File;

public class PhotoLogoData {

	public static final String TAG = "PhotoLogoData";
	private int id;
	private int modelId;
	private int position;
	private int width;
	private int height;
	private float opacity;
	private String filename;
	private long filesize;

	public PhotoLogoData() {
		// Leaves filename null, so getFile and downloadFile need a real filename first; File's
		// constructor throws NullPointerException for a null child name.
		this(0, 0, 0, 0, 0, 0, null, 0);
	}

	public PhotoLogoData(int id, int modelId, int position, int width, int height, float opacity,
						 String filename, long filesize) {
		this.id = id;
		this.modelId = modelId;
		this.position = position;
		this.width = width;
		this.height = height;
		this.opacity = opacity;
		this.filename = filename;
		this.filesize = filesize;
	}

	public int getId() {
		return id;
	}

	public int getModelId() {
		return modelId;
	}

	public int getPosition() {
		return position;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public float getOpacity() {
		return opacity;
	}

	public String getFilename() {
		return filename;
	}

	public long getFilesize() {
		return filesize;
	}

	public static File getDir(Context context) {
		return new File(context.getFilesDir(), "watermarks");
	}

	public File getFile(Context context) {
		return new File(getDir(context), this.filename);
	}

	public void downloadFile(Context context) {
		File file = this.getFile(context);

		// An existing file is never downloaded again, even if its size differs from filesize.
		if (file.exists()) {
			return;
		}

		GetFile req = new GetFile("/watermarks/" + this.filename, file.getAbsolutePath());
		RequestManager reqManager = RequestManager.getInstance(context);

		reqManager.enqueue(req);
	}

	@Override
	public String toString() {
		return "LogoData{" +
				"id=" + id +
				", modelId=" + modelId +
				", position=" + position +
				", width=" + width +
				", height=" + height +
				", opacity=" + opacity +
				", filename='" + filename + '\'' +
				", filesize=" + filesize +
				'}';
	}
}
