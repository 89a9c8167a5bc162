/*
 * Fetches a server's 7.html statistics page in the background, keeping only about the first 8 KB
 * of the reply. The comma-separated line inside the page body is parsed into a StreamInfo. The
 * background step only stores the URL, the result and an error code in fields. The completion step
 * reads them and calls the listener, so both listener calls come after the network work is done.
 */
package fr.norvivan.ringtones;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's statistics from its Shoutcast server's 7.html page, whose body is
 * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle" (the
 * song title may itself hold commas). On failure the listener hears onError and then
 * onLoaded(StreamInfo.empty()), so the dialog still opens.
 */
public class StreamInfoTask extends TrackInfoLoader<String>
{
    /**
     * Non-greedy with DOTALL, so it captures the first body even when that body spans several
     * lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public interface Listener
    {
        void onLoaded(StreamInfo info);

        /**
         * Called before onLoaded with the stream's URL and -1 when its server could not be read,
         * or -3 when the server's answer is not a 7.html page.
         */
        void onError(String url, int code);
    }

    private final Listener listener;
    private String url;
    private StreamInfo info;
    private int error;

    public StreamInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params)
    {
        url = params[0];
        // Dropping one trailing slash keeps a single slash before 7.html when the URL already ends
        // in one.
        String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
            // A Shoutcast v1 server sends the page only to browsers; others get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both waits are capped at 15 seconds, so an unreachable server ends as a timeout
            // IOException and error -1 instead of holding the task.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try
            {
                info = parse(read(connection));
                // Text arrived but is not a statistics page, so the code is -3; a network failure
                // never gets here and becomes -1 below.
                if (info == null)
                {
                    error = -3;
                }
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            error = -1;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // info is null on either error, so onError always comes before onLoaded with the empty
        // sentinel.
        if (info == null)
        {
            listener.onError(url, error);
            info = StreamInfo.empty();
        }
        listener.onLoaded(info);
    }

    /**
     * Reads at most 8 KB: a server that answers with audio instead would never end.
     */
    private static String read(HttpURLConnection connection) throws IOException
    {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[1024];
        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8"))
        {
            // The length is checked before each read, so the text can exceed 8192 by up to one
            // buffer: at 8000 chars one more read of 1024 ends at 9024.
            for (int n; text.length() < 8192 && (n = reader.read(buffer)) > 0; )
            {
                text.append(buffer, 0, n);
            }
        }
        return text.toString();
    }

    /**
     * The statistics in a 7.html page, or null when the text is not one.
     */
    private static StreamInfo parse(String html)
    {
        Matcher body = BODY.matcher(html);
        // The limit of 7 keeps commas inside the song title: "5,1,10,100,7,128,A, B" gives the
        // title "A, B". A page without a body yields no fields and so null.
        String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
        if (fields.length < 7)
        {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try
        {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e)
        {
            // Any count that is not an integer rejects the whole page, as if it were not a 7.html
            // page.
            return null;
        }
        // The title is trimmed but otherwise kept as the server sent it, with no HTML entities
        // decoded.
        info.songTitle = fields[6].trim();
        return info;
    }
}
