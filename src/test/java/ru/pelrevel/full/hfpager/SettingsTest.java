/*
 * Robolectric tests of the four settings screens. Each test opens a screen from the main menu, as
 * a user would, and sets its spinners, checkboxes and text fields. It then presses apply and
 * checks the values written to the hfp_ext_set, hfpager_settings and extid_settings preference
 * files. A fresh instance of the screen must show those values again. GpsService.needReboot is a
 * static flag, so tests clear it before applying to see whether the apply sets it.
 */
package ru.pelrevel.full.hfpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.pelrevel.full.hfpager.AppTestSupport.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(AppTestSupport.Runner.class)
@Config(shadows = AppTestSupport.Activated.class, instrumentedPackages = "ru.pelrevel.full.hfpager.HfpUtils")
public class SettingsTest {

    @After
    public void pauseMain() {
        // Pauses the main screen that open starts, so no resumed activity carries into the next
        // test.
        pauseStarted();
    }

    /** Opens a settings screen from the main screen's menu, as the user does. */
    private static <T extends Activity> T open(int menuItem, Class<T> screen) throws Exception {
        MainActivity main = startMain();
        Shadows.shadowOf(main).clickMenuItem(menuItem);
        // The main screen is paused before the new one starts, as in real navigation.
        pauseStarted();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        // The chosen menu item must lead to exactly the expected screen class.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Built from the started intent itself, so any extras the main screen passes arrive.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static <T extends Activity> T reopen(Class<T> screen) {
        // Built with a default intent, so whatever the screen shows can only come from saved
        // preferences.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static SharedPreferences prefs(String name) {
        // The same private preference files the screens write, read back through the test
        // application.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
    }

    private static int selected(Activity a, int id) {
        return ((Spinner) a.findViewById(id)).getSelectedItemPosition();
    }

    private static void check(Activity a, int id, boolean on) {
        ((CheckBox) a.findViewById(id)).setChecked(on);
    }

