/*
 * Runs SetRingtoneService directly and checks what it writes to public storage, to the media store
 * and to the default sound settings, then drives the activity's context menu refusals. A small
 * content provider registered for the "media" authority accepts inserts, and the shadow
 * ContentResolver records each insert and delete, so assertAdded can check the one row the service
 * made. The run helper builds the service with an intent carrying an audio item, the folder and
 * the ringtone type, handles that intent synchronously and then drains the looper, so the local
 * broadcasts the receiver records have arrived before the test asserts. The screen test receives
 * broadcasts only after listen is called again, which it does right after AppHost.start.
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
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService run directly, then the screen's refusals. Robolectric's media provider
 * refuses the DATA column (as for targetSdk 30+; the app targets 28), so a tiny one is registered
 * for "media". Robolectric's ContentResolver records each insert and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The asset folder, sent with every request as EXTRA_AUDIO_FOLDER.
     */
    private static final String FOLDER = "Audio607989/playlist_1047305_591227_607989";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's resolver, which records the insert and delete statements that
     * assertAdded reads back.
     */
    private final ShadowContentResolver resolver = shadowOf(app.getContentResolver());
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Without this provider, media store inserts would go to Robolectric's own media provider.
        ShadowContentResolver.registerProviderInternal("media", new MediaProvider());
        listen();
    }

    /** Records the service's broadcasts (again after AppHost.start, which drops the receivers). */
    private void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Answers each insert with row 42 of the given uri (JobsTest may register it too). */
    static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, 42);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Every item built here is titled "My sound", which is the TITLE that assertAdded expects to
     * find.
     */
    private void run(String file, AudioItem.Type type, int ringtoneType) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.file = file;
        builder.title = "My sound";
        builder.type = type;
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, builder.build())
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, ringtoneType);
        // onHandleIntent is called directly on the test thread, so the work is finished when the
        // looper is idled and the broadcasts are delivered.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts the single MediaStore row, made after deleting a row for the same path. */
    private void assertAdded(File copy, String flag) {
        String path = copy.getAbsolutePath();
        // The first delete is the one that removes any earlier row for the same path, made before
        // the insert.
        assertArrayEquals(new String[] { path }, resolver.getDeleteStatements().get(0).getSelectionArgs());
        assertEquals(1, resolver.getInsertStatements().size());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(path, values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("My sound", values.getAsString(MediaStore.MediaColumns.TITLE));
        // The MIME type is checked as "audio/x-wav" because both test sounds are .wav files.
        assertEquals("audio/x-wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        for ( String column : new String[] { MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM,
                MediaStore.Audio.AudioColumns.IS_MUSIC } ) {
            // Exactly one flag is true, the one matching the requested type; for a notification
            // sound only IS_NOTIFICATION is set and the ringtone, alarm and music flags are false.
            assertEquals(column, column.equals(flag), values.getAsBoolean(column));
        }
    }

    @Test
    public void remoteTrackIsDownloadedAsTheNotificationSound() throws IOException {
        final byte[] body = "RIFF-remote-sound".getBytes("US-ASCII");
        // Port 0 lets the system pick a free port; the URL is then built from the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every path is answered with the same body, so whatever the service downloads can be
        // compared byte for byte.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            run("http://localhost:" + server.getAddress().getPort() + "/sounds/remote.wav",
                    AudioItem.Type.REMOTE_FILE, RingtoneManager.TYPE_NOTIFICATION);
        }
        finally {
            // Stopped in finally so that a failing run does not leave the server bound.
            server.stop(0);
        }

        // The copy is named after the last segment of the URL and is placed in the public
        // Notifications folder, matching TYPE_NOTIFICATION.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "remote.wav");
        assertArrayEquals(body, Files.readAllBytes(copy.toPath()));
        assertAdded(copy, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        // Setting a notification sound also sets the default notification sound to a non-null uri.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0).getAction());
    }

    @Test
    public void missingAssetBroadcastsErrorAndSetsNothing() {
        // The asset does not exist in the folder, so the service sends the error broadcast with a
        // message and sets, inserts and copies nothing.
        run("missing.wav", AudioItem.Type.ASSET, RingtoneManager.TYPE_ALARM);

        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0).getAction());
        assertNotNull(broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(resolver.getInsertStatements().isEmpty());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "missing.wav").exists());
    }

    /**
     * Audio607989's refusals from the context menu: a denied storage grant, a live stream, a
     * ringtone once the phone radio is gone (the entry was offered before), a denied write-settings
     * grant. None starts the service, so nothing is broadcast. (Robolectric takes one storage
     * request per activity: the test hands its result straight to onRequestPermissionsResult.)
     */
    @Test
    public void screenRefusesDeniedGrantsLiveStreamsAndPhonelessRingtones() {
        Audio607989 activity = AppHost.start().get();
        // listen must run again here, after AppHost.start, or the screen's broadcasts would not be
        // recorded.
        listen();
        ShadowActivity screen = shadowOf(activity);
        // Storage reads as mounted, so the refusal that follows comes from the denied grant.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Row 0's alarm entry asks for the storage permission; the denied result is then fed to
        // onRequestPermissionsResult by hand.
        JobsTest.choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage granted, row 3, a live stream, is refused with a toast naming the alarm
        // sound.
        JobsTest.choose(activity, 3, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // The menu is built while the phone type still allows ringtones, so it still offers the
        // ringtone entry; the radio is removed only afterwards, before that entry is chosen.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        JobsTest.row(activity, 0).createContextMenu(menu);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for ( int i = 0; i < menu.size(); i++ ) {
            if ( activity.getString(R.string.audio_context_menu_ringtone).contentEquals(menu.getItem(i).getTitle()) ) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // A menu built now, with no phone radio, no longer offers the ringtone entry on row 0.
        assertFalse(JobsTest.hasEntry(activity, 0, R.string.audio_context_menu_ringtone));

        // Write-settings access is denied, so choosing the alarm again shows a dialog whose
        // positive button opens the system settings screen for a result.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        JobsTest.choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        Intent settings = screen.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Returning RESULT_CANCELED from settings ends the attempt without starting the service.
        screen.receiveResult(settings, Activity.RESULT_CANCELED, null);

        AppHost.settle();
        assertTrue(broadcasts.isEmpty());
    }
}
