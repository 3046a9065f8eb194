// Stand-in for the Vuforia (QCAR) Unity player activity that runs the AR scene (not served):
// a plain, empty activity.
package com.qualcomm.QCARUnityPlayer;

import android.app.Activity;

public class QCARPlayerProxyActivity extends Activity {
}
