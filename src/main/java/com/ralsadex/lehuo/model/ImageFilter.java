package com.ralsadex.lehuo.model;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A photo filter offered in the editor, with its display name.
 */
public class ImageFilter {

	private GPUImageFilter filter;
	private String name;

	public ImageFilter(GPUImageFilter filter, String name) {
		this.filter = filter;
		this.name = name;
	}

	public GPUImageFilter getFilter() {
		return filter;
	}

	public String getName() {
		return name;
	}
}
