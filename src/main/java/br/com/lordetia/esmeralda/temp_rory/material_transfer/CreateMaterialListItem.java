/*
 * Type tag that header and material rows share, so the adapter can pick a row layout.
 */
package br.com.lordetia.esmeralda.temp_rory.material_transfer;

public interface CreateMaterialListItem {
    int TYPE_HEADER = 0;
    int TYPE_MATERIAL = 1;

    int getItemType();
}
