// Stand-in for the FlycoDialog listener (com.flyco.dialog.listener), written for this project from its
// callers: called with the index of the clicked ActionSheetDialog item.
package com.flyco.dialog.listener;

import android.view.View;
import android.widget.AdapterView;

public interface OnOperItemClickL {
    void onOperItemClick(AdapterView<?> parent, View view, int position, long id);
}
