/*
 * Camera screen for odometer photos that reuses the timestamp camera base and, after the base
 * setup runs, replaces its inherited textarea setting with a fixed PhotoTextareaData.
 */
package br.com.lordetia.esmeralda.temp_rory.fuel;

import android.os.Bundle;

import br.com.lordetia.esmeralda.camera.BaseCameraTimestamp;
import br.com.lordetia.esmeralda.temp_rory.os.info.PhotoTextareaData;

public class FuelOdometerCameraActivity extends BaseCameraTimestamp {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textarea = new PhotoTextareaData(
                -1,
                -1,
                3,
                false,
                true,
                12,
                "#FFFFFF",
                100,
                50);
    }
}
