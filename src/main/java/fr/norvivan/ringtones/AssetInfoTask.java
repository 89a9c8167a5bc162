/*
 * Fields carry the result from doInBackground to onPostExecute, which passes them to the listener
 * in the order title, album, artist, year. A missing tag reaches the listener as null, and so do
 * all four if reading fails; the descriptor is closed on every path.
 */
package fr.norvivan.ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the title, album, artist and year tags of an asset file, then closes its descriptor.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor>
{
    private final Listener listener;
    private String title, album, artist, year;

    public AssetInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The start offset and length confine reading to this asset's slice, since an
            // AssetFileDescriptor can point into a larger file that other assets share.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        }
        catch (RuntimeException e)
        {
            Log.w("AssetInfoTask", "Cannot read the tags of an asset", e);
        }
        finally
        {
            try
            {
                retriever.release();
                afd.close();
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
