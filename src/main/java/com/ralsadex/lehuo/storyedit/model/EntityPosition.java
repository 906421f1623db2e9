package com.ralsadex.lehuo.storyedit.model;

import android.graphics.RectF;

import com.ralsadex.lehuo.storyedit.SceneUtil;

/**
 * Object of entity_position type.
 */
public class EntityPosition {
    /** string values of some attributes. */
    public String w, h, x, y;

    /** Gets the float value of w. */
    public float getW() {
        // Each getter parses its string again on every call. An empty value reads as 0, and a
        // non-numeric one throws NumberFormatException.
        return SceneUtil.isEmpty(w) ? 0 : Float.parseFloat(w);
    }

    /** Sets the string value of w. */
    public void setW(String w) {
        this.w = w;
    }

    /** Gets the float value of h. */
    public float getH() {
        return SceneUtil.isEmpty(h) ? 0 : Float.parseFloat(h);
    }

    /** Sets the string value of h. */
    public void setH(String h) {
        this.h = h;
    }

    /** Gets the float value of x. */
    public float getX() {
        return SceneUtil.isEmpty(x) ? 0 : Float.parseFloat(x);
    }

    /** Sets the string value of x. */
    public void setX(String x) {
        this.x = x;
    }

    /** Gets the float value of y. */
    public float getY() {
        return SceneUtil.isEmpty(y) ? 0 : Float.parseFloat(y);
    }

    /** Sets the string value of y. */
    public void setY(String y) {
        this.y = y;
    }

    /** Converts the position information to a RectF object. */
    public RectF toRectF() {
        // RectF takes left, top, right and bottom, so width and height are added to x and y. For
        // x=10, y=20, w=100, h=50 the result is (10, 20, 110, 70).
        return new RectF(getX(), getY(), getX() + getW(), getY() + getH());
    }
}
