package com.garvevik.bell;

/**
 * State of the playlist manager's last request. The -ING states mean that it is still working.
 */
public enum PlaylistStatus {
    NONE,
    LOADING,
    LOADED,
    NOT_LOADED,
    EXPANDING,
    EXPANDED,
    /**
     * The only status that the screen's receiver acts on when an ERROR broadcast arrives.
     */
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
