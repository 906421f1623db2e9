package com.ralsadex.lehuo.model;

import java.io.Serializable;

/**
 * Reply of "likestory" / "unlikestory". Only success or failure of the call matters, so it
 * carries no fields.
 */
public class StoryLikeBean implements Serializable {

	private static final long serialVersionUID = 1L;
}
