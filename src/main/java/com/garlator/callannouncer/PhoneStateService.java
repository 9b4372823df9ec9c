/*
 * Speaks incoming calls, SMS messages and free text aloud through text-to-speech while running as
 * an Android service. onCreate shows the optional notification, finds or installs the app's own
 * ringtone, registers a call-state listener and starts the TTS engine, whose onInit then attaches
 * a completion listener. Call-state changes reach speakAnnouncement through MyPhoneStateListener,
 * and SMS and "say" requests arrive as intents routed by onStartCommand. speakAnnouncement filters
 * by preferences and contact data, fills the template placeholders, queues the repeats and arms
 * the accelerometer listeners. StopAnnouncing removes those listeners and flushes speech, and runs
 * when the last utterance finishes, when the phone is face down or shaken, or when the call state
 * changes.
 */
package com.garlator.callannouncer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Acts as its own TTS init and completion listener, and as the accelerometer listener for the
 * face-down check.
 */
public class PhoneStateService extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, SensorEventListener
{
	private NotificationManager mNM = null;

	private static final String TAG = "PhoneStateService";
	
	/**
	 * URI of the MediaStore row titled NoSoundTitle, set by findRingtones and compared with the
	 * contact or default ringtone in call mode; stays null if no such row is found.
	 */
	public static Uri uriNoSound = null;
	/**
	 * Static TTS engine created in onCreate and nulled in onDestroy; speakAnnouncement does
	 * nothing while it is null.
	 */
	public static TextToSpeech mTts = null;
	/**
	 * Parameter map passed to every speak and playSilence call; the stream key is rewritten per
	 * announcement type, and the utterance id is put only before the final silence.
	 */
	public static HashMap<String, String> myHashRing = null;
	/**
	 * Text currently queued for speech; StopAnnouncing treats an empty string as nothing pending.
	 */
	public static String Announcement = "";
	public static Uri SavedRingtone = null;
	/**
	 * Set while a call is off-hook, so announcements can be suppressed during calls.
	 */
	public static boolean isOnACall = false;
	/**
	 * Used by the TTS callbacks in setTtsListener to reach this service.
	 */
	private static PhoneStateService thisInstance = null;
	/**
	 * Refreshed on every onStartCommand; gates reading the SMS body aloud.
	 */
	private static boolean isPaidFor = false;
    /**
     * One shared contact bean, reset or reloaded for each announcement, so its fields always
     * describe the latest lookup.
     */
    private static ContactBean callBean =new ContactBean();
	private static final String NoSoundTitle = "Call Announcer";
	private static final String NoSoundFilenamePartial = "CallAnnouncer.wav";
	
	public final static String EXTRA_SMS_MESSAGE = "sms_msg";
	public final static String EXTRA_SHOW_IT = "show_it";
	public final static String EXTRA_RUN_FOREGROUND = "run_fore";
	public final static String REQUEST_SMS = "sms";
	public final static String REQUEST_SAY = "say";
	public final static String REQUEST_NOTIFY = "notify";
	public final static String REQUEST_CALL = "call";
	public static int NotifyStream = AudioManager.STREAM_NOTIFICATION;
	public static int RingStream = AudioManager.STREAM_RING;
	/**
	 * The troubleshoot fields keep the last announcement, number and lookup result; they are
	 * written only in speakAnnouncement.
	 */
	public static String troubleshootAnnouncement = "";
	public static String troubleshootNumber = "";
	public static boolean troubleshootContactFound = false;
	public static String lastIncomingNumber = "";
    
	/**
	 * The string resource id doubles as the notification id, so notify, startForeground and cancel
	 * must all use this same value.
	 */
	private int NOTIFICATION = R.string.local_service_started;
	Notification myNotification = null;
	private MyPhoneStateListener myPhoneStateListener = null;
	
	private SensorManager sensorManager = null;

	private Sensor accelerometer = null;
	private ShakeEventListener shakeListener;

