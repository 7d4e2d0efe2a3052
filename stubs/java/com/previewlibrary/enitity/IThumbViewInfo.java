// Stand-in for the preview library's IThumbViewInfo (com.previewlibrary.enitity, spelled as the
// callers import it), written for this project from its callers: one image to preview.
package com.previewlibrary.enitity;

import android.graphics.Rect;
import android.os.Parcelable;

public interface IThumbViewInfo extends Parcelable {
    String getUrl();

    Rect getBounds();

    String getVideoUrl();
}
