/*
 * Bitmap helpers for decoding a file at a reduced sample size, cropping a centered thumbnail,
 * saving as JPEG and scaling sizes. loadImgThumbnail chains extraBitmap into ThumbnailUtils, so a
 * large file is never decoded at full size first.
 */
package com.talrato.smarthome.tools;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具类
 */
public class ImageUtils {

	/**
	 * 读取图片，尺寸不小于width x height时按2的倍数缩小采样(保持比例)；无法读取返回null
	 */
	public static Bitmap extraBitmap(String filePath, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
		// allocated.
		BitmapFactory.decodeFile(filePath, opts);
		int sampleSize = 1;
		// Example: a 4000x3000 image asked for at 1000x750 doubles the sample to 2, then to 4, and
		// stops before 8, since 4000/8 = 500 < 1000. It is decoded at 1000x750, never smaller than
		// requested.
		while (opts.outWidth / (sampleSize * 2) >= width
				&& opts.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(filePath, opts);
	}

	/**
	 * 读取图片原图；无法读取返回null
	 */
	public static Bitmap getBitmapByPath(String filePath) {
		return BitmapFactory.decodeFile(filePath);
	}

	/**
	 * 缩略图：从中间截取正好width x height；无法读取返回null
	 */
	public static Bitmap loadImgThumbnail(String filePath, int width, int height) {
		Bitmap bitmap = extraBitmap(filePath, width, height);
		if (bitmap == null) {
			return null;
		}
		// OPTIONS_RECYCLE_INPUT frees the intermediate bitmap once the crop is made.
		return ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * 以JPEG保存图片，覆盖已有文件
	 */
	public static void saveImageToSD(String filePath, Bitmap bitmap, int quality)
			throws IOException {
		// A null bitmap writes nothing and creates no file.
		if (bitmap != null) {
			File dir = new File(filePath).getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
			bitmap.compress(CompressFormat.JPEG, quality, bos);
			bos.flush();
			bos.close();
		}
	}

	/**
	 * 按比例缩到长边不超过squareSize；两边都不超过时返回原尺寸
	 * 
	 * @param imgSize {宽, 高}
	 * @return {宽, 高}
	 */
	public static int[] scaleImageSize(int[] imgSize, int squareSize) {
		if (imgSize[0] <= squareSize && imgSize[1] <= squareSize) {
			return imgSize;
		}
		double ratio = squareSize / (double) Math.max(imgSize[0], imgSize[1]);
		// Example: {2000, 1000} with 500 gives a ratio of 0.25 and {500, 250}; the int cast
		// truncates. When no scaling is needed, the same array is returned, not a copy.
		return new int[] { (int) (imgSize[0] * ratio), (int) (imgSize[1] * ratio) };
	}

	/**
	 * 缩放图片到width x height
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
