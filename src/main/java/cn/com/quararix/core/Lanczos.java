/*
 * Scales a bitmap by a factor in two separable passes: each row is resampled to the new width,
 * then each column of that result to the new height. Each output pixel is a weighted sum of nearby
 * source pixels, taken per 8-bit channel of the packed int, with weights from the Lanczos kernel,
 * normalised to sum to 1.
 */
package cn.com.quararix.core;

import android.graphics.Bitmap;

/**
 * Resizes bitmaps with Lanczos resampling (a = 3), first across, then down.
 */
public class Lanczos {
	private static final int A = 3;

	public static Bitmap resizeImage(Bitmap source, double scale) {
		int width = source.getWidth();
		int height = source.getHeight();
		// Rounded and kept at least 1: a 100 x 40 bitmap at scale 0.01 becomes 1 x 1 instead of 0
		// pixels high.
		int newWidth = Math.max(1, (int) Math.round(width * scale));
		int newHeight = Math.max(1, (int) Math.round(height * scale));
		int[] pixels = new int[width * height];
		source.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] across = resample(pixels, width, height, newWidth, true);
		// The second pass reads the first pass's output, which is newWidth wide but still the
		// original height.
		int[] down = resample(across, newWidth, height, newHeight, false);
		return Bitmap.createBitmap(down, newWidth, newHeight, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Resamples every row (horizontal) or every column of an image of w x h to newSize.
	 */
	private static int[] resample(int[] in, int w, int h, int newSize, boolean horizontal) {
		int oldSize = horizontal ? w : h;
		int lines = horizontal ? h : w;
		int outW = horizontal ? newSize : w;
		int[] out = new int[outW * (horizontal ? h : newSize)];
		double ratio = (double) oldSize / newSize;
		// When shrinking, the kernel is widened so every source pixel counts.
		double support = Math.max(1.0, ratio);
		for (int i = 0; i < newSize; i++) {
			// Maps output pixel i back to source coordinates at pixel centres: shrinking 4 to 2
			// gives ratio 2, so i = 0 centres at 0.5 and i = 1 at 2.5.
			double center = (i + 0.5) * ratio - 0.5;
			// Taps cover A * support on each side of the centre; for ratio 2 and i = 0 that is 6
			// either side of 0.5, so j runs from -5 to 6.
			int first = (int) Math.floor(center - A * support) + 1;
			int last = (int) Math.floor(center + A * support);
			double[] weights = new double[last - first + 1];
			double total = 0;
			for (int j = first; j <= last; j++) {
				total += weights[j - first] = kernel((j - center) / support);
			}
			for (int line = 0; line < lines; line++) {
				double[] sum = new double[4];
				for (int j = first; j <= last; j++) {
					// Taps past the edges reuse the nearest edge pixel.
					int k = Math.min(oldSize - 1, Math.max(0, j));
					int p = horizontal ? in[line * w + k] : in[k * w + line];
					// Dividing by total makes the weights sum to 1, so flat areas keep their value
					// despite the clipped kernel.
					double weight = weights[j - first] / total;
					for (int c = 0; c < 4; c++) {
						sum[c] += ((p >>> (c * 8)) & 0xFF) * weight;
					}
				}
				int value = 0;
				for (int c = 0; c < 4; c++) {
					// Lanczos weights can be negative, so sums may overshoot and are clamped to
					// 0..255 before being packed again.
					value |= Math.min(255, Math.max(0, (int) Math.round(sum[c]))) << (c * 8);
				}
				out[horizontal ? line * outW + i : i * outW + line] = value;
			}
		}
		return out;
	}

	private static double kernel(double x) {
		// At 0 the formula would be 0/0; its limit, 1, is returned instead.
		if (x == 0) {
			return 1;
		}
		if (Math.abs(x) >= A) {
			return 0;
		}
		double px = Math.PI * x;
		return A * Math.sin(px) * Math.sin(px / A) / (px * px);
	}
}
