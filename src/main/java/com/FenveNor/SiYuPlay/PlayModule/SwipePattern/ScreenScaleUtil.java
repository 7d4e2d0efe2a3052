package com.FenveNor.SiYuPlay.PlayModule.SwipePattern;

/**
 * Converts pixel touch coordinates into the orthographic space used by the renderer.
 */
public class ScreenScaleUtil
{

    public static float[] fromPixPositionToScreenPosition(float pixX, float pixY, float screenWidth, float screenHeight)
    {
        float[] position = new float[3];
        // The shorter side maps to -1..1 and the longer side is scaled by the aspect ratio.
        // Example: 1080x1920 at (540, 0) gives (0, 1.778). A square screen takes the first branch,
        // where both sides map to -1..1.
        if (screenHeight>=screenWidth) {
            position[0] = (pixX - screenWidth / 2) / (screenWidth / 2);
            position[1] = ((screenHeight / 2 - pixY) / (screenHeight / 2)) * (screenHeight / screenWidth);
        } else if (screenHeight<screenWidth) {
            position[1] = (screenHeight / 2 - pixY) / (screenHeight / 2);
            position[0] = ((pixX-screenWidth / 2) / (screenWidth / 2)) * (screenWidth / screenHeight);
        }
        return position;
    }

}
