/*
 * Response model wrapping a single OSData object, read through getOS.
 */
package br.com.lordetia.esmeralda.rest.models;

import br.com.lordetia.esmeralda.temp_rory.os.info.OSData;

public class OSItemsEntity extends Ack
{
	private OSData OS;

	public OSData getOS()
	{
		return OS;
	}
}
