/*
 * Robolectric tests of GpsService, with activation stubbed to callsign MY_CALL. One test feeds a
 * location fix and checks the foreground notification, the position datagram read by EngineSocket,
 * and the coordinates added by the compose dialog and saved in the message file. The other calls
 * the private smsSend by reflection to check the SMS gate setting and the result receiver's
 * lifetime. The After method stops started screens, destroys the service and clears the static
 * fix.
 */
package ru.pelrevel.full.hfpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.pelrevel.full.hfpager.AppTestSupport.*;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.internal.telephony.ISms;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(AppTestSupport.Runner.class)
@Config(shadows = AppTestSupport.Activated.class, instrumentedPackages = "ru.pelrevel.full.hfpager.HfpUtils")
public class GpsServiceTest {

    private ServiceController<GpsService> controller;

    @After
    public void stopAndForgetTheFix() throws Exception {
        pauseStarted();
        controller.destroy();
        Field last = GpsService.class.getDeclaredField("lastLocation");
        last.setAccessible(true);
        // lastLocation is static, so it is cleared to start the next test without a fix.
        last.set(null, null);
    }

    @Test
    public void aFixUpdatesTheNotificationTellsTheEngineAndGoesIntoMessages() throws Exception {
        // the main screen starts the service
        MainActivity main = startMain();
        Intent start = Shadows.shadowOf(main).getNextStartedService();
        assertEquals(GpsService.class.getName(), start.getComponent().getClassName());
        // The service is built from the intent the main screen actually started.
        controller = Robolectric.buildService(GpsService.class, start).create();
        GpsService service = controller.get();
        // The socket must be bound before the fix arrives, or the datagram would find no receiver.
        EngineSocket engine = new EngineSocket();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7558);
        fix.setLongitude(37.6173);
        fix.setAccuracy(5f);
        fix.setSpeed(10f);
        fix.setTime(System.currentTimeMillis());
        service.onLocationChanged(fix);

        Notification note = Shadows.shadowOf(service).getLastForegroundNotification();
        // The title carries the accuracy 5.0, and the text carries latitude and longitude to six
        // places and the speed: 10 m/s * 3.6 = 36.0 km/h.
        assertEquals("S:0/0  Ac:5.0 ", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("55.755800  37.617300  36.0km/h", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon1, note.getSmallIcon().getResId());
        String sent = engine.received();
        // Time in seconds, coordinates to ten places, and a trailing zero byte; the fix has no
        // course or altitude set and carries 0.000 and -9999.9.
        assertTrue(sent, sent.startsWith("b'ru.pelrevel.hfpager.cmd.position,time=" + fix.getTime() / 1000
                + ",lat=55.7558000000,lon=37.6173000000,course=0.000,speed=10.000,alt=-9999.9,acc=5.0\\x00'"));

        // with the fix, the compose dialog adds the coordinates and the GPS code
        main.findViewById(R.id.buttonSendMessage).performClick();
        AlertDialog dlg = latestDialog();
        ((EditText) dlg.findViewById(R.id.etCorrCallsign)).setText("5");
        EditText text = dlg.findViewById(R.id.etTxMessage);
        text.setText("here");
        dlg.findViewById(R.id.buttonAddGps1).performClick();
        // The button prepends =x and the coordinates to five places to the text.
        assertEquals("=x55.75580,37.61730,here", text.getText().toString());
        text.setText("here");
        CheckBox addGps = dlg.findViewById(R.id.cbAddGps);
        // The checkbox is enabled only because a fix is already held.
        assertTrue(addGps.isEnabled());
        addGps.setChecked(true);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        File day = new File(outputDir(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".MSG");
        String msg = new String(Files.readAllBytes(day.listFiles()[0].toPath()), "WINDOWS-1251");
        // The file begins with MY_CALL>5, the text, then a coded record that TGps64 decodes back
        // to the callsign and fix.
        assertTrue(msg, msg.startsWith("1234>5 :\r\nhere\r\n#("));
        TGpsPosition pos = new TGpsPosition();
        assertTrue(new TGps64().DecodeFirstRecord(msg, pos) > 0);
        assertEquals(MY_CALL, pos.Id);
        assertEquals(55.7558, pos.Lat, 1e-5);
        assertEquals(37.6173, pos.Lon, 1e-5);
    }

    @Test
    public void theEngineSmsCommandSendsOnlyThroughTheGateSetting() throws Exception {
        controller = Robolectric.buildService(GpsService.class).create();
        GpsService service = controller.get();
        // the receive loop hands a datagram "sms<phone>|<text>" to smsSend
        Method smsSend = GpsService.class.getDeclaredMethod("smsSend", String.class);
        smsSend.setAccessible(true);
        ShadowSmsManager sms = Shadows.shadowOf(SmsManager.getDefault());
        Intent sent = new Intent("SMS_SENT");

        // the main screen keeps the gate off: nothing is sent
        assertEquals(-4, smsSend.invoke(service, "+79001234567|hello"));
        assertNull(sms.getLastSentMultipartTextMessageParams());

        service.getSharedPreferences(MainActivity.HFP_PREFERENCES, Context.MODE_PRIVATE).edit().putInt("i_smsgate", 1).commit();
        // the phone's SMS service, answering with its defaults
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        assertEquals(0, smsSend.invoke(service, "+79001234567|hello"));
        assertEquals(0, smsSend.invoke(service, "+79007654321|again"));
        // Both sends return 0, and the last recorded send is the second number.
        assertEquals("+79007654321", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // one receiver for the results of all of them, gone with the service; the loop is told to stop
        assertEquals(1, Shadows.shadowOf(service.getApplication()).getReceiversForIntent(sent).size());
        controller.destroy();
        assertEquals(0, Shadows.shadowOf(service.getApplication()).getReceiversForIntent(sent).size());
        assertTrue(GpsService.threadStop);
    }
}
