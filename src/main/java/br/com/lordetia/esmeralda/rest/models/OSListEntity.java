/*
 * Response model holding a list of MainData entries, returned unchanged by getOSList.
 */
package br.com.lordetia.esmeralda.rest.models;

import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;

import java.util.List;

public class OSListEntity extends Ack
{
	private List<MainData> OSList;

	public List<MainData> getOSList()
	{
		return OSList;
	}
}