    private static boolean checked(Activity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    @Test
    public void radioSettingsAreSavedAndShown() throws Exception {
        SettingsActivity s = open(R.id.action_settings, SettingsActivity.class);
        assertEquals("1234", text(s, R.id.tvMyCallsign1));
        // The counter is read before applying; an apply must raise it by exactly one. A missing
        // key counts as 1.
        int counter = prefs("hfp_ext_set").getInt("ch_counter", 1);
        // Cleared first, since a previous test may have left the static flag set.
        GpsService.needReboot = false;
        select(s, R.id.spinnerSpeed2, 2);
        select(s, R.id.spinnerTxFreq, 3);
        select(s, R.id.spinnerRxFreq100, 14);
        select(s, R.id.spinnerRxFreq10, 5);
        select(s, R.id.spinnerRxFreq1, 7);
        // Volume position 4 is saved as a_volume 5, one above the position, yet reopening selects
        // 4 again.
        select(s, R.id.spinnerAvolume, 4);
        select(s, R.id.spinnerWfPreamp, 6);
        check(s, R.id.checkBoxScreenOn, true);
        check(s, R.id.checkBoxLsb, true);
        // Only RX4 is turned off; enable_rx16 is left alone and still reads 1.
        check(s, R.id.cbEnableRX4, false);
        s.findViewById(R.id.setApplyButton).performClick();
        assertTrue(s.isFinishing());

        SharedPreferences ext = prefs("hfp_ext_set");
        assertEquals(2, ext.getInt("i_speed2", -1));
        assertEquals(3, ext.getInt("i_txfreq", -1));
        assertEquals(14, ext.getInt("i_rxfreq100", -1));
        assertEquals(5, ext.getInt("i_rxfreq10", -1));
        assertEquals(7, ext.getInt("i_rxfreq1", -1));
        assertEquals(6, ext.getInt("i_wf_preamp", -1));
        // Checkboxes are saved as ints: 1 checked, 0 unchecked.
        assertEquals(1, ext.getInt("use_lsb", -1));
        assertEquals(0, ext.getInt("enable_rx4", -1));
        assertEquals(1, ext.getInt("enable_rx16", -1));
        assertEquals(counter + 1, ext.getInt("ch_counter", -1));
        assertEquals(1, prefs("hfpager_settings").getInt("keep_screen", -1));
        assertEquals(5, prefs("hfpager_settings").getInt("a_volume", -1));
        // These radio changes must set the restart flag.
        assertTrue(GpsService.needReboot);

        s = reopen(SettingsActivity.class);
        assertEquals(2, selected(s, R.id.spinnerSpeed2));
        assertEquals(3, selected(s, R.id.spinnerTxFreq));
        assertEquals(14, selected(s, R.id.spinnerRxFreq100));
        assertEquals(5, selected(s, R.id.spinnerRxFreq10));
        assertEquals(7, selected(s, R.id.spinnerRxFreq1));
        assertEquals(4, selected(s, R.id.spinnerAvolume));
        assertEquals(6, selected(s, R.id.spinnerWfPreamp));
        assertTrue(checked(s, R.id.checkBoxScreenOn));
        assertTrue(checked(s, R.id.checkBoxLsb));
        assertFalse(checked(s, R.id.cbEnableRX4));
    }

    @Test
    public void beaconSettingsAreSavedAndShown() throws Exception {
        BeaconSettingsActivity b = open(R.id.action_beacon_settings, BeaconSettingsActivity.class);
        // 70000 is above 65535 and is saved as 65535; the message's surrounding spaces are
        // trimmed.
        type(b, R.id.etBeaconTo, "70000");
        type(b, R.id.etBeaconMessage, "  hello beacon ");
        type(b, R.id.etCwIdMessage, "de TEST");
        select(b, R.id.spinnerBeaconPeriod, 3);
        check(b, R.id.checkBoxUseGps, false);
        check(b, R.id.checkBoxUseCwId, true);
        check(b, R.id.cbResetBeaconOnTx, false);
        b.findViewById(R.id.setBeaconApplyButton).performClick();
        assertTrue(b.isFinishing());

        assertEquals("hello beacon", prefs("hfpager_settings").getString("beacon_message", ""));
        assertEquals("de TEST", prefs("hfpager_settings").getString("cw_id_message", ""));
        assertEquals(1, prefs("hfpager_settings").getInt("use_cw_id", -1));
        assertEquals(65535, prefs("hfp_ext_set").getInt("bea_icall", -1));
        assertEquals(3, prefs("hfp_ext_set").getInt("i_bea_period", -1));
        assertEquals(0, prefs("hfp_ext_set").getInt("reset_on_tx", -1));
        // Apply also writes the trimmed message as a WINDOWS-1251 file under for_beacon.
        File body = new File(b.getFilesDir(), "for_beacon/beacon_body.txt");
        assertEquals("hello beacon", new String(Files.readAllBytes(body.toPath()), "WINDOWS-1251"));

        b = reopen(BeaconSettingsActivity.class);
        assertEquals("65535", text(b, R.id.etBeaconTo));
        assertEquals("hello beacon", text(b, R.id.etBeaconMessage));
        assertEquals(3, selected(b, R.id.spinnerBeaconPeriod));
        assertTrue(checked(b, R.id.checkBoxUseCwId));
        assertFalse(checked(b, R.id.cbResetBeaconOnTx));

        // a GPS beacon period turns GPS on and asks for the location permission first
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With location denied, period position 7 turns GPS on and saves use_gps 1, but the screen
        // stays open and shows an explanation dialog.
        select(b, R.id.spinnerBeaconPeriod, 7);
        b.findViewById(R.id.setBeaconApplyButton).performClick();
        assertEquals(1, prefs("hfpager_settings").getInt("use_gps", -1));
        assertFalse(b.isFinishing());
        AlertDialog ask = latestDialog();
        // Only the dialog's positive button requests the permission, after which the screen
        // finishes.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                Shadows.shadowOf(b).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(b.isFinishing());
    }

    @Test
    public void externalIdSettingsAreSavedAndShown() throws Exception {
        ExtIdSettingsActivity e = open(R.id.action_extid_settings, ExtIdSettingsActivity.class);
        // Here "ab1-cd" is saved as "AB1", 120 as SSID 0 and 150 as timeout 99, as the asserts
        // below show.
        type(e, R.id.etExtIdCall, "ab1-cd");
        type(e, R.id.etExtIdSsid, "120");
        type(e, R.id.etExtIdTimeout, "150");
        check(e, R.id.cbExtIdOnBeacon, true);
        check(e, R.id.cbExtIdOnTimer, false);
        e.findViewById(R.id.buttonExtIdOk).performClick();
        assertTrue(e.isFinishing());

        SharedPreferences p = prefs("extid_settings");
        assertEquals("AB1", p.getString("extid_call", ""));
        assertEquals(0, p.getInt("extid_ssid", -1));
        assertEquals(99, p.getInt("extid_timeout", -1));
        // Checkboxes are again saved as ints, 1 on and 0 off.
        assertEquals(1, p.getInt("extid_on_beacon", -1));
        assertEquals(0, p.getInt("extid_on_timer", -1));

        e = reopen(ExtIdSettingsActivity.class);
        assertEquals("AB1", text(e, R.id.etExtIdCall));
        // The reopened screen shows the saved values, not the ones typed.
        assertEquals("0", text(e, R.id.etExtIdSsid));
        assertEquals("99", text(e, R.id.etExtIdTimeout));
        assertTrue(checked(e, R.id.cbExtIdOnBeacon));
    }

    @Test
    public void extendedSettingsAreSavedAndAskForARestart() throws Exception {
        ExtendedSettingsActivity x = open(R.id.action_extended_settings, ExtendedSettingsActivity.class);
        // Cleared so the assert below proves this apply set the flag.
        GpsService.needReboot = false;
        select(x, R.id.spinAudioMode, 2);
        select(x, R.id.spinVolumeControl, 1);
        check(x, R.id.cbRestartRecEngine, true);
        x.findViewById(R.id.extSetApplyButton).performClick();
        assertTrue(x.isFinishing());
        assertTrue(GpsService.needReboot);

        SharedPreferences p = prefs("hfpager_settings");
        assertEquals(2, p.getInt("index_audio_mode", -1));
        assertEquals(1, p.getInt("index_volume_control", -1));
        // The checkbox is saved as 1 in the same hfpager_settings file as the spinners.
        assertEquals(1, p.getInt("i_rec_restart", -1));

        x = reopen(ExtendedSettingsActivity.class);
        assertEquals(2, selected(x, R.id.spinAudioMode));
        assertEquals(1, selected(x, R.id.spinVolumeControl));
        assertTrue(checked(x, R.id.cbRestartRecEngine));
    }
}
