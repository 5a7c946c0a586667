/*
 * Holds the settings for a text overlay tied to a model id: which corner it sits in, whether it
 * shows the name and the latitude and longitude, font size and color, width and opacity. The four
 * POSITION constants number the corners from 1 to 4. The no-arg constructor sets position to 0,
 * which matches none of them, and leaves fontColor null.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

public class PhotoTextareaData {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;

	private int id;
	private int modelId;
	private int position;
	private boolean hasNamePosition;
	private boolean hasLatitudeLongitude;
	private int fontSize;
	private String fontColor;
	private int width;
	/**
	 * Stored as an int, but getOpacity widens it to float.
	 */
	private int opacity;

	public PhotoTextareaData() {
		this(0, 0, 0, false, false, 0, null, 0, 0);
	}

	public PhotoTextareaData(int id, int modelId, int position, boolean hasNamePosition,
							 boolean hasLatitudeLongitude, int fontSize, String fontColor, int width,
							 int opacity) {
		this.id = id;
		this.modelId = modelId;
		this.position = position;
		this.hasNamePosition = hasNamePosition;
		this.hasLatitudeLongitude = hasLatitudeLongitude;
		this.fontSize = fontSize;
		this.fontColor = fontColor;
		this.width = width;
		this.opacity = opacity;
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

	public boolean hasNamePosition() {
		return hasNamePosition;
	}

	public boolean hasLatitudeLongitude() {
		return hasLatitudeLongitude;
	}

	public int getFontSize() {
		return fontSize;
	}

	public String getFontColor() {
		return fontColor;
	}

	public int getWidth() {
		return width;
	}

	public float getOpacity() {
		return opacity;
	}

	@Override
	public String toString() {
		return "TextareaData{" +
				"id=" + id +
				", modelId=" + modelId +
				", position=" + position +
				", hasNamePosition=" + hasNamePosition +
				", hasLatitudeLongitude=" + hasLatitudeLongitude +
				", fontSize=" + fontSize +
				", fontColor='" + fontColor + '\'' +
				", width=" + width +
				", opacity=" + opacity +
				'}';
	}
}
