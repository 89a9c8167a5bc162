/*
 * Mutable holder of three tag strings with public fields.
 */
package fr.norvivan.ringtones;

/**
 * A file's artist, album and year tags.
 */
public class TrackInfo
{
    public String artist;
    public String album;
    public String year;
}
