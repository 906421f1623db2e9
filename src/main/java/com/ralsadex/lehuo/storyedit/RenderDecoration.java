/*
 * Renders a movable, scalable and rotatable image decoration. The constructor seeds the matrix
 * from the model's rotate and scale values. layout derives a centred percentage position from the
 * image size when the model has none, then lays out once. load decodes the bitmap and drawContent
 * paints it through the full matrix. getValue writes the current angle, scale and top-left
 * percentage back into the model, so the edited state is read from Computer rather than from the
 * model.
 */
package com.ralsadex.lehuo.storyedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ralsadex.lehuo.storyedit.model.EntityDecoration;
import com.ralsadex.lehuo.storyedit.model.EntityPosition;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.commons.io.IOUtils;

public class RenderDecoration extends RenderEntity {
	private EntityDecoration mDecoration;
	private Bitmap mBitmap;
	private Rect mBitmapRect;
	private boolean mLayouted;

	public RenderDecoration(Context context, EntityDecoration decoration) {
		super(context);
		mDecoration = decoration;
		setTag(mDecoration.getTag());
		// Rotation is applied before scale, both about the local origin.
		mConfig.matrix.postRotate(decoration.getRotate());
		mConfig.matrix.postScale(decoration.getScale(), decoration.getScale());
		
	}

	private void initBitmap() {
		FileInputStream in = null;
		try {
			// For urls starting with http, the image is read from the path returned by getBitmap()
			// rather than from the url itself.
			if(mDecoration.getUrl().startsWith("http")){
				in = new FileInputStream(mDecoration.getBitmap());
			}else{
				in = new FileInputStream(mDecoration.getUrl());
			}
			mBitmap = BitmapFactory.decodeStream(in);
		} catch (FileNotFoundException e) {
			// A missing file leaves both mBitmap and mBitmapRect unset, so drawContent draws
			// nothing.
			return;
		} finally {
			IOUtils.closeQuietly(in);
		}
		//解码失败
		if (mBitmap == null) {
			return;
		}
		mBitmapRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

	}

	@Override
	public boolean isEditable() {
		return mDecoration.isEditable();
	}

	@Override
	protected void layout(int width, int height) {
		// Layout happens only once, so later canvas size changes do not reposition the decoration.
		if (mLayouted) {
			return;
		}
		int bitmapWidth = 0, bitmapHeight = 0;
		// Image dimensions are read only while no bitmap is loaded; otherwise both stay 0.
		if (mBitmap == null && !SceneUtil.isEmpty(mDecoration.getUrl())) {
			if(mDecoration.getUrl().startsWith("http")){
				int lengths[] = SceneUtil.loadBitmapLength(mDecoration.getBitmap());
				bitmapWidth = lengths[0];
				bitmapHeight = lengths[1];
			}else{
				int lengths[] = SceneUtil.loadBitmapLength(mDecoration.getUrl());
				bitmapWidth = lengths[0];
				bitmapHeight = lengths[1];
			}
		}
		EntityPosition position = mDecoration.getPosition();
		if(position == null){
			position = new EntityPosition();
			//图片居中，宽高按图片原尺寸换算为百分比
			position.x = (width - bitmapWidth) / 2 * 100 / width + "";
			position.y = (height - bitmapHeight) / 2 * 100 / height + "";
			position.w = bitmapWidth * 100 / width + "";
			//原先缩放的比率
			float originScale = position.getW() * width / (bitmapWidth * 100);
			position.h = bitmapHeight * 100 / height * originScale + "";
			mDecoration.setPosition(position);
		}
		layoutEntityInPercentage(mDecoration.getPosition().toRectF(), width, height);
		mLayouted = true;
	}	

	@Override
	public void drawContent(Canvas canvas) {
		canvas.save();
		mConfig.dealCanvas(canvas);
		//没加载成功，不画
		if (mBitmap != null && !mBitmap.isRecycled())
			canvas.drawBitmap(mBitmap, mBitmapRect, mConfig.rectEnityOrigin, null);
		canvas.restore();
	}

	@Override
	public EntityDecoration getValue() {
		//除此之外，需要保存缩放角度和位置
		mDecoration.setRotate(SceneUtil.getAngle(mConfig.matrix) + "");
		mDecoration.setScale(SceneUtil.getScale(mConfig.matrix) + "");
		//位置坐标为圆心,需要减去一半的宽度
		mDecoration.getPosition().x = (mConfig.canvasTransX - mConfig.rectEnityOrigin.width() / 2) * 100 / getParent().mWidth + "";
		mDecoration.getPosition().y = (mConfig.canvasTransY - mConfig.rectEnityOrigin.height() / 2) * 100 / getParent().mHeight + "";
		return mDecoration;
	}

	@Override
	public boolean isUserAdded() {
		return mDecoration.isUserAdded();
	}

	@Override
	public int hashCode() {
		return mDecoration.hashCode();
	}
	@Override
	protected void release() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	@Override
	protected void load() {
		// Decoding happens only when no bitmap is held, so repeated load calls cost nothing after
		// a success.
		if (mBitmap == null) 
			initBitmap();
	}
}
