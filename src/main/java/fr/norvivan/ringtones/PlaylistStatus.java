/*
 * The preferences hold the constant names, so renaming a constant changes what is stored.
 */
package fr.norvivan.ringtones;

/**
 * Status of the playlist managers, persisted by name in their preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, SAVED, EXPANDED, STALE, FRESH, NOT_FOUND,
    ERROR_LOADING, ERROR_SAVING, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
