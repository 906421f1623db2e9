package com.ralsadex.lehuo.model;

/**
 * Reply of "likestory" / "unlikestory". Only success or failure of the call matters, so it
 * carries no fields.
 */
public class StoryLikeBean {
}
