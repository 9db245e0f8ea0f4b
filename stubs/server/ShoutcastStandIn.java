/*
 * STAND-IN, not app code: a stand-in for a SHOUTcast server, serving the sample remote file
 * (http://localhost:8000/sample.wav) and the live stream (http://localhost:8000/live) that the
 * app's playlist names. It serves the files of a folder, streams one of them (sample.wav) in a
 * loop at /live, and answers any path ending in /7.html with SHOUTcast's status page,
 * <html><body>current,status,peak,max,unique,bitrate,title</body></html>, from the listener counts
 * it keeps. It listens on localhost only.
 *
 * Run alone:  java stubs/server/ShoutcastStandIn.java 8000 stubs/server/media [title] [max listeners]
 * In a test:  ShoutcastStandIn server = new ShoutcastStandIn(0, folder).start();
 *             ... "http://localhost:" + server.getPort() + "/live" ...;  server.stop();
 */
package com.briberix.playmugoiki;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShoutcastStandIn
{
    public static final String LIVE_PATH = "/live";
    public static final String LIVE_FILE = "sample.wav";
    public static final String DEFAULT_TITLE = "Stand-in Radio - sample.wav, looped";
    public static final int DEFAULT_MAX_LISTENERS = 32;
    /** The bitrate the status page announces, in kbit/s (sample.wav: 8 kHz, 16 bit, mono). */
    public static final int BITRATE = 128;

    private final int port;
    private final File folder;
    private final int maxListeners;
    private final String streamTitle;
    /** Remote addresses of the open /live connections, one entry per connection. */
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;
    private HttpServer server;
    private ExecutorService executor;

    /** @param port 0 for any free port */
    public ShoutcastStandIn(int port, File folder)
    {
        this(port, folder, DEFAULT_MAX_LISTENERS, DEFAULT_TITLE);
    }

    public ShoutcastStandIn(int port, File folder, int maxListeners, String streamTitle)
    {
        this.port = port;
        this.folder = folder;
        this.maxListeners = maxListeners;
        this.streamTitle = streamTitle;
    }

    public ShoutcastStandIn start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One thread per exchange, so an open stream does not hold up the others.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                try
                {
                    String path = exchange.getRequestURI().getPath();
                    if (path.endsWith("/7.html"))
                    {
                        sendStatus(exchange);
                    }
                    else if (path.equals(LIVE_PATH))
                    {
                        streamLive(exchange);
                    }
                    else
                    {
                        sendFile(exchange, path);
                    }
                }
                finally
                {
                    exchange.close();
                }
            }
        });
        server.start();
        return this;
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    private void sendStatus(HttpExchange exchange) throws IOException
    {
        String counts;
        synchronized (listeners)
        {
            counts = listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                + new HashSet<>(listeners).size() + "," + BITRATE + ",";
        }
        byte[] page = ("<html><body>" + counts + streamTitle + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(exchange, 200, page);
    }

    private void sendFile(HttpExchange exchange, String path) throws IOException
    {
        File file = new File(folder, path).getCanonicalFile();
        if (!file.getPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile())
        {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    /**
     * Sends the WAV header of sample.wav with its lengths set to "unknown" (0xFFFFFFFF), then its
     * samples over and over at the file's own byte rate, until the listener goes away.
     */
    private void streamLive(HttpExchange exchange) throws IOException
    {
        File file = new File(folder, LIVE_FILE);
        if (!file.isFile())
        {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] wav = Files.readAllBytes(file.toPath());
        int byteRate = 0;
        int blockAlign = 1;
        int dataStart = -1;
        int i = 12;
        while (dataStart < 0 && i + 8 <= wav.length)
        {
            String id = new String(wav, i, 4, StandardCharsets.US_ASCII);
            int size = readInt(wav, i + 4);
            if (id.equals("fmt ") && i + 22 <= wav.length)
            {
                byteRate = readInt(wav, i + 16);
                blockAlign = Math.max(1, (wav[i + 20] & 0xff) | (wav[i + 21] & 0xff) << 8);
            }
            else if (id.equals("data"))
            {
                dataStart = i + 8;
            }
            if (size < 0)
            {
                break;
            }
            i += 8 + size + (size & 1);
        }
        if (byteRate <= 0 || dataStart < 0 || dataStart >= wav.length)
        {
            send(exchange, 500, "Not a WAV file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] header = new byte[dataStart];
        System.arraycopy(wav, 0, header, 0, dataStart);
        for (int k = 0; k < 4; k++)
        {
            header[4 + k] = (byte) 0xff;
            header[dataStart - 4 + k] = (byte) 0xff;
        }
        int chunk = Math.max(blockAlign, byteRate / 10 / blockAlign * blockAlign); // 100 ms

        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners)
        {
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(header);
            out.flush();
            int position = dataStart;
            while (!Thread.currentThread().isInterrupted())
            {
                int length = Math.min(chunk, wav.length - position);
                out.write(wav, position, length);
                out.flush();
                position += length;
                if (position >= wav.length)
                {
                    position = dataStart;
                }
                Thread.sleep(length * 1000L / byteRate);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // The listener went away, or the server is stopping.
        }
        finally
        {
            synchronized (listeners)
            {
                listeners.remove(address);
            }
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException
    {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head)
        {
            exchange.getResponseBody().write(body);
        }
    }

    private static String contentType(String name)
    {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    private static int readInt(byte[] b, int i)
    {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
    }

    /** Arguments: port (8000), folder (stubs/server/media), stream title, max listeners (32). */
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "stubs/server/media");
        String title = args.length > 2 ? args[2] : DEFAULT_TITLE;
        int max = args.length > 3 ? Integer.parseInt(args[3]) : DEFAULT_MAX_LISTENERS;
        ShoutcastStandIn standIn = new ShoutcastStandIn(port, folder, max, title).start();
        System.out.println("SHOUTcast stand-in: http://localhost:" + standIn.getPort() + "/ serves "
            + folder.getAbsolutePath() + ", " + LIVE_PATH + " loops " + LIVE_FILE + ", */7.html reports status");
    }
}
