package haus.nightmare.lib3270j.listener;

/**
 * Told when the host changes the presentation space.
 */
public interface ScreenUpdateListener {

    /** The screen's contents changed. */
    void onScreenUpdated();

    /** The cursor moved from one buffer address to another. */
    default void onCursorMoved(int oldAddress, int newAddress) {
    }

    /** The screen now has another size. */
    default void onScreenSizeChanged(int rows, int cols) {
    }

    /** The host asked for the alarm. */
    default void onSoundAlarm() {
    }

    /** The keyboard was unlocked. */
    default void onKeyboardUnlocked() {
    }
}
