/*
 * Bitmap helpers: decode a resource, make a centre-cropped thumbnail from a file, and shrink,
 * rotate and save image data as a JPEG. Both the file and byte paths decode bounds first, choose a
 * power-of-two inSampleSize, and only then decode pixels, so the full-size image is never loaded.
 */
package com.cyderix.shou.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片工具
 */
public class ImageTools {

	/**
	 * 压缩后图片的最长边
	 */
	private static final int MAX_SIDE = 1024;

	/**
	 * 压缩质量
	 */
	private static final int QUALITY = 80;

	/**
	 * 读取资源图片
	 */
	public static Bitmap getImageBitmap(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * 取文件的缩略图 (按比例采样后居中裁成 width x height), 读不到时返回 null
	 */
	public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		// The bounds-only decode fills outWidth and outHeight; getSampleSize falls back to 1 when
		// they are not positive.
		options.inSampleSize = getSampleSize(options.outWidth, options.outHeight,
				width, height);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		if (bitmap == null) {
			return null;
		}
		// Crops the centre to exactly width x height and recycles the sampled bitmap.
		return ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * 把图片数据缩小、按 degree 旋转后以 JPEG 写入 outPath
	 * 
	 * @param degree
	 *            旋转角度, 0 为不旋转
	 */
	public static void compressImage(Context context, byte[] data,
			String outPath, int degree) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// Halves until the longest side is MAX_SIDE or less.
		options.inSampleSize = 1;
		// Example: 4000x3000 tries 1 (4000 > 1024), then 2 (4000 > 2048), then stops at 4 (4000 <=
		// 4096), decoding 1000x750.
		while (Math.max(options.outWidth, options.outHeight) > MAX_SIDE * options.inSampleSize) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
				options);
		if (bitmap == null) {
			return;
		}
		if (degree != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			// The rotated copy is filtered; a 90 or 270 degree turn swaps width and height.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		}
		FileOutputStream out = null;
		try {
			File file = new File(outPath);
			// Missing parent folders are created so the output stream can open.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
			out.flush();
		} catch (Exception e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 采样率: 2 的幂, 使采样后的宽高都不小于要求的宽高
	 */
	private static int getSampleSize(int outWidth, int outHeight, int reqWidth,
			int reqHeight) {
		int sampleSize = 1;
		if (outWidth <= 0 || outHeight <= 0) {
			return sampleSize;
		}
		// Doubles only while both sides stay at least the requested size, e.g. 3000x2000 for
		// 200x200 gives 8 (375x250), since 16 would give width 187.
		while (outWidth / (sampleSize * 2) >= reqWidth
				&& outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		return sampleSize;
	}
}
