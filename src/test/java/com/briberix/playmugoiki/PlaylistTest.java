/*
 * Runs Audio607989_PlaylistManager's requests synchronously through onHandleIntent and checks both
 * the status it stores and the broadcasts it sends. setUp registers a receiver for every manager
 * broadcast that records each one as its action suffix, followed by the status extra when one is
 * present. The handle helper runs a request, drains the main looper so those broadcasts arrive,
 * and reads the stored status back. Expanding, saving and loading share the manager's static
 * current playlist and the playlist file, so the tests set or clear that playlist to steer where
 * the next request reads from. The last test works on Playlist alone and traces next and previous
 * under each repeat and shuffle mode.
 */
package com.briberix.playmugoiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager's statuses and broadcasts, its playlist file, and Playlist.next. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The playlist file name, resolved in the app's files folder through getFileStreamPath.
     */
    private static final String FILE = "Audio607989_playlist.json";
    /**
     * The action and broadcast prefixes contain Audio607989, while the extra prefix does not; the
     * test writes each one exactly as the manager expects it.
     */
    private static final String ACTION = "com.briberix.playmugoiki.Audio607989.PlaylistManager.action.";
    private static final String EXTRA = "com.briberix.playmugoiki.PlaylistManager.extra.";
    private static final String BROADCAST = "com.briberix.playmugoiki.Audio607989.PlaylistManager.broadcast.";

    private Audio607989_PlaylistManager manager;
    /**
     * Each entry is the action suffix plus " STATUS" when a status extra came with it, for example
     * "PLAYLIST_NOT_LOADED STALE".
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        AppHost.dropLeftoverReceivers();
        manager = Robolectric.buildService(Audio607989_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                broadcasts.add(intent.getAction().substring(BROADCAST.length())
                        + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    /** Runs one request on the manager and delivers its broadcasts. */
    private PlaylistStatus handle(Intent intent) {
        // Called on the test thread, so the request has finished before the looper is drained and
        // the status is read back.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return Audio607989_PlaylistManager.readStatus(manager);
    }

    /**
     * Builds the EXPAND request: the current playlist is first set to an empty AUTOMATIC playlist
     * whose name is the asset folder, and the intent then names the four string-array resources
     * for files, titles, descriptions and track types.
     */
    private Intent expandIntent() {
        // As Audio607989.expandPlaylist hands it over.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(manager);
        expander.name = "Audio607989/playlist_1047305_591227_607989";
        expander.id = "com.briberix.playmugoiki.Audio607989";
        expander.type = Playlist.Type.AUTOMATIC;
        Audio607989_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(ACTION + "EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio607989_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio607989_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio607989_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio607989_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(String filename, long maxAge) {
        Intent intent = new Intent(ACTION + "LOAD");
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void expandSavesThenLoadsTheFileFresh() {
        // A player that waits for this playlist is handed the expanded one.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent("com.briberix.playmugoiki.audio.action.PLAY");
        play.putExtra("com.briberix.playmugoiki.extra.PLAYLIST_ID", "com.briberix.playmugoiki.Audio607989");
        player.onStartCommand(play, 0, 1);
        // Expanding fills the current playlist from the arrays and then saves it, because
        // SAVE_AFTER_EXPANDING is set; that gives two broadcasts in this order and a file on
        // storage.
        assertEquals(PlaylistStatus.SAVED, handle(expandIntent()));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertTrue(manager.getFileStreamPath(FILE).exists());
        Playlist expanded = Audio607989_PlaylistManager.getCurrentPlaylist();
        // The waiting player receives the very instance the manager holds, not a copy.
        assertSame(expanded, player.getPlaylist());
        // The four array entries become four items; the fourth is typed as a live stream, and the
        // playlist's folder is taken from the name given.
        assertEquals(4, expanded.size());
        assertEquals("Audio607989/playlist_1047305_591227_607989", expanded.folder);
        assertEquals(AudioItem.Type.LIVE_STREAM, expanded.getItem(3).type);

        // The activity saves what it holds; the file keeps items, modes and shuffle order.
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.shuffle();
        Intent save = new Intent(ACTION + "SAVE");
        save.putExtra(EXTRA + "FILENAME", FILE);
        assertEquals(PlaylistStatus.SAVED, handle(save));
        // Clearing the held playlist means the load that follows can only fill it from the file.
        Audio607989_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();

        // The file was just written, so it is younger than the one-day limit and loads as FRESH.
        assertEquals(PlaylistStatus.FRESH, handle(loadIntent(FILE, Audio607989_PlaylistManager.MILLISECS_IN_DAY)));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
        Playlist loaded = Audio607989_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSame(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(expanded.folder, loaded.folder);
    }

    @Test
    public void loadReportsStaleMissingAndBadFiles() throws Exception {
        handle(expandIntent());
        File file = manager.getFileStreamPath(FILE);
        // The file is aged to two days, twice the one-day limit given next, so that load reports
        // STALE.
        file.setLastModified(System.currentTimeMillis() - 2 * Audio607989_PlaylistManager.MILLISECS_IN_DAY);
        broadcasts.clear();
        assertEquals(PlaylistStatus.STALE, handle(loadIntent(FILE, Audio607989_PlaylistManager.MILLISECS_IN_DAY)));
        // createLoadIntent turns the age check off.
        assertEquals(PlaylistStatus.FRESH, handle(Audio607989_PlaylistManager.createLoadIntent(manager, FILE)));

        // The file is overwritten with text that does not parse as a playlist, which yields
        // ERROR_LOADING.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(loadIntent(FILE, 0)));
        assertEquals(PlaylistStatus.NOT_FOUND, handle(loadIntent("missing.json", 0)));
        // A LOAD with no file name also ends in ERROR_LOADING, but it is reported through the
        // ERROR broadcast and not through PLAYLIST_NOT_LOADED, as the last entry of the list
        // shows.
        assertEquals(PlaylistStatus.ERROR_LOADING, handle(new Intent(ACTION + "LOAD")));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"),
                broadcasts);
    }

    @Test
    public void cancelBeforeExpandingStopsIt() {
        // CANCEL goes through onStartCommand before the expand runs, so the expand stops, sends
        // only the ERROR broadcast and writes no file.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, handle(expandIntent()));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts);
        assertFalse(manager.getFileStreamPath(FILE).exists());
    }

    @Test
    public void nextAtTheEndOfATrackFollowsRepeatAndShuffle() {
        // Three asset items a, b and c at indices 0 to 2, built without any request to the
        // manager.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(manager);
        builder.items = new ArrayList<>();
        for (String file : new String[] {"a.wav", "b.wav", "c.wav"}) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.file = file;
            item.type = AudioItem.Type.ASSET;
            builder.items.add(item.build());
        }
        Playlist playlist = builder.build();
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Index 2 is the last item: with repeat off, a completed track returns -1 and the index
        // stays at 2, while a manual next wraps to 0 and previous from 0 wraps back to 2.
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only when a track completes; a manual next still moves on, here from 2
        // to 0.
        assertEquals(2, playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps a completed last track back to 0.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With shuffle on, moves follow the order 2, 0, 1, so from index 2 a completion gives 0,
        // then 1, and then -1 once the order is used up with repeat off; previous from 1 steps
        // back to 0 in that order.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(1, playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.previous());

        // A shuffle order that no longer fits the items is made anew.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(1, 0));
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // After the rebuild the order holds one position for each of the three items.
        assertEquals(3, playlist.shuffleOrder.size());
    }
}
