// Stand-in for androidx.appcompat.app.AppCompatActivity (androidx is served by no registry here):
// the platform's Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
