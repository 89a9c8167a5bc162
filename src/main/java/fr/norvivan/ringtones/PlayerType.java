/*
 * Has the single value STREAM, which PodcastPreferences returns for every context.
 */
package fr.norvivan.ringtones;

/**
 * How the app plays audio.
 */
public enum PlayerType {
    STREAM
}
