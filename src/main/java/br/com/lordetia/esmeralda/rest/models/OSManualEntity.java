/*
 * Response model carrying one integer id, which is zero when never filled.
 */
package br.com.lordetia.esmeralda.rest.models;

public class OSManualEntity extends Ack
{
	private int id;

	public int getId()
	{
		return id;
	}
}
