/*
 * Draws a decoration's lines of text onto the scene canvas, using a Paint built from the text's
 * size, color and font, and keeps the entity rectangle sized to the measured text. getTextRect
 * measures the lines and also sets the line height and descent offset that drawContent depends on,
 * so layout or setContent must run before drawing. getValue renders the transformed text to a PNG
 * in the cache directory and returns a text-less copy that points to that file. getDraftValue
 * instead records the matrix rotation, scale and the page-percentage position.
 */
package com.ralsadex.lehuo.storyedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralsadex.lehuo.manage.FontManager;
import com.ralsadex.lehuo.storyedit.model.EntityDecoration;
import com.ralsadex.lehuo.storyedit.model.EntityText;

import java.io.File;
import java.util.List;

public class RenderText extends RenderEntity {
	private Paint mPaint = new Paint();
	private EntityDecoration mDecoration;
	private int mLineHeight;
	private float mTextBottomOffset;
	private int mTextPadding;

	public RenderText(Context context, EntityDecoration decoration) {
		super(context);
		mDecoration = decoration;
		this.setTag(decoration.getTag());
		initPaint(decoration.getText(), context);
		// Ten dp of padding goes on every side of the measured text box and is added to the
		// drawing origin.
		mTextPadding = (int) SceneUtil.getPixelsFromDp(10f,
				context.getResources());

		// Re-applies the rotation and scale stored in the decoration, which is the pair that
		// getDraftValue reads back out of this matrix.
		mConfig.matrix.postRotate(decoration.getRotate());
		mConfig.matrix.postScale(decoration.getScale(), decoration.getScale());

		setRenderEditor(new RenderEditorText(mConfig));
	}

