/*
 * Makes a pencil sketch of a bitmap by colour-dodging its grey image with a box blur of the
 * inverted grey, so flat areas turn white and edges dark. mImage carries a picture from one screen
 * to the next.
 */
package org.meldevex.PhoneSketchFree;

import android.graphics.Bitmap;

public class BitmapRGB {

	// the picture handed on from the welcome screen to the sketch screen
	public static Bitmap mImage = null;

	private static final int BLUR_RADIUS = 4;

	// pencil sketch: the grey colour-dodged with its inverted, blurred self
	public static Bitmap toSketch(Bitmap src) {
		final int w = src.getWidth(), h = src.getHeight();
		int[] px = new int[w * h];
		src.getPixels(px, 0, w, 0, 0, w, h);
		int[] grey = new int[px.length];
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			grey[i] = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
			// px is reused to hold the inverted grey, 0 to 255 and not colours, until the last
			// loop.
			px[i] = 255 - grey[i];
		}
		int[] blur = blur(blur(px, w, h, true), w, h, false);
		for (int i = 0; i < px.length; i++) {
			// Colour dodge is grey*255/(255-blur), and blur 255 counts as white to avoid dividing
			// by zero; grey 128 with blur 64 gives 128*255/191 = 170.
			int v = blur[i] >= 255 ? 255 : Math.min(255, grey[i] * 255 / (255 - blur[i]));
			px[i] = 0xff000000 | (v << 16) | (v << 8) | v;
		}
		return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
	}

	// box blur along the rows or along the columns
	private static int[] blur(int[] in, int w, int h, boolean rows) {
		int[] out = new int[in.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int sum = 0, n = 0;
				for (int d = -BLUR_RADIUS; d <= BLUR_RADIUS; d++) {
					int xx = rows ? x + d : x, yy = rows ? y : y + d;
					if (xx >= 0 && xx < w && yy >= 0 && yy < h) {
						sum += in[yy * w + xx];
						n++;
					}
				}
				// n counts only in-bounds taps and is never 0, since d = 0 always counts, so at x
				// 0 five pixels are averaged.
				out[y * w + x] = sum / n;
			}
		}
		return out;
	}
}
