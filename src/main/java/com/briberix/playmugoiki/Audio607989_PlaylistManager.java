package com.briberix.playmugoiki;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** An {@link IntentService} subclass to handle playlist file I/O and
 * playlist expansion.
 *
 * <p/>It handles the following actions:<ul>
 *
 * <li><b>Load Playlist</b>: loads a serialized {@link Playlist} from a file.</li>
 *
 * <li><b>Expand Playlist</b>: expands the current <code>Playlist</code> from
 * <code>String[]</code> resources for files, titles, descriptions and track types,
 * optionally saving it to a file afterwards.</li>
 *
 * <li><b>Save Playlist</b>: saves the current <code>Playlist</code> to a file.</li>
 *
 * <li><b>Cancel</b>: cancels the currently executing operation.</li>
 *
 * </ul>
 *
 * The outcome of each operation is reported through local broadcasts, and the
 * last {@link PlaylistStatus} is stored in the {@link SharedPreferences}.
 */
public class Audio607989_PlaylistManager extends IntentService {

	// Actions
	private static final String ACTION_LOAD
	= "com.briberix.playmugoiki.Audio607989.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND
	= "com.briberix.playmugoiki.Audio607989.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE
	= "com.briberix.playmugoiki.Audio607989.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL
	= "com.briberix.playmugoiki.Audio607989.PlaylistManager.action.CANCEL";

	// Extras
	private static final String EXTRA_FILE_NAME
	= "com.briberix.playmugoiki.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID
	= "com.briberix.playmugoiki.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID
	= "com.briberix.playmugoiki.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID
	= "com.briberix.playmugoiki.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID
	= "com.briberix.playmugoiki.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING
	= "com.briberix.playmugoiki.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The age of a Playlist File (in millisecs since it was last saved)
	 * beyond which it should NOT be reused (ie considered stale).
	 * A value of 0 or less disables the check.
	 */	
	public static final String EXTRA_MAX_AGE_MILLISECS
	= "com.briberix.playmugoiki.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The number of milliseconds (86400000) in one day; the default maximum age.
	 */
	public static final long MILLISECS_IN_DAY = 86400000;
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_EXPANDED
	= "com.briberix.playmugoiki.Audio607989.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast Action and Extra for when a Playlist has been re-loaded successfully
	 * from a File. 
	 */
	public static final String BROADCAST_PLAYLIST_LOADED
	= "com.briberix.playmugoiki.Audio607989.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String EXTRA_PLAYLIST_ID
	= "com.briberix.playmugoiki.PlaylistManager.extra.PLAYLIST_ID";

	/** Broadcast when the Manager fails to reload a Playlist. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
	= "com.briberix.playmugoiki.Audio607989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast when a Playlist has been saved to the local device. */
	public static final String BROADCAST_PLAYLIST_SAVED
	= "com.briberix.playmugoiki.Audio607989.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** An error of any type -- loading, saving, expanding, cancelling. This is sent
	 * by the <code>PlaylistManager</code> when it has encountered an error of any kind,
	 * so that Clients can be notified and respond accordingly.
	 */
	public static final String BROADCAST_PLAYLIST_ERROR
	= "com.briberix.playmugoiki.Audio607989.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_STATUS
	= "com.briberix.playmugoiki.PlaylistManager.extra.STATUS";
	
	// Status Preferences
	private static final String PREFS_NAME = "com.briberix.playmugoiki.Audio607989.PlaylistManager";
	private static final String STATUS = "STATUS";	

	/**
	 * Static, so the playlist is shared by every instance of this service and is still there after
	 * the service is destroyed.
	 */
	private static Playlist currentPlaylist;
	
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.Expander expander;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates the <code>PlaylistManager</code>. Called by the Android Platform
	 * when the service is started.
	 */
	public Audio607989_PlaylistManager() {
		super("Audio607989_PlaylistManager");
	}

	/**
	 * Returns an <code>Intent</code> that loads a Playlist from the Android
	 * filesystem to memory in the <code>PlaylistManager</code>, without any
	 * maximum age.
	 * 
	 * @param packageContext
	 * @param filename
	 * @return {@code Intent}
	 */
	static Intent createLoadIntent(Context packageContext,
			String filename) {
		// Leaving the Uri null makes the action and the component the only things that route this
		// Intent.
		Intent intent = new Intent(ACTION_LOAD
				, null // no Uri yet
				, packageContext, Audio607989_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, filename);
		// 0 switches off the staleness check; an Intent with no max-age extra would otherwise get
		// MILLISECS_IN_DAY as its default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * A {@code static} getter for the <code>PlaylistStatus</code> that is
	 * stored in the {@link SharedPreferences}. If it has not been saved yet,
	 * this will return <code>PlaylistStatus.UNKNOWN</code>.
	 * @param context
	 * @return <code>PlaylistStatus</code>
	 */
	static PlaylistStatus readStatus(ContextWrapper context) { 
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN; 
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME
				, /* mode */ Context.MODE_PRIVATE); 
		if (settings != null) { 
			if (settings.contains(STATUS)) { 
				// The status is stored by enum name, so renaming a PlaylistStatus constant makes
				// valueOf throw for any value saved under the old name.
				playlistStatus = PlaylistStatus.valueOf(settings.getString(
						STATUS
						, PlaylistStatus.UNKNOWN.name())); 
			} 				 
		} 				
		return playlistStatus; 
	}

