/*
 * Keeps the geometry of one scene entity: a rectangle centred on its own origin, a canvas
 * translation to that centre, and a matrix that holds scale and rotation about the centre. layout
 * turns a percentage position into these values, and it must run before any hit test or mapping,
 * because rectEnityOrigin stays null until then. dealCanvas applies translation then matrix for
 * drawing. contain maps a touch back through the inverse matrix, while getAngle, getScale and
 * adjustSacle map local corners forward to screen space to measure gestures. The editors share
 * this object as mConfig and change it through updateTranslation and updateScaleAndRotate.
 */
package com.ralsadex.lehuo.storyedit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

public class Computer {
	private static final int ENTITY_MIN_LENGTH = 40;

	/**矩形编辑状态：左上角*/
	final protected static int POINT_LEFT_TOP = 1;
	/**矩形编辑状态：右上角*/
	final protected static int POINT_RIGHT_TOP = 2;
	/**矩形编辑状态：右下角*/
	final protected static int POINT_RIGHT_BOTTOM = 3;
	/**矩形编辑状态：左下角*/
	final protected static int POINT_LEFT_BOTTOM = 4;
	/**矩形编辑状态：中心*/
	final protected static int POINT_CENTER = 5;
	/**
	 * Minimum size in pixels (40dp) that shrinking may reach. adjustSacle compares it, multiplied
	 * by ajustScale, with the on-screen diagonal.
	 */
	float entityMinWidth;
	
	//记录布局的位置
	RectF rectEnityOrigin;
	
	int canvasTransX;
	int canvasTransY;
	
	float ajustScale = 1;
	
	Resources resources;
	
	Matrix matrix;
	Matrix matrixInvert;

	/**
	 * Scratch arrays that are overwritten on each call. contain, getAngle, getScale and
	 * adjustSacle all write mapPointUI, and editor drawing writes mapPointDraw, so drawing does
	 * not clobber a touch computation. Read a result before the next mapping call.
	 */
	float[] mapPointUI = new float[2];
	float[] mapPointDraw = new float[2];
	
	Context context;
	
	public Computer(Context context){
		this.context = context;
		resources = context.getResources();
		matrix = new Matrix();
		matrixInvert = new Matrix();
		entityMinWidth = SceneUtil.getPixelsFromDp(ENTITY_MIN_LENGTH, resources);
	}
	
	/**
	 * Example: if the converted rectangle spans pixels 100..300 horizontally, rectEnityOrigin
	 * spans -100..100 and canvasTransX is 200. Later scale and rotation therefore pivot on the
	 * entity's centre.
	 */
	protected synchronized void layout(RectF position, int width, int height) {
		RectF rectF = new RectF(SceneUtil.percentage2Value(position.left, width), 
							SceneUtil.percentage2Value(position.top, height),
							SceneUtil.percentage2Value(position.right, width),
							SceneUtil.percentage2Value(position.bottom, height));
		//记录布局的原始位置
		//源矩形，为图片原位置，以图片中心为原点
		rectEnityOrigin = new RectF(- rectF.width() / 2, - rectF.height() / 2, rectF.width() / 2, rectF.height() / 2);
		//记录布局后需要变换到画布的x,y
		canvasTransX = (int) (rectF.left + rectF.width() / 2);
		// The int cast truncates a fractional centre, for example 200.5 becomes 200.
		canvasTransY = (int) (rectF.top + rectF.height() / 2);
	}
	/**
	 * 矩阵计算1，画布操作
	 */
	protected void dealCanvas(Canvas canvas){
		//图像以自己中心为原点进行旋转
		canvas.translate(canvasTransX, canvasTransY);
		// Locks the same monitor as updateScaleAndRotate, so a frame never concatenates a matrix
		// that is halfway through postScale and postRotate.
		synchronized (matrix) {
			canvas.concat(matrix);
		}
	}
	
	/**
	 * 矩阵计算2，确定点是否在图片中
	 */
	protected boolean contain(float x, float y){
		//特殊的矩阵计算
		mapPointToOrigin(mapPointUI, x, y );
		// The test runs in the entity's local, unrotated frame, so a rotated or scaled entity is
		// hit-tested on its true outline rather than its bounding box.
		return rectEnityOrigin.contains(mapPointUI[0], mapPointUI[1]);
	}
	
	protected void updateTranslation(float distanceX, float distanceY){
		// Scroll distances are previous position minus current, so they are subtracted to move the
		// centre with the finger.
		canvasTransX = (int) (canvasTransX - distanceX);
		canvasTransY = (int) (canvasTransY - distanceY);
	}
	
