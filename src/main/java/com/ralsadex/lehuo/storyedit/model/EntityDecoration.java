package com.ralsadex.lehuo.storyedit.model;

import com.ralsadex.lehuo.storyedit.SceneUtil;

/**
 * Object of entity_decoration type.
 */
public  class EntityDecoration extends Entity {
    /** Enum of type. */
    public static final int TYPE_TEXT = 1, TYPE_IMAGE = 2;
    /** string values of some attributes. */
    private String type, editable, scale, rotate, bitmap;
    /** Object of entity_text. */
    private EntityText text;

    public EntityDecoration(){

    }

    /**
     * Shallow copy: text, position, animation and tag are shared with the source decoration, so
     * changes to those objects show through both. Passing null throws NullPointerException.
     */
    public EntityDecoration(EntityDecoration decoration){
        this.type = decoration.type;
        this.editable = decoration.editable;

        this.scale = decoration.scale;
        this.rotate = decoration.rotate;

        this.text = decoration.text;
        this.bitmap = decoration.bitmap;
        this.url = decoration.url;
        this.position = decoration.position;
        this.animation = decoration.animation;
        this.userAdded = decoration.userAdded;
        this.tag = decoration.tag;
    }

    /** Gets the int value of type. */
    public int getType() {
        // An empty type counts as TYPE_IMAGE. Any other value must be an integer string, or this
        // throws NumberFormatException.
        return SceneUtil.isEmpty(type) ? TYPE_IMAGE : Integer.parseInt(type);
    }

    /** Sets the string value of type. */
    public void setType(String type) {
        this.type = type;
    }

    /** Gets the boolean value of editable. */
    public boolean isEditable() {
        // Boolean.parseBoolean yields true only for "true" in any letter case, so every other
        // non-empty value means not editable.
        return SceneUtil.isEmpty(editable) ? false : Boolean.parseBoolean(editable);
    }

    /** Sets the string value of editable. */
    public void setEditable(String editable) {
        this.editable = editable;
    }

    /** Gets the float value of scale. */
    public float getScale() {
        // A missing scale means 1, which leaves the size unchanged. A non-numeric value throws
        // NumberFormatException.
        return SceneUtil.isEmpty(scale) ? 1 : Float.parseFloat(scale);
    }

    /** Sets the string value of scale. */
    public void setScale(String scale) {
        this.scale = scale;
    }

    /** Gets the float value of rotate. */
    public float getRotate() {
        // A missing rotate means no rotation.
        return SceneUtil.isEmpty(rotate) ? 0 : Float.parseFloat(rotate);
    }

    /** Sets the string value of rotate. */
    public void setRotate(String rotate) {
        this.rotate = rotate;
    }

    /** Gets the object of text. */
    public EntityText getText() {
        return text;
    }

    /** Sets the object of text. */
    public void setText(EntityText text) {
        this.text = text;
    }

    /** Gets the string value of bitmap. */
    public String getBitmap() {
        return bitmap;
    }

    /** Sets the string value of bitmap. */
    public void setBitmap(String bitmap) {
        this.bitmap = bitmap;
    }
}
