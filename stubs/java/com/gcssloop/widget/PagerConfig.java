// Stand-in for pager-layoutmanager's PagerConfig (com.gcssloop.widget), written for this project from
// its callers: the speed of the paging scroll (milliseconds per inch).
package com.gcssloop.widget;

public class PagerConfig {

    private static float millisecondsPreInch = 60f;

    public static void setMillisecondsPreInch(float millisecondsPreInch) {
        PagerConfig.millisecondsPreInch = millisecondsPreInch;
    }

    static float getMillisecondsPreInch() {
        return millisecondsPreInch;
    }
}
