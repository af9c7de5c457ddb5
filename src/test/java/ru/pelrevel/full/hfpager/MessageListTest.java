/*
 * Robolectric tests that drive the main screen's message list end to end. Each test writes
 * message, GPS or ID files into the output directory, starts MainActivity through the
 * AppTestSupport helpers, then works the list, its dialogs and menus. It checks both the rows
 * shown and the files left on disk. The private helpers read rows, locate today's folder, decode
 * files as WINDOWS-1251, simulate a long press and a pick from the dialog it opens, and unwrap
 * shared text. Several tests rotate the activity while a dialog is up, so the re-created dialog
 * must keep its input and still act.
 */
package ru.pelrevel.full.hfpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.pelrevel.full.hfpager.AppTestSupport.*;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(AppTestSupport.Runner.class)
@Config(shadows = AppTestSupport.Activated.class, instrumentedPackages = "ru.pelrevel.full.hfpager.HfpUtils")
public class MessageListTest {

    @After
    public void pauseMain() {
        // Runs after every test so an activity started by startMain does not stay resumed into the
        // next test.
        pauseStarted();
    }

    /**
     * Positions index one flat list in which folders and the files of an opened folder sit
     * together, so row 1 is the first file when row 0 is an opened folder.
     */
    private static Item row(ListView list, int position) {
        return (Item) list.getAdapter().getItem(position);
    }

