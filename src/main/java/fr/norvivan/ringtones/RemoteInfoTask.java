/*
 * Opens a remote media URL with MediaMetadataRetriever on a background thread and pulls four text
 * tags from it. The completion step then passes them to the listener. The tags are kept in fields
 * that doInBackground writes and onPostExecute reads after it. A source that cannot be read is
 * logged, and the listener gets null tags rather than an error.
 */
package fr.norvivan.ringtones;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, album, artist and year tags of a file on the web.
 */
public class RemoteInfoTask extends TrackInfoLoader<String>
{
    private final Listener listener;
    private String title, album, artist, year;

    public RemoteInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The headers variant is the one that accepts an http(s) URL.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            // extractMetadata returns null for a tag the file lacks, so any of the four may be
            // null.
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        }
        catch (RuntimeException e)
        {
            // setDataSource throws IllegalArgumentException, a RuntimeException, when the source
            // cannot be opened; the tags then stay null.
            Log.w("RemoteInfoTask", "Cannot read the tags of " + params[0], e);
        }
        finally
        {
            try
            {
                // Runs whether or not the tags were read; the IOException that release declares
                // here is ignored because the tags are already stored.
                retriever.release();
            }
            catch (IOException ignored)
            {
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        listener.onTrackInfoLoaded(title, album, artist, year);
    }
}
