/*
 * Response model exposing one osTeamId integer, which is zero when never filled.
 */
package br.com.lordetia.esmeralda.rest.models;

public class OSManualDirectEntity extends Ack
{
	private int osTeamId;

	public int getOsTeamId()
	{
		return osTeamId;
	}
}
