/*
 * Groups fixed integer constants into two nested holder classes; nothing here computes or changes
 * their values.
 */
package com.jaldaro.companeros;

/** Fixed resource IDs. */
public final class ResourceIds {
    public static final class DimenIds {
        public static final int first = 0x7f010000;

        public static final int second = 0x7f010001;

        public static final int third = 0x7f010002;
    }

    public static final class DrawableIds {
        public static final int first = 0x7f020000;
    }
}
