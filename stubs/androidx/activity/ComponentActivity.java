// Stand-in for androidx.activity's ComponentActivity, which is served only as an AAR: a plain
// Activity.
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
}
