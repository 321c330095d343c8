/*
 * Plays alert sounds, spoken text and vibrations, and decides for each alert whether the device's
 * silent state, a phone call, a recent play or a busy player lets it sound. The request methods
 * build an AlertData from ContentValues and pass it through processAlert to playAlert, which
 * either starts it through playAlertSound and startPlayback or puts it in the queue. One
 * MediaPlayer and one TextToSpeech engine are shared state. Every completion, error or stop ends
 * in playNext, which replays repeats, releases the player, restores any changed volume and takes
 * the next queued item. The class is a singleton from getInstance, and its IPlayer stub lets other
 * code start speech, play a prepared sound or stop playback directly.
 */
package com.pelvofen.mailapplib.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import app.backup.AlertData;
import app.backup.AppConstants;
import app.backup.MailActions;
import app.logging.Logger;
import app.provider.ProviderUris;
import app.provider.ProviderUris.AlertWriter.PauseMapper;
import app.provider.ProviderUris.AlertWriter.PriorityMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Objects;

@SuppressWarnings("deprecation")
public class SoundVibrateManager {
	/**
	 * Set from prepareRemote's makeAudible flag, or always true in speakOverSilent, and cleared
	 * right after makeAudible runs.
	 */
	@SuppressWarnings({"FieldCanBeLocal"})
	private boolean needsVolumeBoost;
	private static final String TAG = "com.pelvofen.mailapplib.service.h";
	@SuppressLint("StaticFieldLeak")
	private static SoundVibrateManager instance = null;
	/**
	 * True only while sound or speech started through the stub is running (prepareRemote,
	 * speakOverSilent). stopPlayback does nothing unless it is set, and playAlert and playNext
	 * clear it.
	 */
	private boolean active = false;
	@SuppressWarnings("FieldCanBeLocal")
	private PhoneCallListener phoneCallListener;

	/**
	 * Can be null after releaseMediaPlayer. playAlert, recreateMediaPlayer and prepareMediaPlayer
	 * each create a new player when needed.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private AudioManager audioManager = null;
	/**
	 * A value of -1 means there is nothing to restore. Otherwise it is the stream volume from
	 * before makeAudible, adjustVolume or adjustOverrideVolume changed it, and restoreVolume
	 * writes it back.
	 */
	private int savedVolume = -1;

	/**
	 * Incremented once by each request method.
	 */
	private static int alertCount = 0;
	private final Context context;

	private final SharedPreferences preferences;
	/**
	 * Maps a sound file to the elapsedRealtime of its last play or vibration. shouldPlay reads it
	 * for its 10-second window, and close clears it.
	 */
	private final Hashtable<String, Long> lastPlayedTimes = new Hashtable<>();
	/**
	 * First in, first out: enqueue appends at the end and playNext removes index 0.
	 */
	private final ArrayList<AlertQueueItem> alertQueue = new ArrayList<>();
	private final Object queueLock = new Object();
	/**
	 * Set in startPlayback just before the player starts, and cleared at the end of playNext.
	 */
	private AlertData currentAlert;
	/**
	 * Set by each engine's onInit and cleared by close. isTtsSpeaking queries the engine only when
	 * this is true.
	 */
	private boolean ttsReady = false;

	/**
	 * The stream used for volume reads, volume writes and the player. playAlert reloads it from
	 * the "audio_stream" preference, override-silent alerts switch it to STREAM_MUSIC, and
	 * prepareRemote sets it from its caller.
	 */
	private int streamType = AudioManager.STREAM_NOTIFICATION;
	/**
	 * True only while processAlert is running playAlert. During that time
	 * isMediaPlayerActive(false) reports the player as busy.
	 */
	private boolean processing = false;
	/**
	 * Changed through the stub's setLooping. When it is false, playAlert skips every alert.
	 */
	private boolean mediaPlayerEnabled = true;
	/**
	 * Number of further replays playNext performs before it releases the player. stopAll sets it
	 * to zero.
	 */
	private int repeatsRemaining = 0;

	private TextToSpeech tts;
	private PlaybackListener playbackListener;

	/**
	 * BUSY items are tried again through playAlert. SPLIT items are spoken through speak, using
	 * the alert's source text.
	 */
	private static class AlertQueueItem {
		private AlertData alert;
		private enum QueueType {BUSY, SPLIT}
		private QueueType type;
	}

	/**
	 * Each method forwards to a private method. isPlaying passes false, so an alert still inside
	 * processAlert counts as playing. setLooping goes to setPlayerEnabled, which gates playAlert.
	 */
	private final IPlayer.IPlayerStub controlCallback = new IPlayer.IPlayerStub() {

		@Override
		public void startPlayback(String text, int ttsSpeed, int ttsPauses, int ttsPitch) {
			speakOverSilent(text, ttsSpeed, ttsPauses, ttsPitch);
		}

		@Override
		public boolean prepare(String soundPath, int soundType, boolean makeAudible, int stream) {
			return prepareRemote(soundPath, soundType, makeAudible, stream);
		}

		@Override
		public boolean isPlaying() {
			return isMediaPlayerActive(false);
		}

		@Override
		public void setLooping(boolean enabled) {
			setPlayerEnabled(enabled);
		}

		@Override
		public void stop() {
			stopPlayback();
		}
	};

