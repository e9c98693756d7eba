package com.ralvera;

import android.graphics.Color;

/**
 * Integer helpers for packed ARGB colors.
 */
public final class ColorUtils
{
	/**
	 * Composites the foreground color over the background color ("source over").
	 */
	public static int blendColors(int foreground, int background)
	{
	    final int backgroundAlpha = Color.alpha(background);
	    final int foregroundAlpha = Color.alpha(foreground);

	    // Combined coverage; for example, two colors at alpha 128 each give 255 - 127*127/255 =
	    // 192.
	    final int resultAlpha = 255 - (255 - backgroundAlpha) * (255 - foregroundAlpha) / 255;

	    final int resultRed   = blendChannel(Color.red(foreground),   foregroundAlpha, Color.red(background),   backgroundAlpha, resultAlpha);
	    final int resultGreen = blendChannel(Color.green(foreground), foregroundAlpha, Color.green(background), backgroundAlpha, resultAlpha);
	    final int resultBlue  = blendChannel(Color.blue(foreground),  foregroundAlpha, Color.blue(background),  backgroundAlpha, resultAlpha);

	    return Color.argb(resultAlpha, resultRed, resultGreen, resultBlue);
	} 

	/**
	 * Weights each channel by its alpha and divides by the result alpha. With both alphas at 0 the
	 * result is 0, which also avoids a division by zero.
	 */
	private static int blendChannel(int foreground, int foregroundAlpha, int background, int backgroundAlpha, int resultAlpha)
	{
		// Integer blending; alphas are in the range 0..255
	    return resultAlpha == 0 ?
	        0 : (foreground * 255 * foregroundAlpha + background * backgroundAlpha * (255 - foregroundAlpha)) / (resultAlpha * 255);
	}

    /**
     * @param aColor - ARGB packed integer
     * @param aAlpha - should be a value between 0 and 255
     * @return aColor with aAlpha written into its alpha byte
     */
    public static int withAlpha(int aColor, int aAlpha)
    {
        // Check for a valid aAlpha value
        if ((aAlpha < 0) || (aAlpha > 255))
        {
            // Values outside 0..255 would spill into the color bytes once shifted, so they are
            // rejected.
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }

        // Clear aColor's alpha byte
        aColor &= 0x00ffffff;

        // Write the alpha value into aColor and return.
        return aColor | (aAlpha << 24);
    }
}
