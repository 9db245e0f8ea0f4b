/*
 * Drives the app's main screen end to end under Robolectric: each test starts it through AppHost,
 * acts through views, toolbar items and row context menus, and lets queued work run with
 * AppHost.settle or AppHost.advance before checking views, the AudioService player, toasts,
 * dialogs, files and started intents. The static helpers at the end find rows, texts and menu
 * entries; row scrolls to and lays out the list first, because a row that is not laid out has no
 * view holder. Tests that start a ShoutcastStandIn stop it before they end.
 */
package com.briberix.playmugoiki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** One test a job, each from the app's start through AppHost. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Test
    public void startOpensTheScreenWithToolbarPlayerAndTracks() {
        // get returns the screen that AppHost.start brought up.
        Audio607989 activity = AppHost.start().get();

        assertTrue(activity.getApplication() instanceof AndromoApplication);
        // The application's static context must be the very object the activity returns as its
        // application context.
        assertEquals(activity.getApplicationContext(), AndromoApplication.getContext());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio607989_activity_title), toolbar.getTitle().toString());
        assertNotNull(activity.findViewById(R.id.music_controls));
        // A fresh launch plays the first track
        String[] titles = activity.getResources().getStringArray(R.array.Audio607989_track_titles);
        assertEquals(titles[0], text(activity, R.id.track_title));
        // A fresh start is already playing, without any tap.
        assertTrue(AppHost.service(AudioService.class).isPlaying());
        // The list shows one row per title in resources, and row 0 shows the first title among its
        // TextViews.
        assertEquals(titles.length, list(activity).getAdapter().getItemCount());
        assertTrue(texts(row(activity, 0)).contains(titles[0]));
    }

    @Test
    public void playlistIsExpandedSavedLoadedAndRefreshed() {
        ActivityController<Audio607989> controller = AppHost.start();
        Audio607989 activity = controller.get();
        // Start-up writes the playlist file and records its status as SAVED.
        assertTrue(activity.getFileStreamPath("Audio607989_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio607989_PlaylistManager.readStatus(activity));

        // Selecting refresh expands its action view while the refresh is pending; once settle has
        // run the queued work the view collapses and the list holds 4 items.
        MenuItem refresh = toolbarItem(activity, R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        AppHost.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, list(activity).getAdapter().getItemCount());

        // The first screen is taken down to destroyed before the second start, whose list also
        // holds 4 items.
        controller.pause().stop().destroy();
        Audio607989 second = AppHost.start().get();
        assertEquals(4, list(second).getAdapter().getItemCount());
    }

    @Test
    public void tapPlaysPauseBlinksNextAndStop() {
        Audio607989 activity = AppHost.start().get();
        // Tapping row 0 plays the first track, whose total time reads 0:10.
        row(activity, 0).performClick();
        AppHost.settle();
        AudioService player = AppHost.service(AudioService.class);
        assertTrue(player.isPlaying());
        String[] titles = activity.getResources().getStringArray(R.array.Audio607989_track_titles);
        assertEquals(titles[0], text(activity, R.id.track_title));
        assertEquals("0:10", text(activity, R.id.time_total));

        activity.findViewById(R.id.pause).performClick();
        AppHost.settle();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused the current-time text blinks: its visibility after 1000 ms differs from
        // that after 1500 ms.
        AppHost.advance(1000);
        int blink = activity.findViewById(R.id.time_current).getVisibility();
        AppHost.advance(500);
        assertTrue(blink != activity.findViewById(R.id.time_current).getVisibility());

        activity.findViewById(R.id.play).performClick();
        AppHost.settle();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The seek bar's listener is called as a user drag would call it, with progress 4000 and
        // fromUser true, and the player ends at 4000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        AppHost.settle();
        assertEquals(4000, player.getCurrentPosition());

        activity.findViewById(R.id.next).performClick();
        AppHost.settle();
        // Next moves the playlist from index 0 to 1 and the title follows.
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(titles[1], text(activity, R.id.track_title));

        // Stop resets the current time to 0:00 and shows play again.
        activity.onOptionsItemSelected(toolbarItem(activity, R.id.stop));
        AppHost.settle();
        assertTrue(player.isStopped());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatAndShuffleCycleSurviveRestartAndRuleTheEndOfTrack() {
        ActivityController<Audio607989> controller = AppHost.start();
        Audio607989 activity = controller.get();
        // One tap on each indicator sets repeat to the current song and turns shuffle on, each
        // announced by a toast.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        row(activity, 1).performClick();
        AppHost.settle();
        // 10500 ms after starting row 1, repeat of the current song keeps index 1 playing even
        // with shuffle on.
        AppHost.advance(10500);
        AudioService player = AppHost.service(AudioService.class);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertTrue(player.isPlaying());

        // After a destroy and a new start, onPrepareOptionsMenu is called by hand so the menu's
        // check marks show the modes that were kept.
        controller.pause().stop().destroy();
        Audio607989 second = AppHost.start().get();
        Toolbar toolbar = (Toolbar) second.findViewById(R.id.toolbar);
        second.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void gotoCurrentTrackScrollsToThePlayingRowAndToastsAfterStop() {
        Audio607989 activity = AppHost.start().get();
        row(activity, 3).performClick();
        AppHost.settle();
        // Scrolling back to row 0 takes row 3 out of the laid-out views, which the 320 by 240 dp
        // screen set in Config makes certain.
        row(activity, 0);
        RecyclerView list = list(activity);
        assertNull(list.getLayoutManager().findViewByPosition(3));

        // The scroll to the playing row takes effect only at the next layout, hence layOut before
        // looking for row 3.
        activity.onOptionsItemSelected(toolbarItem(activity, R.id.goto_current_track));
        layOut(list);
        assertNotNull(list.getLayoutManager().findViewByPosition(3));

        // After stop there is no current track, so the same item only shows a toast.
        activity.onOptionsItemSelected(toolbarItem(activity, R.id.stop));
        AppHost.settle();
        activity.onOptionsItemSelected(toolbarItem(activity, R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsListeningTo() {
        Audio607989 activity = AppHost.start().get();
        String[] titles = activity.getResources().getStringArray(R.array.Audio607989_track_titles);
        // On a fresh start the playing track is the first, so the toolbar share sends ACTION_SEND
        // with listening_to filled with titles[0]; the context-menu share on row 1 uses that row's
        // title instead.
        activity.onOptionsItemSelected(toolbarItem(activity, R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, titles[0]), sent.getStringExtra(Intent.EXTRA_TEXT));

        choose(activity, 1, R.string.audio_context_menu_share);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, titles[1]), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuPlayerEntriesActOnThePlayer() {
        Audio607989 activity = AppHost.start().get();
        AudioService player = AppHost.service(AudioService.class);
        // Play, pause, resume and stop chosen from row 2's menu change the shared player's state
        // in that order; settle after each lets the service act.
        choose(activity, 2, R.string.audio_context_menu_play);
        AppHost.settle();
        assertTrue(player.isPlaying());
        choose(activity, 2, R.string.audio_context_menu_pause);
        AppHost.settle();
        assertTrue(player.isPaused());
        choose(activity, 2, R.string.audio_context_menu_resume);
        AppHost.settle();
        assertTrue(player.isPlaying());
        choose(activity, 2, R.string.audio_context_menu_stop);
        AppHost.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void trackInfoFromMetadataAndFromTheStreamStatusPage() throws Exception {
        Audio607989 activity = AppHost.start().get();
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio607989_track_descriptions);
        // Metadata is attached to the source that decodes the first asset track, so row 0's info
        // dialog shows artist and year from it next to the description from resources.
        DataSource asset = firstAssetTrack(activity);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        choose(activity, 0, R.string.audio_context_menu_track_info);
        AppHost.settle();
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        assertEquals("2019", dialogText(R.id.year_text));
        assertEquals(descriptions[0], dialogText(R.id.description_text));

        // A remote file whose metadata can't be read closes the progress dialog with a toast
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(activity, 2).uri),
                new IllegalArgumentException());
        choose(activity, 2, R.string.audio_context_menu_track_info);
        AppHost.settle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // Robolectric prepares a managed dialog only when it creates it, where a device prepares it
        // on every show: the shown info dialog is dropped so that the next one is prepared.
        activity.removeDialog(2);
        // Port 0 picks a free port; pointing row 3 at the server's live path makes the info dialog
        // read the stream's title and bitrate from its status page.
        ShoutcastStandIn server = new ShoutcastStandIn(0, new File("stubs/server/media")).start();
        item(activity, 3).uri = "http://localhost:" + server.getPort() + ShoutcastStandIn.LIVE_PATH;
        choose(activity, 3, R.string.audio_context_menu_track_info);
        AppHost.settle();
        assertTrue(dialogText(R.id.title_text).endsWith(ShoutcastStandIn.DEFAULT_TITLE));
        assertTrue(dialogText(R.id.shoutcast_text).contains(
                activity.getString(R.string.metadata_bitrate, ShoutcastStandIn.BITRATE)));

        // Unreachable: the item's own texts, and the next try skips the network
        server.stop();
        activity.removeDialog(2);
        choose(activity, 3, R.string.audio_context_menu_track_info);
        AppHost.settle();
        assertEquals(item(activity, 3).title, dialogText(R.id.title_text));
        // The failed address is kept in lastBadHtml.
        assertEquals(item(activity, 3).uri, activity.lastBadHtml);
    }

    @Test
    public void cacheDownloadsPlaysCancelsDeletesAndKeepsItsIndex() throws Exception {
        // The server serves stubs/server/media, so /sample.wav is compared byte for byte with that
        // folder's file below.
        ShoutcastStandIn server = new ShoutcastStandIn(0, new File("stubs/server/media")).start();
        String uri = "http://localhost:" + server.getPort() + "/sample.wav";
        String old = "http://localhost/old.wav";
        try {
            // An old per-screen cache index is merged once and deleted
            AudioCacheMap oldMap = new AudioCacheMap(null);
            oldMap.setStatus(old, CacheItem.Status.STOPPED);
            File oldFile = RuntimeEnvironment.getApplication().getFileStreamPath("Audio607989_cache.dat");
            // The old index is written straight to disk as UTF-8 JSON, so start-up finds it only
            // as a file.
            Files.write(oldFile.toPath(), oldMap.toJson().getBytes("UTF-8"));
            Audio607989 activity = AppHost.start().get();
            AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
            // Start-up merged the old key into the current index, deleted the file and records the
            // old name as not found.
            assertTrue(map.contains(old));
            assertFalse(oldFile.exists());
            assertTrue(AudioCacheService.isNotFound(activity, "Audio607989_cache.dat"));

            // Download and play: fetched into the cache folder, then played from the cached copy
            item(activity, 2).uri = uri;
            choose(activity, 2, R.string.audio_context_menu_cache_pin);
            AppHost.settle();
            assertTrue(map.isCached(uri));
            File cached = new File(map.getPath(uri));
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/media/sample.wav").toPath()),
                    Files.readAllBytes(cached.toPath()));
            AudioService player = AppHost.service(AudioService.class);
            assertEquals(2, player.getPlaylist().getCurrentIndex());
            assertTrue(player.isPlaying());
            assertFalse(player.isStreaming());
            // The index is saved to audio_cache.dat once the download is in.
            assertTrue(activity.getFileStreamPath("audio_cache.dat").exists());

            // After a restart of the process the index is loaded back from audio_cache.dat
            Audio607989 again = AppHost.start().get();
            map = AudioCacheService.getCacheMap("audio_cache.dat");
            assertTrue(map.isCached(uri));

            // Delete removes the file and the cached mark
            item(again, 2).uri = uri;
            choose(again, 2, R.string.audio_context_menu_cache_delete);
            AppHost.settle();
            assertFalse(cached.exists());
            assertFalse(map.isCached(uri));

            // A queued download offers Cancel, which goes to the downloader
            choose(again, 2, R.string.audio_context_menu_cache_download);
            choose(again, 2, R.string.audio_context_menu_cache_cancel);
            // The cancel is checked as the last service intent started, before settle lets it run.
            List<Intent> started = shadowOf(again.getApplication()).getAllStartedServices();
            assertEquals("com.example.playmugoiki.FileDownloader.action.CANCEL",
                    started.get(started.size() - 1).getAction());
            AppHost.settle();

            // Without a network no download starts, and no ongoing notification is left behind
            shadowOf(again.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            choose(again, 2, R.string.audio_context_menu_cache_download);
            AppHost.settle();
            // No foreground notification means the cache service never went to the foreground for
            // the refused download.
            assertNull(shadowOf(AppHost.service(AudioCacheService.class)).getLastForegroundNotification());
        } finally {
            server.stop();
        }
    }

    @Test
    public void setAsRingtoneThroughTheWriteSettingsScreenAndTheStorageGrant() {
        // RingtoneTest's media provider answers the media authority, and mounted external storage
        // lets the track be copied to the ringtones folder.
        ShadowContentResolver.registerProviderInternal("media", new RingtoneTest.MediaProvider());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio607989 activity = AppHost.start().get();
        ShadowActivity screen = shadowOf(activity);
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // WRITE_SETTINGS is denied at first, so choosing set as ringtone and confirming the dialog
        // opens the manage-write-settings screen; the grant is then switched to allowed before
        // RESULT_OK is delivered.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                activity.getPackageName(), AppOpsManager.MODE_ERRORED);

        choose(activity, 0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        Intent settings = screen.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        screen.receiveResult(settings, Activity.RESULT_OK, null);

        // Back from settings the screen asks for storage permission; granting it in the shadow and
        // delivering the grant result lets the copy proceed.
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        AppHost.settle();

        // The first track lands as track1.wav in the public ringtones folder and the default
        // ringtone now points into the media provider.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "track1.wav").exists());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE)
                .toString().startsWith("content://media/"));
    }

    /** The source that a device would decode the first asset track from. */
    static DataSource firstAssetTrack(Audio607989 activity) throws Exception {
        // The transform names a file-descriptor source by its offset alone, so the key built here
        // from the asset's start offset matches the source a retriever is given for that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor probe = activity.getAssets().openFd(
                "Audio607989/playlist_1047305_591227_607989/track1.wav");
        DataSource asset = DataSource.toDataSource("asset@" + probe.getStartOffset());
        // The probe descriptor is needed only for its offset and is closed at once.
        probe.close();
        return asset;
    }

    static AudioItem item(Audio607989 activity, int position) {
        // Reads the item at that position from the adapter's playlist; tests set its uri to point
        // a row at the local server.
        return ((PlaylistAdapter) list(activity).getAdapter()).playlist.getItem(position);
    }

    static RecyclerView list(Audio607989 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    static View row(Audio607989 activity, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // scroll and layout must come first or the final line throws.
        RecyclerView list = list(activity);
        list.scrollToPosition(position);
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void layOut(RecyclerView list) {
        // The list lays out its changed rows now, as the next frame would
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    static String text(Audio607989 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String dialogText(int id) {
        // The last shown dialog is the newest, which is why the info tests remove an older one
        // before showing another.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog dialog = shown.get(shown.size() - 1);
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String texts(View view) {
        // Joins the text of every TextView under the view, depth first, each followed by a
        // newline; a view with no TextView gives an empty string.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder result = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                result.append(texts(group.getChildAt(i)));
            }
        }
        return result.toString();
    }

    static MenuItem toolbarItem(Audio607989 activity, int id) {
        // Selecting the found item is done by passing it to onOptionsItemSelected.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Long-presses a row's context menu into being and selects the entry with that title. */
    static void choose(Audio607989 activity, int position, int title) {
        // A ContextMenuBuilder filled by the row's createContextMenu holds the entries a long
        // press would show; titles are compared with contentEquals because they are CharSequence,
        // not String.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // A missing title fails the test rather than doing nothing silently.
        throw new AssertionError("no context menu entry " + activity.getString(title));
    }

    static boolean hasEntry(Audio607989 activity, int position, int title) {
        // Builds the menu as choose does but only reports whether the entry is present, without
        // selecting it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                return true;
            }
        }
        return false;
    }
}
