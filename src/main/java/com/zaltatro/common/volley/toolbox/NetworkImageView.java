/*
 * An ImageView that remembers its current URL and fetcher, can force its measured size, and clips
 * its drawing to an oval or rounded rectangle. setImageUrl only records this binding and clears
 * stale content. ImageFetcher.loadImage does the actual load, and setImageUrl uses the fetcher's
 * cancel when the URL changes. The clip applies to whatever drawable is set, including
 * placeholders.
 */
package com.zaltatro.common.volley.toolbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 从网络加载图片的 ImageView：记住当前地址（换地址时丢掉旧图和旧的加载），
 * 按 setImageRound / setImageRoundRect 裁成圆形或圆角（占位图也一样），按 setImageSize 定尺寸。
 */
public class NetworkImageView extends ImageView {

	private String url;

	private ImageFetcher fetcher;

	private boolean round = false;

	private int roundX = 0;

	private int roundY = 0;

	private int imageWidth = 0;

	private int imageHeight = 0;

	private final Path clipPath = new Path();

	private final RectF clipRect = new RectF();

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url, ImageFetcher fetcher) {
		// Only a change away from a non-null URL cancels the old load and clears the image. A
		// first binding, or the same URL again, keeps what is shown.
		if (this.url != null && !this.url.equals(url)) {
			if (this.fetcher != null) {
				this.fetcher.cancel(this);
			}
			// Clearing the image stops the previous picture from showing under the new URL until
			// the next image or placeholder is set.
			setImageDrawable(null);
		}
		this.url = url;
		this.fetcher = fetcher;
	}

	public void setImageRound(boolean round) {
		this.round = round;
		invalidate();
	}

	public void setImageRoundRect(int roundX, int roundY) {
		this.roundX = roundX;
		this.roundY = roundY;
		invalidate();
	}

	public void setImageSize(int width, int height) {
		this.imageWidth = width;
		this.imageHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both sizes must be positive to override measuring. resolveSize still respects the
		// parent's limits, so 200 requested under AT_MOST 150 measures as 150.
		if (imageWidth > 0 && imageHeight > 0) {
			setMeasuredDimension(resolveSize(imageWidth, widthMeasureSpec),
					resolveSize(imageHeight, heightMeasureSpec));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (round || roundX > 0 || roundY > 0) {
			// The clip uses the view's full size and ignores padding.
			clipRect.set(0, 0, getWidth(), getHeight());
			clipPath.reset();
			// round takes priority over roundX and roundY when both are set.
			if (round) {
				clipPath.addOval(clipRect, Path.Direction.CW);
			} else {
				clipPath.addRoundRect(clipRect, roundX, roundY, Path.Direction.CW);
			}
			// save and restore keep the clip from affecting later drawing on the same canvas.
			canvas.save();
			canvas.clipPath(clipPath);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}
}
