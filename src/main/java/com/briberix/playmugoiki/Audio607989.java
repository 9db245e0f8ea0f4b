/*
 * Shows one playlist of audio tracks and plays it through a bound player service, while a bound
 * cache service tracks downloads of remote tracks. The playlist is either built here from four
 * parallel string-array resources or supplied by the playlist manager service. The manager's
 * results arrive as local broadcasts, and so do the player's state changes, which drive the seek
 * bar, time labels, title and buttons. Per-track actions come from a context menu whose group id
 * names the action and whose item id is the track position. Shuffle and repeat choices persist in
 * shared preferences, and the service bindings and receivers live from onStart to onStop.
 */
package com.briberix.playmugoiki;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity for displaying a list of audio items.
 */
public class Audio607989
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemPlayListener, PlaylistAdapter.OnCreateItemMenuListener
{
    /**
     * Shared by every instance of this activity; it is built once in the static block below and
     * queried by isParentReachable.
     */
    private static AndromoActivity.ParentReachability parentReachability;

    static
    {
        parentReachability = new AndromoActivity.ParentReachability();
    }

    /**
     * Sentinel of -1 meaning "no track". It marks autoplay and pending permission targets, it is
     * checked against the context menu item id, and it is compared with the service's
     * getCurrentPosition and getDuration results when a time is unavailable.
     */
    private static final int INVALID_POSITION = -1;
    /**
     * Maximum playlist age that onCreate and onRestart pass to loadPlaylist as the
     * MAX_AGE_MILLISECS extra; onCreate passes 0 instead when track info was on screen before
     * recreation.
     */
    private static final long DEFAULT_EXPAND_INTERVAL = Audio607989_PlaylistManager.MILLISECS_IN_DAY;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The three receivers are non-null only between their registration in onStart and their
     * unregistration in onStop; the null checks in onStart keep each one registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The playlist shown in the list. Manager broadcasts replace it, onCreate may build it, and
     * onServiceConnected swaps in the service's own instance when the two are the same playlist,
     * so it can be the very object the player advances.
     */
    private Playlist playlist;

    /**
     * Stays -1 until onCreate fills in the default index; the share paths use it to name the app
     * when there is no track text to share.
     */
    int themeIndex = -1;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioCacheControl loadTask;
    // the following are used when getting permissions
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this parks a ringtone, notification or alarm request while
     * the user answers a permission prompt. Every path that finishes or abandons the request
     * resets both values to -1.
     */
    private int pendingTrackIndex = INVALID_POSITION;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The trackInfo values below are what onPrepareDialog writes into the track info dialog.
     * onSaveInstanceState stores them, so after recreation the dialog can show the same text at
     * the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Non-null only while a track info fetch is pending for this item; when it is present in the
     * saved state, onCreate treats the dialog as showing.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, held so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask trackInfoTask;
    private Toast toast = null;
    /**
     * Both colors start as the same translucent white and are recomputed from the toolbar theme or
     * the swatch in applyToolbarColors.
     */
    private int normalColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;
    private int swatchColor;
    /**
     * serviceBinding is set as soon as bindService is requested, so onStart and playTrack don't
     * bind the player a second time before onServiceConnected sets serviceBound; onStop clears
     * both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Uri of the last live stream whose status came back null or empty. isNewHtml skips fetching
     * it again, and the value survives recreation through the saved state.
     */
    volatile String lastBadHtml;
    // Feature menu options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Governs the toolbar share item; shareEnabled governs the per-track share entry in the
     * context menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * True when the playlist manager handles the playlist instead of it being built here. It
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it,
     * and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that didn't come from a notification; the first autoplay
     * attempt, in onServiceConnected or refreshPlaylistView, clears it.
     */
    private boolean autoPlayOnStart;
    private boolean instanceRetained;
    boolean showingTrackInfo;
    /**
     * Set when the refresh animation is requested before the options menu has created refreshItem;
     * onCreateOptionsMenu starts the animation then.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps its refresh item; it is true for playlists handled by
     * the manager.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkOn = false;
    /**
     * Created when the activity object is built, so it posts to the main thread; track info
     * results are shown through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Background pass that reconciles the playlist's cache entries with storage and the player;
     * one is created for each cache connection, and onStop cancels it.
     */
    private Audio607989.CacheSyncTask syncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * The last text passed to setTrackTitle. Several places compare it against the no_track
     * string, and it is kept in the saved state.
     */
    private String statusText;
    /**
     * Track index from the AutoPlayTrack extra of the launching intent, or INVALID_POSITION. It
     * takes priority over autoPlayOnStart and is used once.
     */
    private int autoPlayTrack = INVALID_POSITION;
    private AudioService audioService;

    /**
     * Receives the player service. Order matters here: the player view refreshes first, then the
     * local and service playlists are reconciled, and only then does a pending autoplay start, so
     * it acts on the reconciled playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Audio607989.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so isPlaylistActive here compares against
            // the playlist the service already held.
            refreshPlayerView();
            // If the service is paused on this playlist, the current time label blinks, just as
            // the Paused broadcast would make it.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused)
            {
                startBlinking();
            }

            // Sync the local playlist with the one held by the service
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service already holds an equivalent playlist, its instance replaces
                    // ours and the adapter is repointed, so the list and the player share one
                    // object. Resume is cleared so the player doesn't jump back to a stored
                    // position.
                    if (playlist.isSame(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // A service with no playlist, or with an empty one, takes ours.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack wins over autoPlayOnStart. Both are cleared, so the request runs
                // once, whichever of this callback or refreshPlaylistView first has both a
                // playlist and a service.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = INVALID_POSITION;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // The indicators follow the persisted modes, not the service's.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Android calls this only when the connection is lost unexpectedly, not on
            // unbindService, so onStop clears the flags itself; audioService keeps its last value
            // here.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and points it at the shared cache file. It then asks the loader
     * service to fold this activity's own cache file into the shared one, and finally starts the
     * cache sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Switch the service over to the shared cache file
            String sharedCacheFile = "audio_cache.dat";
            if (sharedCacheFile.length() > 0)
            {
                // With cacheMap null, the shared file is selected with false whatever file is
                // current; otherwise a switch happens only when the current file differs.
                if (audioCacheService.cacheMap != null)
                {
                    if (!sharedCacheFile.equals(audioCacheService.currentFilename))
                    {
                        // With no file open yet, the shared file is opened with true. When
                        // switching from another file, the old index is written first, and the
                        // shared file is opened with false.
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0)
                        {
                            audioCacheService.selectCache(sharedCacheFile, true);
                        }
                        else
                        {
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.selectCache(sharedCacheFile, false);
                        }
                    }
                }
                else
                {
                    audioCacheService.selectCache(sharedCacheFile, false);
                }
            }

            // Have the loader merge this activity's own cache file
            String ownCacheFile = "Audio607989_cache.dat";
            // Merging is requested only when the service doesn't report the own file as not found
            // and that file isn't already in use; the loader gets the file name and the
            // merge-and-delete flag.
            if (ownCacheFile.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, ownCacheFile)
                && !ownCacheFile.equals(audioCacheService.currentFilename))
            {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.example.playmugoiki.extra.FILENAME", ownCacheFile);
                intent.putExtra("com.example.playmugoiki.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // Bring the cache entries of this playlist in line with storage and the player
            syncTask = new CacheSyncTask();
            // The task reads everything through this field on its background thread, so the field
            // must be set before execute.
            syncTask.activity = Audio607989.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Clearing the flag makes onStart bind again; audioCacheService keeps its last
            // reference.
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    /**
     * Toggles the current time label between visible and invisible on each run; startBlinking and
     * stopBlinking schedule and cancel it through the task's handler.
     */
    private PeriodicTask blinker = new PeriodicTask(new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio607989.this.currentTimeView != null)
            {
                if (blinkOn)
                {
                    Audio607989.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Audio607989.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipped after each toggle, so consecutive runs alternate between the two
                // visibilities.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Called by the adapter when the play control of a row is used; negative positions are
     * ignored.
     */
    @Override
    public void onItemPlay(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
    }

    /**
     * Builds the per-track menu. Every entry uses the track position as its item id and a
     * MusicMenuGroups constant as its group id, which is how onContextItemSelected recovers both.
     * Nothing is added for an invalid position or while there is no playlist.
     */
    @Override
    public void onCreateItemMenu(final ContextMenu menu, final int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item itself could be read.
                menu.add(MusicMenuGroups.GROUP_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Player entries follow the player's state when it is on this item of this playlist
            if (isPlaylistActive() && playlist.isCurrentIndex(position) && !audioService.isStopped())
            {
                // A paused track offers resume or drop-resume; any other state that isn't stopped
                // offers pause. Stop is added in both cases.
                if (audioService.isPaused())
                {
                    menu.add(MusicMenuGroups.GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
                    menu.add(MusicMenuGroups.GROUP_DONT_RESUME, position, 0, R.string.audio_context_menu_dont_resume);
                }
                else
                {
                    menu.add(MusicMenuGroups.GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                menu.add(MusicMenuGroups.GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            else
            {
                // Rows that aren't the player's current track of this playlist offer play.
                menu.add(MusicMenuGroups.GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            }

            // Cache entries for remote files: download while not cached, cancel while queued or
            // downloading, delete once cached
            if (item != null && item.isCacheable() && !item.type.isLive())
            {
                // The status comes from the cache service when it knows the uri, and is NONE
                // otherwise; without a bound service, every cacheable item offers download and
                // pin.
                CacheItem.Status cacheStatus = (audioCacheService != null && audioCacheService.hasItem(item.uri))
                    ? audioCacheService.getItem(item.uri).status : CacheItem.Status.NONE;
                if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING)
                {
                    menu.add(MusicMenuGroups.GROUP_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cache_cancel);
                }
                else if (audioCacheService != null && audioCacheService.isCached(item.uri))
                {
                    menu.add(MusicMenuGroups.GROUP_CACHE_DELETE, position, 0, R.string.audio_context_menu_cache_delete);
                }
                else
                {
                    menu.add(MusicMenuGroups.GROUP_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_cache_download);
                    menu.add(MusicMenuGroups.GROUP_CACHE_PIN, position, 0, R.string.audio_context_menu_cache_pin);
                }
            }

            // Setting a ringtone needs telephony; notification and alarm sounds don't.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(MusicMenuGroups.GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(MusicMenuGroups.GROUP_IS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(MusicMenuGroups.GROUP_IS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // The per-track share entry is separate from the toolbar share item, which
            // shareMenuEnabled controls.
            if (shareEnabled)
            {
                menu.add(MusicMenuGroups.GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Audio");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Audio607989_activity_title));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared reachability helper, passing the fixed key "material".
        return (parentReachability.isReachable(this, "material"));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Formats a track for sharing as the listening_to string wrapped around a name. With title
     * Song, artist A, no album and year 1999, the name is Song (A, 1999). A title alone is used as
     * is. A track with a web url gets a space and its uri appended. A track without a title falls
     * back to its uri. A null item gives an empty name, still wrapped in listening_to.
     */
    private String buildNowPlayingText(final AudioItem item)
    {
        // Build name for current item
        String name = "";
        if (item == null)
        {
            // No item, use an empty name
            name = "";
        }
        else if (item.title != null && item.title.length() > 0)
        {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // Parentheses appear only when at least one of artist, album or year is non-empty, and
            // those parts are joined by commas in that order; a title X with only an album B gives
            // X (B).
            if (hasArtist || hasAlbum || hasYear)
            {
                // Title (Artist[, Album][, Year])
                name = title + " (";
                if (hasArtist)
                {
                    name += artist;
                    if (hasAlbum)
                    {
                        name += ", " + album;
                    }
                    if (hasYear)
                    {
                        name += ", " + year;
                    }
                }
                else if (hasAlbum)
                {
                    name += album;
                    if (hasYear)
                    {
                        name += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    name += year;
                }
                name += ")";
            }
            else
            {
                name = title;
            }

            if (item.hasWebUrl())
            {
                // Append the item's address
                if (name.length() > 0)
                {
                    name += " ";
                }
                name += item.uri;
            }
        }
        else
        {
            // No title
            if (item.uri != null && item.uri.length() > 0)
            {
                name = item.uri;
            }
            else
            {
                // No name/URL
                name = "";
            }
        }

        return (getString(R.string.listening_to, name));
    }

    /**
     * Records the text in statusText even when no title view exists yet. The view is looked up
     * lazily, so clearing titleView makes the next call find it again.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for the error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type)
    {
        int res = R.string.ringtone;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw (new IllegalArgumentException("Invalid type: " + type));
        }

        return (getString(res));
    }

    /**
     * Dispatches a context menu choice. The item id holds the track position and the group id
     * holds the action. A position equal to INVALID_POSITION, or an unknown group, goes to the
     * superclass. Every known group ends at the shared return true, even when its guard stopped it
     * from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        if (position != INVALID_POSITION)
        {
            switch (item.getGroupId())
            {
                case MusicMenuGroups.GROUP_RINGTONE:
                    // Settings access is sought first; requestStoragePermission then checks
                    // storage and finally starts the ringtone service. Without settings access,
                    // onActivityResult resumes the chain once the user comes back from the system
                    // screen.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(MusicMenuGroups.GROUP_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(MusicMenuGroups.GROUP_RINGTONE, position);
                        }
                        return (true);
                    }
                    break;

                case MusicMenuGroups.GROUP_IS_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(MusicMenuGroups.GROUP_IS_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(MusicMenuGroups.GROUP_IS_NOTIFICATION, position);
                        }
                        return (true);
                    }
                    break;

                case MusicMenuGroups.GROUP_IS_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(MusicMenuGroups.GROUP_IS_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(MusicMenuGroups.GROUP_IS_ALARM, position);
                        }
                        return (true);
                    }
                    break;

                // Live and other items take the same route: the item is stored and the progress
                // dialog is shown, and onPrepareDialog then starts the fetch that suits the item.
                case MusicMenuGroups.GROUP_TRACKINFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioItem.type.isLive())
                            {
                                // Live stream
                                trackInfoItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                            else
                            {
                                trackInfoItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;

                // Shares the chosen track as plain text through an ACTION_SEND intent; a missing
                // playlist or item shows a toast and sends nothing.
                case MusicMenuGroups.GROUP_SHARE:
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String name = buildNowPlayingText(audioItem);
                                if (name.length() == 0)
                                {
                                    // If there's nothing to say, say we're listening to the app's name
                                    name = getString(R.string.listening_to, AppNames.getName(Audio607989.this, themeIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, name);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Downloads the track and asks for playback when it is done. A PLAY intent for the
                // player service is wrapped as a PendingIntent and handed to the cache service. It
                // carries the track index, playlist id, manager prefix, title and a pending load
                // intent for the playlist file.
                case MusicMenuGroups.GROUP_CACHE_PIN:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                        {
                            // Fresh request codes from UniqueIds keep the two PendingIntents
                            // apart. With flags 0, PendingIntent.getService returns the existing
                            // token for an equal intent and request code, and intent equality
                            // ignores extras, so a reused code could carry another track's extras.
                            int id = UniqueIds.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.briberix.playmugoiki.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.briberix.playmugoiki.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.briberix.playmugoiki.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.briberix.playmugoiki.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.briberix.playmugoiki.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio607989_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.briberix.playmugoiki.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio607989_PlaylistManager.createLoadIntent(this, "Audio607989_playlist.json");
                            playIntent.putExtra("com.briberix.playmugoiki.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, id, playIntent, 0);
                            if (autoplayIntent != null)
                            {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with the same uri and autoplay data starts the
                                // cache service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.example.playmugoiki.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.playmugoiki.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.example.playmugoiki.extra.AUTOPLAY", true);
                                    intent.putExtra("com.example.playmugoiki.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return (true);
                            }
                        }
                    }
                    break;

                // Queues a plain download with no autoplay, either through the bound service or
                // through a start intent.
                case MusicMenuGroups.GROUP_CACHE_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.example.playmugoiki.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.playmugoiki.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.example.playmugoiki.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service and acts only while the entry is queued
                // or downloading. The request goes to the downloader service with the uri, the
                // current time and the cache file in use.
                case MusicMenuGroups.GROUP_CACHE_CANCEL:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0)
                            {
                                CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                                {
                                    Intent cancelIntent = new Intent("com.example.playmugoiki.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.example.playmugoiki.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.example.playmugoiki.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.example.playmugoiki.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFilename);
                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;

                // Drops the saved resume point of a track. For the player's current track of this
                // playlist, the service's resume position and flag are cleared and playback seeks
                // to 0. For any other track, only the cache's stored progress is zeroed, which
                // needs the cache service. The list is redrawn when either case applied.
                case MusicMenuGroups.GROUP_DONT_RESUME:
                    if (audioService != null && playlist != null)
                    {
                        boolean handled = false;
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
                            }
                            handled = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                            handled = true;
                        }

                        if (handled)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MusicMenuGroups.GROUP_STOP:
                    if (audioService != null && playlist != null)
                    {
                        // Stop and pause act only on the track the player holds from this
                        // playlist; other rows fall through to the shared return true.
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            // Commands reach the service as start intents carrying its own action
                            // names, not as direct method calls.
                            Intent stopPlayback = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                            startService(stopPlayback);
                            return (true); // Event handled
                        }
                    }
                    break;

                case MusicMenuGroups.GROUP_PAUSE:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent pausePlayback = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                            startService(pausePlayback);
                            return (true); // Event handled
                        }
                    }
                    break;

                // Resume and play both go through playTrack, which zeroes resumePosition and turns
                // auto resume off before starting the track.
                case MusicMenuGroups.GROUP_RESUME:
                case MusicMenuGroups.GROUP_PLAY:
                    playTrack(position);
                    break;

                // Deletes the cached copy, either through the bound service or with a DELETE
                // intent.
                case MusicMenuGroups.GROUP_CACHE_DELETE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.example.playmugoiki.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.playmugoiki.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return (super.onContextItemSelected(item));
            }

            // Known groups reach this point whether or not their guard let them act.
            return (true); // Event handled
        }

        return (super.onContextItemSelected(item));
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE. When it is granted, the ringtone service starts right away
     * and the pending values are cleared. Otherwise the method shows the rationale dialog or asks
     * the system directly, using the menu group as the request code so onRequestPermissionsResult
     * knows which sound type to set.
     */
    private void requestStoragePermission(final int requestCode, final int position)
    {
        // Record the pending values in case the permission has to be requested first.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // OK in the rationale dialog asks the system using pendingRequestCode; cancelling or
            // dismissing the dialog clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio607989.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = INVALID_POSITION;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = INVALID_POSITION;
                        }
                    });

                return; // Defer continuing
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);

            return; // Defer continuing
        }

        // Permission has already been granted, continue
        switch (requestCode)
        {
            case MusicMenuGroups.GROUP_RINGTONE:
                startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case MusicMenuGroups.GROUP_IS_NOTIFICATION:
                startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case MusicMenuGroups.GROUP_IS_ALARM:
                startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Reached only on the immediate path; the deferred paths clear the pair in
        // onRequestPermissionsResult or in the dialog listeners.
        pendingRequestCode = -1;
        pendingTrackIndex = INVALID_POSITION;
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the sound type after checks
     * in this order: storage mounted writable, a playlist present, a valid index with an item, not
     * a live stream, and, for TYPE_RINGTONE, a phone service. Each failed check shows its own
     * toast.
     */
    private void startRingtoneService(final int position, final int type)
    {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means read and write access; read-only media counts as unavailable here.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write to the external storage
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the whole item and the folder, so it can locate the
                        // file itself.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.briberix.playmugoiki.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.briberix.playmugoiki.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.briberix.playmugoiki.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // The external storage is not available for writing
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wires the control buttons and the list, restores the saved dialog and status state, and
     * reads the autoplay extras. It then either asks the playlist manager for the playlist or
     * builds it from resources; the manager is asked only when no load is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio607989_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's root instead of overwriting it.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up and given this activity as its click listener, and missing
        // controls are skipped; onClick dispatches by view id.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // A fixed size lets the list skip relayout when only the content of its items changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
        {
            themeIndex = AppNames.getDefaultIndex(this);
        }

        boolean wasShowing = false;
        // The saved bundle restores the track info dialog state, the title text and the refresh
        // flags.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            wasShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);

            // A saved pending fetch item also counts as showing, which makes the playlist load
            // below ask for a max age of 0.
            trackInfoItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (trackInfoItem != null)
            {
                wasShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(SAVED_PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(SAVED_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // A notification launch and a restored instance both suppress start-up autoplay, but
            // an AutoPlayTrack extra still applies through autoPlayTrack.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", INVALID_POSITION);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true; a recreation after rotation, or a
        // launch with fromNotification true, gives false.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        if (!Audio607989_PlaylistManager.isLoading(this))
        {
            // An expandable playlist comes from the manager and shows the refresh item; otherwise
            // the playlist is assembled right here.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Load right away while track info is shown, otherwise accept a playlist up to a day old
                loadPlaylist(!showingTrackInfo && !wasShowing ? DEFAULT_EXPAND_INTERVAL : 0);
            }
            else
            {
                // Manually construct our playlist.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                // The same name, type, modes and id are set again in expandPlaylist for the
                // manager's template.
                playlistBuilder.name = "Audio607989/playlist_1047305_591227_607989";
                playlistBuilder.state = Playlist.PlaylistExpander.ExpandState.PENDING;

                final Resources res = getResources();

                String[] audioFiles = res.getStringArray(R.array.Audio607989_track_files);
                String[] titles = res.getStringArray(R.array.Audio607989_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio607989_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio607989_track_types);
                // The four arrays are parallel, with one entry per track. If any array is missing,
                // or their lengths differ (for example 3 files against 2 titles), no items are
                // built and items stays null.
                boolean isConsistent = (audioFiles != null) && (titles != null) && (descriptions != null) && (trackTypes != null);
                if (isConsistent)
                {
                    isConsistent = (audioFiles.length == titles.length) &&
                        (audioFiles.length == descriptions.length) &&
                        (audioFiles.length == trackTypes.length);
                }
                // Reset before building, so an inconsistent set leaves items null.
                playlistBuilder.items = null;
                playlistBuilder.state = Playlist.PlaylistExpander.ExpandState.PENDING;
                boolean canceled = false;
                if (isConsistent)
                {
                    playlistBuilder.items = new ArrayList<AudioItem>(audioFiles.length);
                    for (int track = 0, tlen = audioFiles.length; track < tlen; ++track)
                    {
                        // The state is checked on each pass, so a cancellation stops the build and
                        // leaves the timestamp unset.
                        if (playlistBuilder.state == Playlist.PlaylistExpander.ExpandState.CANCELLED)
                        {
                            // Stop building if the playlist has been canceled.
                            canceled = true;
                            break;
                        }

                        String audioFile = audioFiles[track];
                        String title = titles[track];
                        String description = descriptions[track];
                        String trackType = trackTypes[track];
                        // Each track type string must match an AudioItem.Type constant name
                        // exactly, or valueOf throws IllegalArgumentException.
                        AudioItem.Type type = AudioItem.Type.valueOf(trackType);

                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.file = audioFile;
                        itemBuilder.title = title;
                        itemBuilder.description = description;
                        itemBuilder.type = type;
                        AudioItem item = itemBuilder.build();
                        playlistBuilder.items.add(item);
                    }
                }
                // Only a finished build gets a timestamp and the COMPLETE state.
                if (!canceled)
                {
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.state = Playlist.PlaylistExpander.ExpandState.COMPLETE;
                }
                playlistBuilder.type = Playlist.Type.AUTOMATIC;
                // The new playlist takes the persisted shuffle and repeat modes.
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();

                // Attaches the adapter, restores the saved scroll position, and may start autoplay
                // if the player service is already bound.
                refreshPlaylistView();
            }
        }
        else
        {
            // The playlist manager is already working on the playlist
            if (savedInstanceState == null)
            {
                // A restored instance keeps its saved flags; a fresh one recomputes them.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }
            // While the manager is expanding, the refresh spinner shows; until the menu exists,
            // startRefreshAnimation only records progressPending.
            if (Audio607989_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the in-content ad into its layout slot; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Need to access via window manager instead of resources to force updated info
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors derive the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Repeats the content ad load after the base class's delayed load.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the radio item that matches each persisted mode before the menu shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        //  Shuffle mode
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null)
        {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int id = R.id.shuffle_mode_on;
                switch (shuffleMode)
                {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                        id = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem menuItem = submenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null)
        {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = submenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only for
     * manager playlists, and a spinner requested earlier starts once refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem sharedItem = menu.findItem(R.id.share);
            if (sharedItem != null)
            {
                sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                sharedItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * this activity's private preferences; refreshPlaylistView reads listIndex back to restore the
     * scroll position.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int currentScrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as returned for an empty list, is stored as row 0.
            if (currentScrollPos == RecyclerView.NO_POSITION)
            {
                currentScrollPos = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", currentScrollPos);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the call
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the player service is bound and holds a playlist that isSame to ours; most control
     * paths use this to choose between commanding the service and editing the local playlist.
     */
    private boolean isPlaylistActive()
    {
        boolean active = (audioService != null && playlist != null &&
            playlist.isSame(audioService.getPlaylist()));

        return (active);
    }

    /**
     * Assumes a phone service when no TelephonyManager is returned; otherwise any phone type
     * except NONE counts.
     */
    private boolean hasPhoneService()
    {
        boolean hasService = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            hasService = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return (hasService);
    }

    /**
     * Settings.System.canWrite exists from API 23 on; on older versions the check counts as
     * passed.
     */
    private boolean canWriteSettings()
    {
        boolean permissionGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            permissionGranted = Settings.System.canWrite(this);
        }

        return (permissionGranted);
    }

    /**
     * Explains why settings access is needed. OK opens the system screen for this package, and its
     * result comes back through onActivityResult with REQUEST_CODE_MANAGE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        // We need to record these pending values so they can be
        // used in onActivityResult()
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.briberix.playmugoiki"));
                            startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = INVALID_POSITION;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = INVALID_POSITION;
                }
            });
    }

    /**
     * OK and cancel share one click listener, which tells them apart by the which argument;
     * dismissing with back or an outside touch goes to onCancelListener.
     */
    private void showPermissionDialog(final String message,
        final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * On return from the settings screen, a granted permission continues with the storage step for
     * the parked request, and a refusal clears it.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    // Both values must still be parked; a request cleared in the meantime is not
                    // resumed.
                    if (pendingRequestCode != -1 && pendingTrackIndex != INVALID_POSITION)
                    {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = INVALID_POSITION;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles toolbar items. Items that set handled return true directly. The rest, including the
     * shuffle items, also go to the superclass, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Saves the scroll and player state before asking the manager to rebuild the playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                handled = true;
                break;

            case R.id.goto_current_track:
                // The list moves to the player's track when it plays (or pauses) on this playlist
                if (isPlaylistActive() && !audioService.isStopped() && playlist.isValidIndex(playlist.getCurrentIndex()))
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.share:
            {
                String name = "";
                // With a track in the player, the shared text is built from the service's
                // now-playing text plus any web uri, and the no_track placeholder is not shared.
                // Otherwise the playlist's current item is formatted by buildNowPlayingText.
                if (audioService != null && audioService.hasTrack())
                {
                    // The player has a track
                    String playingTitle = audioService.getNowPlayingText();
                    if (playingTitle != null && playingTitle.length() > 0 &&
                        !playingTitle.equals(getString(R.string.no_track)))
                    {
                        name = getString(R.string.listening_to, playingTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl())
                    {
                        // Add the item's address to the end of what's playing
                        if (name.length() > 0)
                        {
                            name += " ";
                        }
                        name += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != INVALID_POSITION)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    name = buildNowPlayingText(currentItem);
                }
                if (name.length() == 0)
                {
                    // If there's nothing to say, say we're listening to the app's name
                    name = getString(R.string.listening_to, AppNames.getName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, name);
                startActivity(intent);

                handled = true;
                break;
            }

            // The shuffle items change the mode without a toast (null message) and leave handled
            // false.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items count as handled only when a playlist exists; setRepeatMode itself
            // also works without one.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Stop the player
                if (audioService != null)
                {
                    Intent stopPlayback = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stopPlayback);
                }
                handled = true;
                break;
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return (false);
            }
        }

        return (true);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Shows pause while playing on this playlist and play otherwise, so the two buttons are never
     * visible together.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        boolean active = (playing && isPlaylistActive());
        // Update play/pause buttons
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (active)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (active)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the control bar. Play, pause and stop talk to the service through start intents.
     * Previous and next command the service when it holds this playlist; otherwise they only move
     * the local current index.
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            int buttonId = view.getId();
            if (buttonId == R.id.play)
            {
                // Play the playlist (using the current track index)
                if (audioService != null)
                {
                    // Play hands our playlist to the service and starts at its current index, or
                    // at 0 when there is no playlist; unlike playTrack, it leaves the auto resume
                    // flag as it is.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.briberix.playmugoiki.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.briberix.playmugoiki.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (buttonId == R.id.pause)
            {
                // Pause the player
                if (audioService != null)
                {
                    Intent pausePlayback = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(pausePlayback);
                }
            }
            else if (buttonId == R.id.stop)
            {
                // Stop the player
                if (audioService != null)
                {
                    Intent stopPlayback = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stopPlayback);
                }
            }
            else if (buttonId == R.id.prev)
            {
                // Previous track
                if (isPlaylistActive())
                {
                    Intent prev = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(prev);
                }
                else
                {
                    // Without an active player, the index moves locally and the list is redrawn to
                    // show the new current row.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (buttonId == R.id.next)
            {
                // Next track
                if (isPlaylistActive())
                {
                    Intent next = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    startService(next);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (buttonId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // Shuffle on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    // Shuffle off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (buttonId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Points the list adapter at the current playlist and restores the saved scroll row; when the
     * player service is bound, it also handles a pending autoplay.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            int currentScrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(currentScrollPos);
            }
        }

        // Autoplay here doesn't interrupt the player: a track starts only if the service is
        // stopped, or paused on another playlist. Either way, the request is used up.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                // Example: with the service paused on this same playlist, the pending track is
                // dropped instead of played.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = INVALID_POSITION;
            }
            else if (autoPlayOnStart)
            {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing is pending, so autoPlayOnStart is already false and needs no reset.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxInterval as the maximum age;
     * the outcome arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(final long maxInterval)
    {
        Intent startLoad = new Intent("com.briberix.playmugoiki.Audio607989.PlaylistManager.action.LOAD", null,
            this, Audio607989_PlaylistManager.class);

        startLoad.putExtra("com.briberix.playmugoiki.PlaylistManager.extra.FILENAME", "Audio607989_playlist.json");
        startLoad.putExtra("com.briberix.playmugoiki.PlaylistManager.extra.MAX_AGE_MILLISECS", maxInterval);

        startService(startLoad);
    }

    /**
     * Asks the manager to rebuild the playlist from the four track arrays and to save it
     * afterwards; a PLAYLIST_EXPANDED broadcast, or an ERROR with ERROR_EXPANDING, ends the
     * refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent startExpanding = new Intent("com.briberix.playmugoiki.Audio607989.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio607989_PlaylistManager.class);

        // Hand the manager an empty playlist with our settings, to be filled from the track resources
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio607989/playlist_1047305_591227_607989";
        playlistExpander.type = Playlist.Type.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();

        // The template reaches the manager through its static current-playlist slot, not through
        // the intent.
        Audio607989_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        startExpanding.putExtra("com.briberix.playmugoiki.PlaylistManager.extra.FILES_RES_ID", R.array.Audio607989_track_files);
        startExpanding.putExtra("com.briberix.playmugoiki.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio607989_track_titles);
        startExpanding.putExtra("com.briberix.playmugoiki.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio607989_track_descriptions);
        startExpanding.putExtra("com.briberix.playmugoiki.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio607989_track_types);
        startExpanding.putExtra("com.briberix.playmugoiki.PlaylistManager.extra.FILENAME", "Audio607989_playlist.json");
        startExpanding.putExtra("com.briberix.playmugoiki.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(startExpanding);

        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager through the same static slot and asks it to write
     * the playlist file; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist()
    {
        Intent startSave = new Intent("com.briberix.playmugoiki.Audio607989.PlaylistManager.action.SAVE", null,
            this, Audio607989_PlaylistManager.class);

        startSave.putExtra("com.briberix.playmugoiki.PlaylistManager.extra.FILENAME", "Audio607989_playlist.json");

        Audio607989_PlaylistManager.setCurrentPlaylist(playlist);

        startService(startSave);
    }

    /**
     * Makes index current. If the adapter's playlist has an item there and the service is known,
     * the playlist goes to the service, resume state is reset, and that track starts.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // The item is read from the adapter's playlist, which refreshPlaylistView and
        // onServiceConnected keep pointing at ours.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null)
        {
            item = adapter.playlist.getItem(index);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("com.briberix.playmugoiki.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes refreshPlayerView replace the title with the service's
                // now-playing text.
                titleView = null;
                // The start intent doubles as the bind intent when no binding exists yet.
                if (!serviceBound)
                {
                    // Indicate we're in the process of binding to the service
                    serviceBinding = true;

                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerView();
                }
            }
        }
    }

    /**
     * Looks the label up lazily; calls made before the layout contains it do nothing.
     */
    private void setCurrentTime(final String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Redraws the player panel. Without a service, or with another playlist active, it shows an
     * empty stopped state. Otherwise it reads the position and duration, schedules progressUpdater
     * while playing, and installs the seek listener.
     */
    private void refreshPlayerView()
    {
        // Looked up on every call because onStop clears the reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlaylistActive())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // Reflect stopped state visually
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The seek bar uses the same units as getCurrentPosition and getDuration, so
                    // positions go straight into setProgress.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no title view, no status text, or
                    // the placeholder; otherwise, for example after an ERROR broadcast, the shown
                    // text is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getCurrentPosition();
                    if (time != INVALID_POSITION)
                    {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormat.format(time));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    time = audioService.getDuration();
                    if (time != INVALID_POSITION)
                    {
                        setTotalTime(TimeFormat.format(time));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Constantly update the current time
                    if (audioService.isPlaying())
                    {
                        // progressUpdater reposts itself every 1000 ms while playing; a Playing
                        // broadcast also comes through this method.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        // Only user drags seek, and only while this playlist is active; otherwise
                        // the label follows the thumb without moving playback.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistActive())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar)
                    {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar)
                    {
                        // Do nothing
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates the seek bar and current time from the service, then reposts itself one second later
     * while the service is playing, and stops once it isn't.
     */
    private Runnable progressUpdater =
        new Runnable()
        {
            @Override
            public void run()
            {
                if (audioService != null && seekBar != null)
                {
                    int time = audioService.getCurrentPosition();
                    if (time != INVALID_POSITION)
                    {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormat.format(time));
                    }
                    else
                    {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }

                    // Constantly update the current time
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Handles player broadcasts from the local broadcast manager; all of them are ignored while
     * the player holds another playlist.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistActive())
            {
                return;
            }

            if ("com.briberix.playmugoiki.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.briberix.playmugoiki.extra.STATE");
                // The STATE extra must be the name of a State constant, or valueOf throws.
                AudioService.State state = AudioService.State.valueOf(stateStr);
                switch (state)
                {
                    // Preparing shows the pause button and a zero position before playback starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Start from zero
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing redraws the panel, which restarts the progress updates.
                    case Playing:
                        // Update UI
                        refreshPlayerView();

                        // Update play/pause buttons
                        updatePlayPauseButtons(true);

                        // Reset blinker if it was started
                        stopBlinking();
                        break;

                    // Paused makes the current time label blink.
                    case Paused:
                        // Update play/pause buttons
                        updatePlayPauseButtons(false);

                        // Start blinker if not running
                        startBlinking();
                        break;

                    // Stopped resets the position and buttons and blanks a track title, but leaves
                    // the no_track placeholder in place.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        // Update play/pause buttons
                        updatePlayPauseButtons(false);

                        // Reset blinker if it was started
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Update play icon states
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so the play icons follow the player.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.briberix.playmugoiki.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.briberix.playmugoiki.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.briberix.playmugoiki.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.briberix.playmugoiki.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. A non-empty text while the player is
                // stopped blanks the title, unless the title currently shows the placeholder, in
                // which case the text is shown.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.briberix.playmugoiki.broadcast.TRACK_CHANGED".equals(action))
            {
                // No action needed
            }
            else if ("com.briberix.playmugoiki.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title until the next title update.
                String errorMessage = intent.getStringExtra("com.briberix.playmugoiki.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions; both branches of
     * onReceive are empty.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.briberix.playmugoiki.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.briberix.playmugoiki.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies results from the playlist manager. A loaded or expanded playlist replaces ours,
     * takes the persisted modes, is synced with the service and shown; a loaded playlist is also
     * saved again.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.briberix.playmugoiki.Audio607989.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old playlist before it is replaced: activation needs a bound
                // service that has either no playlist or one that isSame to ours.
                boolean activatePlaylist = true;
                if (Audio607989.this.audioService == null
                    || (Audio607989.this.audioService.getPlaylist() != null
                        && !Audio607989.this.audioService.getPlaylist().isSame(Audio607989.this.playlist)))
                {
                    activatePlaylist = false;
                }
                // Read before the playlist is replaced, so the persisted modes win over those in
                // the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // See what the loader service is giving us
                Playlist playlist = Audio607989_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    // Update our playlist
                    Audio607989.this.playlist = playlist;
                    // Apply the locally stored repeat/shuffle mode
                    Audio607989.this.playlist.repeatMode = repeatMode;
                    Audio607989.this.playlist.shuffleMode = shuffleMode;
                    // Sync our playlist with the player's running playlist, if appropriate
                    syncServicePlaylist(Audio607989.this.playlist);
                    // Refresh our view
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save after loading locally
                    savePlaylist();

                    // When activation applies, the service gets this instance and its resume
                    // position is cleared; a service on another playlist keeps its own.
                    if (activatePlaylist)
                    {
                        audioService.setPlaylist(Audio607989.this.playlist);
                        audioService.resumePosition = 0;
                    }

                    // Redraws after the hand-over, so isPlaylistActive sees the new instance.
                    refreshPlayerView();

                    // Resume blinking if the player is paused
                    if (audioService != null && isPlaylistActive())
                    {
                        if (audioService.getState() == AudioService.State.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.briberix.playmugoiki.Audio607989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved playlist couldn't be loaded, so expand it again
                expandPlaylist();
            }
            else if ("com.briberix.playmugoiki.Audio607989.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same flow as PLAYLIST_LOADED without the extra save, since expansion was asked
                // to save afterwards; the refresh animation is stopped at the end.
                boolean activatePlaylist = true;
                if (audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(Audio607989.this.playlist)))
                {
                    activatePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio607989_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio607989.this.playlist = playlist;
                    // Apply the locally stored repeat/shuffle mode
                    Audio607989.this.playlist.repeatMode = repeatMode;
                    Audio607989.this.playlist.shuffleMode = shuffleMode;
                    // Sync our playlist with the player's running playlist, if appropriate
                    syncServicePlaylist(Audio607989.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (activatePlaylist)
                    {
                        audioService.setPlaylist(Audio607989.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.briberix.playmugoiki.Audio607989.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // The playlist was saved, ignore
            }
            else if ("com.briberix.playmugoiki.Audio607989.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; only an expansion failure
                // changes the view.
                String errorStatus = intent.getStringExtra("com.briberix.playmugoiki.PlaylistManager.extra.STATUS");
                if (errorStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            // The request to save the playlist failed
                            break;

                        case ERROR_LOADING:
                            // The request to load the playlist failed
                            break;

                        case ERROR_EXPANDING:
                            // The request to expand the playlist failed
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The running flag keeps the task from being posted twice. The first toggle comes after
     * blinker.interval.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Cancels pending toggles and leaves the label visible; it does nothing while currentTimeView
     * hasn't been looked up yet.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no refresh item yet, the request is stored in progressPending for onCreateOptionsMenu;
     * otherwise the item's action view is expanded.
     */
    private void startRefreshAnimation()
    {
        progressPending = (refreshItem == null);
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Clears progressPending so a later menu creation doesn't restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Creates each managed dialog once. Its contents are filled, or its work started, in
     * onPrepareDialog, which runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and its scroll view.
                trackInfoView = LayoutInflater.from(Audio607989.this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(Audio607989.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing with OK or cancel clears showingTrackInfo, so state saving
                            // and onPrepareDialog stop treating the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create());

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(Audio607989.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds a fresh one; with no task, the dialog just
                        // closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return (progress);

            default:
                break;
        }

        return (super.onCreateDialog(id));
    }

    /**
     * True for a uri other than the one whose status last failed; a null uri counts as not new.
     */
    private boolean isNewHtml(final String uri)
    {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Ends a fetch for live streams and for assets that failed to open. It clears the pending task
     * and item, then on the main thread closes the progress dialog, fills the track info fields
     * and shows the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Real stream info puts its stream title under the item title after a blank
                    // line and builds a status block; empty or null info leaves just the title.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + info.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        String status = "";
                        // A non-zero status reads as online. The block holds, one per line: online
                        // or offline, current and unique listeners, peak, max and bitrate.
                        status += getString(info.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        status += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        status += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        status += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        status += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = status;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year, so those rows hide, and the scroll
                    // starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio607989.DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * For the track info dialog, fills the view from the trackInfo fields; for the progress
     * dialog, starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Skipped when the dialog isn't marked as showing, which leaves the view with its
                // previous contents.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView textView = trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            // An empty title shows the track_has_no_title text.
                            textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = trackInfoView.findViewById(R.id.artist_text);
                        // Each optional field shows its heading, divider and text together when
                        // non-empty and hides all three otherwise; artist, album, year, stream
                        // status and description all follow this pattern.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        // Display Shoutcast
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }

                        // Display description
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after layout, when the restored
                                // offset can be reached.
                                final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Chooses the fetch. Live streams query stream status unless their last query failed,
            // assets read metadata from the asset file, and other items read it from their uri.
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        // Live streams may report their status, unless the page failed before
                        if (isNewHtml(item.uri))
                        {
                            trackInfoItem = item;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener()
                            {
                                @Override
                                public void onInfoLoaded(StreamInfo info)
                                {
                                    // A failed status query is remembered in lastBadHtml, so the
                                    // next request for that uri skips the network call.
                                    if (info == null || info == StreamInfo.empty())
                                    {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else
                        {
                            // A stream known to have failed goes straight to the dialog with empty
                            // info.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        MetadataTask.Listener listener = new MetadataTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded(String title, String artist, String album, String year)
                            {
                                // Fetched metadata replaces the item's title only when it is
                                // non-empty; the description always comes from the item.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }

                            @Override
                            public void onMetadataFailed()
                            {
                                // Track info can't be had: the progress dialog closes with a
                                // toast, and the track info fields are left as they were.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio607989.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        // Asset paths are relative to the playlist folder: folder music with uri
                        // a.mp3 opens music/a.mp3, and an empty or null folder opens the uri as
                        // is.
                        if (item.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String trackPath = item.uri;
                                String playlistDirectory = playlist.folder;
                                if (playlistDirectory != null && !"".equals(playlistDirectory))
                                {
                                    trackPath = playlistDirectory + "/" + trackPath;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackPath);
                                task.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                            }
                            catch (IOException e)
                            {
                                // An asset that can't be opened still shows the dialog, with the
                                // item's own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            UriMetadataTask task = new UriMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no item to fetch, the progress dialog is removed on a later pass of the
                    // main loop, outside this prepare call.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Continues a storage permission request for the parked position. The request code is the menu
     * group, which picks the sound type; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case MusicMenuGroups.GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Uses pendingTrackIndex rather than anything in the result, so the pair must
                    // survive until this point.
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MusicMenuGroups.GROUP_IS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MusicMenuGroups.GROUP_IS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after any result, whether granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = INVALID_POSITION;
    }

    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back.
     */
    static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    static final String SAVED_PROGRESS_PENDING = "StartProgressWhenActionReady";
    static final String SAVED_REFRESH_NEEDED = "NeedRefreshAction";
    static final String SAVED_STATUS_TEXT = "StatusText";
    static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Saves what onCreate needs to rebuild the dialogs, the title and the refresh flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending; its presence sets wasShowing on restore.
        if (trackInfoItem != null)
        {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read only while the dialog shows; otherwise the bundle gets no
        // offset, and restoring it yields 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_PROGRESS_PENDING, progressPending);
        outState.putBoolean(SAVED_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the player and cache services, registers the three receivers with the local broadcast
     * manager, then redraws the player panel.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // The START action binds without choosing a track; onServiceConnected then syncs the
        // playlists and runs any autoplay.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.briberix.playmugoiki.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.briberix.playmugoiki.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the player; cacheConnection switches it to the shared
        // cache file and runs the sync task.
        if (!cacheServiceBound)
        {
            // bindService returns whether the bind was accepted, and that becomes the bound flag
            // before the connection arrives.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Create and register AudioServiceReceiver
            IntentFilter filter = new IntentFilter("com.briberix.playmugoiki.broadcast.STATE_CHANGED");
            filter.addAction("com.briberix.playmugoiki.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.briberix.playmugoiki.broadcast.POSITION_CHANGED");
            filter.addAction("com.briberix.playmugoiki.broadcast.TRACK_CHANGED");
            filter.addAction("com.briberix.playmugoiki.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register this class to receive notifications about the player's state
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Create and register SetRingtoneReceiver
            IntentFilter filter = new IntentFilter("com.briberix.playmugoiki.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.briberix.playmugoiki.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register this class to receive notifications when tracks are
            // saved as ringtones, alarm sounds, or notification sounds
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Create and register PlaylistManagerReceiver
            IntentFilter filter = new IntentFilter("com.briberix.playmugoiki.Audio607989.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.briberix.playmugoiki.Audio607989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.briberix.playmugoiki.Audio607989.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.briberix.playmugoiki.Audio607989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.briberix.playmugoiki.Audio607989.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register this class to receive notifications from the playlist manager
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the current state at once, or the stopped state until the player connects.
        refreshPlayerView();
    }

    /**
     * Marks a retain for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        instanceRetained = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Records the scroll and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        instanceRetained = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * A manager playlist is refreshed on return. It is re-expanded if the last recorded status is
     * EXPANDED, or reloaded with DEFAULT_EXPAND_INTERVAL if the status is SAVED; any other status
     * leaves it as is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // See if we need to try refreshing it again
            AdManager.refresh();
            PlaylistStatus status = Audio607989_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DEFAULT_EXPAND_INTERVAL);
            }
        }
    }

    /**
     * Saves a manager playlist, cancels the sync pass, unbinds both services, unregisters the
     * receivers, and drops the view references that are looked up lazily.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Save the playlist unless the playlist manager is still busy with it
            if (!Audio607989_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
        }
        syncTask = null;

        // unbindService doesn't trigger onServiceDisconnected, so the flags are reset here.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so they are looked up again after a restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a pending fetch and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * A swatch color of -1 leaves the panel background alone; the text and icon colors are
     * recomputed either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int toolbarTextColor)
    {
        if (color != -1)
        {
            swatchColor = color;
            LinearLayout panel = findViewById(R.id.music_controls);
            if (panel != null)
            {
                panel.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    /**
     * The body is empty and doesn't call the superclass, so the superclass's handling of this hint
     * doesn't run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * With -1, normalColor is chosen to contrast with the theme's toolbar color; otherwise it is
     * the given text color. activeColor is derived from the toolbar color and normalColor. The
     * shuffle and repeat icons take activeColor, and the other controls and labels take
     * normalColor.
     */
    private void applyToolbarColors(int toolbarTextColor)
    {
        if (toolbarTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                normalColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, toolbarTheme));
            }
        }
        else
        {
            normalColor = toolbarTextColor;
        }
        activeColor = normalColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, toolbarTheme), normalColor);
        }

        ImageView image = findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(normalColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(normalColor);
        }

        image = findViewById(R.id.prev);
        if (image != null)
        {
            image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.next);
        if (image != null)
        {
            image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in activeColor and SHUFFLE in normalColor; the default
     * branch covers any other enum value.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            int color = normalColor;
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;

                case SHUFFLE:
                    color = normalColor;
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF draws the plain repeat icon in activeColor, ONE_TRACK the single-repeat icon in
     * normalColor, and ALL_TRACKS the plain icon.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            int color = normalColor;
            switch (mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, persists the mode as PLAYLIST_MODE, and optionally shows a toast. Turning shuffle
     * on reshuffles the local playlist.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reuse the local shuffle order when it fits the service's playlist
                boolean copied = false;
                // The service copies our order when its list is empty or has as many items as our
                // order: a local order of 5 with 5 service items is copied, while against 7 items
                // the service shuffles on its own.
                if (playlist != null && playlist.shuffleOrder != null
                    && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size()))
                {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and to the local playlist, redraws the indicator, and
     * persists the mode as REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * A named preferences file shared by the mode getters and setters, separate from the activity
     * preferences that savePlaybackState writes.
     */
    private SharedPreferences getAudioPreferences()
    {
        return (getSharedPreferences("com.briberix.playmugoiki.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * Reads the persisted mode, OFF by default; valueOf throws for an unknown stored name. The
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            mode = null;
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return (playlist.repeatMode);
            }
            if (audioService != null)
            {
                return (audioService.getRepeatMode());
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return (mode);
    }

    /**
     * Same lookup as getRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            mode = null;
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return (playlist.shuffleMode);
            }
            if (audioService != null)
            {
                return (audioService.getShuffleMode());
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return (mode);
    }

    /**
     * Reuses a single Toast, so rapid indicator taps replace its text instead of queueing new
     * toasts.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Gives a freshly loaded playlist to the player without losing its place. If the service's
     * playlist differs from ours in any compared field but is the same playlist as loadedPlaylist,
     * the player's current item is found in the loaded list and made current. The player state is
     * then copied, and the service takes the loaded playlist with resume cleared; a service on a
     * different playlist keeps its own.
     */
    private void syncServicePlaylist(final Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.initialize();
                Playlist current = playlist;
                boolean unchanged = true;
                // Both callers in this class store loadedPlaylist in playlist first, so this
                // compares the service's instance with the loaded one field by field; an identical
                // object counts as unchanged.
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        if (!EqualsUtil.equal(servicePlaylist.name, current.name)
                            || !EqualsUtil.equal(servicePlaylist.id, current.id)
                            || !EqualsUtil.equal(servicePlaylist.type, current.type)
                            || !EqualsUtil.equal(servicePlaylist.folder, current.folder)
                            || !EqualsUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            || !EqualsUtil.equal(servicePlaylist.timestamp, current.timestamp)
                            || !EqualsUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
                            || !EqualsUtil.equal(servicePlaylist.version, current.version)
                            || !EqualsUtil.equal(servicePlaylist.items, current.items)
                            || !EqualsUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
                        {
                            unchanged = false;
                        }
                    }
                    else
                    {
                        unchanged = false;
                    }
                }

                if (!unchanged)
                {
                    if (!servicePlaylist.isSame(loadedPlaylist))
                    {
                        return;
                    }

                    // Find the track the player is on within the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item matches what the player holds;
                    // otherwise the loaded list is searched with equals, then by uri ignoring
                    // case.
                    if (index == INVALID_POSITION
                        || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = INVALID_POSITION;
                        if (currentItem != null)
                        {
                            if (loadedPlaylist.items != null)
                            {
                                for (int n = 0, size = loadedPlaylist.items.size(); n < size; n++)
                                {
                                    if (currentItem.equals(loadedPlaylist.items.get(n)))
                                    {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            // Example: the player is on Song.MP3 and the loaded list has song.mp3
                            // at index 4 but no equal item, so index becomes 4.
                            if (index == INVALID_POSITION)
                            {
                                String uri = currentItem.uri;
                                if (loadedPlaylist.items != null && uri != null)
                                {
                                    for (int n = 0, size = loadedPlaylist.items.size(); n < size; n++)
                                    {
                                        if (uri.equalsIgnoreCase(loadedPlaylist.items.get(n).uri))
                                        {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // With no match, the loaded playlist keeps the current index it came with.
                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied even when nothing changed, so the list shows the player's state.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Background reconciliation of this playlist's cache entries. For each item the cache service
     * knows, it fixes pins and the DOWNLOADED status against the files on storage. With the player
     * bound, it also requeues queued downloads when online and sets play status from the player.
     * The result says whether the rows need redrawing.
     */
    final class CacheSyncTask
        extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by cacheConnection before execute; every access to the activity goes through this
         * field.
         */
        Audio607989 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean refreshUI = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Read-only media still counts, since the existence checks only need to read.
                String state = Environment.getExternalStorageState();
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean connected = NetworkChecker.isConnected();
                if (activity.audioService != null)
                {
                    boolean playlistActive = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item. playlistActive being false also routes every item through the
                    // "not current" branches below.
                    AudioItem currentItem = playlistActive ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    for (int index = 0; index < numItems && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String fileName = item.uri;
                            boolean isCurrentItem = false;
                            // Items match the player's item by file name ignoring case, so two
                            // paths ending in the same file name both count as current.
                            if (currentItem != null && item.uri != null && currentItem.uri != null)
                            {
                                String itemName = AudioItem.getFileName(item.uri);
                                String currentItemName = AudioItem.getFileName(currentItem.uri);
                                isCurrentItem = itemName.equalsIgnoreCase(currentItemName);
                            }
                            if (activity.audioCacheService.hasItem(fileName))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                // Pinned and DOWNLOADED are handled separately: a pinned entry
                                // loses its pin only when its file is gone, and an unpinned
                                // DOWNLOADED entry is pinned or reset to NONE.
                                if (cacheItem.pinned)
                                {
                                    // Unpin the item if its cached file is gone
                                    boolean mediaAvailable = (storageAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!mediaAvailable)
                                    {
                                        activity.audioCacheService.setItemPinned(fileName, false);
                                        refreshUI = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // Pin a downloaded file that exists, otherwise reset its status
                                    boolean mediaAvailable = (storageAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (mediaAvailable)
                                    {
                                        activity.audioCacheService.setItemPinned(fileName, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.Status.NONE);
                                    }
                                    refreshUI = true;
                                }

                                // Queued entries are requeued only while connected; playing or
                                // streaming entries that aren't the player's current track become
                                // STOPPED.
                                CacheItem.Status status = cacheItem.status;
                                if (connected && status == CacheItem.Status.QUEUED)
                                {
                                    // Try downloading from the queue
                                    if (item.isCacheable() && !item.type.isLive())
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING ||
                                    status == CacheItem.Status.STREAMING) &&
                                    (!playlistActive || !isCurrentItem))
                                {
                                    // The item is no longer being played, mark it as stopped
                                    activity.audioCacheService.setItemStatus(fileName,
                                        CacheItem.Status.STOPPED);
                                    refreshUI = true;
                                }
                            }

                            // Reflect the player's state on the current item
                            if (playlistActive && isCurrentItem)
                            {
                                // The current track gets STREAMING or PLAYING while the player
                                // plays, and PAUSED while it is paused; other player states leave
                                // it unchanged.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.Status.PLAYING);
                                    }

                                    refreshUI = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.Status.PAUSED);
                                    refreshUI = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the pin and download checks run.
                    int numItems = activity.playlist.size();
                    for (int index = 0; index < numItems && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String fileName = item.uri;
                            if (activity.audioCacheService.hasItem(fileName))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.pinned)
                                {
                                    // Unpin the item if its cached file is gone
                                    boolean mediaAvailable = (storageAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!mediaAvailable)
                                    {
                                        activity.audioCacheService.setItemPinned(fileName, false);
                                        refreshUI = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // Pin a downloaded file that exists, otherwise reset its status
                                    boolean mediaAvailable = (storageAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (mediaAvailable)
                                    {
                                        activity.audioCacheService.setItemPinned(fileName, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.Status.NONE);
                                    }
                                    refreshUI = true;
                                }
                            }
                        }
                    }
                }
            }

            return (refreshUI);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * A cancelled task skips the redraw; otherwise the rows are redrawn only if some entry
         * changed.
         */
        @Override
        protected void onPostExecute(Boolean refreshUI)
        {
            if (isCancelled())
            {
                return;
            }

            if (refreshUI && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Result code for the write settings screen, separate from the group ids that serve as
     * permission request codes.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. RINGTONE, IS_NOTIFICATION and IS_ALARM also serve as permission
     * request codes, and all values must stay distinct because they are case labels in one switch.
     */
    private static class MusicMenuGroups
    {
        public static final int GROUP_RINGTONE = 1;
        public static final int GROUP_IS_NOTIFICATION = 2;
        public static final int GROUP_IS_ALARM = 3;
        public static final int GROUP_SHARE = 4;
        public static final int GROUP_TRACKINFO = 6;
        public static final int GROUP_CACHE_DELETE = 19;
        public static final int GROUP_CACHE_DOWNLOAD = 12;
        public static final int GROUP_CACHE_CANCEL = 13;
        public static final int GROUP_CACHE_PIN = 11;
        public static final int GROUP_DONT_RESUME = 18;
        public static final int GROUP_STOP = 17;
        public static final int GROUP_PAUSE = 16;
        public static final int GROUP_RESUME = 15;
        public static final int GROUP_PLAY = 14;
    }
}