	@Override
	public IBinder onBind(Intent intent) 
	{
	    // Returning null means the service is only started, never bound.
	    return null;
	}
	@Override
	public void onCreate() 
	{
	    super.onCreate();

	    MyLog.d(TAG, "PhoneStateService Created");
	    thisInstance = this;
	    mNM = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
	    if ((PreferenceBean.getShowNotification(this)) || (PreferenceBean.getRunServiceInForeground(this)))
	    	showNotification(PreferenceBean.getShowNotification(this), PreferenceBean.getRunServiceInForeground(this));
	    // If no ringtone titled NoSoundTitle exists, the bundled audio is copied out and
	    // registered as the default ringtone.
	    if (!findRingtones())
		   createRingtone();
	    // Defaults to the ring stream; speakAnnouncement overwrites this key for each announcement
	    // type.
	    myHashRing = new HashMap<String, String>();
	    myHashRing.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(RingStream));
	    try
	    {
		    if (myPhoneStateListener == null)
		    {
			    myPhoneStateListener = new MyPhoneStateListener();
		    	TelephonyManager teleMgr = (TelephonyManager) this.getSystemService(Service.TELEPHONY_SERVICE);
		    	teleMgr.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		    }
		    mTts = new TextToSpeech(this, this);
	    }
	    catch (Exception ex)
	    {
	    	// Any failure while setting up telephony or TTS stops the service.
	    	MyLog.e(TAG, "Telephone can't start:" + ex.getMessage());
	    	this.stopSelf();
	    }
	    // On an emulator sensorManager stays null, so the face-down and shake features are skipped
	    // in speakAnnouncement.
	    if (!Utils.isEmulator())
	    	sensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
	    MyLog.d(TAG, "PhoneStateService Started");
	    isPaidFor = checkIsPaidFor();
	    MyLog.d(TAG, "isPaidFor: " + isPaidFor);

