package net.mivorio.dev260045.app790948;

/**
 * Where a playlist manager stands; stored by name() in its preferences and sent as the STATUS extra.
 */
public enum PlaylistStatus {
    /**
     * Values are stored and sent by name(), so renaming a constant stops earlier stored or sent
     * names from resolving.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
