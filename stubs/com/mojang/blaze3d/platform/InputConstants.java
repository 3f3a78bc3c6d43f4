// Stand-in for the game's (or its loader's) com.mojang.blaze3d.platform.InputConstants, for corpsebound's build and runs.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class InputConstants {
    // No window or keyboard here: the host marks keys as held down (GLFW key codes).
    private static final Set<Integer> DOWN = new HashSet<>();

    public static void setKeyDown(int keyCode, boolean down) {
        if (down) {
            DOWN.add(keyCode);
        } else {
            DOWN.remove(keyCode);
        }
    }

    public static boolean isKeyDown(int keyCode) {
        return DOWN.contains(keyCode);
    }

    public enum Type {
        KEYSYM, MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
    }
}
