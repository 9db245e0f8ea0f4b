/*
 * Drives AudioService directly through onStartCommand and its static playlist callbacks, with
 * Robolectric's media player and main looper standing in for real playback. setUp starts the
 * service and registers a receiver that turns each state or error broadcast into a string in
 * events, so each test can assert the exact order of transitions. The command and idle helpers
 * must run after a playlist is set, because playback work and broadcasts are only delivered when
 * the main looper is advanced. A few tests also check which data source the player opened, using
 * the sources list filled by the media info provider.
 */
package com.briberix.playmugoiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService driven directly: its state broadcasts, the end of a track, waiting for a playlist, errors. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Prefixes that AudioService's action, extra and broadcast names are built from; the test
     * spells them out rather than reading them from the service.
     */
    private static final String ACTION = "com.briberix.playmugoiki.audio.action.";
    private static final String EXTRA = "com.briberix.playmugoiki.extra.";
    private static final String BROADCAST = "com.briberix.playmugoiki.broadcast.";
    private static final String URL = "http://localhost:8000/track";

    /**
     * Created anew for each test by setUp, so state from one test's playback does not carry into
     * the next.
     */
    private AudioService service;
    /** STATE_CHANGED states, and "ERROR <message>" for ERROR broadcasts. */
    private final List<String> events = new ArrayList<>();
    /** The data sources the players were given. */
    private final List<DataSource> sources = new ArrayList<>();

    @Before
    public void setUp() {
        // Called before this test registers its own receiver, so that only this test's receivers
        // record broadcasts.
        AppHost.dropLeftoverReceivers();
        // Every source decodes as 10 s of audio, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            // Each source the service opens is recorded, so the last entry tells whether a track
            // was streamed from its URL or read from a local copy.
            sources.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        // Only onCreate runs here; the tests deliver each command themselves through
        // onStartCommand.
        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        // An intent filter matches only when it holds every category the intent carries, so
        // without DEFAULT broadcasts that carry that category would be dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                // A broadcast without a STATE extra is taken as an error, so an error arrives in
                // events as, for example, "ERROR " followed by the player_error text.
                events.add(state != null ? state : "ERROR " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
    }

    /**
     * Builds a sequential playlist of two remote tracks, index 0 and 1, with the URLs URL0.wav and
     * URL1.wav and the titles "Track 0" and "Track 1".
     */
    private static Playlist playlist(String id, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(null);
        expander.id = id;
        expander.name = id;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = repeatMode;
        expander.items = new ArrayList<>();
        for (int n = 0; n < 2; n++) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.file = URL + n + ".wav";
            builder.title = "Track " + n;
            builder.type = AudioItem.Type.REMOTE_FILE;
            expander.items.add(builder.build());
        }
        return expander.build();
    }

    /**
     * Sends one action with a track index through onStartCommand, as startId 1, then runs the
     * looper tasks that are already due so that prepare and the state broadcasts have happened
     * before the caller asserts.
     */
    private void command(String action, int index) {
        Intent intent = new Intent(ACTION + action, null, service, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    /**
     * Moves Robolectric's main looper clock forward and runs every task that falls due, including
     * media completion callbacks.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playPauseStopBroadcastEachStateAndKeepTheNotificationInStep() {
        Playlist list = playlist("p", Playlist.RepeatMode.OFF);
        service.setPlaylist(list);
        // Index 1 is the second track, which is why the notification text is "Track 1" and why the
        // source streams: it is a remote file with no cached copy.
        command("PLAY", 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), events);
        assertEquals(AudioService.State.Playing, list.playerState);
        assertEquals("Track 1", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        // The foreground notification opens the audio screen, marked as coming from it.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio607989.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // The index passed with PAUSE and STOP is only filler, because command always puts one in.
        command("PAUSE", 0);
        command("STOP", 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), events);
        assertEquals(AudioService.State.Stopped, list.playerState);
        // After STOP the service has left the foreground state, besides broadcasting Stopped.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void endOfTrackReplaysWithRepeatOneAndStopsAfterTheLastWithRepeatOff() {
        Playlist list = playlist("p", Playlist.RepeatMode.ONE_TRACK);
        service.setPlaylist(list);
        command("PLAY", 1);
        // 10001 ms steps just past the 10000 ms duration every source reports, so track 1
        // completes; with ONE_TRACK it is prepared and played again, which adds a second Preparing
        // and Playing pair and leaves the index at 1.
        idle(10001);
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), events);
        assertEquals(1, list.getCurrentIndex());

        // With repeat off, the next completion of track 1, the last of the two tracks, ends
        // playback instead of moving on.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(10001);
        assertEquals("Stopped", events.get(events.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThenPlaysTheIndex() {
        service.setPlaylist(playlist("held", Playlist.RepeatMode.OFF));
        Intent load = new Intent("LOAD", null, service, Audio607989_PlaylistManager.class);
        Intent intent = new Intent(ACTION + "PLAY", null, service, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", 1);
        intent.putExtra(EXTRA + "PLAYLIST_ID", "wanted");
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, load, 0));
        // The PLAY names playlist "wanted" while "held" is set, so the service fires the load
        // PendingIntent instead of playing, and no state is broadcast yet.
        service.onStartCommand(intent, 0, 1);
        idle(0);
        assertEquals("LOAD", shadowOf(service.getApplication()).getNextStartedService().getAction());
        assertTrue(events.isEmpty());

        // A loaded playlist whose id is not the one awaited is ignored; only the expanded "wanted"
        // playlist is taken, set on the service and played from the requested index 1.
        AudioService.onPlaylistLoaded(playlist("other", Playlist.RepeatMode.OFF));
        idle(0);
        assertTrue(events.isEmpty());
        Playlist wanted = playlist("wanted", Playlist.RepeatMode.OFF);
        AudioService.onPlaylistExpanded(wanted);
        idle(0);
        assertEquals(Arrays.asList("Preparing", "Playing"), events);
        assertEquals(wanted, service.getPlaylist());
        assertEquals(1, wanted.getCurrentIndex());
    }

    @Test
    public void assetsPlayFromThePlaylistFolderAndCachedCopiesBeforeTheirUrl() throws IOException {
        Playlist list = playlist("p", Playlist.RepeatMode.OFF);
        // Track 0 is made an asset inside this folder, so it plays from the package and does not
        // stream.
        list.folder = "Audio607989/playlist_1047305_591227_607989";
        list.items.get(0).type = AudioItem.Type.ASSET;
        list.items.get(0).uri = "track1.wav";
        service.setPlaylist(list);
        command("PLAY", 0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertFalse(service.isStreaming());

        // Remote track 1 streams until the shared cache holds a copy that is on storage.
        AudioCacheMap map = new AudioCacheMap(null);
        AudioCacheService.registerCache("audio_cache.dat", map);
        // The entry is marked cached, but no file exists yet at its path, so PLAY 1 still opens
        // the URL.
        map.setFilename(URL + "1.wav", "copy.wav");
        map.setCached(URL + "1.wav", true);
        command("PLAY", 1);
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(URL + "1.wav"), sources.get(sources.size() - 1));

        // Once the file exists at the path the cache map gives, a fresh PLAY after STOP opens that
        // file instead of the URL.
        File copy = new File(map.getPath(URL + "1.wav"));
        copy.getParentFile().mkdirs();
        assertTrue(copy.createNewFile());
        command("STOP", 0);
        command("PLAY", 1);
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(copy.getPath()), sources.get(sources.size() - 1));
        // Clears the registration so the cache does not leak into tests that run later in the same
        // process.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void anUnreadableSourceStopsAndReportsAnError() {
        // Setting this source makes the shadow player throw, so preparing track 0 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "0.wav"), new IOException("gone"));
        service.setPlaylist(playlist("p", Playlist.RepeatMode.OFF));
        command("PLAY", 0);
        String error = "ERROR " + service.getString(R.string.player_error);
        // The service stops before it reports the error, and the message it reports is its
        // player_error string, not the exception's "gone".
        assertEquals(Arrays.asList("Preparing", "Stopped", error), events);
    }

    @Test
    public void timesShowMinutesAndSecondsThenHours() {
        // A negative time shows as "0:00"; 61999 ms is 61 whole seconds, so the 999 ms are dropped
        // and it shows "1:01"; 3723000 ms is 3723 s, or 1 h 2 min 3 s, and shows "1:02:03".
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("1:01", TimeFormat.format(61999));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
