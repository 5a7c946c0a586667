/*
 * Broadcast message model that keeps every date as a raw string. The constructor fills every field
 * except viewedDate, which only setViewedDate assigns, and getDateFormat turns viewedDate into
 * display text.
 */
package br.com.lordetia.esmeralda.rest.models;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class that represents a simple broadcast message.
 */
public class MessageBroadcastEntity extends Ack
{
	private String receivedDate;
	private String viewedDate;
	private String message;
	private String userSend;
	private String sendDate;
	private int    idBroadcast;

	public String getReceivedDate()
	{
		return receivedDate;
	}

	public void setReceivedDate(String receivedDate)
	{
		this.receivedDate = receivedDate;
	}

	public String getViewedDate()
	{
		return viewedDate;
	}

	public void setViewedDate(String viewedDate)
	{
		this.viewedDate = viewedDate;
	}

	public int getIdBroadcast()
	{
		return idBroadcast;
	}

	public void setIdBroadcast(int idBroadcast)
	{
		this.idBroadcast = idBroadcast;
	}

	public String getUserSend()
	{
		return userSend;
	}

	public void setUserSend(String userSend)
	{
		this.userSend = userSend;
	}

	public String getSendDate()
	{
		return sendDate;
	}

	public void setSendDate(String sendDate)
	{
		this.sendDate = sendDate;
	}

	/**
	 * Parses viewedDate with the legacy Date(String) parser, then reformats it as
	 * day/month/four-digit year with 24-hour time in the default time zone. Call setViewedDate
	 * first. Text the parser rejects raises IllegalArgumentException.
	 */
	public String getDateFormat()
	{
		Date nDate = new Date(viewedDate);
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		return format.format(nDate);
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public MessageBroadcastEntity(String receivedDate, String message, String userSend, int idBroadcast, String sendDate)
	{
		this.idBroadcast = idBroadcast;
		this.message = message;
		this.userSend = userSend;
		this.receivedDate = receivedDate;
		this.sendDate = sendDate;
	}
}
