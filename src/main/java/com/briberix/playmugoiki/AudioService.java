package com.briberix.playmugoiki;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. Started intents carry the commands (START,
 * PLAY, PAUSE, STOP, NEXT, PREVIOUS); bound clients read the state and seek through the
 * ServiceBinder. Every change is reported by local broadcast. While a track plays or is paused
 * the service runs in the foreground with a notification that opens the audio screen.
 */
public class AudioService
    extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum State
    {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_START = "com.briberix.playmugoiki.audio.action.START";
    private static final String ACTION_PLAY = "com.briberix.playmugoiki.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.briberix.playmugoiki.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.briberix.playmugoiki.audio.action.STOP";
    private static final String ACTION_NEXT = "com.briberix.playmugoiki.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.briberix.playmugoiki.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.briberix.playmugoiki.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.briberix.playmugoiki.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.briberix.playmugoiki.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "com.briberix.playmugoiki.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.briberix.playmugoiki.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.briberix.playmugoiki.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.briberix.playmugoiki.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.briberix.playmugoiki.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.briberix.playmugoiki.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.briberix.playmugoiki.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.briberix.playmugoiki.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.briberix.playmugoiki.extra.ERROR_MESSAGE";

    /**
     * The index file of the shared audio cache, whose copies are played instead of the URL.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist manager's static hand-over. Set in onCreate and
     * cleared in onDestroy, both on the main thread.
     */
    private static volatile AudioService instance;

    /**
     * Where a PLAY with auto-resume seeks to once the same track is prepared again. Stopping
     * records the position reached.
     */
    public int resumePosition;

    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True once the player is prepared, so it may start, pause, seek and report times.
     */
    private boolean prepared;
    /**
     * The item in the player, and its index in the playlist. The item stays after a stop, for
     * auto-resume.
     */
    private AudioItem currentItem;
    private int currentIndex = -1;
    private boolean streaming;
    private boolean autoResume;
    private AudioItem resumeItem;
    /**
     * Set while a PLAY waits for its playlist from the playlist manager.
     */
    private String waitingPlaylistId;
    private int waitingIndex;
    private boolean foreground;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                getString(R.string.player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        if (instance == this)
        {
            instance = null;
        }
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return (new ServiceBinder(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                // Not our playlist: have the playlist manager load it; onPlaylistLoaded or
                // onPlaylistExpanded then plays the index.
                waitingPlaylistId = playlistId;
                waitingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null)
                {
                    try
                    {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                        waitingPlaylistId = null;
                    }
                }
            }
            else
            {
                waitingPlaylistId = null;
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            waitingPlaylistId = null;
            stop();
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null)
            {
                startTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null)
            {
                startTrack(playlist.previous());
            }
        }
        // ACTION_START only brings the service up; there is nothing to play yet.
        return (START_NOT_STICKY);
    }

    /**
     * Called by the playlist manager, on its own thread, with a playlist it loaded from a file.
     */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * Called by the playlist manager, on its own thread, with a playlist it expanded.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * Gives the playlist to the running service on the main thread. Only a service waiting for
     * a playlist with this id takes it.
     */
    private static void handOver(final Playlist loaded)
    {
        if (loaded == null)
        {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service != null && loaded.id != null && loaded.id.equals(service.waitingPlaylistId))
                {
                    service.waitingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.waitingIndex);
                }
            }
        });
    }

    /**
     * Plays the track at index (the first one for -1). A paused player on that same track
     * resumes, and one already playing or preparing it goes on.
     */
    private void play(int index)
    {
        if (playlist == null)
        {
            return;
        }
        if (index < 0)
        {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null)
        {
            return;
        }
        if (state != State.Stopped && index == currentIndex && AudioItem.isSame(item, currentItem))
        {
            playlist.setCurrentIndex(index);
            if (state == State.Paused)
            {
                if (prepared)
                {
                    player.start();
                    setState(State.Playing);
                }
                else
                {
                    setState(State.Preparing);
                }
            }
            return;
        }
        startTrack(index);
    }

    /**
     * Loads the track at index into a new player and prepares it; onPrepared starts it.
     */
    private void startTrack(int index)
    {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null)
        {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = item;
        streaming = false;
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendLocalBroadcast(textChanged);
        setState(State.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try
                {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally
                {
                    fd.close();
                }
            }
            else
            {
                String path = getCachedPath(item.uri);
                if (path != null)
                {
                    player.setDataSource(path);
                }
                else
                {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e)
        {
            fail();
        }
    }

    /**
     * The cached copy of uri in the shared audio cache, or null when there is none on storage.
     */
    static String getCachedPath(String uri)
    {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (map != null && map.isCached(uri))
        {
            String path = map.getPath(uri);
            if (path != null && new File(path).exists())
            {
                return (path);
            }
        }
        return (null);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        if (autoResume && resumePosition > 0 && AudioItem.isSame(currentItem, resumeItem))
        {
            mp.seekTo(resumePosition);
        }
        // A pause that came while preparing keeps the prepared player paused.
        if (state == State.Preparing)
        {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        resumePosition = 0;
        int next = (playlist != null) ? playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED) : -1;
        if (next < 0)
        {
            stop();
        }
        else
        {
            startTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        return (true);
    }

    /**
     * Stops and reports that the current track can't be played.
     */
    private void fail()
    {
        stop();
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.player_error));
        sendLocalBroadcast(error);
    }

    private void pause()
    {
        if (state == State.Playing)
        {
            player.pause();
            setState(State.Paused);
        }
        else if (state == State.Preparing)
        {
            setState(State.Paused);
        }
    }

    private void stop()
    {
        if (prepared)
        {
            resumePosition = player.getCurrentPosition();
            resumeItem = currentItem;
        }
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Records the state in the service and its playlist, reports it, and keeps the notification
     * in step: in the foreground while playing or paused, out of it when stopped.
     */
    private void setState(State newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.playerState = newState;
        }
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, newState.name());
        sendLocalBroadcast(changed);

        if (newState == State.Stopped)
        {
            if (foreground)
            {
                stopForeground(true);
                foreground = false;
            }
        }
        else if (newState == State.Playing || foreground)
        {
            startForeground(NOTIFICATION_ID, buildNotification());
            foreground = true;
        }
    }

    private Notification buildNotification()
    {
        Intent open = new Intent(this, Audio607989.class);
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        return (new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
            .setContentTitle(getNowPlayingText())
            .setContentText(getString(state == State.Paused ? R.string.player_paused : R.string.player_playing))
            .setContentIntent(contentIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setShowWhen(false)
            .build());
    }

    private void sendLocalBroadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist()
    {
        return (playlist);
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public State getState()
    {
        return (state);
    }

    public String getActionStop()
    {
        return (ACTION_STOP);
    }

    public String getActionPause()
    {
        return (ACTION_PAUSE);
    }

    public String getActionPlay()
    {
        return (ACTION_PLAY);
    }

    public String getActionNext()
    {
        return (ACTION_NEXT);
    }

    public String getActionPrevious()
    {
        return (ACTION_PREVIOUS);
    }

    /**
     * True while a track is preparing, playing or paused.
     */
    public boolean hasTrack()
    {
        return (state != State.Stopped && currentItem != null);
    }

    /**
     * The title of the track in the player (its file name when untitled), or the no_track text.
     */
    public String getNowPlayingText()
    {
        if (currentItem == null)
        {
            return (getString(R.string.no_track));
        }
        if (currentItem.title != null && currentItem.title.length() > 0)
        {
            return (currentItem.title);
        }
        return (AudioItem.getFileName(currentItem.uri));
    }

    /**
     * The track in the player, or the last one played once stopped; null before any.
     */
    public AudioItem getCurrentItem()
    {
        return (currentItem);
    }

    /**
     * In milliseconds; -1 until the track is prepared.
     */
    public int getDuration()
    {
        return (prepared ? player.getDuration() : -1);
    }

    /**
     * In milliseconds; -1 until the track is prepared.
     */
    public int getCurrentPosition()
    {
        return (prepared ? player.getCurrentPosition() : -1);
    }

    public boolean isPlaying()
    {
        return (state == State.Playing);
    }

    public boolean isStopped()
    {
        return (state == State.Stopped);
    }

    public boolean isPaused()
    {
        return (state == State.Paused);
    }

    /**
     * True when the track in the player comes from its URL rather than an asset or cached copy.
     */
    public boolean isStreaming()
    {
        return (streaming && state != State.Stopped);
    }

    /**
     * Seeks a prepared track and reports the new position; otherwise does nothing.
     */
    public void seekTo(int position)
    {
        if (prepared)
        {
            player.seekTo(position);
            Intent changed = new Intent(BROADCAST_POSITION_CHANGED);
            changed.putExtra(EXTRA_SEEK_POSITION, position);
            sendLocalBroadcast(changed);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return ((playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }
}
