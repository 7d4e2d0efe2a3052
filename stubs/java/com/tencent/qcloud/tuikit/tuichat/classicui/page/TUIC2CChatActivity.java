// Stand-in for TUIKit's one-to-one chat screen (com.tencent.qcloud.tuikit.tuichat), written for this
// project from its callers: an Activity built in code showing the extras chatName (title) and chatId.
package com.tencent.qcloud.tuikit.tuichat.classicui.page;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TUIC2CChatActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shows the two extras only; TUIKit's screen lists and sends messages.
        super.onCreate(savedInstanceState);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setTextSize(20);
        title.setText(getIntent().getStringExtra("chatName"));
        root.addView(title);

        TextView chatId = new TextView(this);
        chatId.setText(getIntent().getStringExtra("chatId"));
        root.addView(chatId);

        setContentView(root);
    }
}
