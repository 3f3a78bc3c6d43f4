package dev.lanvabex.config;

/**
 * Mouse-looting method.  The dedicated key is available in every mode.
 */
public enum CorpseLootInput {
    RIGHT_CLICK,
    SHIFT_RIGHT_CLICK,
    KEYBIND;

    public boolean acceptsRightClick(boolean shiftDown) {
        // && binds tighter than ||. RIGHT_CLICK accepts with or without shift, SHIFT_RIGHT_CLICK
        // only with shift, and KEYBIND never.
        return this == RIGHT_CLICK || this == CorpseLootInput.SHIFT_RIGHT_CLICK && shiftDown;
    }
}
