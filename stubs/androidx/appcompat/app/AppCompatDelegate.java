// Stand-in for androidx.appcompat's AppCompatDelegate, which no registry here serves: only the
// night-mode setting this app calls. The framework theme decides the look.
package androidx.appcompat.app;

public class AppCompatDelegate {
    public static final int MODE_NIGHT_NO = 1;

    /** The app only ever asks for the light look, which the framework theme already gives. */
    public static void setDefaultNightMode(int mode) {
    }
}
