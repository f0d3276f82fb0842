// Stand-in for the notch library build that AndroidNotchFit calls (not available here): the
// callback NotchFit answers once with what it found.
package com.taltarex.notchfit.core;

import com.taltarex.notchfit.args.NotchProperty;

public interface OnNotchCallBack {
    void onNotchReady(NotchProperty notchProperty);
}
