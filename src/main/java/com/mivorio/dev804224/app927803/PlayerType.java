package com.mivorio.dev804224.app927803;

/**
 * How tracks reach the player. STREAM is ordinal 0, the PLAYER_TYPE extra the sections send.
 */
public enum PlayerType {
    STREAM
}
