package br.com.lordetia.esmeralda.data;

import android.content.Context;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.rest.models.OSItemsEntity;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.temp_rory.os.info.OSData;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class TMOSTest {

    @Test
    public void savedOSReadsBackWithEveryColumnMapped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String json = Files.readString(Path.of("stubs/webservice-data/GET/mobile/os_info@id=9001.json"));
        OSData os = new Gson().fromJson(json, OSItemsEntity.class).getOS();

        int id = TMOS.save(context, os, true);

        OSData read = TMOS.getOSItem(context, id);
        MainData expected = os.getMainData(), actual = read.getMainData();
        assertEquals(id, actual.getId());
        assertEquals(expected.getOSTeamId(), actual.getOSTeamId());
        assertEquals(expected.getAddress(), actual.getAddress());
        assertEquals(expected.getDesignation(), actual.getDesignation());
        assertEquals(expected.getStatus(), actual.getStatus());
        assertEquals(expected.getGeofenceRadius(), actual.getGeofenceRadius());
        assertEquals(expected.isPausable(), actual.isPausable());
        assertEquals(expected.getLatitude(), actual.getLatitude(), 1e-9);
        assertEquals(id, TMOS.getInternalId(context, expected.getOSTeamId()));
        assertTrue(TMOS.getPendingOSList(context).stream().anyMatch(m -> m.getId() == id));
    }
}
