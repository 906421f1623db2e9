/*
 * Draws a non-editable, background-level entity: it fills the canvas with the model's colour when
 * one is given, then draws a bitmap from a local file path into the laid-out rectangle. Only the
 * centre translation is applied, never the scale or rotation matrix. load decodes the file once,
 * and release recycles it so the next load decodes it again.
 */
package com.ralsadex.lehuo.storyedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.ralsadex.lehuo.storyedit.model.EntityBackground;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class RenderBackground extends RenderEntity {
	private EntityBackground mBackground;
	private Bitmap mBitmap;
	private Rect mBitmapRect;
	private int mColor;

	public RenderBackground(Context context, EntityBackground background) {
		super(context);
		mBackground = background;
		setTag(mBackground.getTag());
		// The colour is parsed once here. drawContent re-checks the string before using mColor,
		// and Color.parseColor throws IllegalArgumentException on a malformed value.
		if(!SceneUtil.isEmpty(mBackground.getColor()))
			mColor = Color.parseColor(mBackground.getColor());
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public EntityLevel getLevel() {
		return EntityLevel.LEVEL_BG;
	}

	@Override
	protected void layout(int width, int height) {
		layoutEntityInPercentage(mBackground.getPosition().toRectF(), width, height);
	}

	@Override
	public void drawContent(Canvas canvas) {
		if(!SceneUtil.isEmpty(mBackground.getColor()))
			canvas.drawColor(mColor);
		// Skips drawing when no path is set, decoding failed, or release has already recycled the
		// bitmap.
		if(!SceneUtil.isEmpty(mBackground.getUrl()) && mBitmap != null && !mBitmap.isRecycled()){
			canvas.save();
			// Only the translation is applied, so the background ignores any scale or rotation
			// held in the matrix.
			canvas.translate(mConfig.canvasTransX, mConfig.canvasTransY);
			canvas.drawBitmap(mBitmap, mBitmapRect, mConfig.rectEnityOrigin, null);
			canvas.restore();
		}
	}

	@Override
	public EntityBackground getValue() {
		return mBackground;
	}

	@Override
	protected void release() {
		if(mBitmap != null){
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	@Override
	protected void load() {
		// If decoding or opening fails, mBitmap stays null, so nothing is drawn and a later load
		// tries again.
		if(mBitmap == null && !SceneUtil.isEmpty(mBackground.getUrl())){
			try (FileInputStream in = new FileInputStream(mBackground.getUrl())) {
				mBitmap = BitmapFactory.decodeStream(in);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
