// Stand-in for androidx.core's MotionEventCompat, which no registry here serves: only the member
// this app calls.
package androidx.core.view;

import android.view.MotionEvent;

public class MotionEventCompat {
    public static int getActionMasked(MotionEvent event) {
        return event.getActionMasked();
    }
}
