/*
 * Response model that wraps the materials in hand as UsedMaterialData items, alongside whatever
 * Ack provides.
 */
package br.com.lordetia.esmeralda.rest.models;

import br.com.lordetia.esmeralda.temp_rory.os.info.UsedMaterialData;

import java.util.List;

public class MaterialsInHandEntity extends Ack
{
	private List<UsedMaterialData> materialsInHand;

	public List<UsedMaterialData> getMaterialsInHand()
	{
		return materialsInHand;
	}
}