	protected void updateScaleAndRotate(float scale, float angle){
		scale = adjustSacle(scale);
		synchronized (matrix) {
			// Both operations pivot on the local origin, which is the entity centre, because
			// translation is kept outside the matrix.
			matrix.postScale(scale, scale);
			matrix.postRotate(angle);
		}
	}
	
	protected float getAngle(float lastX, float lastY, float x, float y){
		//通过matrix得到中心点
		mapEntityRectToMatrix(mapPointUI, POINT_CENTER);
		// Both angles are taken around the entity's on-screen centre, so their difference is how
		// far the finger turned around it since the last event.
		float lastAngle = SceneUtil.computeAngle(mapPointUI[0], mapPointUI[1], lastX, lastY);
		float currentAngle = SceneUtil.computeAngle(mapPointUI[0], mapPointUI[1], x, y);
		return currentAngle - lastAngle;
	}
	
	protected float getScale(float lastX, float lastY, float x, float y){
		mapEntityRectToMatrix(mapPointUI, POINT_CENTER);
		float lastDistance = SceneUtil.computeDistance(mapPointUI[0], mapPointUI[1], lastX, lastY);
		float currentDistance = SceneUtil.computeDistance(mapPointUI[0], mapPointUI[1], x, y);
		// A ratio above 1 means the finger moved away from the centre. If the previous point lies
		// exactly on the centre, lastDistance is 0 and the float division yields infinity or NaN.
		return currentDistance / lastDistance;
	}
	
	protected float adjustSacle(float scale){
		if(scale < 1){
			mapEntityRectToMatrix(mapPointUI, POINT_LEFT_TOP);
			float left = mapPointUI[0];
			float top = mapPointUI[1];
			mapEntityRectToMatrix(mapPointUI, POINT_RIGHT_BOTTOM);
			float lastWidth = SceneUtil.computeDistance(left, top, mapPointUI[0], mapPointUI[1]);
			// lastWidth is the on-screen diagonal from the top-left to the bottom-right corner.
			// Example: diagonal 200, limit 120 and scale 0.5 gives 100 < 120, so the method
			// returns 0.6 and the diagonal lands on 120. Scales of 1 or more are never clamped.
			if(lastWidth * scale < entityMinWidth * ajustScale){
				//缩没了	
				return entityMinWidth * ajustScale / lastWidth;
			}
		}
		return scale;
	}
	
	protected void mapEntityRectToMatrix(float[] mapPointUI, int point){
		if(point == POINT_LEFT_TOP){
			mapPointToMatrix(mapPointUI, rectEnityOrigin.left, rectEnityOrigin.top);
		}else if(point == POINT_RIGHT_BOTTOM){
			mapPointToMatrix(mapPointUI, rectEnityOrigin.right, rectEnityOrigin.bottom);
		}else if(point == POINT_RIGHT_TOP){
			mapPointToMatrix(mapPointUI, rectEnityOrigin.right, rectEnityOrigin.top);
		}else if(point == POINT_LEFT_BOTTOM){
			mapPointToMatrix(mapPointUI, rectEnityOrigin.left, rectEnityOrigin.bottom);
		}else if( point == POINT_CENTER){
			mapPointToMatrix(mapPointUI, (rectEnityOrigin.left + rectEnityOrigin.right) / 2, (rectEnityOrigin.top + rectEnityOrigin.bottom) / 2);
		}
		// Adds the canvas translation to turn matrix-space coordinates into screen coordinates. An
		// unknown point code leaves the array's previous contents and still offsets them.
		mapPointUI[0] = mapPointUI[0] + canvasTransX;
		mapPointUI[1] = mapPointUI[1] + canvasTransY;
	}
	
	
	protected RectF mapEntityRectToMatrix(){
		RectF rectF = new RectF();
		// mapRect yields the axis-aligned bounding box of the transformed rectangle, so under
		// rotation it is larger than the entity.
		matrix.mapRect(rectF, rectEnityOrigin);
		rectF.set(rectF.left + canvasTransX, rectF.top + canvasTransY, rectF.right + canvasTransX, rectF.bottom + canvasTransY);
		return rectF;
	}
	
	private float[] mapPointToOrigin(float[] mapPoint, float x, float y){
		float transX = x - canvasTransX;
		float transY = y - canvasTransY;
		// The inverse is rebuilt on every call, so it always follows the latest matrix.
		matrix.invert(matrixInvert);
		mapPoint[0] = transX;
		mapPoint[1] = transY;
		matrixInvert.mapPoints(mapPoint);
		return mapPoint;
	}
	
	private float[] mapPointToMatrix(float[] mapPoint, float x, float y){
		mapPoint[0] = x;
		mapPoint[1] = y;
		matrix.mapPoints(mapPoint);
		return mapPoint;
	}
}
