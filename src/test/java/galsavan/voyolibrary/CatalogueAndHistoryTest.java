package galsavan.voyolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.database.DeviceDatabase;
import galsavan.voyolibrary.Enumerations.VoyoError;
import standin.ServerStandIn;

public class CatalogueAndHistoryTest extends ServerTestBase {

    /**
     * The device database's last-updated time for a table and user; the catalogue test waits on
     * table 0 with user 0.
     */
    private static long storedTime(int table, int userId) {
        return DeviceDatabase.getInstance().getLastUpdatedTime(table, userId);
    }

    @Test
    public void theStartsCatalogueRequestFillsMakesModelsYearsAndVehicleInfo() {
        server.addMake(31, "Mazda");
        server.addMake(32, "Volvo");
        server.addModel(31, 3101, "Speed3");
        server.addYears(9001, 3101, 2010, 2013, 501, 502);
        // The running API is stopped before it is replaced, so the only catalogue request in play
        // is the one from the new instance's start, made after the makes, model and years above
        // are on the server.
        api.getUserAccountsManager().onAppStopped();
        api = newApi();   // its start asks for the catalogue

        // Waits for both the stored time and the Speed3 year range, so the asserts below read a
        // catalogue that has been filled.
        waitFor(() -> storedTime(0, 0) > 0 && api.getYears("Mazda", "Speed3").length == 1);
        assertEquals("[Mazda, Volvo]", Arrays.toString(api.getMakes()));
        assertArrayEquals(new String[]{"Speed3"}, api.getModels("Mazda"));
        assertArrayEquals(new int[]{2010, 2013}, api.getYears("Mazda", "Speed3")[0]);
        VehicleInfo info = api.getVehicleInfo("Mazda", "Speed3", 2011, new VoyoCallback<VehicleInfo, VoyoError>() {
            @Override
            public void onNotify(VehicleInfo result, VoyoError error) {
            }
        });
        // 2011 lies within the 2010–2013 range added as 9001. Its name is year plus model, and the
        // range's two image ids fill the first of eight slots, with the rest left at 0.
        assertEquals("2011 Speed3", info.getName());
        assertArrayEquals(new int[]{501, 502, 0, 0, 0, 0, 0, 0}, info.imageIds);
    }

    @Test
    public void historySyncStoresNewerTableTimesAndPausesOnRequest() {
        int id = server.addUser("wes", "pw", "Wes", "W", "wes@mail.example", "5550701");
        server.setTableTime(id, 3, 1_700_000_000L);
        server.setTableTime(id, 5, 1_700_000_500L);
        logIn("wes", "pw");

        // the server's newer times (145/33) are stored and asked with again; "nothing newer" (39) ends it
        ServerStandIn.Frame again = server.awaitReceived(0x90, 30, 5000);
        assertNotNull(again);
        // Twelve bytes: two leading bytes of 2, then table 3 with its 4-byte time, then table 5
        // with its time, as set on the server above.
        assertArrayEquals(ByteBuffer.allocate(12).put((byte) 2).put((byte) 2).put((byte) 3).putInt(1_700_000_000)
                .put((byte) 5).putInt(1_700_000_500).array(), again.payload);
        assertEquals(1_700_000_500L, storedTime(5, id));
        // No second 0x90/30 request arrives within half a second, so the exchange has ended.
        assertNull(server.awaitReceived(0x90, 30, 500));

        // While loading is paused, a pushed 33 still stores table 4's time, 1_700_000_900, but no
        // 0x90/30 request goes out.
        api.pauseHistoricalLoading();
        server.push(id, 33, ByteBuffer.allocate(12).put((byte) 6).putInt(id).put((byte) 1).put((byte) 4)
                .putInt(1_700_000_900).array());
        waitFor(() -> storedTime(4, id) == 1_700_000_900L);
        assertNull(server.awaitReceived(0x90, 30, 500));
        // Resuming sends the request again. Its second byte is 3 where the first request's was 2,
        // after table 4's time has also been stored.
        api.resumeHistoricalLoading();
        ServerStandIn.Frame resumed = server.awaitReceived(0x90, 30, 5000);
        assertNotNull(resumed);
        assertEquals(3, resumed.payload[1]);
    }
}
