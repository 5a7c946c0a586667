package br.com.lordetia.esmeralda.fuel;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMFuel;
import br.com.lordetia.esmeralda.rest.models.FuelEntity;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;

import java.text.NumberFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class FuelListTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = FuelHost.phone();
        FuelHost.login(app);
    }

    /** A request as the device keeps it once the server has answered about it. */
    private static FuelEntity stored(Application app, int status, int externalId, long requestDate) {
        FuelEntity fuel = new FuelEntity(app);
        fuel.setId((int) TMFuel.insert(app, fuel));
        fuel.setStatus(status);
        fuel.setExternalId(externalId);
        fuel.setFleet(512);
        fuel.setOdometer(45210);
        fuel.setRequest_date(requestDate);
        fuel.setStatus_date(requestDate + 600);
        fuel.setApproved_value(150.5f);
        TMFuel.update(app, fuel);
        return fuel;
    }

    private static List<String> rows(ListView list) {
        return IntStream.range(0, list.getChildCount())
                .mapToObj(i -> ((TextView) list.getChildAt(i).findViewById(R.id.fr_status)).getText().toString())
                .collect(Collectors.toList());
    }

    @Test
    public void listShowsStoredRequestsOpensTheDecisionFromTheNotificationAndDeletesADecidedOne() {
        stored(app, FuelEntity.WAITING_APPROVAL, 87, 1715090000L);
        FuelEntity approved = stored(app, FuelEntity.APPROVED, 88, 1715080000L);

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra(HomeActivity.FRAGMENT_ID_EXTRA, HomeActivity.FUEL_FRAGMENT_ID)
                        .putExtra("fuel_id", 88)).setup();

        AlertDialog decision = (AlertDialog) FuelHost.dialog();
        assertEquals("Combutível aprovado", shadowOf(decision).getTitle().toString());
        assertTrue(shadowOf(decision).getMessage().toString()
                .contains("Valor Aprovado: " + NumberFormat.getCurrencyInstance().format(150.5f)));
        FuelHost.press(decision, AlertDialog.BUTTON_POSITIVE);

        ListView list = home.get().findViewById(R.id.fuel_list);
        assertEquals(List.of("Aguardando aprovação", "Aprovado"), rows(list));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.trash).getVisibility());
        list.getChildAt(1).findViewById(R.id.trash).performClick();
        FuelHost.press(FuelHost.dialog(), AlertDialog.BUTTON_POSITIVE);

        assertEquals(null, TMFuel.getItem(app, approved.getId()));
        FuelHost.settle("the list", () -> list.getChildCount() == 1);
        assertEquals(List.of("Aguardando aprovação"), rows(list));
        home.pause().stop().destroy();
    }
}
