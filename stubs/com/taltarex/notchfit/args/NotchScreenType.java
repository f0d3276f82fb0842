// Stand-in for the notch library build that AndroidNotchFit calls (not available here): the
// screen modes the caller asks the notch for.
package com.taltarex.notchfit.args;

public enum NotchScreenType {
    /**
     * The game draws over the whole screen, status bar hidden.
     */
    FULL_SCREEN,

    /**
     * The game draws under a translucent status bar.
     */
    TRANSLUCENT
}
