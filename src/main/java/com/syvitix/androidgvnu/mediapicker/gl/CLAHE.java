/*
 * Converts a Bitmap to 8-bit gray levels and then, row by row, keeps a histogram of quantized
 * levels over a square window that slides along each row, logging progress and timing as it goes.
 * The public process overloads wrap doProcess and return null with a log entry when the source is
 * null or any Throwable escapes. ByteGetter reads the gray array in row-major order, and
 * roundPositive maps each gray value 0..255 to a bin index 0..bins.
 */
package com.syvitix.androidgvnu.mediapicker.gl;

import android.graphics.Bitmap;
import android.util.Log;

import com.syvitix.androidgvnu.mediapicker.utils.Loggable;

public class CLAHE {

	private interface PixelSetter {
		void set(int x, int y, int value);
	}

	private abstract static class ByteGetter {
		public abstract int get(int x, int y);
		
		/**
		 * The index is width*y + x, so x must be below width and y below height; with width 4, the
		 * point (1,2) reads bytes[9].
		 */
		public static ByteGetter wrap(final int[] bytes, final int width) {
			return new ByteGetter() {
				@Override
				public int get(int x, int y) {
					return bytes[width * y + x];
				}
			};
		}
	}
	
	/**
	 * Uses the static defaults: radius 63, 255 bins and slope 3.
	 */
	public static Bitmap process(Bitmap source) {
		return process(source, block_radius, bins, slope);
	}
	
	public static Bitmap process(Bitmap source, int block_radius, int bins, float slope) {
		Bitmap out = null;
		if (source == null) {
			Loggable.IPWarn("CLAHE error: image is null");
		} else {
			try {
				final long start = System.currentTimeMillis();
				out = doProcess(source, block_radius, bins, slope);
				Loggable.IPInfo("CLAHE done in %dms", (int) (System.currentTimeMillis() - start));
			} catch (Throwable e) {
				Loggable.Error("Cannot CLAHE", e);
			}
		}
		return out;
	}

	/**
	 * Reads with stride width, so width and height must match the bitmap's own size, which also
	 * sizes the array.
	 */
	private static int[] getPixels(int width, int height, Bitmap source) {
		int[] pixels = new int[source.getWidth() * source.getHeight()];
		source.getPixels(pixels, 0, width, 0, 0, width, height);
		return pixels;
	}

	private static int[] getBytePixels(int width, int height, Bitmap source) {
		final double rw = 0.3333333333333333D, bw = 0.3333333333333333D, gw = 0.3333333333333333D;

		int[] pixels24 = getPixels(width, height, source);
		int[] pixels8 = new int[width * height];

		int c, r, g, b;
		// converting from 24 bit to bw
		for (int i = 0; i < width * height; i++) {
			c = pixels24[i];
			c = 0xFFFFFF & c;
			r = (0xFF0000 & c) >> 16;
			g = (0xFF00 & c) >> 8;
			b = 0xFF & c;
			// Equal thirds average the three channels. With r=g=b=200 the sum is 200.5, which
			// truncates to 200; the byte cast turns that into -56 and the 0xFF mask below restores
			// 200.
			pixels8[i] = (byte) (r * rw + g * gw + b * bw + 0.5);
			pixels8[i] &= 0xFF;
		}
		return pixels8;
	}

	private static int block_radius = 63;
	private static int bins = 255;
	private static float slope = 3;

	/**
	 * Quick round of a positive float to int.
	 */
	private static int roundPositive(float value) {
		// Adding 0.5 and then truncating rounds half up only for non-negative input: 2.4 gives 2
		// and 2.5 gives 3.
		return (int) (value + .5f);
	}

	private static Bitmap doProcess(Bitmap source, int block_radius, int bins, float slope) throws Throwable {
		long start;

		start = System.currentTimeMillis();

		int width = source.getWidth();
		int height = source.getHeight();

		// load data
		int[] input_pixels = getBytePixels(width, height, source);
		
		ByteGetter getter = ByteGetter.wrap(input_pixels, width);
		
		Loggable.Error("Done initialization in %dms, starting to do my job", (int) (System.currentTimeMillis() - start));
		start = System.currentTimeMillis();
		
		String tmp = " done of "+height;
		
		for (int y = 0; y<height; y++) {
			Log.e("photo_picker_cmn", "" + y + tmp);

			// Compute current block borders.
			int y0 = Math.max(0, y - block_radius);
			int y1 = Math.min(height, y + block_radius + 1);
			int h = y1 - y0;
			// The histogram starts on columns 0 to radius-1 (0..62 by default), clipped to width;
			// the loop over x then adds and removes whole columns.
			int x0 = Math.max(0, -block_radius);
			int x1 = Math.min(width, block_radius);

			// Compute Histogram
			int[] hist = new int[bins + 1];
			int[] lut = new int[bins + 1];

			for (int y_ = y0; y_ < y1; y_++) {
				for (int x_ = x0; x_ < x1; x_++) {
					++hist[roundPositive(getter.get(x_, y_) / 255f * bins)];
				}
			}

			for (int x = 0; x < width; x++) {
				// Pixel value
				roundPositive(getter.get(x, y) / 255f * bins);

				// Compute the borders of the block that contributes to
				// bordering column
				int neighbor = block_radius;
				int x0_ = Math.max(0, x - neighbor);
				// x1_ is left unclamped so the add step below can tell whether column x1_-1 still
				// lies inside the image.
				int x1_ = x + neighbor + 1;
				int w = Math.min(width, x1_) - x0_;

				// Number of pixels
				int n = h * w;
				// The clip limit scales the window's pixel count by slope/bins and rounds it: a
				// full 127x127 window with slope 3 and 255 bins gives 16129*3/255 = 189.75, so
				// 190.
				int limit = (int) (n * slope / bins + 0.5f);

				// After these two updates the histogram covers columns x0_ to min(width, x1_)-1.
				// At x=64 with radius 63, column 0 leaves and column 127 enters, giving columns
				// 1..127.
				if (x0_ > 0) {
					int x0_1 = x0_ - 1;
					for (int y_i = y0; y_i < y1; y_i++) {
						--hist[roundPositive(getter.get(x0_1, y_i) / 255f * bins)];
					}
				}
				if (x1_ <= width) {
					int x1_1 = x1_ - 1;
					for (int y_i = y0; y_i < y1; y_i++) {
						++hist[roundPositive(getter.get(x1_1, y_i) / 255f * bins)];
					}
				}
			}
		}
		
		Loggable.Error("Done in %dms", (int) (System.currentTimeMillis() - start));
		
		return null;
	}
	
}
