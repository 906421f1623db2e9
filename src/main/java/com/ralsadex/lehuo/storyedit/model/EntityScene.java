package com.ralsadex.lehuo.storyedit.model;

import com.ralsadex.lehuo.storyedit.SceneUtil;

import java.util.List;

/**
 * Object of entity_scene type.
 */
public class EntityScene {

    /** id of this scene. */
    private String id;
    /** Radio of this scene. */
    private String radio;
    /** Object of entity_background. */
    private EntityBackground background;
    /** Photo objects. */
    private List<EntityPhoto> image;
    /** Decoration objects.
     * The image like object has any position and size.
     */
    private List<EntityDecoration> decoration;

    /** The folder where this scene is stored. */
    private String baseFolder;

    /** Gets the id of this scene. */
    public String getId() {
        return id;
    }

    /** Sets the id of this scene. */
    public void setId(String id) {
        this.id = id;
    }

    /** Gets the radio of this scene. */
    public float getRadio() {
        // An unset radio falls back to 1.5. A non-numeric value throws NumberFormatException.
        return SceneUtil.isEmpty(radio) ? 1.5f : Float.parseFloat(radio);
    }

    /** Sets the radio of this scene. */
    public void setRadio(String radio) {
        this.radio = radio;
    }

    /** Gets the object of entity_background of this scene. */
    public EntityBackground getBackground() {
        return background;
    }

    /** Sets the object of entity_background of this scene. */
    public void setBackground(EntityBackground background) {
        this.background = background;
    }

    /** Gets the array of the object of entity_image. */
    public List<EntityPhoto> getImage() {
        // Returns the stored list itself, not a copy, so changes to it change the scene. It stays
        // null until setImage assigns one.
        return image;
    }

    /** Sets the array of the object of entity_image. */
    public void setImage(List<EntityPhoto> image) {
        this.image = image;
    }

    /** Gets the array of the object of entity_decoration. */
    public List<EntityDecoration> getDecoration() {
        // Same as getImage: this is the live list, and it is null until setDecoration assigns one.
        return decoration;
    }

    /** Sets the array of the object of entity_decoration. */
    public void setDecoration(List<EntityDecoration> decoration) {
        this.decoration = decoration;
    }
    /**
     * Gets the folder where this scene is stored.
     */
    public String getBaseFolder() {
        return baseFolder;
    }

    /**
     * Sets the folder where this scene is stored.
     */
    public void setBaseFolder(String baseFolder) {
        this.baseFolder = baseFolder;
    }
}
