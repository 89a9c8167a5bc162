/*
 * Single-method callback that delivers a file's tags as one TrackInfo.
 */
package fr.norvivan.ringtones;

/**
 * Receives a file's tags; the argument is null when they could not be read.
 */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo info);
}
