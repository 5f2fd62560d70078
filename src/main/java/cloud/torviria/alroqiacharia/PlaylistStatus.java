package cloud.torviria.alroqiacharia;

/**
 * What the playlist manager last did with the playlist.
 */
public enum PlaylistStatus {
    /**
     * The state before the manager has been started.
     */
    NONE,
    LOADING,
    LOADED,
    NOT_LOADED,
    SAVING,
    SAVED,
    EXPANDING,
    EXPANDED,
    ERROR_SAVING,
    ERROR_EXPANDING
}
