package com.ralsadex.lehuo.storyedit.model;

/**
 * Object of entity_animation type. The editor only carries it through; the H5 player of the
 * preview reads it: name is one of fadeIn, zoomIn, slideInLeft, slideInRight, slideInUp,
 * slideInDown; duration and delay are in seconds.
 */
public class Animation {
    private String name;
    private String duration;
    private String delay;
}
