/*
 * Background service that records GPS fixes and forwards each one to a web service through a queue
 * of URLs that survives restarts. Every request passes through sendRequete. That method appends
 * the request to the comma-separated "traceurRequetes" preference and, if no request is in flight,
 * launches a TraceurGPSRequetes task for the head of the queue. resultatRequete removes that head
 * on success and, when connected, starts the next one, so requests leave one at a time and in
 * order. Intent actions start tracking, reset the trace, publish the collected points to BlockData
 * or flush the queue. The service stops itself when tracking is off and the queue is empty.
 */
package com.telroren.logipol.android.traceurGps;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.telroren.logipol.android.activites.MainActivity;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.Geolocalisation;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.mobile.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class TraceurGPSService extends IntentService implements LocationListener, android.location.LocationListener, ResultatRequeteListener {
	
	/**
	 * Action of the broadcast sent, with no extras, when tracking starts and when the service is
	 * destroyed.
	 */
	public static final String NOTIFICATION = "com.telroren.logipol.mobile";

	/**
	 * Actions handled in onStartCommand; any other action is ignored there.
	 */
	public static final String ACTION_DEMARRE_TRACE = "demarreTrace";
	public static final String ACTION_NOUVELLE_TRACE = "nouvelleTrace";
	public static final String ACTION_TRANSFERT_TRACES = "sendTraces";
	public static final String ACTION_GET_TRACE = "getTrace";



	/** Tag pour les logs */
	private final static String TAG = "GPS_TRACEUR_SERVICE";
		
	/**
	 * Static and therefore shared across instances: onHandleIntent sets it to true and onDestroy
	 * resets it, while runningSince is never cleared.
	 */
	public static boolean isRunning = false;
	public Calendar stoppedOn = null;
	public static Calendar runningSince = null;
	
	private SharedPreferences preferences;
	
	private String urlText;
	private LocationManager locationManager;
	private FusedLocationProviderClient fusedLocationProviderClient;
	private LocationRequest locationRequest;
	
	/**
	 * True while a TraceurGPSRequetes task is pending. It lets sendRequete keep only one request
	 * in flight, and resultatRequete clears it whatever the outcome.
	 */
	private boolean requeteEnCours = false;
	/**
	 * Set by the start and new-trace actions and never cleared in this class; while it is false,
	 * an empty queue or a trace read stops the service.
	 */
	private boolean gpsActif = false;
	/**
	 * Marks a flush started by ACTION_TRANSFERT_TRACES, so that the normal status notification is
	 * restored once the queue is empty.
	 */
	private boolean fromTransfert = false;

	/**
	 * Points recorded since the last reset. nouvelleTrace and onDestroy replace it with a fresh
	 * list, so a reference already handed to BlockData keeps the older points.
	 */
	private List<Geolocalisation> listeCoordonneesTrace = new ArrayList<Geolocalisation>();

	public TraceurGPSService() {
		super("SelfHostedGPSTrackerService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Enters the foreground through afficheNotif before any other setup.
		afficheNotif("Démarrage du traceur ...");

		// Recuperation du LocationManager
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			onProviderEnabled(LocationManager.GPS_PROVIDER);
		} else {
			onProviderDisabled(LocationManager.GPS_PROVIDER);
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		// Clears the stored stop time at each creation; onDestroy writes the real time back.
		editor.putLong("stoppedOn", 0);
		editor.apply();
		
		// Without the web service constants no URL can be built; urlText then stays null, and the
		// paths that build URLs check for it.
		if(Constants.WS_LOGIPOL == null) {
			stopSelf();
			return;
		}
		
		// URL du WS : /gps/<code client>/<imei>, suivie des parametres de la requete
		urlText = Constants.WS_LOGIPOL.URL;
		urlText += "/gps/"+Constants.CODE_CLIENT+"/"+Constants.IMEI;
		// Ends with a separator so that parameters can be appended directly; a base without "?"
		// yields ".../gps/<code>/<imei>?", and "tracker=start" or "lat=..." follows it.
		if(urlText.contains("?")) {
			urlText += "&";
		} else {
			urlText += "?";
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent  intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// super.onStartCommand has already queued the intent for onHandleIntent on the worker
		// thread; the action is also handled here, on the main thread.
		if(intent != null && intent.getAction() != null){
			String action = intent.getAction();
			if(action.equals(ACTION_DEMARRE_TRACE)) {
				afficheNotif("Démarrage du traceur");
				gpsActif = true;
				demarreGeoloc();
			} else if(action.equals(ACTION_NOUVELLE_TRACE)) {
				afficheNotif("Redémarrage du traceur");
				gpsActif = true;
				nouvelleTrace();
			} else if (action.equals(ACTION_GET_TRACE)) {
				afficheNotif("Récupération du suivi du traceur");
				getListeCoordonneesTrace();
			} else if (action.equals(ACTION_TRANSFERT_TRACES)) {
				afficheNotif("Envoi du suivi du traceur");
				fromTransfert = true;
				// Adds nothing and only retries the head of the stored queue, which flushes
				// whatever is pending.
				sendRequete();
			}
		}
		// START_STICKY lets the system recreate the service with a null intent, which both this
		// method and onHandleIntent tolerate.
		return START_STICKY;
	}

	/**
	 * Posts a status notification under a new id and makes it the foreground notification; earlier
	 * notifications stay posted.
	 */
	private void afficheNotif(String message){
		String channelId = "";
		// Channels exist only from Android O; on older versions channelId stays empty and the
		// compat builder is used instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId = createNotificationChannel("TRACKER_SERVICE", "GPS Tracker Service");
		}

		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			Notification.Builder builder = new Notification.Builder(this, channelId);
			builder
					.setSmallIcon(R.drawable.ic_tracker)
					.setContentTitle(message)
					.setWhen(System.currentTimeMillis());
			// From Android S a mutability flag must be given, so FLAG_MUTABLE is passed there and
			// 0 on older versions.
			builder.setContentIntent(PendingIntent.getActivity(
					this,
					0,
					new Intent(this, MainActivity.class),
					(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)?0:PendingIntent.FLAG_MUTABLE
			));
			notification = builder.build();
		}else{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder
					.setSmallIcon(R.drawable.ic_tracker)
					.setContentTitle(message)
					.setWhen(System.currentTimeMillis());
			builder.setContentIntent(PendingIntent.getActivity(
					this,
					0,
					new Intent(this, MainActivity.class),
					(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)?0:PendingIntent.FLAG_MUTABLE
			));
			notification = builder.build();
		}
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The id is the clock modulo 10000, so it lies between 0 and 9999; for example, a clock
		// ending in ...123456 gives 3456.
		int id = (int) (System.currentTimeMillis() % 10000);
		notificationManager.notify(id, notification);
		startForeground(id, notification);
	}

	/**
	 * Demarre la geoloc et previent les recepteurs via un broadcast
	 */
	private void demarreGeoloc() {
		// On demarre le traceur GPS
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER,
				10000,
				0,
				TraceurGPSService.this
		);
		
		// Sent after updates have been requested: GPS fixes at least 10 s apart with a 0 m minimum
		// distance, each delivered to onLocationChanged.
		sendBroadcast(new Intent(NOTIFICATION));
		afficheNotif("Le traceur est en marche");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// urlText is null when onCreate found no web service configuration.
		if(urlText == null) return;
		// A transfer intent only drains the queue, which onStartCommand has already done.
		if(intent == null || ACTION_TRANSFERT_TRACES.equals(intent.getAction())) {
			return;
		} else {
			// Every other action queues tracker=start, marks the service as running and then holds
			// this worker thread for 24 hours, so later intents queued for onHandleIntent wait
			// until it ends.
			sendRequete(urlText+"tracker=start");
			
			this.isRunning = true;
			this.runningSince  = Calendar.getInstance();
			sendBroadcast(new Intent(NOTIFICATION));
			afficheNotif("Le traceur est en marche");
			
			// 1000*60*60*24 = 86,400,000 ms, which fits in an int; because the loop sleeps one
			// minute per pass, it exits within a minute after the deadline.
			long pause = System.currentTimeMillis()+(1000*60*60*24); // 24h
			while(System.currentTimeMillis() < pause) {
				try {
					Thread.sleep(1000*60);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

    /** Méthodes pour le traceur **/
    public void getListeCoordonneesTrace(){
		// Publishes the live list by reference, so BlockData sees later points until nouvelleTrace
		// or onDestroy replaces the list.
		BlockData.listeCoordonneesTrace = listeCoordonneesTrace;
		// If this instance never started tracking, reading the trace also stops the service.
		if(!gpsActif) {
			stopSelf();
		} else {
			afficheNotif("Le traceur est en marche");
		}
	}

	private String createNotificationChannel(String channelId, String channelName){
		// IMPORTANCE_NONE keeps this channel's notifications silent and out of the notification
		// shade.
		NotificationChannel chan = new NotificationChannel(channelId,
				channelName, NotificationManager.IMPORTANCE_NONE);
		chan.setLightColor(getColor(android.R.color.holo_blue_bright));
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		service.createNotificationChannel(chan);
		return channelId;
	}

	/**
	 * Closes the server-side trace and opens a new one: stop and start are queued in that order
	 * around the reset of the local list, and sendRequete drops either one if the queue already
	 * ends with the same command.
	 */
	public void nouvelleTrace(){
		if(urlText != null) {
			sendRequete(urlText+"tracker=stop");
		}
		// Remise a 0 de listeCoordonneesTraces
		listeCoordonneesTrace = new ArrayList<>();
		if(urlText != null) {
			sendRequete(urlText+"tracker=start");
		}
		afficheNotif("Le traceur est en marche");
	}

	@Override
	public void onDestroy() {
		// The stop is only queued and started asynchronously, so it may be sent later by a flush
		// rather than now.
		if (urlText != null && !urlText.equals("")){
			sendRequete(urlText+"tracker=stop");
		}
		listeCoordonneesTrace = new ArrayList<>();
		if(locationManager != null) {
			locationManager.removeUpdates(this);
		}
		isRunning = false;
		// Stored in preferences so the stop time outlives this instance; onCreate resets it to 0.
		stoppedOn = Calendar.getInstance();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("stoppedOn", stoppedOn.getTimeInMillis());
		editor.apply();
		
		sendBroadcast(new Intent(NOTIFICATION));
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		if(urlText == null) return;
	
		// Example: a fix at lat 48.85, lon 2.35, alt 35.0 queues
		// "<urlText>lat=48.85&lon=2.35&alt=35.0&t=T", where T is the device clock in ms when the
		// fix arrives, not the fix's own time.
		sendRequete(urlText
			+"lat="+location.getLatitude()
			+"&lon="+location.getLongitude()
			+"&alt="+location.getAltitude()
			+"&t="+new Date().getTime());
		
		// Each fix is both queued for the server and kept in the local list.
		listeCoordonneesTrace.add(new Geolocalisation(
				location.getLatitude(),
				location.getLongitude(),
				location.getAltitude()));
	}

	/**
	 * Both LocationListener interfaces are implemented, but only onLocationChanged does any work.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}
	
	/**
	 * Retries the head of the queue without adding anything to it.
	 */
	private void sendRequete() {
		sendRequete(null);
	}

	/**
	 * Appends the request to the queue, then sends its head if nothing is in flight. Example:
	 * queue "A,B," plus C becomes "A,B,C,", which is stored, trimmed to "A,B,C", and A is sent.
	 * The method is synchronized together with resultatRequete, so their read-modify-write of the
	 * queue and of requeteEnCours do not interleave.
	 */
	private synchronized void sendRequete(String requete) {
		// Read again on every call, because the queue lives only in preferences and so survives
		// restarts of the service.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String requetes = preferences.getString("traceurRequetes", "");
		if(requete != null) {
			if(requetes!= null && requetes.length() > 0) {
				// A start right after a queued start, or a stop after a stop, adds nothing; only
				// the last entry of the queue is compared.
				if(requete.endsWith("tracker=start") && requetes.endsWith("tracker=start,")) {
					// pas la peine de rajouter !
					return;
				}
				if(requete.endsWith("tracker=stop") && requetes.endsWith("tracker=stop,")) {
					// pas la peine de rajouter !
					return;
				}
				
			}
			requetes += requete + ",";
			if(Constants.EN_DEV) {
				Log.d(TAG,"traceur ajout : "+requete);
			}
		}
		
		// Empty here means nothing was added and nothing is pending.
		if(requetes != null && requetes.length() > 0) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("traceurRequetes", requetes);
			editor.apply();
			
			if(requetes.endsWith(",")) {
				requetes = requetes.substring(0,requetes.length()-1);
			}
			List<String> arr = Arrays.asList(requetes.split(","));
			// arr.get(0) is the oldest entry; the others wait until resultatRequete starts the
			// next send.
			if(arr.size() > 0 && !requeteEnCours) {
				requeteEnCours = true;
				new TraceurGPSRequetes(this, this).execute(arr.get(0));
			}
		} else {
			// With the queue empty, a transfer made while tracking is on restores the usual
			// notification, and with tracking off the service stops.
			if(gpsActif && fromTransfert) {
				afficheNotif("Le traceur est en marche");
				fromTransfert = false;
			} else if(!gpsActif) {
				// Cette ligne va permettre d'arrêter le thread s'il ne reste aucun transfert
				// en cours et que le traceur est arrêté
				this.stopSelf();
			}
		}
	}
	
	@Override
	public synchronized void resultatRequete(String requete, boolean resultat) {
		if(Constants.EN_DEV && resultat) {
			Log.d(TAG,"traceur envoi : "+requete);
		}
		
		if(resultat) {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			String requetes = preferences.getString("traceurRequetes", "");
			List<String> arr = new ArrayList<String>();
			if(requetes != null && requetes.length() > 0) {
				if(requetes.endsWith(",")) {
					requetes = requetes.substring(0,requetes.length()-1);
				}
				arr = new LinkedList<String>(Arrays.asList(requetes.split(",")));
				arr.remove(0);
			}
			// Rebuilt with a comma after each entry, the same format sendRequete appends; an
			// emptied queue is stored as "".
			String req = "";
			if(arr.size() > 0) {
				for(String s : arr) {
					req += s + ",";
				}
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("traceurRequetes", req);
			editor.apply();
		}
		
		// Cleared whatever the outcome; when offline, nothing more is sent until another
		// sendRequete call.
		requeteEnCours = false;
		if(Connectivity.isConnected(this)) {
			sendRequete();
		}
	}
}
