package com.WeldaLor.roro;

/** The status of the playlist work of {@link PlaylistManager}. */
public enum PlaylistStatus {
    /**
     * Each kind of work has a running state followed by its possible outcomes.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
