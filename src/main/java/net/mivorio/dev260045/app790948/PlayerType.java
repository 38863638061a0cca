package net.mivorio.dev260045.app790948;

/**
 * How podcast tracks are played; only streaming is offered.
 */
public enum PlayerType {
    /**
     * The only value, so anything that picks a player type gets STREAM.
     */
    STREAM
}
