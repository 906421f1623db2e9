package com.ralsadex.lehuo.storyedit.model;

import com.ralsadex.lehuo.storyedit.SceneUtil;

import java.util.List;

/**
 * Object of entity_text type: the text of a type 1 decoration, one drawn line per entry.
 */
public class EntityText {
    /** Default text size in sp when the template gives none. */
    private static final float DEFAULT_SIZE = 16;

    private List<String> content;
    /** "#RRGGBB". */
    private String color;
    /** File name of a font under the unpacked fonts folder; empty means the default typeface. */
    private String font;
    /** Size in sp, as a string. */
    private String size;

    public List<String> getContent() {
        return content;
    }

    public void setContent(List<String> content) {
        this.content = content;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    /** Gets the float value of size. */
    public float getSize() {
        return SceneUtil.isEmpty(size) ? DEFAULT_SIZE : Float.parseFloat(size);
    }

    /** Sets the string value of size. */
    public void setSize(String size) {
        this.size = size;
    }
}