    private static File today() {
        // For example, 2026-12-10.MSG; it only matches the compose tests' output while the date
        // does not change during the test.
        return new File(outputDir(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".MSG");
    }

    private static String read(File f) throws Exception {
        // Message files are compared as WINDOWS-1251 text, the same charset used when reading them
        // back through the content provider.
        return new String(Files.readAllBytes(f.toPath()), "WINDOWS-1251");
    }

    private static AlertDialog longPress(ListView list, int position) {
        // The listener is called directly with a null view and id equal to position; the menu or
        // confirmation it opens is taken as the latest dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        return latestDialog();
    }

    private static AlertDialog longPressAndPick(ListView list, int position, int item) {
        AlertDialog dlg = longPress(list, position);
        Shadows.shadowOf(dlg).clickOnItem(item);
        // Idling lets posted work, such as deleting a file or starting an activity, finish before
        // the caller asserts.
        idle();
        return dlg;
    }

    private static String sharedText(MainActivity main) {
        // The app starts a chooser that wraps the real ACTION_SEND in EXTRA_INTENT; taking the
        // next started activity consumes it, so each share can be read only once.
        Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void foldersShowWithTitlesAndIconsAndTheNewestOpens() throws Exception {
        File msgDir = new File(outputDir(), "2026-12-10.MSG");
        // The name's first six digits give the time shown, 101500 → 10:15:00; the middle parts
        // pick the status text and icon checked below.
        writeFile(msgDir, "101500-Sw-00-wait.TXT", "1234>5 :\r\nhello");
        writeFile(msgDir, "101600-S2-1P-sent.TXT", "1234>5 :\r\nsecond");
        File gpsDir = new File(outputDir(), "2026-12-11.GPS");
        // A GPS mark carries its coordinates in the file name and lives in a .GPS folder, which
        // gets its own folder and file icons.
        writeFile(gpsDir, "093000_gps_55.75580_37.61730_5_0_0_1234_gps_.TXT", "mark");

        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.listView);

        // two folders, the newest one opened with its file under it
        assertEquals(3, list.getAdapter().getCount());
        // Folder titles turn yyyy-MM-dd into dd.MM.yyyy and append the file count: two files give
        // "(2)".
        assertEquals("10.12.2026 (2)", row(list, 0).getTitle());
        assertEquals(R.drawable.folder, row(list, 0).getIconResource());
        assertEquals("11.12.2026 (1)", row(list, 1).getTitle());
        assertEquals(R.drawable.folder_gps, row(list, 1).getIconResource());
        assertEquals(R.drawable.file_gps, row(list, 2).getIconResource());

        // a tap opens the first folder, another closes it
        list.performItemClick(null, 0, 0);
        // Opening the first folder inserts its two files after it: 2 folders + 1 + 2 files = 5
        // rows.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("10:15:00  (0)\r\n1234>5 :\r\nhello", row(list, 1).getTitle());
        assertEquals(R.drawable.file, row(list, 1).getIconResource());
        // The -S2-1P- part of this name shows as "(2,OK)" with the file_ok icon, where the -Sw-00-
        // file above shows "(0)" and the plain file icon.
        assertEquals("10:16:00  (2,OK)\r\n1234>5 :\r\nsecond", row(list, 2).getTitle());
        assertEquals(R.drawable.file_ok, row(list, 2).getIconResource());
        list.performItemClick(null, 0, 0);
        assertEquals(3, list.getAdapter().getCount());
        // Tapping folders only toggles them; it never leaves the screen.
        assertFalse(main.isFinishing());
    }

    @Test
    public void composeOkWritesTheMessageAndItsPointer() throws Exception {
        // The controller is kept so the test can rotate the activity later.
        ActivityController<MainActivity> c = startMain(null);
        c.get().findViewById(R.id.buttonSendMessage).performClick();
        AlertDialog dlg = latestDialog();
        ((EditText) dlg.findViewById(R.id.etCorrCallsign)).setText("5");
        EditText text = dlg.findViewById(R.id.etTxMessage);
        text.setText("hello");
        ((Button) dlg.findViewById(R.id.buttonKeyb1)).performClick();
        assertEquals(">hello", text.getText().toString());
        ((CheckBox) dlg.findViewById(R.id.checkBoxResend)).setChecked(true);
        // a rotation re-creates the dialog with what was entered
        MainActivity main = rotate(c);
        dlg = latestDialog();
        assertEquals(">hello", ((EditText) dlg.findViewById(R.id.etTxMessage)).getText().toString());
        // The positive button of the re-created dialog sends, proving the rotation kept both the
        // text and the checkbox.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        File[] sent = today().listFiles();
        assertEquals(1, sent.length);
        // Exactly one file is written, named by time and status; its body is the header line,
        // CRLF, then the text.
        assertTrue(sent[0].getName().matches("\\d{6}-Sw-30-wait\\.TXT"));
        assertEquals("1234>5 :\r\n>hello", read(sent[0]));
        // Besides the message, a pointer file in to_send holds the message's path relative to the
        // output directory, "folder/file".
        File[] pointers = new File(main.getFilesDir(), "to_send").listFiles();
        assertEquals(1, pointers.length);
        assertTrue(pointers[0].getName().matches("tosendp_\\d+\\.txt"));
        assertEquals(today().getName() + "/" + sent[0].getName(), read(pointers[0]));
        // the list shows the new file under today's folder
        ListView list = main.findViewById(R.id.listView);
        // Today's folder is opened with the new file under it: 1 folder + 1 file.
        assertEquals(2, list.getAdapter().getCount());

        // an empty text sends nothing
        main.OnMsgEntered(0, 0, 0, 0, "5", "");
        assertEquals(1, today().listFiles().length);
    }

    @Test
    public void sharedTextWithAnIndexIsSentAtOnce() throws Exception {
        // EXTRA_INDEX 77 is used as the recipient, so no dialog is needed; the subject's flags
        // give the -Sw-20- name.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "from another app")
                .putExtra(Intent.EXTRA_INDEX, 77)
                .putExtra(Intent.EXTRA_SUBJECT, "Flags:1,0");
        MainActivity main = startMain(share).get();
        File[] sent = today().listFiles();
        assertEquals(1, sent.length);
        assertTrue(sent[0].getName().endsWith("-Sw-20-wait.TXT"));
        assertEquals("1234>77 :\r\nfrom another app", read(sent[0]));
        // After sending at once, the activity finishes and hands control back to the sharing app.
        assertTrue(main.isFinishing());
    }

    @Test
    public void sharedTextWithoutAnIndexOpensTheDialogOnce() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "from another app");
        ActivityController<MainActivity> c = startMain(share);
        EditText text = latestDialog().findViewById(R.id.etTxMessage);
        assertEquals("from another app", text.getText().toString());
        // The dialog count is recorded so a pause/resume can be shown not to open the compose
        // dialog a second time.
        int shown = ShadowDialog.getShownDialogs().size();
        // the screen paused and resumed, as when the dialog's keyboard or another app comes and goes
        c.pause().resume();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /**
     * A received-message name whose last number, 00077, is read as the sender; RulesTest shows
     * atoi giving 77 for "00077-x.TXT".
     */
    private static final String RECEIVED = "101500-RO-AAA-BBB-CCC-DDD-EEE-00077-x.TXT";