	    // A sticky restart can deliver a null intent; with no action there is nothing to do but
	    // keep running.
	    if ((intent == null) || (intent.getAction() == null))
	    	return Service.START_STICKY;
	    String action = intent.getAction();
        if (REQUEST_SMS.equals(action))
        {
		    String messageData = (String)intent.getExtras().get(EXTRA_SMS_MESSAGE);
			if (messageData == null)
				return Service.START_STICKY;
			// The payload is tab-separated pairs of sender and text; for example "A\tHi\tB\tOk"
			// splits into four parts and gives two announcements, one for A and one for B.
			String[] md = Utils.Split(messageData, "\t");
			MyLog.d(TAG, "Full Message: " + messageData + "  Count: " + md.length);
			for (int i = 0, len = md.length; i < len; i += 2) 
			{
				MyLog.d(TAG, "Message from: " + md[i]);
				MyLog.d(TAG, "  Text: " + md[i + 1]);
				speakAnnouncement(REQUEST_SMS, md[i], md[i + 1]);
		    }
        }
        if (REQUEST_SAY.equals(action))
        {
		    String messageData = (String)intent.getExtras().get(EXTRA_SMS_MESSAGE);
			MyLog.d(TAG, "Just saying: " + messageData);
			// The text is passed as the message with no number, so no contact lookup happens.
			speakAnnouncement(REQUEST_SAY, "", messageData);
        }
        if (REQUEST_NOTIFY.equals(action))
        {
		    String showIt = (String)intent.getExtras().get(EXTRA_SHOW_IT);
		    String runIt = (String)intent.getExtras().get(EXTRA_RUN_FOREGROUND);
			MyLog.d(TAG, "Notification: ShowIt:" + showIt + "  Run Foreground: " + runIt);
			// The extras are strings, and only the exact value "true" counts as true.
			boolean bShowIt = "true".equals(showIt);
			boolean bRunIt= "true".equals(runIt);
			if (bShowIt)
				showNotification(bShowIt, bRunIt);
			else
				hideNotification(bShowIt, bRunIt);
        }
		return Service.START_STICKY;
	}
	@TargetApi(Build.VERSION_CODES.FROYO)
	public void onInit(int status) 
	{
		MyLog.d(TAG, "TTS onInit called.  status = " + status);
		// The completion listener is attached only after a successful init; without it
		// StopAnnouncing is never reached through the TTS callbacks.
		if (status == TextToSpeech.SUCCESS)
		{
	        if (mTts != null)
	        {
	        	MyLog.d(TAG, "TTS has successfully started.");
	        	setTtsListener();
	        }
		}
	}
	private boolean createRingtone()
	{
		MyLog.i(TAG, "In CreateRingtone");
		Context myContext = PhoneStateService.this;
		String rtPath = "";
		// Before FROYO a fixed SD card path is used; later versions build external storage plus
		// the standard Ringtones directory.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			rtPath = "/sdcard/media/ringtones/";
		else
		{
			rtPath = Environment.getExternalStorageDirectory() + "";
			if (!rtPath.endsWith("/"))
				rtPath += "/";
			rtPath += Environment.DIRECTORY_RINGTONES;
		}
		MyLog.i(TAG, "Ringtone Directory: " + rtPath);
		File d = new File(rtPath);
		if (!d.exists())
		{
			MyLog.i(TAG, "Creating " + rtPath);
			// mkdir creates only the last directory level.
			d.mkdir();
		}
		File newSoundFile;
		// The file name is fixed, so each call overwrites the same file.
		newSoundFile = new File(rtPath, "CallAnnouncer.amr");

		/**********************************
		 * Transfer the file to the SdCard
		 **********************************/
		ContentResolver mCr = myContext.getContentResolver();
		MyLog.d(TAG, "About to copy file");
		int resRing = R.raw.call_announcer_audio;
		// try-with-resources closes both streams, even when the copy fails.
		try (InputStream fis = myContext.getResources().openRawResource(resRing);
			FileOutputStream fos = new FileOutputStream(newSoundFile))
		{
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			byte[] readData = new byte[1024];
			int bytesRead = fis.read(readData);
		    while (bytesRead != -1) 
		    {
		        fos.write(readData, 0, bytesRead);
				bytesRead = fis.read(readData);
		    }
		} 
		catch (Resources.NotFoundException nfe) 
		{
			MyLog.e(TAG, "Error NotFoundException" + nfe.getMessage());
			return false;
		}
		catch (IOException io) 
		{
			MyLog.e(TAG, "IOException" + io.getMessage());
			return false;
		}

		/**********************************
		 * Create the ringtone index
		 **********************************/
		MyLog.d(TAG, "Trying to create ringtone listing");
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, newSoundFile.getAbsolutePath());
		// This title is what findRingtones matches on later runs, so the two must stay equal.
		values.put(MediaStore.MediaColumns.TITLE, NoSoundTitle);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/amr");
		values.put(MediaStore.MediaColumns.SIZE, newSoundFile.length());
		values.put(MediaStore.Audio.Media.ARTIST, myContext.getString(R.string.app_name));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		
		//Insert it into the database
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(newSoundFile.getAbsolutePath());
		Uri newUri = mCr.insert(uri, values);
		// Any throwable here returns false, but the copied file and the inserted MediaStore row
		// are left in place.
		try {
			RingtoneManager.setActualDefaultRingtoneUri(myContext, RingtoneManager.TYPE_RINGTONE, newUri);
		} 
		catch (Throwable e) 
		{
			MyLog.e(TAG, "Error creating Ringtone");
			return false;
		}

		MyLog.i(TAG, "Ringtone Created");
		return true;
	}
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private void setTtsListener(){
    	if (thisInstance == null)
    	{
    		Log.d(TAG, "thisInstance is not set.");
    		return;
    	}
        int listenerResult;

        // From API 15 the progress listener is used; both onDone and onError route to
        // onUtteranceCompleted, so an error also ends the announcement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
	        Log.d(TAG, "Using On utterance progress listener");
    		listenerResult =
				mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
					@Override
					public void onDone(String utteranceId){
						Log.d(TAG, "On utterance progress listener Done");
						thisInstance.onUtteranceCompleted(utteranceId);
					}
						
					@Override
					public void onError(String utteranceId){
						Log.e(TAG, "TTS Error " + utteranceId);
						thisInstance.onUtteranceCompleted(utteranceId);
					}
	
					@Override
					public void onStart(String utteranceId){
						Log.e(TAG, "TTS start " + utteranceId);
					}
				});
	        if (listenerResult != TextToSpeech.SUCCESS){
	            Log.e(TAG, "failed to add utterance progress listener");
	        }
        }
		else
		{
	        Log.d(TAG, "Using On utterance completed listener");
    		// Older APIs only offer the completed callback, which routes the same way.
    		listenerResult =
    				mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
        				public void onUtteranceCompleted(String utteranceId){
        					Log.d(TAG, "On utterance completed listener");
        					thisInstance.onUtteranceCompleted(utteranceId);
        			    }
					});
	        if (listenerResult != TextToSpeech.SUCCESS){
	            Log.e(TAG, "failed to add utterance completed listener");
	        }
		}
    }
	
    private boolean findRingtones()
    {
    	RingtoneManager rm = new RingtoneManager(PhoneStateService.this);
    	rm.setIncludeDrm(true);
    	rm.setType(RingtoneManager.TYPE_RINGTONE);
    	Cursor cur = rm.getCursor();
    	
    	// An empty ringtone cursor means the app's ringtone cannot be present.
    	if (!cur.moveToFirst())
    		return false;
    	
    	while(!cur.isAfterLast()) 
    	{
    		String title = cur.getString(RingtoneManager.TITLE_COLUMN_INDEX);
    		MyLog.d(TAG, "Checking Title: " + title);
    		// Rows are matched by title only. The first row titled NoSoundTitle wins, and its URI
    		// is built as the column URI plus "/" plus the id.
    		if (!title.equals(NoSoundTitle))
            {
        		cur.moveToNext();
        		continue;
            }
    		String noSoundUri = cur.getString(RingtoneManager.URI_COLUMN_INDEX);
    		long rtId = cur.getLong(RingtoneManager.ID_COLUMN_INDEX);
    		MyLog.d(TAG, "The No Sound Uri = " + noSoundUri + "/" + rtId);
    		uriNoSound = Uri.parse(noSoundUri + "/" + rtId); 
            break;
        }
    	// uriNoSound is static and never cleared here, so a value found by an earlier run also
    	// makes this return true.
    	return uriNoSound != null;
    }
	/**
	 * Decides whether to speak, builds the text from the chosen template and contact fields, then
	 * queues it rpt times with a pause after each repeat.
	 */
	private void speakAnnouncement(String anncType, String number, String message)
	{
    	MyLog.d(TAG, "Processing Announcement: " + anncType + " for number " + number + " for message " + message + " for isOnACall " + isOnACall);
		if (mTts == null)
			return;
		// With the preference set, nothing is announced during an active call.
		if ((PreferenceBean.getDontAnnounceWhenOnCall(this)) && (isOnACall))
			return;
		if (number == null)
			number = "";
		if (message == null)
			message = "";

		String utterance = "";
		int rpt = PreferenceBean.getAnnounceRepeatInt(this);
		
		// An empty number, as for "say" requests or a withheld caller, clears the bean instead of
		// looking up a contact, and leaves the troubleshoot number unchanged.
		if (number.length() == 0)
			callBean.reset();
		else
		{
			callBean.get(this, number);
			troubleshootContactFound = callBean.isFound;
			troubleshootNumber = number;
		}
    	String unknownAnnouncement = "", knownAnnouncement = "";

		if (REQUEST_SMS.equals(anncType))
		{
	    	// "starred" requires a found, starred contact and "known" requires a found contact;
	    	// any other value announces every sender.
	    	if (((PreferenceBean.getAnnounceWhichSMSers(this).equals("starred")) && ((!callBean.isFound) || (!callBean.isStarred)))||
				(PreferenceBean.getAnnounceWhichSMSers(this).equals("known")) && (!callBean.isFound))
				return;
			myHashRing.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(PreferenceBean.getSmsAnnounceStream(this)));
	    	knownAnnouncement = PreferenceBean.getKnownSmsAnnouncement(this);
	    	unknownAnnouncement = PreferenceBean.getUnknownSmsAnnouncement(this);
		}
		else if (REQUEST_CALL.equals(anncType))
		{
			myHashRing.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(PreferenceBean.getCallAnnounceStream(this)));
	    	knownAnnouncement = PreferenceBean.getKnownCallerAnnouncement(this);
	    	unknownAnnouncement = PreferenceBean.getUnknownCallerAnnouncement(this);

			// In ringtone mode the announcement stands in for the ringtone, so it runs only when
			// the app's silent ringtone would have played; the caller filter below is not
			// consulted.
			if (PreferenceBean.getUseAsRingtone(this))
			{
				if ((callBean.CustomRingtone != null) && (callBean.CustomRingtone.length() > 0))
				{
					MyLog.d(TAG, "Checking Custom Ringtone: " + callBean.CustomRingtone);
					// The announcement goes ahead only when the contact's own ringtone is this app's
					// silent ringtone.
					if (!(Uri.parse(callBean.CustomRingtone).equals(uriNoSound)))
					{
				    	MyLog.d(TAG, "Custom Ringtone is not our Ringtone so skipping announcement");
						return;
					}
				}
				else
				{
					MyLog.d(TAG, "No CustomRingtone for contact.");
					// With no contact ringtone the system default is checked instead; a null
					// default lets the announcement through.
					Uri uriCurr = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
					if ((uriCurr != null) && (!uriCurr.equals(uriNoSound)))
					{
				    	MyLog.d(TAG, "Not our Ringtone so skipping announcement");
						return;
					}
				}
			}
			else
			{
				// Same starred/known filter as for SMS, applied to callers.
				if (((PreferenceBean.getAnnounceWhichCallers(this).equals("starred")) && ((!callBean.isFound) || (!callBean.isStarred)))||
					(PreferenceBean.getAnnounceWhichCallers(this).equals("known")) && (!callBean.isFound))
				{
					return;
				}
			}
		}
		else if (REQUEST_SAY.equals(anncType))
		{
			// The free text becomes the template itself, is spoken once on the call stream, and
			// message is cleared so it is not appended again.
			myHashRing.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(PreferenceBean.getCallAnnounceStream(this)));
	    	knownAnnouncement = message;
	    	unknownAnnouncement = message;
	    	message = "";
	    	rpt = 1;
		}
		
		// Lowercasing the template lets the placeholder match below ignore case in the stored
		// text.
		if (callBean.isFound)
			Announcement = knownAnnouncement.toLowerCase();
		else
			Announcement = unknownAnnouncement.toLowerCase();
		
		String theName = callBean.Name;
		if (PreferenceBean.getAutoDetectComma(this))
		{
			// A "Last,First" name is turned around: "Smith,John" becomes "John Smith". A comma at
			// index 0 is left alone.
			int Pos = theName.indexOf(',');
			if (Pos > 0)
			{
				theName = theName.substring(Pos + 1) + " " + theName.substring(0, Pos);
			}
		}
		String annNumber = "";
		String digit = "";
		int nLen = number.length();
		// Each character is followed by a space so the number is read digit by digit: "1555" gives
		// "1 5 5 5 ", and the leading "1" is then dropped to leave " 5 5 5 ".
		for (int np = 0; np < nLen; np++)
		{
			digit = number.charAt(np) + " ";
			annNumber = annNumber + digit;
		}
		if ((annNumber != null) && (annNumber.length() > 1) && (annNumber.startsWith("1")))
			annNumber = annNumber.substring(1);
		MyLog.d(TAG, "Announcement Number: " + annNumber);
		try
		{
			// The template was lowercased above, so the placeholders must be matched in lowercase.
			// The fields are put in as plain text, so a '$' or '\' in a contact field is spoken as
			// it is.
			Announcement = Announcement.replace("@name@", theName);
			Announcement = Announcement.replace("@number@", annNumber);
			Announcement = Announcement.replace("@phone@", callBean.PhoneType);
			Announcement = Announcement.replace("@orgname@", callBean.Organization);
			Announcement = Announcement.replace("@orgtitle@", callBean.OrgTitle);
		}
		catch (Exception ex) 
		{
		}
		
		if (REQUEST_SMS.equals(anncType))
		{
			// SMS announcements play once; the body is appended only when reading is enabled and
			// this is the paid package.
			rpt = 1;
			MyLog.d(TAG, "About to announce.  Message: " + message + " PreferenceBean.read " + PreferenceBean.getSmsReadEnabled(this) + " isPaidFor " + isPaidFor);
	    	if ((message.length() > 0) && (PreferenceBean.getSmsReadEnabled(this)) && (isPaidFor))
	    	{
	    		Announcement += ", " + message;
	    	}
		}
		troubleshootAnnouncement = Announcement;
		MyLog.d(TAG, "About to send Announcement: " + Announcement);
		MyLog.d(TAG, "for utterance: " + utterance);
		// The trailing comma adds a short spoken pause after each repeat.
		Announcement = Announcement + ",";
		// A repeat count of 0 means repeat 10 times.
		if (rpt == 0)
			rpt = 10;
		// Only the final silence carries the "Done" id; for rpt 3 the queue is speak, silence,
		// speak, silence, speak, then a tagged silence whose completion calls StopAnnouncing.
		myHashRing.remove(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);
		for (int r = 0; r < rpt; r++)
		{
			mTts.speak(Announcement, TextToSpeech.QUEUE_ADD, myHashRing);
			if (r == (rpt - 1))
				myHashRing.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Done");
			mTts.playSilence(PreferenceBean.getAnnounceDelay(this), TextToSpeech.QUEUE_ADD, myHashRing);
			MyLog.d(TAG, "Adding for utterance: " + r);
		}
		if (sensorManager != null)
		{    		
			// Registers this service for the face-down check in onSensorChanged.
			if (PreferenceBean.getDontAnnounceIfFacedown(this))
			{
				accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
			}
			if (PreferenceBean.getStopAnnouncingOnShake(this))
			{
				// A new ShakeEventListener is registered for each announcement, after the one left
				// over from an earlier announcement is unregistered.
				sensorManager.unregisterListener(shakeListener);
				// A shake ends the current announcement through StopAnnouncing.
				shakeListener = new ShakeEventListener();
				Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				sensorManager.registerListener(shakeListener, sensor, SensorManager.SENSOR_DELAY_UI);
				if (shakeListener != null)
				{
					shakeListener.setOnShakeListener(new ShakeEventListener.OnShakeListener()
					{
						public void onShake()
						{
							StopAnnouncing();
						}
					});
				}
			}
		}
	}
	/**
	 * Unregisters the sensor listeners first, which is safe without a null check because they are
	 * only assigned when sensorManager exists; speech is flushed only when an announcement is
	 * pending.
	 */
	private void StopAnnouncing()
	{
		if (accelerometer != null)
		{
			sensorManager.unregisterListener(this, accelerometer);
			accelerometer = null;
		}
		if (shakeListener != null)
		{
			sensorManager.unregisterListener(shakeListener);
			shakeListener = null;
		}
		if (Announcement.length() == 0)
			return;
		MyLog.d(TAG, "Stopping Announcing the call.");
		
		// Clearing the text first makes repeated calls return early.
		Announcement = "";
		if (mTts != null)
		{
			// Speaking an empty string with QUEUE_FLUSH drops the queued repeats, and stop halts
			// the one playing.
			mTts.speak(Announcement, TextToSpeech.QUEUE_FLUSH, myHashRing);
			mTts.stop();
		}
	}
	
	public void onUtteranceCompleted(String utteranceId)
	{
		MyLog.d(TAG, "Utterance Completed:" + utteranceId);
		StopAnnouncing();
	}
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	}
	/**
	 * Only events from the accelerometer registered for the face-down check are handled here; the
	 * shake listener gets its own.
	 */
	public void onSensorChanged(SensorEvent event) 
	{
	    if (event.sensor == accelerometer)
	    {
	    	float z = event.values[2];
	    	// Android reports acceleration in m/s², so a z value between -10 and -9 means gravity
	    	// points out of the back of the screen, that is, the phone is lying face down.
	    	if ((z > -10) && (z < -9))
	    		StopAnnouncing();
	    }
	}
	@Override
	public void onDestroy() 
	{
		// After shutdown mTts is nulled so later announcements return early; the call-state
		// listener is also unregistered.
		super.onDestroy();
		if (mTts != null)
		{
			mTts.stop();
			mTts.shutdown();
			mTts = null;
		}
		if (mNM != null)
			mNM.cancel(NOTIFICATION);
		((TelephonyManager) this.getSystemService(Service.TELEPHONY_SERVICE)).listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		
		MyLog.d(TAG, "PhoneStateService Destroyed");
	}
	private boolean checkIsPaidFor()
	{
		String pkgName = this.getPackageName();
		String paidPkgName = this.getString(R.string.paidPkgName);
	    MyLog.d(TAG, "checkIsPaidFor's package is " + pkgName);
	    
	    // The paid build is recognised only by its package name matching the paidPkgName resource.
	    return (pkgName.equals(paidPkgName));
	}
	/**
	 * Builds and posts the notification only when showIt is true, then enters or leaves foreground
	 * mode to match runInForeground.
	 */
	public void showNotification(boolean showIt, boolean runInForeground)
	{
	    MyLog.d(TAG, "Showing Notification: " + showIt + ", " + runInForeground);
		if (showIt)
		{
	        // The PendingIntent to launch our activity if the user selects this notification
	        CharSequence title = getText(R.string.local_service_started);
	        CharSequence detail = getText(R.string.local_service_detail);
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
	        
	        // Set the info for the views that show in the notification panel.
	        myNotification = 
	        	new NotificationCompat.Builder(this)
			        .setSmallIcon(R.drawable.notify)  // the status icon
			        .setTicker(title)  // the status text
			        .setWhen(System.currentTimeMillis())  // the time stamp
			        .setContentTitle(title)  // the label of the entry
			        .setContentText(detail)  // the contents of the entry
			        .setContentIntent(contentIntent)  // The intent to send when the entry is clicked
			        .build();
	        
	        // Send the notification.
	        mNM.notify(NOTIFICATION, myNotification);
	        if (runInForeground)
		        this.startForeground(NOTIFICATION, myNotification);
	        else
	        	this.stopForeground(true);
		}
	}
	public void hideNotification(boolean showIt, boolean runInForeground)
	{
	    MyLog.d(TAG, "Hiding Notification: " + showIt + ", " + runInForeground);
		// Nothing happens unless a notification was built earlier.
		if (myNotification == null)
			return;
		if ((!showIt) && (myNotification != null))
		{
			// When it is not to be shown, it is cancelled and forgotten so it can be rebuilt
			// later.
			if (mNM != null)
				mNM.cancel(NOTIFICATION);
        	myNotification = null;
		}
        else if (!runInForeground)
        	this.stopForeground(true);
	}
    private class MyPhoneStateListener extends PhoneStateListener 
    {
       /**
        * Maps call states to the service: ringing triggers an announcement, and every other state
        * ends it.
        */
       @Override
       public void onCallStateChanged(int state, String incomingNumber)
       {
    	   super.onCallStateChanged(state, incomingNumber);
           switch (state)
    	   {
	           case TelephonyManager.CALL_STATE_IDLE:
	        	   // Idle ends any announcement and clears the on-call flag.
	        	   StopAnnouncing();
	        	   isOnACall = false;
	        	   MyLog.d(TAG, "call state idle...incoming number is [" + incomingNumber + "]");
	           	   break;
	           case TelephonyManager.CALL_STATE_OFFHOOK:
	        	   MyLog.d(TAG, "call state Offhook...incoming number is [" + incomingNumber + "]");
	        	   // Off-hook ends the ringing announcement and marks the call active, which can
	        	   // suppress later SMS announcements.
	        	   StopAnnouncing();
	        	   isOnACall = true;
	        	   break;
	           case TelephonyManager.CALL_STATE_RINGING:
	           	    if (PreferenceBean.getCallAnnouncerEnabled(PhoneStateService.this))
	           	    {
	           	    	// A null number becomes empty, which takes the no-lookup path in
	           	    	// speakAnnouncement.
	           	    	if (incomingNumber == null)
	           	    		incomingNumber = "";
	           	    	lastIncomingNumber = incomingNumber;
	           	    	MyLog.d(TAG, "call state ringing...incoming number is [" + incomingNumber + "] and isOnACall is [" + isOnACall + "]"); 
	           	    	speakAnnouncement(REQUEST_CALL, incomingNumber, "");
	           	    }
	        	   break;
	           default:
	        	   MyLog.d(TAG, "call state [" + state + "]  incoming number is [" + incomingNumber + "]");
	        	   // Unknown states are handled like idle.
	        	   StopAnnouncing();
	        	   isOnACall = false;
	        	   break;
    	   }
       }
    }
}
