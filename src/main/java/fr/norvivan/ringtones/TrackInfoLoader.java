/*
 * Generic AsyncTask base with no progress or result type; subclasses choose the parameter type P
 * and do the reading and reporting.
 */
package fr.norvivan.ringtones;

import android.os.AsyncTask;

/**
 * Common supertype of the tasks behind the "Track info" dialog, so that the activity can keep and
 * cancel whichever one runs. Each task reads in the background and reports to its listener on the
 * main thread; a cancelled task reports nothing. Results are kept in the task's fields, which
 * AsyncTask hands safely from doInBackground to onPostExecute.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, Void>
{
    /**
     * Receives a file's tags. A tag the file does not carry, or every tag when the file cannot be
     * read, is null.
     */
    public interface Listener
    {
        /**
         * Arguments arrive as title, album, artist, year, which is not the field order of
         * TrackInfo.
         */
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }
}