    @Test
    public void longPressOnAMessageWithCoordinates() throws Exception {
        // The =x latitude,longitude in the body is what enables the map entries of the long-press
        // menu.
        File msg = writeFile(today(), RECEIVED, "77>1234 :\r\n=x55.75580,37.61730,here");
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.listView);

        AlertDialog dlg = longPress(list, 1);
        // This message menu has 9 entries; the picks below rely on their order: 0 copy, 1 share
        // with a map link, 2 offline map, 5 reply, 7 open, 8 delete.
        assertEquals(9, dlg.getListView().getAdapter().getCount());
        Shadows.shadowOf(dlg).clickOnItem(0);
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(read(msg), clip.getPrimaryClip().getItemAt(0).getText().toString());

        longPressAndPick(list, 1, 1);
        // The shared text ends with a map link built from the body's coordinates.
        assertTrue(sharedText(main).endsWith("http://maps.google.com/?q=55.75580,37.61730 \r\n"));

        // no offline-maps app here: its install prompt shows
        longPressAndPick(list, 1, 2);
        AlertDialog prompt = latestDialog();
        Button pro = prompt.findViewById(R.id.btn_pro);
        // The prompt's button opens the url_pro address as the data of the next activity.
        pro.performClick();
        assertEquals(main.getString(R.string.url_pro),
                Shadows.shadowOf(main).getNextStartedActivity().getDataString());

        longPressAndPick(list, 1, 5);
        assertEquals("77", ((EditText) latestDialog().findViewById(R.id.etCorrCallsign)).getText().toString());

