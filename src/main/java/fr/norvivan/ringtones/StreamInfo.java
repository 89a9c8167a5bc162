/*
 * Holds the counts parsed from a stream server's statistics page, together with the current song
 * title.
 */
package fr.norvivan.ringtones;

/**
 * A live stream's statistics as its Shoutcast server reports them in 7.html. A status of 0 means
 * the source is offline.
 */
public class StreamInfo
{
    /**
     * Shared sentinel with all counts at 0 and an empty title, so its status also reads as
     * offline; every caller of empty() gets this same object, so no caller may change it.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Package-private so the parsing task can set it; it starts empty rather than null.
     */
    String songTitle = "";

    public String getSongTitle()
    {
        return songTitle;
    }

    /**
     * The one instance that stands for "no statistics"; callers compare it by identity.
     */
    public static StreamInfo empty()
    {
        return EMPTY;
    }
}
