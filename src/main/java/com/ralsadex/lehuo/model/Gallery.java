package com.ralsadex.lehuo.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The local photos and videos: all of them in one list, and the same items grouped by folder
 * (key = folder path, in the order folders were first met; every folder list is non-empty).
 */
public class Gallery {

	private ArrayList<GalleryItem> mAllGallery = new ArrayList<GalleryItem>();
	private Map<String, ArrayList<GalleryItem>> mTreeGallery = new LinkedHashMap<String, ArrayList<GalleryItem>>();

	private static final Comparator<GalleryItem> NEWEST_FIRST = new Comparator<GalleryItem>() {
		@Override
		public int compare(GalleryItem lhs, GalleryItem rhs) {
			if (lhs.getTime() == rhs.getTime()) {
				return 0;
			}
			return lhs.getTime() > rhs.getTime() ? -1 : 1;
		}
	};

	public void add(GalleryItem item) {
		mAllGallery.add(item);
		String parent = new File(item.getPath()).getParent();
		ArrayList<GalleryItem> folder = mTreeGallery.get(parent);
		if (folder == null) {
			folder = new ArrayList<GalleryItem>();
			mTreeGallery.put(parent, folder);
		}
		folder.add(item);
	}

	public void add(Gallery other) {
		for (GalleryItem item : other.mAllGallery) {
			add(item);
		}
	}

	public ArrayList<GalleryItem> getmAllGallery() {
		return mAllGallery;
	}

	public Map<String, ArrayList<GalleryItem>> getmTreeGallery() {
		return mTreeGallery;
	}

	/**
	 * Orders the whole list and every folder list newest first, so items of one day stay
	 * together under their header.
	 */
	public void sort() {
		Collections.sort(mAllGallery, NEWEST_FIRST);
		for (ArrayList<GalleryItem> folder : mTreeGallery.values()) {
			Collections.sort(folder, NEWEST_FIRST);
		}
	}
}
