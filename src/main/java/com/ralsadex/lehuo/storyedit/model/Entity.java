package com.ralsadex.lehuo.storyedit.model;

/**
 * Object of the entity type.
 */
public class Entity {
    /** Relative url address of this entity. */
    protected String url;
    /** Position of this entity to the scene. */
    protected EntityPosition position;
    /** Animation used by this entity. */
    protected Animation animation;
    /** Tag information, used to mark temporary information; not serialized. */
    protected transient Object tag;

    /**
     * Added by user: true;
     * config: false
     */
    protected boolean userAdded;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public EntityPosition getPosition() {
        return position;
    }

    /**
     * The position is held by reference, and the EntityDecoration copy constructor shares it, so
     * changing its fields through one entity also moves every copy made from it.
     */
    public void setPosition(EntityPosition position) {
        this.position = position;
    }

    public Animation getAnimation() {
        return animation;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isUserAdded() {
        return userAdded;
    }

    public void setUserAdded(boolean userAdded) {
        this.userAdded = userAdded;
    }
}
