/*
 * Holds a trimmed text note with a time and a sent flag, linked to a record id that is assigned
 * separately through setOSId.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

public class PostscriptData {
	private String text;
	private long time;
	private boolean sent;
	
	private int osId;
	
	public PostscriptData(String text, long time, boolean sent) {
		this.text = text == null ? null : text.trim();
		this.time = time;
		this.sent = sent;
	}
	
	public PostscriptData() {
		// Gives empty text and time -1; osId stays 0 until setOSId is called.
		this("", -1, false);
	}
	
	public void setOSId(int osId) {
		this.osId = osId;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text == null ? null : text.trim();
	}
	
	public long getTime() {
		return time;
	}
	
	public boolean isSent() {
		return sent;
	}
}
