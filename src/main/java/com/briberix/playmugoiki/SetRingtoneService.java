package com.briberix.playmugoiki;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * An {@link IntentService} that makes a track the device's ringtone, notification sound or alarm
 * sound. The track is copied into the public folder of that type (from the app's assets, from
 * the audio cache, or downloaded), added to the MediaStore as a sound of that type and made the
 * default for it. The outcome is reported as the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM
            = "com.briberix.playmugoiki.SetRingtoneService.AUDIO_ITEM";
    /** The playlist folder under the assets where asset tracks lie. */
    public static final String EXTRA_AUDIO_FOLDER
            = "com.briberix.playmugoiki.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE
            = "com.briberix.playmugoiki.SetRingtoneService.RINGTONE_TYPE";
    /** Sent with the RINGTONE_TYPE extra once the sound is the default of its type. */
    public static final String BROADCAST_RINGTONE_SET
            = "com.briberix.playmugoiki.SetRingtoneService.RINGTONE_SET";
    /** Sent with the RINGTONE_TYPE and ERROR_MESSAGE extras when any step fails. */
    public static final String BROADCAST_ERROR
            = "com.briberix.playmugoiki.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE
            = "com.briberix.playmugoiki.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            Intent broadcast = new Intent();
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
            try {
                setSound(item, folder, type);
                broadcast.setAction(BROADCAST_RINGTONE_SET);
            }
            catch ( Exception e ) {
                String reason = (e.getMessage() != null) ? e.getMessage() : e.toString();
                broadcast.setAction(BROADCAST_ERROR);
                broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.ringtone_error,
                        (item != null) ? item.title : "", reason));
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    /**
     * Copies the track, adds it to the MediaStore and makes it the default sound of the type.
     * Once the track is open, a failed step deletes the copy.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryForType(type));
        if ( directory == null || !(directory.isDirectory() || directory.mkdirs()) ) {
            throw new IOException(getString(R.string.ringtone_error_no_storage));
        }

        File file = new File(directory, AudioItem.getFileName(item.uri));
        InputStream in = openTrack(item, folder);
        try {
            copy(in, file);
            Uri uri = addToMediaStore(item, file, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch ( IOException | RuntimeException e ) {
            file.delete();
            throw e;
        }
    }

    private static String getDirectoryForType(int type) {
        switch ( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;

            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * An asset track is read from {@code <folder>/<uri>} in the assets. Any other track is read
     * from its cached copy when the cache holds one, else downloaded from its uri.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if ( item.isAsset() ) {
            return getAssets().open(folder + "/" + item.uri);
        }

        String cached = AudioService.getCachedPath(item.uri);
        if ( cached != null ) {
            return new FileInputStream(cached);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int code = connection.getResponseCode();
        if ( code != HttpURLConnection.HTTP_OK ) {
            connection.disconnect();
            throw new IOException(getString(R.string.ringtone_error_http, code));
        }
        return connection.getInputStream();
    }

    /** Writes the stream to the file and closes both. */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ( (count = in.read(buffer)) != -1 ) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
    }

    /**
     * Replaces any row for the same path with one that marks the file as a sound of the type
     * only, and returns the new row's uri.
     */
    private Uri addToMediaStore(AudioItem item, File file, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        String mimeType = getMimeType(file.getName());
        if ( mimeType != null ) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri = resolver.insert(contentUri, values);
        if ( uri == null ) {
            throw new IOException(getString(R.string.ringtone_error_media_store));
        }
        return uri;
    }

    /** Null when the name has no extension or the extension is unknown. */
    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if ( dot < 0 ) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileName.substring(dot + 1).toLowerCase(Locale.US));
    }
}