	/**
	 * Creates the first speech engine, whose onInit only marks it ready. If getSystemService
	 * throws NullPointerException, the catch only logs it and audioManager stays null.
	 */
	private SoundVibrateManager(Context context){
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		tts = new TextToSpeech(this.context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				ttsReady = true;
			}
		});

		try {
			audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		} catch (NullPointerException e) {
			e.printStackTrace();
			Logger.error(TAG, "Device error: Faulty media player framework");
		}

	}

	/**
	 * Works only on API 23 and above, and returns false on older versions. Any filter other than
	 * ALL or UNKNOWN counts as Do Not Disturb, which covers PRIORITY, ALARMS and NONE.
	 */
	private boolean isDoNotDisturbActive() {
		boolean result = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			NotificationManager notificationManager = (NotificationManager) Objects.requireNonNull(this.context.getSystemService(Context.NOTIFICATION_SERVICE));
			int interruptionFilter = notificationManager.getCurrentInterruptionFilter();

			if (interruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL &&
				interruptionFilter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
				Logger.info(TAG, "Device is in Do Not Disturb mode " + interruptionFilterName(interruptionFilter) + ": Must override silent");
				result = true;
			}
		}

		return result;
	}

	/**
	 * Turns a filter constant into its name for logging. Any unlisted value gives NOT_FOUND.
	 */
	private String interruptionFilterName (int filter) {

		switch (filter) {
			case NotificationManager.INTERRUPTION_FILTER_ALL:
				return "INTERRUPTION_FILTER_ALL";
			case NotificationManager.INTERRUPTION_FILTER_ALARMS:
				return "INTERRUPTION_FILTER_ALARMS";
			case NotificationManager.INTERRUPTION_FILTER_NONE:
				return "INTERRUPTION_FILTER_NONE";
			case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
				return "INTERRUPTION_FILTER_PRIORITY";
			case NotificationManager.INTERRUPTION_FILTER_UNKNOWN:
				return "INTERRUPTION_FILTER_UNKNOWN";
			default:
				return "NOT_FOUND";
		}
	}

	/**
	 * Reads the current streamType, so the result depends on which stream was chosen last.
	 */
	private boolean isVolumeZero() {
		boolean result = false;

		if (audioManager.getStreamVolume(streamType) <= 0) {
			Logger.info(TAG, "Device has NO VOLUME: Must override silent");
			result = true;
		}

		return result;
	}

	/*
	 * The queue counts as busy when the enabled state read for the latest alert is 3
	 */
	private boolean isQueueBusy() {
		// The queue and currentAlert only choose between the static AlertData.enabled, which each
		// request method overwrites, and the default 1. For example, an empty queue with no
		// current alert gives 1, which is never busy.
		boolean result = false;
		int alertEnabled;

		if (alertQueue.isEmpty()) {
			if (currentAlert != null) {
				alertEnabled = AlertData.enabled;
			} else {
				alertEnabled = 1;
			}
		} else {
			if (alertQueue.get(alertQueue.size() - 1) != null) {
				alertEnabled = AlertData.enabled;
			}
			else {
				alertEnabled = 1;
			}
		}
		if (alertEnabled == 3) {
			result = true;
		}
		return result;
	}

	/*
	 * isSilenced: returns TRUE if the device is in silent profile, DND mode, or at volume 0
	 */
	private boolean isSilenced() {
		/**
		 * Device is silenced when any of the following are true:
		 * - Device Ringer mode is SILENT or VIBRATE
		 * - Device Interruption is DND
		 * - Device Volume is 0
		 */
		return (isRingerSilent() || isDoNotDisturbActive() || isVolumeZero());

	}

	/**
	 * Both SILENT and VIBRATE count as silent. NORMAL falls to the default case and returns false.
	 */
	private boolean isRingerSilent() {

		boolean result = false;
		switch (audioManager.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				Logger.info(TAG, "Device profile is SILENT: Must override silent");
				result = true;
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				result = true;
				Logger.info(TAG, "Device profile is VIBRATE ONLY: Must override silent");
				break;
			default:
		}

		return result;
	}

	/**
	 * Checks MailActions.canPostNotifications with the given context first. After that, the result
	 * is the system-wide notification switch for the app, read through this.context.
	 */
	private boolean canPlaySound(Context context) {

		if (!MailActions.canPostNotifications(context)) {
			return false;
		}

		boolean result = true;
		NotificationManagerCompat nfm = NotificationManagerCompat.from(this.context);
		if (null != nfm) {
			result = nfm.areNotificationsEnabled();
		}
		if (!result) {
			Logger.warn(TAG, "Cannot play SOUND -> Notifications are DISABLED in the Android DEVICE SETTINGS");
		}

		return result;
	}

	/**
	 * Returns false until the current engine has finished onInit. Any exception is logged and
	 * treated as not speaking.
	 */
	private boolean isTtsSpeaking() {
		boolean result = false;

		try {
			if (ttsReady) {
				result = tts.isSpeaking();
			}
		} catch (Exception e) {
			Log.i(TAG, e.getMessage());
		}

		return result;
	}

	/**
	 * The "attach_sound" preference wins over the alert's own flag. When it is on, vibration is
	 * left to the notification, so this returns false even when vibrateOnSound is true.
	 */
	private boolean canVibrate(boolean vibrateOnSound) {
		boolean result = true;

		boolean attachSound = preferences.getBoolean("attach_sound", false);

		if (attachSound) {
			//vibrate will be attached to the sound when it goes off...don't vibrate now
			Logger.info(TAG, "Not vibrating now because the vibration has been attached to the Android notification");
			result = false;
		} else if (!vibrateOnSound) {
			result = false;
			Logger.info(TAG, "Vibrate is not permitted because vibrations have been turned OFF for this alert");
		}
		return result;
	}

	/**
	 * The global "vibrate_on_silent" preference allows vibration outright. Otherwise vibration
	 * needs the filter to be ALL, or UNKNOWN with the ringer set to VIBRATE.
	 */
	private boolean canVibrateDuringSilent()
	{
		boolean result = false;

		boolean vibrateOnSilent = preferences.getBoolean("vibrate_on_silent", false);
		if(vibrateOnSilent) {
			result = true;
			Logger.info(TAG, "Vibrate is permitted during silent: The global app setting VIBRATE ON SILENT is ON");
		}
		else {
			NotificationManager notificationManager = (NotificationManager) Objects.requireNonNull(this.context.getSystemService(Context.NOTIFICATION_SERVICE));
			int interruptionFilter = notificationManager.getCurrentInterruptionFilter();

			if (interruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL ||
					(interruptionFilter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)){
				result = true;
				Logger.info(TAG, "Vibrate is permitted during silent: The device wide DO NOT DISTURB is OFF and the current device wide profile is VIBRATE ONLY for ring and notifications");
			}
			else{
				Logger.info(TAG, "Alert is not permitted to vibrate during silent: For vibrations, Turn 'Vibrate on Silent' ON or set the individual alert to 'Override Silent'");
			}
		}
		return result;
	}

	/**
	 * Raises the volume only when it is below half the maximum. For example, max 15 and current 5
	 * gives 5/15 ≈ 0.33, so the volume becomes (int)(15*0.75) = 11 and savedVolume becomes 5.
	 * Current 8 gives 0.53, so nothing changes.
	 */
	private void makeAudible() {
		int currVolume = audioManager.getStreamVolume(streamType);
		int maxVolume = audioManager.getStreamMaxVolume(streamType);

		if (currVolume / (double)maxVolume < 0.5) {
			int newVolume = (int)(maxVolume * 0.75);

			Logger.info(TAG, "Make audible: Curr Volume, New Volume: " + currVolume + ", " + newVolume);

			audioManager.setStreamVolume(streamType, newVolume, 0);

			savedVolume = currVolume;
		}
	}

	/**
	 * This is the single continuation reached from player completion, player error, speech done,
	 * stops and failed prepares. The order is: repeat, release the player, notify the listener,
	 * restore the volume if the queue is empty, then take one queued item.
	 */
	private void playNext() {

		if (audioManager.getStreamVolume(streamType) < 0) {
			Logger.warn(TAG, "Warning: Attempted to play alert, but volume was 0. Notifications silenced?");
		}

		// The repeat path returns early and leaves the player, the queue and currentAlert as they
		// are. If seek or start throws, repeating stops, but this call still returns without
		// moving on to the queue.
		if (repeatsRemaining > 0) {
			--repeatsRemaining;

			try {
				mediaPlayer.seekTo(0);
				mediaPlayer.start();
			} catch (Exception e) {
				Logger.error(TAG, "Problem with continuous repeating alert: " + e.getMessage());
				repeatsRemaining = 0;	//abort repeat alert if there's any problem
			}
			return;
		}

		if (active) {
			active = false;

		}

		// The player is released before the queue is read, so a BUSY item sent back to playAlert
		// finds no active player and gets a new one.
		releaseMediaPlayer();

		if (playbackListener != null) {
			playbackListener.onPlaybackStateChanged(false);
		}

		// The volume is restored only when nothing is waiting, so a queued alert still plays at
		// the adjusted level.
		if (alertQueue.size() == 0) {
			restoreVolume();
		}

		// Only one item is taken per call. The next item follows when that playback's own
		// completion calls playNext again.
		synchronized (queueLock) {
			if (alertQueue.size() > 0) {
				AlertQueueItem item = alertQueue.remove(0);

				if (item.type == AlertQueueItem.QueueType.BUSY) {
					Logger.info(TAG, "Playing: Tried to play before but player was busy");
					playAlert(item.alert);
				}
				else if (item.type == AlertQueueItem.QueueType.SPLIT){
					Logger.info(TAG, "Playing TTS: ");
					speak(item.alert.source, item.alert.ttsSpeed, item.alert.ttsPauses, item.alert.ttsPitch);		//NEXT TTS alert...
				}
				else{
					Log.w(TAG, "Cannot determine why alert is in the TTS queue");
				}
			}
		}
		currentAlert = null;
	}

	/**
	 * The stream type is read again for every alert. The checks run in a fixed order: notification
	 * gate, player disabled, phone call, player busy, played recently. Only an alert that passes
	 * all of them reaches playAlertSound.
	 */
	private void playAlert(final AlertData playItem) {

		streamType = preferences.getInt("audio_stream", AudioManager.STREAM_NOTIFICATION);

		if (!canPlaySound(context) && !playItem.overrideSilent) {
			//Alert sound cannot be launched
			Logger.warn(TAG, "Alert does NOT set to override SILENT, notifications are OFF");
			Logger.warn(TAG, "Warning: Settings -> Apps & Notifications -> Notifications -> " + AppConstants.APP_NAME + " -> Enabled OFF");
			return;
		}

		if (playItem == null) {
			return;
		}

		if (mediaPlayer == null) {
			Logger.info(TAG, "Creating media player");
			mediaPlayer = new MediaPlayer();
		}

		// Alerts started here are not stub-driven, so stopPlayback ignores them. stopAll is what
		// stops them.
		active = false;
		boolean canPlayDuringCall = preferences.getBoolean("alert_during_phone_call", false);
		if (!mediaPlayerEnabled) {
			Logger.info(TAG, "Not playing: " + playItem.displayName + "-- MediaPlayer disabled");
		} else if (!canPlayDuringCall && isInPhoneCall(context)) {
			Logger.info(TAG, "Not playing: " + playItem.displayName + "-- Phone Call Active");
		} else if (isMediaPlayerActive(true)) {
			Logger.info(TAG, "Not playing: " + playItem.displayName + "-- MediaPlayer active");

			// Check playback queue
			if (playItem.soundType == 32 || playItem.ttsOn == 1) {
				synchronized(queueLock) {
					Logger.info(TAG,"Queuing: TTS alert: Busy");
					enqueue(playItem, AlertQueueItem.QueueType.BUSY);
				}
			} else if (isQueueBusy()) {
				synchronized(queueLock) {
					Logger.info(TAG, "Queuing: Non Final Alert: Busy");
					enqueue(playItem, AlertQueueItem.QueueType.BUSY);
				}
			}

		} else if (!shouldPlay(playItem.soundFile, playItem.soundType)) {
			Logger.info(TAG, "Not playing: " + playItem.displayName + "-- Played recently");
		} else {
			playAlertSound(playItem);
		}
	}

	/**
	 * soundType 32 goes to speech. Every other type prepares the player and starts it. Every path
	 * returns true, so the caller records a play time once it gets here.
	 */
	private boolean startPlayback(AlertData playItem) {
		if (playItem.soundType == 32) {
			speak(playItem.source, playItem.ttsSpeed, playItem.ttsPauses, playItem.ttsPitch);		//TTS alert...
		} else {
			if (audioManager.getStreamVolume(streamType) <= 2) {
				Logger.info(TAG, "Alert volume level low: " + audioManager.getStreamVolume(streamType));
			}
			prepareMediaPlayer(playItem.soundFile, playItem.soundType);

			try {
				if (mediaPlayer == null) {
					recreateMediaPlayer(playItem);
				}

				// An interval of -1 turns on repeating. For example, repeatCount 3 gives three
				// extra replays, each started by playNext when the previous one completes, while
				// repeatCount -1 gives Integer.MAX_VALUE. Any other interval plays once.
				if (playItem.repeatInterval == -1) {
					repeatsRemaining = Integer.MAX_VALUE;
					if (playItem.repeatCount != -1) {
						repeatsRemaining = playItem.repeatCount;	//repeat count specified
					}
				} else {
					repeatsRemaining = 0;
				}

				int stream = audioManager.getStreamVolume(streamType);
				Log.i(TAG, "Calling start/play, stream volume is: " + stream);
				currentAlert = playItem;
				// The alert's text is queued as SPLIT, so it is spoken after the sound finishes
				// and playNext takes it from the queue.
				if (playItem.ttsOn == 1) {
					enqueue(playItem, AlertQueueItem.QueueType.SPLIT);
				}
				mediaPlayer.start();
			} catch (Exception e) {
				Logger.error(TAG, "error occurred while playing sound: " + e.getMessage());
			}
		}
		return true;
	}

	/**
	 * Has three branches: device not silenced, silenced without override, and silenced with
	 * override. Only the last two differ in stream and volume handling.
	 */
	private void playAlertSound(AlertData playItem) {

		Logger.info(TAG, "Playing sound: " + playItem.displayName);

		boolean vibrateOnSound = playItem.vibrateOnSound == 1;

		boolean played = false;
		boolean vibrated = false;

		if (!isSilenced()) {
			// The volume is set before playback starts, so the sound plays at the alert's level
			// and savedVolume keeps the old level for restoreVolume.
			adjustVolume(playItem.volume);

			if (isPlayableType(playItem.soundType)) {
				played = startPlayback(playItem);
			} else if (playItem.ttsOn == 1) {
				enqueue(playItem, AlertQueueItem.QueueType.SPLIT);
				playNext();		//KICK the TTS queue
			}

			if (!canVibrate(vibrateOnSound)) {
				vibrated = false;
			} else {
				vibrated = vibrate(playItem);
			}
		} else {        //is silent
			if (!playItem.overrideSilent) {     //does not override silent
				if (canVibrate(vibrateOnSound) && canVibrateDuringSilent()) {
					Logger.info(TAG, "Alert is permitted to vibrate during silent: vibrating");
					vibrated = vibrate(playItem);
				}
				else{
					Logger.info(TAG, "Alert is not permitted to vibrate");
				}

				Logger.info(TAG, "Alert sound is not permitted: Device is in silent profile OR Do Not Disturb is active OR volume is 0: This alert DOES NOT override silent therefore the alert sound cannot be played");
			} else {                    //does override silent
				// streamType stays STREAM_MUSIC, which adjustOverrideVolume and startPlayback then
				// use, until the next playAlert reloads the preference.
				streamType = AudioManager.STREAM_MUSIC;

				adjustOverrideVolume(playItem.overrideVolume);

				if (isPlayableType(playItem.soundType)) {
					played = startPlayback(playItem);
				} else if (playItem.ttsOn == 1) {
					enqueue(playItem, AlertQueueItem.QueueType.SPLIT);
					playNext();		//KICK the TTS queue
				}

				if (!canVibrate(vibrateOnSound)) {
					vibrated = false;
				} else {
					vibrated = vibrate(playItem);
				}
			}
		}

		// The time is recorded under the sound file, so shouldPlay holds back the same file for 10
		// seconds. A silenced alert that neither played nor vibrated leaves no record.
		if(played || vibrated) {
			long currentTime = SystemClock.elapsedRealtime();
			lastPlayedTimes.put(playItem.soundFile, currentTime);
			playItem.lastPlayed = currentTime;
		}

	}

	/**
	 * Stops any speech, sets the requested stream, prepares the sound, raises the volume if asked,
	 * then starts the player. It returns false only when the volume read is negative. Setting
	 * active lets stopPlayback stop it.
	 */
	private boolean prepareRemote(String soundPath, int soundType, boolean makeAudible, int stream){

		active = true;

		needsVolumeBoost = makeAudible;
		if (isTtsSpeaking()) {
			stopTts();
		}

		streamType = stream;

		prepareMediaPlayer(soundPath, soundType);

		if (needsVolumeBoost) {
			makeAudible();
			needsVolumeBoost = false;
		}

		int streamVolume = audioManager.getStreamVolume(streamType);
		Log.i(TAG, "Calling start/play, stream volume is: " + streamVolume);
		if (streamVolume < 0) {
			return false;
		}

		if (mediaPlayer != null) {
			mediaPlayer.start();
		}

		return true;

	}

	/**
	 * Writes back to whatever streamType is current. A SecurityException is logged, and
	 * savedVolume is still cleared, so restoring is tried only once.
	 */
	private void restoreVolume() {

		if (savedVolume >= 0) {
			try {
				audioManager.setStreamVolume(streamType, savedVolume, 0);
			} catch (SecurityException e) {
				Logger.error(TAG, "Device is preventing eNotify from restoring the volume "
						+ "after an override: " + e.getMessage());
			}
			savedVolume = -1;
		}
	}

	/**
	 * A negative request keeps the current level. The new level is read back, and savedVolume is
	 * recorded only if it took effect. For example, current 3 and request 7 sets 7, reads back 7,
	 * and stores 3.
	 */
	private void adjustVolume(int requestedVolume) {
		int stream = audioManager.getStreamVolume(streamType);

		if(requestedVolume > -1){
			if(requestedVolume != stream){
				Logger.info(TAG, "Current volume not equal to requested alert volume: adjusting volume to:  " +requestedVolume);
				audioManager.setStreamVolume(streamType, requestedVolume, 0);
				if(requestedVolume == audioManager.getStreamVolume(streamType)){
					Logger.info(TAG, "Volume adjusted:  " +requestedVolume );
					savedVolume = stream;
				}
				else{
					Logger.debug(TAG, "Attempt to set volume for alert failed");
				}
			}
		}
		else{
			Logger.info(TAG, "User requested the current default volume of:  " + stream);
		}
		// The level logged here is the one read before any change.
		Logger.info(TAG, "volume set to: " + stream + ", alert volume requested: " + requestedVolume);
	}

	/**
	 * Uses the same logic as adjustVolume, applied to the override volume on the stream the caller
	 * chose.
	 */
	private void adjustOverrideVolume(int requestedVolume) {
		int stream = audioManager.getStreamVolume(streamType);

		if(requestedVolume > -1){
			if(requestedVolume != stream){
				Logger.info(TAG, "Current volume not equal to requested override silent alert volume: adjusting volume to:  " +requestedVolume);
				audioManager.setStreamVolume(streamType, requestedVolume, 0);
				if(requestedVolume == audioManager.getStreamVolume(streamType)){
					Logger.info(TAG, "Volume adjusted:  " +requestedVolume );
					savedVolume = stream;
				}
				else{
					Logger.debug(TAG, "Attempt to set volume for alert failed");
				}
			}
		}
		else{
			Logger.info(TAG, "No override silent volume set:  " + stream);
		}
		Logger.info(TAG, "volume set to: " + stream + ", override silent alert volume requested: " + requestedVolume);
	}

	/**
	 * Acts only on stub-started playback. It stops the player or the speech, and calls playNext so
	 * queued items still run. Vibration is cancelled in either case.
	 */
	private void stopPlayback() {

		if (active) {

			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				playNext();			//UNQUEUE next media
			} else if (isTtsSpeaking()) {
				stopTts();
				playNext();			//UNQUEUE next tts
			}

			MailActions.cancelVibration(context);		//cancel the app alerts
		}
	}

	/**
	 * Any exception from the engine is printed and ignored.
	 */
	private void stopTts() {
		try {
			tts.stop();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new TextToSpeech is built for every utterance, and speaking happens only in its onInit
	 * callback. The settings are applied there, so they go to the new engine instance.
	 */
	private void speak(String source, int ttsSpeed, int ttsPauses, int ttsPitch) {

		final String message = PauseMapper.applyNewlines(ttsPauses, source);

		final HashMap<String, String> params = new HashMap<>();
		// The stream key sends speech to the current streamType. The utterance id is what makes
		// the engine report progress, which is how onDone and onError reach playNext.
		params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamType));
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");

		// The old engine is stopped and shut down before it is replaced, so its callbacks cannot
		// fire playNext for speech that was cut off.
		tts.stop();
		tts.shutdown();

		tts = new TextToSpeech(this.context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				ttsReady = true;

				applyTtsSettings(ttsSpeed, ttsPauses, ttsPitch);

				//noinspection deprecation
				tts.speak(message, TextToSpeech.QUEUE_FLUSH, params);

				// On API 15 and above the progress listener handles both done and error. Older
				// versions have only the completed callback. Both paths continue the queue through
				// playNext.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
						@Override
						public void onStart(String s) {

						}

						@Override
						public void onDone(String s) {
							playNext();		//TTS is finished
						}

						@Override
						public void onError(String s) {
							playNext();		//TTS encountered an error
						}
					});
				} else {
					tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
						@Override
						public void onUtteranceCompleted(String s) {
							playNext();		//TTS is finished
						}
					});
				}
			}
		});
	}

	/**
	 * Raises the volume through makeAudible every time, because needsVolumeBoost is forced true.
	 * The player is stopped without calling playNext, so the queue does not advance here.
	 */
	private void speakOverSilent(String source, int ttsSpeed, int ttsPauses, int ttsPitch) {
		active = true;

		needsVolumeBoost = true;

		if (isTtsSpeaking()) {
			stopTts();
		}

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}

		if (needsVolumeBoost) {
			makeAudible();
			needsVolumeBoost = false;
		}

		speak(source, ttsSpeed, ttsPauses, ttsPitch);
	}

	/**
	 * Always returns true, so any alert that reaches vibration counts as vibrated for the
	 * play-time record.
	 */
	private boolean vibrate(AlertData playItem) {

		MailActions.vibratePattern(context, playItem.pattern, playItem.repeatIndex);

		return true;
	}

	/**
	 * Appends at the end of the queue. Since playNext removes from the front, items run in arrival
	 * order.
	 */
	private void enqueue(AlertData alert, AlertQueueItem.QueueType type) {
		AlertQueueItem item = new AlertQueueItem();
		item.alert = alert;
		item.type = type;
		alertQueue.add(item);
	}

	/**
	 * The "alert_every_message" preference and soundType 32 skip the time check. For example, a
	 * last play at 50000 ms and now 58000 ms gives 8000, which is less than 10000, so the sound is
	 * held back. At 60000 ms it plays.
	 */
	private boolean shouldPlay(String soundFile, int soundType) {

		if (preferences.getBoolean("alert_every_message", false)) {
			return true;
		}

		if (soundType == 32) return true;

		Long lastPlayed = lastPlayedTimes.get(soundFile);
		if (lastPlayed == null) {
			return true;
		} else {
			long now = SystemClock.elapsedRealtime();
			return now - lastPlayed >= 10000L;
		}
	}

	/**
	 * Stops, resets and releases the player, then sets the field to null, so the next playback
	 * must create a new player.
	 */
	private void releaseMediaPlayer() {
		
		if (mediaPlayer != null) {
			Logger.debug(TAG, "Closing Player");

			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Applied to whatever tts is current. Inside speak's onInit that is the new engine.
	 */
	private void applyTtsSettings(int ttsSpeed, int ttsPauses, int ttsPitch) {
		tts.setSpeechRate(ProviderUris.AlertWriter.TtsRateMapper.rateScale(ttsSpeed));
		tts.setPitch(PriorityMapper.volumeScale(ttsPitch));
	}

	private void setPlayerEnabled(boolean enabled) {
		mediaPlayerEnabled = enabled;
	}

	/**
	 * Acts only when the player is null, and prepares the alert's file into the new player.
	 * startPlayback calls it when prepareMediaPlayer left no player, for example because the path
	 * was empty.
	 */
	private void recreateMediaPlayer(AlertData alertData) {

		Logger.error(TAG, "Media player has been destroyed -- recreating");

		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			prepareMediaPlayer(alertData.soundFile, alertData.soundType);
		}
	}

	/**
	 * Lazy singleton under the class lock. Only the first caller's context is kept, and later
	 * contexts are ignored.
	 */
	public static synchronized SoundVibrateManager getInstance(Context context){

		SoundVibrateManager result = null;

		if (instance != null) {
			result = instance;
		}

		if (result == null) {
			result = new SoundVibrateManager(context);

			instance = result;
		}

		return result;
	}

	/**
	 * The finally block clears processing even if playAlert throws, so isMediaPlayerActive is not
	 * left reporting busy.
	 */
	private synchronized void processAlert(AlertData playItem) {
		try {
			processing = true;

			playAlert(playItem);
		} finally {
			processing = false;
		}
	}

	private void prepareMediaPlayer(String filePath, int soundType) {

		try
		{
			// An empty path returns without touching the existing player or the listener.
			if (TextUtils.isEmpty(filePath)) return;

			if (playbackListener != null) {
				playbackListener.onPlaybackStateChanged(true);
			}

			// The old player is released before it is replaced. The wake lock keeps the CPU
			// running during playback and needs the WAKE_LOCK permission.
			if (mediaPlayer != null) mediaPlayer.release();

			mediaPlayer = new MediaPlayer();

			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(streamType);
			mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

			// soundType 8 is resolved through MailActions.getSoundUri, 64 is parsed as a URI, and
			// any other type is opened as a file path.
			if (soundType == 8) {
				Uri ringtoneUri = MailActions.getSoundUri(context, soundType, filePath);
				mediaPlayer.setDataSource(context, ringtoneUri);
			} else if (soundType == 64) {
				mediaPlayer.setDataSource(context, Uri.parse(filePath));
			} else {
				File myFile = new File(filePath);
				FileInputStream fis = new FileInputStream(myFile);
				// MediaPlayer does not own the descriptor, so the stream can be closed as soon as
				// setDataSource returns.
				mediaPlayer.setDataSource(fis.getFD());
				fis.close();
			}

			mediaPlayer.prepare();

			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.i(TAG, "onCompletion");
					playNext();		//MediaPlayer is finished
				}
			});

			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					Log.i("", "");
				}
			});

			// Returning true marks the error as handled, so onCompletion does not also call
			// playNext.
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.w(TAG, "onError: " + what);
					playNext();		//MediaPlayer encountered an error
					return true;
				}
			});

		} catch (IOException ex) {
			playNext();
		}


	}

	/**
	 * Only MODE_IN_CALL counts. Any exception gives false.
	 */
	private static boolean isInPhoneCall(Context context){
		boolean result = false;

		try {
			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audio != null && audio.getMode() == AudioManager.MODE_IN_CALL) {
				result = true;
			}
		} catch (Exception ignored) {
		}

		return result;
	}

	/**
	 * When "alert_during_phone_call" is off, it pauses the player when the call state leaves idle
	 * and resumes it on idle. wasPlaying records whether this listener did the pausing.
	 */
	private class PhoneCallListener extends PhoneStateListener {

		boolean wasPlaying = false;
		private final TelephonyManager telephonyManager;

		/**
		 * The service can be missing. If so, startListening and stopListening do nothing.
		 */
		private PhoneCallListener() {
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager == null) {
				Log.e(TAG, "No telephony manager");
			}
		}

		private void startListening() {
			if (telephonyManager != null) {
				telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}

		private void stopListening() {
			if (telephonyManager != null) {
				telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
			}
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (mediaPlayer == null) {
				return;
			}

			boolean canPlayDuringCall = preferences.getBoolean("alert_during_phone_call", false);

			if (!canPlayDuringCall) {
				if (state == TelephonyManager.CALL_STATE_IDLE) {
					if (wasPlaying) {
						wasPlaying = false;
						mediaPlayer.start();
					}
				} else {
					if (mediaPlayer.isPlaying()) {
						wasPlaying = true;
						mediaPlayer.pause();
					}
				}
			}
		}
	}

	boolean isActive() {
		return active;
	}

	/**
	 * Returns true when speech is running, or when processing is set and duringProcessing is
	 * false. Otherwise it reports whether the player is playing. Exceptions give false.
	 */
	public boolean isMediaPlayerActive(boolean duringProcessing){
		boolean result = false;

		try {
			if ((duringProcessing || !processing) && !isTtsSpeaking()) {
				result = mediaPlayer != null && mediaPlayer.isPlaying();
			} else {
				result = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Creates and registers a new listener on each call. stopPhoneListener unregisters only the
	 * latest one.
	 */
	void startPhoneListener() {
		Log.i(TAG, "MusicService::onCreate()");
		phoneCallListener = new PhoneCallListener();
		phoneCallListener.startListening();
	}

	/**
	 * getAsInteger returns an Integer, so keys read outside the try must be present, or unboxing
	 * null throws. A repeatCount of -1 becomes Integer.MAX_VALUE before startPlayback uses it.
	 */
	synchronized void requestAlert(ContentValues defaults, ContentValues vibDefaults, String source) {

		boolean overrideDowntime;
		AlertData playItem = new AlertData();

		++alertCount;

		if (defaults.getAsInteger("overrideDowntime") == 1){
			overrideDowntime = true;
		}
		else {
			overrideDowntime = false;
		}
		playItem.overrideSilent = defaults.getAsInteger("overrideSilent") == 1;
		playItem.overrideVolume = defaults.getAsInteger("overrideVolume");
		playItem.volume = defaults.getAsInteger("volume");
		boolean repeat = defaults.getAsInteger("repeat") == 1;
		playItem.repeatCount = defaults.getAsInteger("repeatCount");

		if (playItem.repeatCount == -1){
			playItem.repeatCount = Integer.MAX_VALUE;
		}

		playItem.repeatInterval = defaults.getAsInteger("repeatInterval");
		playItem.soundFile = defaults.getAsString("soundFile");
		playItem.soundType = defaults.getAsInteger("soundType");
		playItem.displayName = defaults.getAsString("displayName");
		playItem.source = source;

		try {
			playItem.vibrateOnSound = defaults.getAsInteger("vibrateOnSound");	//vibrate on sound

			playItem.pattern = vibDefaults.getAsString("pattern");
			playItem.repeatIndex = vibDefaults.getAsInteger("repeat_index");

			// Static and shared by all alerts. isQueueBusy reads it.
			AlertData.enabled  = defaults.getAsInteger("enabled");
		}catch(Exception ex){
			ex.printStackTrace();
		}

		playItem.ttsOn = defaults.getAsInteger("ttsOn");

		playItem.ttsSpeed = defaults.getAsInteger("ttsSpeed");
		playItem.ttsPauses = defaults.getAsInteger("ttsPauses");
		playItem.ttsPitch = defaults.getAsInteger("ttsPitch");

		processAlert(playItem);
	}

	/**
	 * A null defaults is logged and ignored. overrideSilent and overrideVolume are read only when
	 * present. Repeat fields of 0 make startPlayback set no replays, so the alert plays once.
	 */
	synchronized void requestBatteryAlert(ContentValues defaults, ContentValues vibDefaults, String source) {
		if (defaults == null) {
			Log.e(TAG, "SoundVibrateManager: RequestBatteryAlert: ContentValues null");
			return;
		}

		AlertData playItem = new AlertData();

		++alertCount;

		if (defaults.containsKey("overrideSilent")) {
			playItem.overrideSilent = defaults.getAsInteger("overrideSilent") == 1;
		}

		if (defaults.containsKey("overrideVolume")) {
			playItem.overrideVolume = defaults.getAsInteger("overrideVolume");
		}

		playItem.repeatCount = 0;	//play once
		playItem.repeatInterval = 0;	//play once

		playItem.soundFile = defaults.getAsString("soundFile");
		playItem.soundType = defaults.getAsInteger("soundType");

		playItem.displayName = defaults.getAsString("displayName");
		playItem.source = source;

		try {
			playItem.vibrateOnSound = defaults.getAsInteger("vibrateOnSound");	//vibrate on sound

			playItem.pattern = vibDefaults.getAsString("pattern");
			playItem.repeatIndex = vibDefaults.getAsInteger("repeat_index");

			AlertData.enabled  = defaults.getAsInteger("enabled");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		processAlert(playItem);
	}

	/**
	 * Reads no volume, repeat or speech fields, so those keep the values AlertData starts with.
	 */
	synchronized void requestSimpleAlert(ContentValues preDefaults, ContentValues vibDefaults, String source) {
		AlertData playItem = new AlertData();

		++alertCount;

		playItem.overrideSilent = preDefaults.getAsInteger("overrideSilent") == 1;
		playItem.overrideVolume = preDefaults.getAsInteger("overrideVolume");

		playItem.soundFile = preDefaults.getAsString("soundFile");
		playItem.soundType = preDefaults.getAsInteger("soundType");
		playItem.displayName = preDefaults.getAsString("displayName");
		playItem.source = source;

		try {
			playItem.vibrateOnSound = preDefaults.getAsInteger("vibrateOnSound");
			playItem.pattern = vibDefaults.getAsString("pattern");
			playItem.repeatIndex = vibDefaults.getAsInteger("repeat_index");
			AlertData.enabled  = preDefaults.getAsInteger("enabled");

		}catch(Exception ex){
			ex.printStackTrace();
		}

		processAlert(playItem);
	}

	/**
	 * The listener is called with true in prepareMediaPlayer and false in playNext. close clears
	 * it.
	 */
	public void setPlaybackListener(PlaybackListener playbackListener) {
		this.playbackListener = playbackListener;
	}

	interface PlaybackListener {
		void onPlaybackStateChanged(boolean isPlaying);
	}

	/**
	 * Unlike stopPlayback, it does not check active. Repeats are zeroed first so playNext does not
	 * replay, and playNext then moves on to the next queued item.
	 */
	public void stopAll() {
		repeatsRemaining = 0;
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			playNext();			//UNQUEUE next media
		} else if (isTtsSpeaking()) {
			stopTts();
			playNext();			//UNQUEUE next tts
		}
		MailActions.cancelVibration(context);		//cancel the app alerts
	}

	/**
	 * Clears play history and the listener, releases the player and shuts down speech. Exceptions
	 * are logged.
	 */
	public void close() {
		Logger.debug(TAG, "SoundVibrateManager: close");

		try {
			lastPlayedTimes.clear();
			playbackListener = null;
			releaseMediaPlayer();

			//noinspection deprecation
			tts.stop();
			tts.shutdown();
			ttsReady = false;
		} catch(Exception e) {
			Log.e(TAG, e.toString());
		}

	}

	/**
	 * Unregisters the listener created by the latest startPhoneListener call, if there is one.
	 */
	void stopPhoneListener() {
		Log.i(TAG, "MusicService::onCreate()");
		if (phoneCallListener != null) {
			phoneCallListener.stopListening();
		}
	}

	/**
	 * Returns the stub that forwards outside control to this manager.
	 */
	public IPlayer.IPlayerStub getControlCallback() {
		return controlCallback;
	}

	/**
	 * Passes false, so an alert still being processed counts as active.
	 */
	public boolean isAudioActive() {
		boolean result = false;

		try{
			if(isMediaPlayerActive(false) || isTtsSpeaking())
				result = true;
		}catch(Exception e){
			Log.i(TAG, e.getMessage());
		}

		return result;
	}

	/**
	 * Every soundType except 2 goes to startPlayback.
	 */
	private boolean isPlayableType(int soundType) {
		return  soundType != 2;
	}

}
