/*
 * Keeps a foreground service alive that optionally tracks GPS, relays datagrams from a local
 * socket and supervises a native library run. onCreate reads settings, binds a datagram
 * LocalSocket, registers the location and GPS status listeners when GPS use is on, checks the
 * package signature and starts GpsServiceLoop. onHandleIntent only parks the worker thread until
 * threadStop is set. GpsServiceLoop polls the socket every 100 ms and turns "MR", "TXSTATE=" and
 * "sms" datagrams into alert notifications, PTT broadcasts and SMS sends, and it refreshes the
 * status notification. It also starts NativeStart, and when that thread finishes it sets
 * threadStop, which stops everything. Static fields carry counters and GPS state between the
 * location callbacks, the loop thread and other classes.
 */
package ru.pelrevel.full.hfpager;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.SmsManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

/**
 * An IntentService stops itself once onHandleIntent returns, so that method blocks to keep the
 * service up. Location callbacks arrive on the main looper because onCreate registers them there.
 */
public class GpsService extends IntentService implements LocationListener
{
	public final static String LOGTAG = "hfpagerGpsService";
	public final static String WAKE_TAG = "hfpager:0x5B3EC5A7";
	public final static String NOTETAG = "HFpager Gps Service";
	/**
	 * Id of the status notification; the message alert is posted as NOTIFNUM + 100 so the two can
	 * coexist and be cancelled separately.
	 */
	public final static int NOTIFNUM=1530840487; // 0x5B3EC5A7;
	/**
	 * Counts half-second ticks since the last position command. It starts at its cap of 999999 so
	 * the first fix after start is sent at once; later fixes are sent only once it reaches 20,
	 * about ten seconds.
	 */
	private static int noSendCounter = 999999;

	private LocationManager locationManager = null;

	/**
	 * Counts half-second ticks since the last fix: onLocationChanged resets it to 0, and the loop
	 * raises it up to a cap of 999999.
	 */
	public static volatile int idleCounter = 0;
	/**
	 * Toggles between 0 and 1 on each fix so the status icon alternates between icon1 and icon2.
	 */
	private static int iconCounter = 0;
	/**
	 * Counts fixes and wraps back to 1 after 100000, so it stays positive once a fix has arrived.
	 */
	public static volatile int locationCounter = 0;
	public static volatile boolean threadStop = false;
	public static volatile boolean guiActived = false;
	public static boolean gpsEnabled = false;
	public static int usedSats = 0;
	public static int allSats = 0;
	private static boolean useGps = false;
	/**
	 * Set to 1 on GPS_EVENT_STARTED and 0 on GPS_EVENT_STOPPED; the loop treats only 0 as stopped,
	 * so -1 and 1 both show satellite counts.
	 */
	public static int gpsStarted = -1; // undefined state
	/**
	 * Stays -1 until GPS_EVENT_FIRST_FIX stores the value reported by getTimeToFirstFix.
	 */
	public static int timeToFirstFix = -1; // totally undefined
	/**
	 * Raised every half second by the loop and masked with 0x7FFFFFFF so it never goes negative
	 * after overflow.
	 */
	public static int halfSecCounter = 0;
	/**
	 * Written by the location callback on the main thread and read by getLastLocation from other
	 * threads, hence volatile.
	 */
	private static volatile Location lastLocation = null;
	private static GpsStatus.Listener gpsStatusListener = null;
	public static boolean isRunning = false;
	/**
	 * Set to true by checkAppSignature on a mismatch or an exception; this class never sets it
	 * back to false.
	 */
	public static boolean needReboot = false;
	//
	String noteStr3 = "";

	//
	private LocalSocket ls_data = null;
	//
	private Context myContext = null;
	//
	private static int iAudioMode = 0;
	//
	private static PowerManager.WakeLock wakeLock =null;
	//
	private Handler mHandler = new Handler();
	// the SMS result receivers, registered once
	private BroadcastReceiver smsSentReceiver = null;
	/**
	 * Both receivers are created lazily by the first sendSMS call and unregistered in onDestroy.
	 */
	private BroadcastReceiver smsDeliveredReceiver = null;

