// Stand-in for the notch library build that AndroidNotchFit calls (not available here): what
// NotchFit found in the window's display cutout. b() is the notch height (the cutout's safe
// inset at the top, 0 when none), e() whether the screen has a notch.
package com.taltarex.notchfit.args;

public class NotchProperty {
    private final boolean notch;
    private final int notchHeight;

    public NotchProperty(boolean notch, int notchHeight) {
        this.notch = notch;
        this.notchHeight = notchHeight;
    }

    /**
     * The notch height in pixels: the cutout's safe inset at the top, 0 when there is none.
     */
    public int b() {
        return notchHeight;
    }

    /**
     * Whether the window's display has a cutout.
     */
    public boolean e() {
        return notch;
    }

    @Override
    public String toString() {
        return "NotchProperty{notch=" + notch + ", notchHeight=" + notchHeight + "}";
    }
}
