/*
 * Holds a titled group of PhotoData together with a maximum photo count. The trimmed title doubles
 * as the name of the group's subfolder inside an order directory.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoListData {
	private String title;
	private int maxPhotos;
	
	private List<PhotoData> photoList;
	
	public PhotoListData(String title, int maxPhotos) {
		this.title = title == null ? null : title.trim();
		// Stored only; addPhoto appends without checking it.
		this.maxPhotos = maxPhotos;
		
		this.photoList = new ArrayList<PhotoData>();
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setMaxPhotos(int maxPhotos) {
		this.maxPhotos = maxPhotos;
	}

	public int getMaxPhotos() {
		return maxPhotos;
	}
	
	public void addPhoto(PhotoData photo) {
		this.photoList.add(photo);
	}
	
	public void setPhotoList(List<PhotoData> photoList) {
		// Replaces the list reference, so later addPhoto calls write into the caller's list.
		this.photoList = photoList;
	}
	
	public List<PhotoData> getPhotoList() {
		return photoList;
	}

	public File getPhotoDir(File orderDir) {
		return PhotoListData.getPhotoDir(orderDir, this.title);
	}

	public static File getPhotoDir(File orderDir, String title) {
		return new File(orderDir, title);
	}
}