	/**
	 * Returns the prefix shared by the names used by this class.
	 * 
	 * @return prefix
	 */
	public static String getActionPrefix() {
		// Action and broadcast names start with this prefix, but the extras use the shorter
		// "com.briberix.playmugoiki.PlaylistManager." prefix, so extras cannot be matched by
		// it.
		return "com.briberix.playmugoiki.Audio607989.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts report the outcome of each operation
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file that is being saved is not marked cancelled, so an unfinished save is left to
		// finish.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& (playlistFile.state == Playlist.PlaylistFile.State.NEW
				|| playlistFile.state == Playlist.PlaylistFile.State.IN_PROGRESS)) {
			// Stop the unfinished file operation.
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (expander != null
				&& ((expander.state == Playlist.Expander.State.STARTED)
						|| (expander.state == Playlist.Expander.State.IN_PROGRESS))) {

			// Change the state of the expander so that it stops
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Carries out the Intent given by the caller; this is run on a worker thread
	 * and reports the outcome through local broadcasts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.
						getStringExtra(EXTRA_FILE_NAME);
				// With no extra, files older than one day are treated as stale; createLoadIntent
				// always sets 0, which turns this check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio607989_PlaylistManager.MILLISECS_IN_DAY);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, because a cancelled load returns
					// null and would otherwise be reported as NOT_LOADED.
					if (cancelled 
							|| ((playlistFile != null) && playlistFile.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						// The user has cancelled something going on currently.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, /* playlistId */ null);
					} else if (playlist == null) {

						Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here was set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING. If loadPlaylist set nothing, it is still LOADING.
						notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
						notLoadedBroadcast.putExtra(EXTRA_FILE_NAME, filename);

						// Broadcasts the Intent to receivers in this application.
						broadcaster.sendBroadcast(notLoadedBroadcast);
					} else { // the playlist is now in memory

						if (playlist != null) {		// notify clients that the file has been loaded

							Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

							Audio607989_PlaylistManager.setCurrentPlaylist(playlist);
							loadedBroadcast.putExtra(EXTRA_FILE_NAME, filename);
							loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedBroadcast);
						}
					}

				} else {		// no filename given
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, /* playlistId */ null);
				}
			} else if (ACTION_EXPAND.equals(action)) {		// Expand the current Playlist from resources
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four resource ids must be supplied. 0 is never a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int files_res_id = intent.getIntExtra(
							EXTRA_FILES_RES_ID,
							/* defaultValue */ 0);
					final int titles_res_id = intent.getIntExtra(
							EXTRA_TITLES_RES_ID,
							/* defaultValue */ 0);
					final int descriptions_res_id = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							/* defaultValue */ 0);
					final int track_types_res_id = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							/* defaultValue */ 0);
					final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
					// A null filename still passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& (intent.
									getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					// This catches a cancel that arrived before expansion began.
					if (cancelled) {
						// The user has asked for this to stop before it started.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(/* filename */ null, playlist.id);
					} else if (playlist != null) {

						Resources resources = this.getResources();

						if (resources != null) {

							this.expander = new Playlist.Expander(
									playlist.id,
									playlist.title);

							if (expander != null) {
								String[] files = resources.getStringArray(
										files_res_id);
								String[] titles = resources.getStringArray(
										titles_res_id);
								String[] descriptions = resources.getStringArray(
										descriptions_res_id);
								String[] trackTypes = resources.getStringArray(
										track_types_res_id);

								// Carry the playlist's properties over to the expanded one.
								expander.description = playlist.description;
								expander.modified = playlist.modified;
								expander.created = playlist.created;
								expander.source = playlist.source;

								expandedPlaylist = expander.addTracks(
										files,
										titles,
										descriptions,
										trackTypes
										).build();

							}
						}
					}
					// Once the Playlist has been expanded, check for a cancellation or error.
					if ((expander != null) && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(/* filename */ null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

							Audio607989_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedBroadcast);
						}

						if (saveAfterExpanding) {
							// Saving replaces the EXPANDED status with SAVING and then with SAVED
							// or ERROR_SAVING.
							this.savePlaylist(expandedPlaylist,	filename);
						}
					} else if (!cancelled) {		// a cancel before expanding was reported above
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(/* filename */ null, playlistId);
					}
				} else {		// there is no playlist to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(/* filename */ null, /* playlistId */ null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILE_NAME));				

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, not in onHandleIntent. IntentService queues intents and runs
		// them one at a time, so a queued CANCEL would only run after the job it is meant to stop.
		// This method runs on the main thread and can flag the running job straight away.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			// stop any running file operation or expansion
			if (this.playlistFile != null) {
				this.playlistFile.state
				= Playlist.PlaylistFile.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// The CANCEL intent is still passed to super below, so it is queued and later reaches
			// onHandleIntent, which ignores it.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every path that does not return after the SAVED broadcast falls through to ERROR_SAVING: a
	 * null playlist, a null or empty filename, or an IOException from open, write, flush or close.
	 */
	private void savePlaylist(final Playlist playlistToSave,
			final String filename) {
		if ((playlistToSave != null) && 
				(filename != null) && !"".equals(filename)) {

			this.setStatus(PlaylistStatus.SAVING);

			this.playlistFile = new Playlist.PlaylistFile(playlistToSave);

			if (this.playlistFile == null) {
				return;
			}

			DataOutputStream dos = null;

			try {		// Output streams can throw exceptions if there are
						// no rights or disk problems.

				playlistFile.state = Playlist.PlaylistFile.State.IN_PROGRESS;

				try {

					// MODE_PRIVATE replaces any existing file of the same name.
					dos = new DataOutputStream(
							new BufferedOutputStream(
									openFileOutput(
											filename,
											Context.MODE_PRIVATE)));

					this.playlistFile.write(dos);

					playlistFile.state = Playlist.PlaylistFile.State.DONE;						

				} catch (IOException ex) {
					playlistFile.state = Playlist.PlaylistFile.State.FAILED;
					throw ex;
				} finally {
					// The flush and close happen here, so their IOExceptions also reach the outer
					// catch and end as ERROR_SAVING.
					if (dos != null) {
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}

				this.setStatus(PlaylistStatus.SAVED);

				// Broadcast that the file has been saved.
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(EXTRA_FILE_NAME, filename);
				broadcaster.sendBroadcast(intent);
				return;

			} catch (IOException ex) { // save or flush problem
				ex.printStackTrace();
			}
		}

		// Notifies the UI that the attempt to save the Playlist failed.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, /* playlistId */ null);
	}

	/**
	 * Saves the new status to the <code>SharedPreferences</code> for the
	 * Playlist Manager.
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads this.status. Callers must call
		// setStatus before broadcasting.
		this.status = newStatus;

		SharedPreferences settings = getSharedPreferences(
				PREFS_NAME
				, /* mode */ Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());

				// Commit the edits! 
				editor.commit(); 
			}  
		} 
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		this.playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null) {
			PlaylistStatus errorStatus;

			try {	// can throw a FileNotFoundException if the file does not exist.

				// The time is taken before loading, so a slow load does not add to the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (!playlistFile.isCancelled() 
						&& (playlistFile.state != Playlist.PlaylistFile.State.FAILED)) {

					// Example: with maxAgeMillis 86400000, a file last saved 90000000 ms ago has
					// fileAge 90000000 and is STALE.
					long fileAge = now - playlistFile.lastModified;

					// A negative age means the file's timestamp is later than now. That also
					// counts as stale, unless the check is disabled by maxAgeMillis <= 0.
					if ((maxAgeMillis > 0) 
							&& ((fileAge < 0) || (fileAge > maxAgeMillis))
							) {
						this.setStatus(PlaylistStatus.STALE);
						return null;

					} else {
						loadedPlaylist = new Playlist(this.playlistFile, this);
						this.setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(loadedPlaylist);
						return loadedPlaylist;
					}
				}
				// This is reached when the load was cancelled or failed without an exception. It
				// returns null and leaves the status unchanged.
				return loadedPlaylist;
			} catch(FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch(IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			} 
			this.setStatus(errorStatus);
		}
		return loadedPlaylist;
	}

	/**
	 * Broadcasts a message that an error has occurred.
	 * This includes the <code>PlayListManager</code>'s last
	 * <code>PlaylistStatus</code> and, when given, the file name
	 * and the playlist ID.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the last status that was set, not the status at the moment the error
		// occurred.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {			
			intent.putExtra(EXTRA_FILE_NAME, filename);
		}
		if (playlistId != null) {			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcasts the Intent to receivers in this application.
		broadcaster.sendBroadcast(intent);
	}

}
