/*
 * Small graphics helpers: rotating a view, rescaling a bitmap with filtering, and making a
 * rounded-corner copy. The copy is made by filling a rounded rectangle with a shader of the source
 * bitmap.
 */
package com.zaltatro.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * 图形工具：旋转视图、缩放位图、圆角位图。
 */
public class GraphicsUtil {

	/** 把视图旋转到 degrees 度（绕中心）。 */
	public static void rotateView(View view, float degrees) {
		view.setRotation(degrees);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		// The true flag turns on bilinear filtering. The result is a separate bitmap at the
		// requested size.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** 返回一张同尺寸、四角半径为 radius 的新位图。 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The rectangle matches the source exactly, so the shader maps pixels one to one and CLAMP
		// never repeats them. The corners outside the rounded shape stay transparent in the
		// ARGB_8888 output.
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius,
				radius, paint);
		return output;
	}
}
