package org.qtproject.qt.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt's Android base activity, whose jar no registry serves. The real one loads the
 * app's Qt/C++ library; here the host runner in stubs/host plays that part, and every member that
 * TorvevanActivity calls on super is Activity's.
 */
public class QtActivity extends Activity {
}
