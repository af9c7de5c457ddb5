/*
 * Robolectric tests of MainActivity with activation stubbed to callsign MY_CALL. They write the
 * beacon marks file and check the beacon strip and history table, send a menu command to
 * EngineSocket, check which menu items show and what they start, and fill the private engine-state
 * buffers before calling the matching on*State handlers to check the lamps, texts, frequency and
 * list. Every started screen is paused after each test.
 */
package ru.pelrevel.full.hfpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.pelrevel.full.hfpager.AppTestSupport.*;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

@RunWith(AppTestSupport.Runner.class)
@Config(shadows = AppTestSupport.Activated.class, instrumentedPackages = "ru.pelrevel.full.hfpager.HfpUtils")
public class MainScreenTest {

    @After
    public void pauseMain() {
        pauseStarted();
    }

    private static int shownResource(ImageView view) {
        // Returns the resource id a drawable was created from, so assertions compare resource ids.
        return Shadows.shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * The handlers read these private buffers, so the test writes into the same array instances
     * before calling them.
     */
    private static byte[] field(MainActivity main, String name) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (byte[]) f.get(main);
    }

    @Test
    public void beaconMarksShowInTheStripAndTheTable() throws Exception {
        // Ten-minute slots since the epoch: 600000 ms each.
        int now = (int) (new Date().getTime() / 600000);
        // 144 records of 4 bytes, one per slot of a day: three little-endian bytes of slot number,
        // then a level.
        byte[] marks = new byte[576];
        int[][] beacons = {{now, 2}, {now - 1, 1}};
        for (int[] b : beacons) {
            // Example: if now % 144 is 10, the current slot is bytes 40..43 and the previous one
            // bytes 36..39; at 0 the previous one wraps to bytes 572..575.
            int at = (b[0] % 144) * 4;
            marks[at] = (byte) b[0];
            marks[at + 1] = (byte) (b[0] >> 8);
            marks[at + 2] = (byte) (b[0] >> 16);
            marks[at + 3] = (byte) b[1];
        }
        writeFile(RuntimeEnvironment.getApplication().getFilesDir(), "beacon_marks.bin", marks);
        MainActivity main = startMain();

        // Level 2 in the current slot shows green in iviewBeacon23, level 1 in the previous slot
        // yellow in iviewBeacon22, and an empty slot none.
        assertEquals(R.drawable.beacon_green, shownResource(main.findViewById(R.id.iviewBeacon23)));
        assertEquals(R.drawable.beacon_yellow, shownResource(main.findViewById(R.id.iviewBeacon22)));
        assertEquals(R.drawable.beacon_none, shownResource(main.findViewById(R.id.iviewBeacon21)));

        Shadows.shadowOf(main).clickMenuItem(R.id.action_beacon_history);
        ListView list = main.findViewById(R.id.listView);
        // The history replaces the list adapter with 25 rows of six marks.
        assertEquals(25, list.getAdapter().getCount());
        int[] ids = {R.id.iviewBeaconHistory0, R.id.iviewBeaconHistory1, R.id.iviewBeaconHistory2,
                R.id.iviewBeaconHistory3, R.id.iviewBeaconHistory4, R.id.iviewBeaconHistory5};
        String seen = "";
        for (int row = 0; row < 25; row++) {
            View v = list.getAdapter().getView(row, null, list);
            for (int id : ids) {
                int res = shownResource((ImageView) v.findViewById(id));
                seen += res == R.drawable.beacon_green ? "G" : res == R.drawable.beacon_yellow ? "Y"
                        : res == R.drawable.beacon_none ? "." : "w";
            }
        }
        // Any other drawable counts as w; the marks must show as one yellow then one green, in
        // time order, among empty slots.
        assertTrue(seen, seen.matches("w*\\.*YG\\.*w*"));

        Shadows.shadowOf(main).clickMenuItem(R.id.action_beacon_history);
        // A second tap on the same menu item brings back the message list.
        assertTrue(list.getAdapter() instanceof ListAdapter);
    }

