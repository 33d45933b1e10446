package de.dratemex.data;

/**
 * Represent game states
 */
public enum GameState {
    /**
     * BlockListener compares only against RUNNING; every other state gets the same rules.
     */
    WAITING,
    STARTING,
    RUNNING,
    ENDING,
    RESETTING
}
