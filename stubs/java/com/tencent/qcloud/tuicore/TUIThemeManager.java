// Stand-in for TUIKit's TUIThemeManager (com.tencent.qcloud.tuicore), written for this project from
// its callers: changeLanguage applies the language's Locale to the context's resources.
package com.tencent.qcloud.tuicore;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class TUIThemeManager {
    private static final TUIThemeManager instance = new TUIThemeManager();

    public static TUIThemeManager getInstance() {
        return instance;
    }

    /** language: "zh", "en", "ja", "de", "fr", "it", "ru", "es", "pt" or "ko". */
    public void changeLanguage(Context context, String language) {
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(Locale.forLanguageTag(language));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