        // open: a viewer gets a content URI that the app's provider serves
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        // Registering a text/plain ACTION_VIEW handler makes the open entry find a viewer, so it
        // starts a chooser wrapping the view intent.
        Shadows.shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter texts = new IntentFilter(Intent.ACTION_VIEW, "text/plain");
        texts.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, texts);
        longPressAndPick(list, 1, 7);
        Intent view = Shadows.shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", view.getData().getScheme());
        // Reading through the content resolver must return the same bytes as the file on disk.
        try (InputStream in = main.getContentResolver().openInputStream(view.getData())) {
            assertEquals(read(msg), new String(in.readAllBytes(), "WINDOWS-1251"));
        }

        longPressAndPick(list, 1, 8);
        assertFalse(msg.exists());
        // After deleting the only file, just the folder row of today's folder remains.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void longPressOnAGpsMark() throws Exception {
        File gpsDir = new File(outputDir(), "2026-12-11.GPS");
        File mark = writeFile(gpsDir, "093000_gps_55.75580_37.61730_5_0_0_1234_gps_.TXT", "mark");
        ActivityController<MainActivity> c = startMain(null);
        MainActivity main = c.get();
        ListView list = main.findViewById(R.id.listView);

        AlertDialog dlg = longPress(list, 1);
        // A GPS mark's menu has 6 entries; entry 5 shares, entry 2 shows the offline-map prompt
        // and entry 1 deletes, as used below.
        assertEquals(6, dlg.getListView().getAdapter().getCount());
        Shadows.shadowOf(dlg).clickOnItem(5);
        idle();
        String text = sharedText(main);
        // Date and time come from the folder and the name: 2026-12-11 with 093000 gives
        // "11.12.2026 09:30.00", followed by the body.
        assertTrue(text.startsWith("11.12.2026 09:30.00\r\nmark"));
        assertTrue(text.contains("http://maps.google.com/?q=55.75580,37.61730"));

        longPressAndPick(list, 1, 2);
        assertTrue(latestDialog().findViewById(R.id.btn_pro) != null);

        // the dialog re-created by a rotation still deletes the file
        longPress(list, 1);
        rotate(c);
        // Picking entry 1 in the dialog rebuilt by the rotation must still delete the file that
        // was long-pressed before it.
        Shadows.shadowOf(latestDialog()).clickOnItem(1);
        idle();
        assertFalse(mark.exists());
    }

    @Test
    public void longPressOnAFolderDeletesItAfterConfirming() throws Exception {
        File old = new File(outputDir(), "2026-12-01.MSG");
        // Two folders of different kinds; only the newest, the .BEA one, opens at start, giving 2
        // folders + 1 file.
        writeFile(old, "101500-Sw-00-wait.TXT", "1234>5 :\r\nold");
        writeFile(new File(outputDir(), "2026-12-02.BEA"), "101500-BO-00.TXT", "beacon");
        ActivityController<MainActivity> c = startMain(null);
        ListView list = c.get().findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());

        AlertDialog dlg = longPress(list, 0);
        // A folder's long press asks for confirmation; the negative button leaves the folder on
        // disk.
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(old.exists());

        // confirmed in the dialog that a rotation re-created
        longPress(list, 0);
        // The rotation returns a new activity, so the list must be looked up again; the old view
        // no longer changes.
        list = rotate(c).findViewById(R.id.listView);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(old.exists());
        // Left are the .BEA folder and its opened file, which has moved up to row 0.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("02.12.2026 (1)", row(list, 0).getTitle());
    }

    private static byte[] extIdPacket(int icall, String call, int ssid) {
        // Builds a 12-byte ID packet: byte 0 is zero, bytes 1–2 the id low byte first (777 → 0x09,
        // 0x03), bytes 3–8 the callsign, byte 9 the SSID, and bytes 10–11 the CRC of bytes 0–9,
        // high byte first.
        String table = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        byte[] p = new byte[12];
        p[1] = (byte) icall;
        p[2] = (byte) (icall >> 8);
        long bits = 0;
        for (int i = 0; i < 8; i++)
            bits = (bits << 6) | (i < call.length() ? table.indexOf(call.charAt(i)) : 0);
        for (int i = 0; i < 6; i++)
            p[3 + i] = (byte) (bits >> (40 - 8 * i));
        p[9] = (byte) ssid;
        // The CRC starts from 0xFFFF, the same start RulesTest uses for its CRC check.
        int crc = 0xFFFF;
        for (int i = 0; i < 10; i++)
            crc = HfpUtils.crc16ccit(p[i], crc);
        p[10] = (byte) (crc >> 8);
        p[11] = (byte) crc;
        return p;
    }

    @Test
    public void callsignsFromIdFilesGoIntoTheHeader() throws Exception {
        File ids = new File(outputDir(), "00EXT_ID.DIR");
        // ID files sit in 00EXT_ID.DIR, each named by the five-digit id it describes.
        writeFile(ids, "id00777.bin", extIdPacket(777, "AB1CD", 5));
        writeFile(ids, "id01234.bin", extIdPacket(1234, "XY9Z", 0));
        MainActivity main = startMain();
        main.OnMsgEntered(0, 0, 0, 0, "777", "hi");
        // Both ends gain their callsign from the ID files; an SSID of 5 adds "-5", while SSID 0
        // adds nothing.
        assertEquals("1234[XY9Z]>777[AB1CD-5] :\r\nhi", read(today().listFiles()[0]));

        // a packet whose CRC does not check gives no callsign
        byte[] bad = extIdPacket(777, "AB1CD", 5);
        // Flipping one bit in the callsign bytes breaks the CRC, so ExtIdGetCall gives "" for 777,
        // while 1234 still reads.
        bad[5] ^= 1;
        writeFile(ids, "id00777.bin", bad);
        assertEquals("", MainActivity.ExtIdGetCall(777));
        assertEquals("[XY9Z]", MainActivity.ExtIdGetCall(1234));
    }
}
