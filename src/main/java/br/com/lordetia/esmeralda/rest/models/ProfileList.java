/*
 * Response model holding DeviceManagerInfo profiles and a blockEnabled flag.
 * DeviceManager.updateProfiles iterates the list returned by getList.
 */
package br.com.lordetia.esmeralda.rest.models;

import java.util.List;

public class ProfileList extends Ack
{
	private List<DeviceManagerInfo> profileList;
	private boolean blockEnabled;

	public List<DeviceManagerInfo> getList()
	{
		return profileList;
	}

	public boolean isBlockEnabled()
	{
		return blockEnabled;
	}
}
