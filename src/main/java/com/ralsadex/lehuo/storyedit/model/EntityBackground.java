package com.ralsadex.lehuo.storyedit.model;

/**
 * Object of entity_background type: a solid color, an image (url), or both.
 */
public class EntityBackground extends Entity {
    /** "#RRGGBB" or "#AARRGGBB"; optional. */
    private String color;

    public String getColor() {
        return color;
    }
}
