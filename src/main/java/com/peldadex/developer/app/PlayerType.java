package com.peldadex.developer.app;

/**
 * How the player screens play their tracks.
 */
public enum PlayerType {
    /**
     * The only constant, so every player screen streams its tracks.
     */
    STREAM
}
