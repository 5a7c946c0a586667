package br.com.lordetia.esmeralda.fuel;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.data.TMFuel;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.FuelEntity;
import br.com.lordetia.esmeralda.rest.requests.FuelRequest;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(HostRunner.class)
public class RequestQueueTest {
    private static final String FIRST_STEP = "POST/mobile/fuel_request/file.json";
    private static final String SENT = "POST/mobile/fuel_request.json";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = FuelHost.phone();
        FuelHost.login(app);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.answer(FIRST_STEP, null);
        TestHost.answer(SENT, null);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void queuedRequestShowsItsDescriptionTimeLastErrorAndProgressAndLeavesWhenSent() throws Exception {
        TestHost.answer(FIRST_STEP, "{\"$status\": 500, \"message\": \"Servidor indisponível\"}");
        TestHost.answer(SENT, "{\"ack\": true, \"id\": 555}");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent(app,
                HomeActivity.class).putExtra(HomeActivity.FRAGMENT_ID_EXTRA, HomeActivity.REQUEST_FRAGMENT_ID)).setup();
        RecyclerView queue = home.get().findViewById(R.id.request_list);

        FuelEntity fuel = new FuelEntity(app);
        File photo = new File(app.getFilesDir(), "odometro.jpg");
        Files.write(photo.toPath(), new byte[20000]);
        fuel.setOdometerPhoto(photo.getPath());
        fuel.setId((int) TMFuel.insert(app, fuel));
        long time = DateTimeUtils.now(app);
        RequestManager manager = RequestManager.getInstance(app);
        manager.enqueue(RequestManager.FUEL_TYPE, fuel.getId(), time, new FuelRequest(app, fuel, -23.55, -46.63));
        RequestManager.Task<?> task = manager.findTask(FuelRequest.class, r -> true);
        TestHost.waitFor("the failure", () -> task.error != null && task.asyncTask == null);
        FuelHost.settle("the row", () -> queue.getChildCount() == 1);

        View row = queue.getChildAt(0);
        assertEquals("Envio de solicitação de combustível.", text(row, R.id.description));
        assertEquals(DateTimeUtils.format(time, "dd/MM HH:mm"), text(row, R.id.date));
        assertEquals("Último erro: Servidor indisponível", text(row, R.id.error));

        TestHost.answer(FIRST_STEP, null);
        manager.executeQueue();
        FuelHost.settle("the row to leave", () -> queue.getAdapter().getItemCount() == 0);
        assertEquals(555, TMFuel.getItem(app, fuel.getId()).getExternalId());
        assertEquals(100, ((ProgressBar) row.findViewById(R.id.progress)).getProgress());
        assertEquals(View.GONE, row.findViewById(R.id.error).getVisibility());
        home.pause().stop().destroy();
    }
}
