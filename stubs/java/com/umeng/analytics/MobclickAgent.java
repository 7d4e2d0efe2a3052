// Stand-in for the Umeng analytics SDK (com.umeng.analytics), written for this project: every served version of
// umsdk common has classes that the JVM's bytecode verifier rejects, so it cannot load under Robolectric. Plain:
// the app only reports named events, which are logged here and sent nowhere.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static void onEvent(Context context, String eventId) {
        Log.d("MobclickAgent", eventId);
    }
}