	private void initPaint(EntityText text, Context context) {
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(SceneUtil.getPixelsFromSp(text.getSize(),
				context.getResources()));
		mPaint.setColor(Color.parseColor(text.getColor()));
		// A font that fails to load is only printed, and the paint keeps its earlier or default
		// typeface.
		if (!SceneUtil.isEmpty(text.getFont())) {
			try {
				mPaint.setTypeface(FontManager.getInstance().getTypeface(
						context, text.getFont()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void setContent(EntityText text) {
		mDecoration.setText(text);
		initPaint(text, mConfig.context);

		Rect textRect = null;
		float diffW = 0;
		float diffH = 0;
		synchronized (mConfig.rectEnityOrigin) {

			// Resize the entity rect around its center to fit the new text
			textRect = getTextRect();
			// Halves the size difference so that both edges move equally and the centre stays put;
			// for example, a width of 200 shrinking to 160 moves left in by 20 and right in by 20.
			diffW = (mConfig.rectEnityOrigin.width() - textRect.width()) / 2;
			diffH = (mConfig.rectEnityOrigin.height() - textRect.height()) / 2;

			mConfig.rectEnityOrigin.left += diffW;
			mConfig.rectEnityOrigin.top += diffH;
			mConfig.rectEnityOrigin.bottom -= diffH;
			mConfig.rectEnityOrigin.right -= diffW;

		}

		// The parent is the ScenePage, so a text change marks the page data as changed.
		if (this.getParent().mChangedListener != null) {
			this.getParent().mChangedListener.onDataChanged(true);
		}

	}

	public EntityText getContent() {
		return mDecoration.getText();
	}

	@Override
	public boolean isEditable() {
		return mDecoration.isEditable();
	}

	@Override
	protected void release() {

	}

	@Override
	protected void layout(int parentWidth, int parentHeight) {
		// Percentages use integer arithmetic and are truncated; a 300 px text width on a 600 px
		// page is stored as "50".
		Rect textRect = getTextRect();
		mDecoration.getPosition().setW(
				"" + textRect.width() * 100 / parentWidth);
		mDecoration.getPosition().setH(
				"" + textRect.height() * 100 / parentHeight);
		layoutEntityInPercentage(mDecoration.getPosition().toRectF(),
				parentWidth, parentHeight);
	}

	@Override
	protected void load() {

	}

	@Override
	public synchronized void drawContent(Canvas canvas) {
		int saved = canvas.save();
		mConfig.dealCanvas(canvas);

		List<String> list = mDecoration.getText().getContent();
		int line = list.size();

		synchronized (mConfig.rectEnityOrigin) {
			for (int i = 0; i < line; i++) {
				// The baseline of line i is top + lineHeight*(i+1) - descent + padding; with a
				// line height of 40, a descent of 8 and padding of 10, the first baseline sits 42
				// px below top.
				canvas.drawText(list.get(i), mConfig.rectEnityOrigin.left
						+ mTextPadding, mConfig.rectEnityOrigin.top
						+ mLineHeight * (i + 1) - mTextBottomOffset
						+ mTextPadding, mPaint);
			}
		}

		canvas.restoreToCount(saved);
	}

	private synchronized Bitmap genBitmap(RectF dst) {
		Bitmap bitmap = Bitmap.createBitmap((int) dst.width(),
				(int) dst.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Shifts the canvas so that the top-left corner of dst lands at the bitmap origin.
		canvas.translate(-dst.left, -dst.top);

		drawContent(canvas);

		return bitmap;
	}

	private Rect getTextRect() {
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// Ascent is negative, so descent minus ascent gives a positive line height; these fields
		// are side effects that drawContent reads.
		float fTop = fm.ascent;
		mTextBottomOffset = fm.descent;
		mLineHeight = (int) (mTextBottomOffset - fTop);

		int lineMaxWidth = 0;
		int lineMaxHeight = 0;
		List<String> list = mDecoration.getText().getContent();
		for (String str : list) {
			int lineWidth = (int) mPaint.measureText(str);
			if (lineWidth > lineMaxWidth) {
				lineMaxWidth = lineWidth;
			}
			lineMaxHeight += mLineHeight;
		}

		return new Rect(0, 0, lineMaxWidth + mTextPadding * 2, lineMaxHeight
				+ mTextPadding * 2);
	}

	@Override
	public EntityDecoration getValue() {
		// Rotate and scale are reset to identity before export, and the position comes from the
		// matrix-mapped rectangle.
		mDecoration.setRotate("0");
		mDecoration.setScale("1");

		RectF mapRect = mConfig.mapEntityRectToMatrix();
		mDecoration.getPosition().x = ""
				+ mapRect.left * 100 / this.getParent().mWidth;
		mDecoration.getPosition().y = ""
				+ mapRect.top * 100 / this.getParent().mHeight;
		mDecoration.getPosition().w = ""
				+ mapRect.width() * 100 / this.getParent().mWidth;
		mDecoration.getPosition().h = ""
				+ mapRect.height() * 100 / this.getParent().mHeight;

		Bitmap bitmap = genBitmap(mapRect);

		// The file name is the current time in milliseconds, inside the cache directory.
		File file = new File(getCacheDir(), System.currentTimeMillis() + ".png");
		SceneUtil.saveBitmapFile(bitmap, file);
		mDecoration.setUrl(file.getAbsolutePath());

		// mDecoration keeps its text and the new URL; only the returned copy has its text cleared.
		EntityDecoration decoration = new EntityDecoration(mDecoration);
		decoration.setText(null);

		return decoration;
	}

	@Override
	public EntityDecoration getDraftValue() {
		mDecoration.setRotate("" + SceneUtil.getAngle(mConfig.matrix));
		mDecoration.setScale("" + SceneUtil.getScale(mConfig.matrix));

		// canvasTransX is treated as the entity centre, so subtracting half the width gives the
		// left edge, stored as a percentage of the page width.
		mDecoration.getPosition().x = ""
				+ (mConfig.canvasTransX - mConfig.rectEnityOrigin.width() / 2)
				* 100 / this.getParent().mWidth;
		mDecoration.getPosition().y = ""
				+ (mConfig.canvasTransY - mConfig.rectEnityOrigin.height() / 2)
				* 100 / this.getParent().mHeight;
		mDecoration.getPosition().w = ""
				+ mConfig.rectEnityOrigin.width() * 100
				/ this.getParent().mWidth;
		mDecoration.getPosition().h = ""
				+ mConfig.rectEnityOrigin.height() * 100
				/ this.getParent().mHeight;
		return mDecoration;
	}

	@Override
	public int hashCode() {
		return mDecoration.hashCode();
	}

}
