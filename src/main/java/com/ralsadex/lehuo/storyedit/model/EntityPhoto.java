package com.ralsadex.lehuo.storyedit.model;

/**
 * Object of entity_image type: one photo slot of a scene. The template gives its position and
 * optional masks; the editor fills url and, for drafts, the photo's own transform.
 */
public class EntityPhoto extends Entity {
    /** Alpha mask the photo is cut to; relative ("./m.png") in a template, absolute once loaded. */
    private String mask_cut;
    /** Image drawn over the photo. */
    private String mask_cover;
    /** True once a draft has stored the transform below. */
    private boolean shouldRestore;
    /** Centre of the photo in page pixels. */
    private int translateX, translateY;
    /** Scale and rotation (degrees) applied by the user, without the fit scale. */
    private float scale = 1, rotate;

    public String getMask_cut() {
        return mask_cut;
    }

    public void setMask_cut(String mask_cut) {
        this.mask_cut = mask_cut;
    }

    public String getMask_cover() {
        return mask_cover;
    }

    public void setMask_cover(String mask_cover) {
        this.mask_cover = mask_cover;
    }

    public boolean isShouldRestore() {
        return shouldRestore;
    }

    public void setShouldRestore(boolean shouldRestore) {
        this.shouldRestore = shouldRestore;
    }

    public int getTranslateX() {
        return translateX;
    }

    public void setTranslateX(int translateX) {
        this.translateX = translateX;
    }

    public int getTranslateY() {
        return translateY;
    }

    public void setTranslateY(int translateY) {
        this.translateY = translateY;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getRotate() {
        return rotate;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }
}
