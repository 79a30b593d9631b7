package com.soldarel.pill.utils;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class ImageUtils {
	/**
	 * Adjust the hue of this image. See {@link #adjustHue(ColorMatrix, float)}
	 * for more information on the algorithm.
	 * 
	 * @param value
	 *            The hue rotation in degrees [-180 .. +180].
	 * 
	 * @return A new {@link ColorMatrixColorFilter} that would adjust the hue of
	 *         the image.
	 * 
	 */
	public static ColorFilter adjustHue(float value) {
		ColorMatrix cm = new ColorMatrix();
		adjustHue(cm, value);
		return new ColorMatrixColorFilter(cm);
	}

	/**
	 * Clamps p_val into [-p_limit, p_limit]; 250 with limit 180 becomes 180.
	 */
	private static float cleanValue(float p_val, float p_limit) {
		return Math.min(p_limit, Math.max(-p_limit, p_val));
	}

	/**
	 * Adjust the hue of <code>cm</code> by <code>value</code>.The hue is
	 * controlled by rotating in RGB space about the gray axis.
	 * 
	 * @param cm
	 *            The ColorMatrix to alter, can not be null.
	 * 
	 * @param value
	 *            The hue rotation in degrees [-180 .. +180].
	 */
	private static void adjustHue(ColorMatrix cm, float value) {
		// Converts degrees to radians after clamping, so 90 becomes about 1.571 and 270 is treated
		// as 180.
		value = cleanValue(value, 180f) / 180f * (float) Math.PI;
		// A zero rotation leaves cm unchanged, which skips building a matrix for no effect.
		if (value == 0.0)
			return;

		float cosVal = (float) Math.cos(value);
		float sinVal = (float) Math.sin(value);
		// Luminance weights keep gray pixels fixed while hue rotates around the gray axis.
		float lumR = 0.213f;
		float lumG = 0.715f;
		float lumB = 0.072f;

		float[] mat =
			new float[] {
			lumR + cosVal * (1f - lumR) + sinVal * (-lumR),
				lumG + cosVal * (-lumG) + sinVal * (-lumG),
				lumB + cosVal * (-lumB) + sinVal * (1f - lumB), 0, 0,
				lumR + cosVal * (-lumR) + sinVal * (0.143f),
				lumG + cosVal * (1f - lumG) + sinVal * (0.140f),
				lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
				lumR + cosVal * (-lumR) + sinVal * (-(1f - lumR)),
				lumG + cosVal * (-lumG) + sinVal * (lumG),
				lumB + cosVal * (1f - lumB) + sinVal * (lumB), 0, 0, 0, 0, 0, 1f,
				0, 0, 0, 0, 0, 1f };

		// postConcat applies the rotation after any transform already in cm instead of replacing
		// it.
		cm.postConcat(new ColorMatrix(mat));
	}
	
	
}
