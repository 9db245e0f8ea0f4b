package com.briberix.playmugoiki;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each carrying the request's FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. The body goes to TO_PATH + ".part" and is
 * renamed to TO_PATH once whole, so TO_PATH only ever holds a complete file.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.example.playmugoiki.FileDownloader.action.CANCEL";
    static final String EXTRA_FROM_URI = "com.example.playmugoiki.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.example.playmugoiki.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.example.playmugoiki.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.example.playmugoiki.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.example.playmugoiki.extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.playmugoiki.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = "com.example.playmugoiki.extra.TIMESTAMP";
    static final String EXTRA_OVERWRITE = "com.example.playmugoiki.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.playmugoiki.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.example.playmugoiki.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.example.playmugoiki.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.example.playmugoiki.extra.ERROR_MESSAGE";
    static final String BROADCAST_DOWNLOADING = "com.example.playmugoiki.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.example.playmugoiki.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.example.playmugoiki.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.example.playmugoiki.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.example.playmugoiki.FileDownloader.broadcast.ERROR";

    /**
     * PROGRESS is broadcast at most this often.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * The time of the latest CANCEL for each URI. A request for that URI whose TIMESTAMP is not
     * later is cancelled, whether it is running or still queued; a newer request is not. Written
     * by onStartCommand on the main thread and read by onHandleIntent on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, not in onHandleIntent. IntentService runs its intents one at a
        // time, so a queued CANCEL would only run after the download it is meant to stop.
        if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if ( fromUri != null ) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
            // Still queued, so the service stops itself once the downloads before it are done;
            // onHandleIntent ignores it.
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return (cancelTime != null && cancelTime >= timestamp);
    }

    /**
     * A broadcast of the given action carrying the request's identifying extras.
     */
    private Intent createBroadcast(String action, Intent request) {
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        broadcast.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static boolean isUnacceptable(String mimeType, List<String> unacceptable) {
        if ( mimeType != null && unacceptable != null ) {
            for ( String type : unacceptable ) {
                if ( mimeType.equalsIgnoreCase(type) ) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent == null || ACTION_CANCEL.equals(intent.getAction()) ) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        if ( fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0 ) {
            send(createBroadcast(BROADCAST_ERROR, intent));
            return;
        }
        if ( isCancelled(fromUri, timestamp) ) {
            send(createBroadcast(BROADCAST_CANCELLED, intent));
            return;
        }
        // Without OVERWRITE a file already at TO_PATH is kept: it can only be a whole download.
        File target = new File(toPath);
        if ( ! intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists() ) {
            send(createBroadcast(BROADCAST_DOWNLOADED, intent));
            return;
        }

        send(createBroadcast(BROADCAST_DOWNLOADING, intent));

        String result = BROADCAST_ERROR;
        String errorMessage = null;
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if ( accept != null ) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // The media type only: "text/html; charset=UTF-8" is "text/html".
            String contentType = connection.getContentType();
            String mimeType = (contentType != null ? contentType.split(";")[0].trim() : null);
            // A response other than 2xx ends as ERROR without a message.
            if ( code / 100 == 2 && isUnacceptable(mimeType, intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES)) ) {
                errorMessage = getString(R.string.unacceptable_content_type, mimeType);
            }
            else if ( code / 100 == 2 ) {
                // 0 when the server does not tell the length.
                long total = Math.max(connection.getContentLength(), 0);
                long bytes = 0;
                long lastProgressTime = 0;
                temp.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ( ! isCancelled(fromUri, timestamp) && (count = in.read(buffer)) >= 0 ) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        long now = System.currentTimeMillis();
                        if ( now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS ) {
                            lastProgressTime = now;
                            Intent progress = createBroadcast(BROADCAST_PROGRESS, intent);
                            progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                            progress.putExtra(EXTRA_TOTAL_BYTES, total);
                            send(progress);
                        }
                    }
                }
                finally {
                    out.close();
                    in.close();
                }

                if ( isCancelled(fromUri, timestamp) ) {
                    result = BROADCAST_CANCELLED;
                }
                else if ( temp.renameTo(target) ) {
                    result = BROADCAST_DOWNLOADED;
                }
            }
        }
        catch ( IOException ex ) {
            ex.printStackTrace();
        }
        finally {
            if ( connection != null ) {
                connection.disconnect();
            }
            // Gone already after a successful rename.
            temp.delete();
        }

        Intent broadcast = createBroadcast(result, intent);
        if ( errorMessage != null ) {
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        send(broadcast);
    }
}