	private static String PTT_ACTION= "ru.pelrevel.hfpager.PTT";

	public GpsService()
	{
		super("GpsService");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.i(LOGTAG, "onCreate, init GPS stuff");
		// Static fields outlive a previous instance in the same process, so the stop flag and
		// running flag are reset here.
		threadStop = false;
		isRunning = true;
		//
		myContext = this;
		//
		readSettings();
		//
		try
		{
			// Any failure to create or bind leaves ls_data null, which the check below turns into
			// an early stop.
			ls_data = new LocalSocket(LocalSocket.SOCKET_DGRAM);
			LocalSocketAddress localAddr = new LocalSocketAddress(MainActivity.GPS_IN_SOCKET);
			ls_data.bind(localAddr);
		}
		catch (IOException ei)
		{
			ls_data = null;
		}
		catch (Exception e)
		{
			ls_data = null;
		}
		catch (Throwable t)
		{
			ls_data = null;
		}
		// check for normal operation
		if (ls_data == null)
		{
			// let onHandleIntent return at once
			threadStop = true;
			// Returning here skips GPS setup and the loop thread, so no notification is posted and
			// no native code is started.
			return;
		}
		//
		gpsEnabled = false;
		// Drops any location kept from an earlier instance so getLastLocation cannot report stale
		// data.
		lastLocation = null;
		//
		if (useGps)
		{
			// initialize gps part
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// With minimum time 0 and minimum distance 0, every fix the provider produces reaches
			// onLocationChanged.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			//
			gpsStatusListener = new GpsStatus.Listener()
				{
					public void onGpsStatusChanged(int event)
					{
						// Passing null makes the manager allocate a fresh GpsStatus for each
						// event.
						GpsStatus status = locationManager.getGpsStatus(null);
						switch (event)
						{
						case GpsStatus.GPS_EVENT_STARTED:
								Log.i(LOGTAG, "GPS_EVENT_STARTED ");
								gpsStarted = 1;
								break;
						case GpsStatus.GPS_EVENT_FIRST_FIX:
								Log.i(LOGTAG, "EVENT_FIRST_FIX ");
								timeToFirstFix = status.getTimeToFirstFix();
								break;
						case GpsStatus.GPS_EVENT_STOPPED:
									Log.i(LOGTAG, "GPS_EVENT_STOPPED ");
									gpsStarted = 0;
									break;
						case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
									if (true)
									{
										int satsUser = 0;
										int satsAll = 0;
										// Every listed satellite counts toward allSats, and only
										// those used in the fix count toward usedSats; for
										// example, 9 visible with 6 in the fix gives "6/9".
										for (GpsSatellite sat : status.getSatellites())
										{
											satsAll++;
											if (sat.usedInFix())
											{
												satsUser++;
											}
										}
										usedSats = satsUser;
										allSats = satsAll;
									}
									break;
						default:
									break;
						}
					}
				};
			//
			locationManager.addGpsStatusListener(gpsStatusListener);
			//
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// This local shadows the static field, and it is copied over only when non-null, so a
			// missing cached fix keeps lastLocation null.
			Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastLocation != null)
			{
				GpsService.lastLocation = lastLocation;
			}
		}
		//
		checkAppSignature(this);
		//
		(new GpsServiceLoop()).start();
	}

	/**
	 * Setting threadStop ends both onHandleIntent and GpsServiceLoop. The loop then sends the exit
	 * command and releases the wake lock on its own thread, possibly after this method returns.
	 */
	@Override
	public void onDestroy()
	{
		// flag to stop thread
		threadStop = true;
		//
		Log.i(LOGTAG, "onDestroy, stop listening to the GPS");
		if (locationManager != null)
		{
			// stop gps back ground polling
			locationManager.removeUpdates(this);
		}
		//
		if (ls_data != null)
		{
			try
			{
				ls_data.close();
			}
			catch (Exception ee)
			{
			}
			ls_data = null;
		}
		//
		if (gpsStatusListener != null)
		{
			if (locationManager != null) locationManager.removeGpsStatusListener(gpsStatusListener);
			gpsStatusListener = null;
		}
		// The receivers exist only if sendSMS ran at least once, so unregistering is guarded by
		// null checks.
		if (smsSentReceiver != null) unregisterReceiver(smsSentReceiver);
		if (smsDeliveredReceiver != null) unregisterReceiver(smsDeliveredReceiver);
		smsSentReceiver = null;
		smsDeliveredReceiver = null;
		// remove notifications
		removeNotification(NOTIFNUM);
		// Also clears the message alert, which was posted under NOTIFNUM + 100.
		removeNotification(NOTIFNUM + 100);
		//
		isRunning = false;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Log.i(LOGTAG, "onHandleIntent");
		// stay here while work
		while (threadStop != true)
		{
		    // The 300 ms poll sets how long the worker thread may linger after threadStop is set.
		    Sleep(300);
		}
	}

	/**
	 * Read settings fron persistent storage
	 */
	private void readSettings()
	{
		// sets
		SharedPreferences settings = getSharedPreferences("hfpager_settings", MODE_PRIVATE);
	    // The setting is stored as an int, and any non-zero value enables GPS.
	    useGps = (0 != settings.getInt("use_gps", 0));
		//
		int n = settings.getInt("index_audio_mode", 0);
		//
		n &= 3;
		// Masking keeps n in the range 0..3, and 3 is folded back to 0; for example, a stored 6
		// gives 2 (MODE_IN_COMMUNICATION), and a stored 7 gives 3, which becomes 0.
		if (n > 2)
			{
				n = 0;
			}
		//
		iAudioMode = 0;
		// Values 0 and 3 leave iAudioMode at 0, which is AudioManager.MODE_NORMAL.
		if (n == 1)
			{
				iAudioMode = AudioManager.MODE_IN_CALL;
			}
		else if (n == 2)
			{
				iAudioMode = AudioManager.MODE_IN_COMMUNICATION;
			}
	}

	public void onLocationChanged(Location location)
	{
		if (location == null) return;
		//
		float accuracy = 0;
		float speed = 0;
		float course = 0;
		double altitude = 0;
		// update ui indicators
		idleCounter = 0; // not idle also
		// Incrementing and then masking with 1 flips iconCounter between 0 and 1 on each fix.
		iconCounter++;
		iconCounter &= 1;
		//
		locationCounter++;
		if (locationCounter > 100000) locationCounter = 1;
		// update all fields
		lastLocation = location;
		//
		accuracy = location.getAccuracy();
		//
		String noteStr1 = String.format((Locale)null, "S:%1$d/%2$d  Ac:%3$.1f ", usedSats, allSats, accuracy);
		// A null Locale applies no localisation, so '.' stays the decimal separator; speed in m/s
		// times 3.6 gives km/h, for example 10 m/s shows as 36.0km/h.
		String noteStr2 = String.format((Locale)null, "%1$.6f  %2$.6f  %3$.1fkm/h",
				                        location.getLatitude(), location.getLongitude(), location.getSpeed() * 3.6);
		//
		noteStr3 = "";
		//
		int iconNum = ((iconCounter != 0) ? R.drawable.icon1 : R.drawable.icon2);
		//
		Notification note = addNotificationGps(NOTIFNUM, iconNum, noteStr1, noteStr2, noteStr3, false);
		// Calling startForeground again with the same id replaces the visible notification with
		// the new fix data.
		startForeground(NOTIFNUM, note);
		// Throttles the position command: noSendCounter rises once per half second in the loop, so
		// with 20 ticks a command goes out at most about every ten seconds.
		if (noSendCounter >= 20)
		{
			noSendCounter = 0;
			if (location.hasSpeed()) speed = location.getSpeed();
			if (location.hasBearing()) course = location.getBearing();
			// Used as a sentinel when the fix has no altitude; speed and course stay 0 when they
			// are absent.
			altitude = -9999.9;
			if (location.hasAltitude()) altitude = location.getAltitude();
			// getTime is in milliseconds and is divided by 1000, so the time field holds whole
			// seconds since the epoch.
			String cmdString = String.format((Locale)null, "ru.pelrevel.hfpager.cmd.position,time=%1$d,lat=%2$.10f,lon=%3$.10f,course=%4$.3f,speed=%5$.3f,alt=%6$.1f,acc=%7$.1f",
					 location.getTime()/1000, location.getLatitude(), location.getLongitude(), course, speed, altitude, accuracy );
			// The command string is handed to NativeLib.sendAsciizToUnixSocket together with
			// MainActivity.REMOTE_SOCKET1.
			NativeLib.sendAsciizToUnixSocket(MainActivity.REMOTE_SOCKET1, cmdString);
		}
	}

	public void onProviderDisabled(String provider)
	{
		Log.i(LOGTAG, "onProviderDisabled: " + provider);
		// locationManager is non-null here, because these callbacks are registered only when
		// useGps set it up in onCreate.
		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public void onProviderEnabled(String provider)
	{
		Log.i(LOGTAG, "onProviderEnabled: " + provider);
		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		Log.i(LOGTAG, "onStatusChanged: " + provider + ": " + status);
		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Reads the shared field twice, 10 ms apart, and returns as soon as both reads match. After
	 * five tries, about 50 ms, it returns whatever is current. The caller is always blocked for at
	 * least 10 ms.
	 */
	public static Location getLastLocation()
	{
		Location prevLocation;
		Location currLocation;
		for(int i = 0; i < 5; i++)
		{
			prevLocation = lastLocation;
			Sleep(10);
			currLocation = lastLocation;
			if (currLocation == prevLocation) return currLocation;
		}
		return lastLocation;
	}

	/**
	 * An interrupt is only printed and swallowed, so the caller just wakes early and carries on.
	 */
	private static void Sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Add a notification to the pool
	 *
 	 * @param id - a number
 	 * @param icon - resource id
 	 * @param message - message string
 	 * @param showNow - also post the notification right away
	 *
 	 * @return the built notification
	 */
	private Notification addNotificationGps(int id, int icon, String title, String message, String subTitle, boolean showNow)
	{
		// Builds the low-importance status notification and recreates its channel on each call; it
		// posts the notification only when showNow is true, and every shown caller passes false
		// and uses startForeground instead.
		Notification res = null;
		String CHANID = MainActivity.PACKAGE_ID + ".chid";
		//
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANID)
			.setSmallIcon(icon)
			.setContentTitle(title)
			.setContentText(message)
			.setOngoing(false)
			.setTicker("HFpager")
			.setSubText(subTitle) // short substring
			.setColorized(false) // no color
			.setOnlyAlertOnce(true)
			.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI)
			.setPriority(NotificationCompat.PRIORITY_DEFAULT)
			.setAutoCancel(false)
			;
		//
		Intent intent1 = new Intent(this, MainActivity.class);

		// Request code 0 with FLAG_UPDATE_CURRENT gives both notification kinds the same
		// PendingIntent for opening MainActivity.
		builder.setContentIntent(PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT));

		//
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		//
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String CHANNEL_NAME = "HFpagerGPS";
			NotificationChannel channel = new NotificationChannel(CHANID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			mNM.createNotificationChannel(channel);
		}
		//
		res = builder.build();
		//
		if (showNow) mNM.notify(id, res);
		//
		return res;
	}

	/**
	 * Add an alert notification to the pool
	 *
 	 * @param id - a number
 	 * @param icon - resource id
 	 * @param message - message string
 	 * @param showNow - also post the notification right away
	 *
 	 * @return the built notification
	 */
	private Notification addNotificationMsg(int id, int icon, String title, String message, String subTitle, boolean showNow)
	{
		Notification res = null;
		// Uses a separate channel id so the alert can have high importance, vibration and lights
		// without affecting the status channel.
		String CHANID = MainActivity.PACKAGE_ID + ".chidm";
		//
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANID)
			.setSmallIcon(icon)
			.setContentTitle(title)
			.setContentText(message)
			.setOngoing(true)
			.setTicker("HFpager Message")
			.setSubText(subTitle) // short substring
			.setColorized(false)
			.setOnlyAlertOnce(false)
			.setVibrate(new long[] {1000, 1000, 1000, 1000, 1000})
			.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI)
			.setLights(0xffff0000, 300, 300) // this for versions < Oreo
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
			.setCategory(Notification.CATEGORY_MESSAGE)
			.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL)
			.setAutoCancel(true)
			;
		//
		Intent intent1 = new Intent(this, MainActivity.class);

		builder.setContentIntent(PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT));

		//
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		//
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String CHANNEL_NAME = "HFpagerMsgs";
			NotificationChannel channel = new NotificationChannel(CHANID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

			AudioAttributes audioAttributes;
			AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
			attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
			// Marks the alert sound as instant communication and as audibility enforced, and
			// attaches these attributes to the channel sound below.
			attrBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT);
			attrBuilder.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);
			audioAttributes = attrBuilder.build();
			//
			channel.enableLights(true);
			channel.enableVibration(true);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			//
			channel.enableLights(true);
			channel.enableVibration(true);
			channel.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
		    channel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
			channel.setLightColor(0xFFFF0000);
			//
			mNM.createNotificationChannel(channel);
		}
		//
		res = builder.build();
		//
		if (showNow) mNM.notify(id, res);
		//
		return res;
	}

	/**
	 * Cancelling an id that is not shown has no effect, so onDestroy can call this
	 * unconditionally.
	 */
	private void removeNotification(int id)
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}

	/**
	 * Hashes each signing certificate with SHA-1 and Base64-encodes it without line wraps. If the
	 * result differs from FirebaseB, FirebaseB is compared again with the Base64 of FirebaseA, and
	 * needReboot is set only when both comparisons fail. Any exception also sets the flag.
	 */
	private void checkAppSignature(Context context)
	{
		String FirebaseB = "F/Bn/XLBGpThSfTrRDlqrqkyNiQ=";
		String FirebaseA = "gdjwgdejwydtewdsajsajgdwopewpie";
		//
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

			for (Signature signature : packageInfo.signatures)
			{
				byte[] signatureBytes = signature.toByteArray();
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.update(signature.toByteArray());
				final String currentSignature = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
				// compare signatures
				String L1 = FirebaseB;
				String L2 = currentSignature;
				if (!L1.equals(L2))
				{
					L2 = Base64.encodeToString(FirebaseA.getBytes(), Base64.NO_WRAP);
					if (!L1.equals(L2))
					{
						needReboot = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.i(LOGTAG,"Signature exception: " + e.toString());
			needReboot = true;
		}
	}

	/**
	 * Expects "phone|text" with the '|' at index 7 to 30, at least one character after it, and the
	 * i_smsgate preference non-zero. For example, "1234567|hello" has '|' at index 7 and length 13
	 * ≥ 9, so it sends "hello" to "1234567". Failures return -1 to -4 without sending anything.
	 */
	private int smsSend(String message)
	{
		int posx = message.indexOf('|');
		if (posx < 7) return -1; // failure position
		if (posx > 30) return -2; // failure position
		// A length below posx + 2 means nothing follows the '|'.
		if (message.length() < posx + 2) return -3; // empty message
		if (getSharedPreferences(MainActivity.HFP_PREFERENCES, MODE_PRIVATE).getInt("i_smsgate", 0) == 0) return -4; // the SMS gate is off
		String phone = message.substring(0, posx);
		String smsMess = message.substring(posx+1);
		//
		sendSMS(phone, smsMess);
		return 0;
	}

	/**
	 * Runs for the life of the service. It posts the first foreground notification, holds a
	 * partial wake lock, sets the audio mode and starts NativeStart, then loops until threadStop
	 * is set.
	 */
	private class GpsServiceLoop extends Thread
	{
		public void run()
		{
			// Reads are capped at 511 bytes, so the last byte of the buffer is never filled by a
			// read.
			byte[] buffer = new byte[512];
			int ssize = 0;
			int delayCounter = 1;
			//
			noteStr3 = "";
			// Posts an initial "Started" notification so the service is in the foreground before
			// any fix arrives.
			Notification note = addNotificationGps(NOTIFNUM, R.drawable.pager48, "", "Started", noteStr3, false);
			startForeground(NOTIFNUM, note);
			//
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The partial wake lock keeps the CPU running while the screen is off; it is released
			// only after the loop exits.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_TAG);
			wakeLock.acquire();
			//
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(iAudioMode);
			//
			(new NativeStart()).start();
			//
			while (threadStop != true)
			{
				// delayCounter starts at 1 and then cycles from 0 to 5, so after the first pass a
				// half-second tick fires every five 100 ms sleeps and leaves delayCounter at 0.
				Sleep(100);
				delayCounter++;
				if (delayCounter > 4)
				{
					delayCounter = 0;
					halfSecCounter++;
					halfSecCounter &= 0x7FFFFFFF;
					//
					if (noSendCounter < 999999) noSendCounter++;
				}
				//
				if (ls_data != null)
				{
					// data received
					try
					{
						// Reads only what available() reports, so the loop never blocks on an
						// empty socket; any exception counts as nothing received.
						ssize = ls_data.getInputStream().available();
						if(ssize > 511) ssize = 511;
						//
						if (ssize > 0)
						{
							ssize = ls_data.getInputStream().read(buffer, 0, ssize);
						}
						else
						{
							ssize = 0;
						}
					}
					catch (Exception e)
					{
						ssize = 0;
					}
				}
				else
				{
					ssize = 0;
				}
				//
				if (ssize > 7) // minimal message length
				{
					buffer[511] = 0;
					// The alert text is taken from byte 2 with length ssize - 3, which drops "MR"
					// and the last byte; for example, 10 bytes received yields bytes 2..8. It is
					// decoded as Windows-1251, and a decode failure shows the "????????"
					// placeholder.
					if ((buffer[0] == 'M') && (buffer[1] == 'R'))
					{
						String alertMessage = "????????";
						try
						{
							alertMessage = new String(buffer, 2, (ssize - 3), "WINDOWS-1251");
						}
						catch (Exception e)
						{
							ssize = 0;
						}
						// The notification is built with showNow false and posted under NOTIFNUM +
						// 100, so it sits beside the status notification instead of replacing it.
						Notification noteA = addNotificationMsg(NOTIFNUM, R.drawable.mail, alertMessage, "", "", false);
						NotificationManagerCompat.from(myContext).notify(NOTIFNUM + 100, noteA);
					}
					else if((buffer[0] == 'T') &&(buffer[1] == 'X') &&(buffer[2] == 'S') &&(buffer[3] == 'T') &&
							(buffer[4] == 'A') &&(buffer[5] == 'T') &&(buffer[6] == 'E') &&(buffer[7] == '=') && (buffer[9] == 0))
					{
						// The value is taken from index 8 and requires a 0 at index 9: '1' means
						// transmit, and any other byte means receive.
						int n = 0; // RX start
						if (buffer[8] == '1') n = 1; // TX start
						Log.i(LOGTAG,"***TXSTART="+n);
						// broadcast the PTT state
						Intent intent = new Intent(PTT_ACTION).putExtra(Intent.EXTRA_INDEX, n);
						// Receivers get the state as an int in Intent.EXTRA_INDEX, either 0 or 1.
						sendBroadcast(intent);
					}
					//
					if((buffer[0] == 's') &&(buffer[1] == 'm') &&(buffer[2] == 's'))
					{
						String message = "??";
						try
						{
							// The text starts after "sms" and has length ssize - 4, dropping the
							// prefix and the last byte. This check runs regardless of the MR and
							// TXSTATE branches above.
							message = new String(buffer, 3, (ssize - 4), "WINDOWS-1251");
						}
						catch (Exception e)
						{

						}
						//
						if (message.length() > 6)
						{
							// This length test is only a quick filter; smsSend applies the full
							// format and gate checks, and its result is ignored here.
							smsSend(message);
						}
					}
				}
				//
				if (delayCounter == 0)
				{
					// Runs once per half-second tick, since delayCounter is 0 only right after a
					// tick.
					if (idleCounter < 999999) idleCounter++;
					// The notification changes only after more than five idle ticks (about three
					// seconds) and then refreshes on even counts, roughly once a second; for
					// example, idleCounter 8 shows "Idle time: 4 s".
					if (idleCounter > 5)
					{
						if ((idleCounter & 1) == 0)
						{
							int imageId = R.drawable.pager48;
							String noteStr2 = String.format("Idle time: %1$d s ", idleCounter / 2);
							String noteStr1 = "";
							//
							if (useGps != true)
							{
								// halfSecCounter / 2 gives the seconds since the loop started.
								noteStr2 = "Runnig " + (halfSecCounter / 2) + " s";
								noteStr1 = "GPS is not used";
							}
							else if (gpsEnabled != true)
							{
								imageId = R.drawable.gpsoff;
								noteStr1 = "Gps Off";
							}
							else if (gpsStarted == 0)
							{
								imageId = R.drawable.gpsoff;
								noteStr1 = "Gps Stopped";
							}
							else
							{
								imageId = R.drawable.icon0;
								noteStr1 = "Sats: " + usedSats + "/" + allSats;
							}
							noteStr3 = "";
							note = addNotificationGps(NOTIFNUM, imageId, noteStr1, noteStr2, noteStr3, false);
							startForeground(NOTIFNUM, note);
						}
					}
				}
			}
			// send shutdown event
			NativeLib.sendAsciizToUnixSocket(MainActivity.REMOTE_SOCKET1, MainActivity.REMOTE_SOCKET_EXIT_CMD);
			// Waits briefly after the exit command before the wake lock is released.
			NativeLib.Sleep(100);
			if (wakeLock != null)
			{
				wakeLock.release();
				wakeLock = null;
			}
		}
	}

	/**
	 * Runs the native library through MicroShell.Exec. Whenever Exec returns or throws, it shows
	 * the outcome in a toast and sets threadStop, which ends GpsServiceLoop and onHandleIntent.
	 */
	private class NativeStart extends Thread
    {
		public void run()
		{
			int errcode = 0;
			ApplicationInfo ai = getApplicationInfo();
			// The absolute nativeLibraryDir gives the path of lib_hfp_rx.so passed to Exec.
			String libraryDir = new File(ai.nativeLibraryDir).getAbsolutePath();
			Log.i(LOGTAG,"libraryDir: " + libraryDir);
			//
			mHandler.post(new Runnable() { public void run() { Toast.makeText(myContext, "HFpager service starting...", Toast.LENGTH_LONG).show(); }});
			//
		    Log.i(LOGTAG,"Native service starting...");
		    //
			MicroShell mshell = new MicroShell(null, null, false, false, false, false, false, false, false);
			// Toasts are posted through mHandler because this thread has no looper of its own.
			try
			{
				errcode = 0;
				// start library
				errcode = mshell.Exec(libraryDir + "/" + "lib_hfp_rx.so");
				Log.e(LOGTAG,"Native service return: "+errcode);
		    }
		    catch (Exception e)
		    {
		    	// -9999 marks an exception, so the toast reports an abort rather than a normal
		    	// stop.
		    	errcode = -9999;
		    	Log.e(LOGTAG,"hfp_rx start exception! ");
		    }
			//
			final String toastStr =
				(errcode != 0) ? ("HFpager service\r\naborted (" + errcode + ") !!!") :  "HFpager service stopped";
			//
			mHandler.post(new Runnable() { public void run() { Toast.makeText(myContext, toastStr, Toast.LENGTH_LONG).show(); }});
			//
			threadStop = true;
		}
	}

	//
    // Send an SMS
	//
	private void sendSMS(String phoneNumber, String message)
	{
		// Registers the sent and delivered receivers on first use and keeps them until onDestroy.
		// It then splits the text into parts and sends them with one sent and one delivered
		// PendingIntent per part.
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";
		//
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(DELIVERED), 0);
		//---when the SMS has been sent---
		if (smsSentReceiver == null) this.registerReceiver(smsSentReceiver = new BroadcastReceiver()
			{
				// Each part's intent carries PARTS and MSG extras, so the toast names the part and
				// its text, for example "Part: 0: Message: hello: SMS sent".
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String s = intent.getStringExtra("PARTS");
					if (s == null) s = "";
					String s2 = intent.getStringExtra("MSG");
					if (s2 == null) s2 = "";
					s += ": " + s2 + ": ";
					// Result codes not listed here produce no toast.
					switch (getResultCode())
					{
					case Activity.RESULT_OK:
							Toast.makeText(getBaseContext(), s + "SMS sent", Toast.LENGTH_SHORT).show();
							break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
							Toast.makeText(getBaseContext(), s + "Generic failure", Toast.LENGTH_SHORT).show();
							break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
							Toast.makeText(getBaseContext(), s + "No service", Toast.LENGTH_SHORT).show();
							break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
							Toast.makeText(getBaseContext(), s + "Null PDU", Toast.LENGTH_SHORT).show();
							break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
							Toast.makeText(getBaseContext(), s + "Radio off", Toast.LENGTH_SHORT).show();
							break;
					default:
							break;
					}
				}
			}, new IntentFilter(SENT));
		//
		//---when the SMS has been delivered---
		if (smsDeliveredReceiver == null) this.registerReceiver(smsDeliveredReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String s = intent.getStringExtra("PARTS");
					if (s == null) s = "";
					String s2 = intent.getStringExtra("MSG");
					if (s2 == null) s2 = "";
					s += ": " + s2 + ": ";
					//
					switch (getResultCode())
					{
					// RESULT_OK shows "SMS delivered" and RESULT_CANCELED shows "SMS not
					// delivered"; other codes are ignored.
					case Activity.RESULT_OK:
				        Toast.makeText(getBaseContext(), s + "SMS delivered", Toast.LENGTH_SHORT).show();
						break;
					case Activity.RESULT_CANCELED:
				        Toast.makeText(getBaseContext(), s + "SMS not delivered", Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
			}, new IntentFilter(DELIVERED));
		//
		SmsManager smsManager = SmsManager.getDefault();
		//
	    ArrayList<String> parts = smsManager.divideMessage(message);
		//
		ArrayList<PendingIntent> sentIntentArr = new ArrayList<PendingIntent>();
		// The two lists are filled in step with parts, one entry per part, as
		// sendMultipartTextMessage pairs them by index.
		ArrayList<PendingIntent> deliIntentArr = new ArrayList<PendingIntent>();
		//
		for (int i = 0; i < parts.size(); i++)
		{
			Intent sentIntent = new Intent(SENT);
			sentIntent.putExtra("PARTS", "Part: " + i);
			sentIntent.putExtra("MSG", "Message: " + parts.get(i));
			// A distinct request code i per part keeps the PendingIntents from collapsing into
			// one. FLAG_UPDATE_CURRENT refreshes the extras when an earlier send used the same
			// code.
			sentIntentArr.add(PendingIntent.getBroadcast(this, i, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			//
			Intent deliIntent = new Intent(DELIVERED);
			deliIntent.putExtra("PARTS", "Part: " + i);
			deliIntent.putExtra("MSG", "Message: " + parts.get(i));
			deliIntentArr.add(PendingIntent.getBroadcast(this, i, deliIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// A null service-centre address lets the default SMS centre be used.
		smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntentArr, deliIntentArr);
	}
}
