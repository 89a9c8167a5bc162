/*
 * Cannot be instantiated; getPlayerType ignores its context and always answers STREAM.
 */
package fr.norvivan.ringtones;

import android.content.Context;

/**
 * Player settings; every screen of this app streams.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
