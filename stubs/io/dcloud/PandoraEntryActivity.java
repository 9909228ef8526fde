// Stand-in for the uni-app host's entry activity, which widget clicks open with a "path" or
// "shortcut_open" extra naming the page to show.
package io.dcloud;

import android.app.Activity;

public class PandoraEntryActivity extends Activity {
}