    @Test
    public void menuCommandReachesTheEngine() throws Exception {
        MainActivity main = startMain();
        // Bound before the menu tap, so the datagram is received.
        EngineSocket engine = new EngineSocket();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_abort_tx);
        assertEquals("b'ru.pelrevel.hfpager.cmd.txabort\\x00'", engine.received());
    }

    @Test
    public void menuItems() throws Exception {
        MainActivity main = startMain();
        Menu menu = new RoboMenu(main);
        // Buy and SMS gate settings are hidden in this setup, while About stays visible.
        assertTrue(main.onCreateOptionsMenu(menu));
        assertFalse(menu.findItem(R.id.action_buy).isVisible());
        assertFalse(menu.findItem(R.id.action_psmsgate_settings).isVisible());
        assertTrue(menu.findItem(R.id.action_about).isVisible());

        Shadows.shadowOf(main).clickMenuItem(R.id.action_about);
        Intent about = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals(main.getString(R.string.url_about), about.getDataString());

        Shadows.shadowOf(main).clickMenuItem(R.id.action_reg);
        assertEquals(RegActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void engineStatusSetsLampsTextsAndFrequency() throws Exception {
        MainActivity main = startMain();

        byte[] rx = field(main, "RxState");
        // Byte offsets into RxState: sync and receiving flags, volume, then 24 text bytes from
        // offset 16.
        rx[4] = 1;      // sync
        rx[5] = 1;      // receiving
        rx[9] = 9;      // volume
        System.arraycopy("RX: 12 blocks            ".getBytes("US-ASCII"), 0, rx, 16, 24);
        main.onRxState();
        assertEquals(R.drawable.lamps_r2, shownResource(main.findViewById(R.id.iviewLamps)));
        assertEquals(R.drawable.sync_yellow, shownResource(main.findViewById(R.id.iviewSync)));
        assertEquals(2, ((ProgressBar) main.findViewById(R.id.pbVolume)).getProgress());
        // Only the 24 copied bytes reach the view.
        assertEquals("RX: 12 blocks           ", ((TextView) main.findViewById(R.id.tvRxProgressWindow)).getText().toString());

        byte[] tx = field(main, "TxState");
        tx[7] = 1;      // transmitting
        System.arraycopy("TX: sending             ".getBytes("US-ASCII"), 0, tx, 12, 24);
        main.onTxState();
        assertEquals(R.drawable.lamps_t2, shownResource(main.findViewById(R.id.iviewTxLamps)));
        assertEquals("TX: sending             ", ((TextView) main.findViewById(R.id.tvTxProgressWindow)).getText().toString());

        byte[] afc = field(main, "AfcState");
        // The frequency is stored little-endian in bytes 4 and 5; the handler toasts it and stores
        // it in three preference values.
        afc[4] = (byte) (1850 & 0xFF);
        afc[5] = (byte) (1850 >> 8);
        main.onAfcState();
        assertEquals(main.getString(R.string.new_rx_freq) + ": 1850 Hz", ShadowToast.getTextOfLatestToast());
        android.content.SharedPreferences sp = main.getSharedPreferences("hfp_ext_set", Context.MODE_PRIVATE);
        assertEquals(14, sp.getInt("i_rxfreq100", 0));
        assertEquals(5, sp.getInt("i_rxfreq10", 0));
        assertEquals(0, sp.getInt("i_rxfreq1", -1));

        main.onWfUpdated();
        ImageView wf = main.findViewById(R.id.iviewWaterFall);
        // The waterfall bitmap is as wide as its view.
        assertEquals(wf.getWidth(), ((android.graphics.drawable.BitmapDrawable) wf.getDrawable()).getBitmap().getWidth());

        // a message saved by the engine shows in the list
        writeFile(new File(outputDir(), "2026-12-12.MSG"), "120000-RO-P.TXT", "5>1234 :\r\nhi");
        main.onMessageSaved();
        assertEquals(2, ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount());

        main.onExitCmd();
        assertTrue(main.isFinishing());
    }
}
