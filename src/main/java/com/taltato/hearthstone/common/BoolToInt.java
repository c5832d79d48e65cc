/*
 * Maps a boolean to an int through a shared stateless singleton: true gives 1 and false gives 0.
 */
package com.taltato.hearthstone.common;

public final class BoolToInt {

    public static final BoolToInt INSTANCE = new BoolToInt();

    private BoolToInt() {
    }

    public final int toInt(boolean value) {
        return value ? 1 : 0;
    }
}
