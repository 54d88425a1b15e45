package org.norberix.flashlight_mini;

/**
 * Styleable attribute arrays, handed on from R.styleable.
 */
public final class Styleables {

    public static final class CheckableImageButtonStyleable {
        /** Index 0: is_checked, index 1: mode. */
        public static final int[] CheckableImageButton = R.styleable.CheckableImageButton;
    }
}
