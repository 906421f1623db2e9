package com.ralsadex.lehuo.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Media type of a file judged by its extension.
 */
public class MediaFile {

	private static final Set<String> VIDEO_EXTENSIONS = new HashSet<String>(Arrays.asList(
			"mp4", "m4v", "3gp", "3gpp", "3g2", "3gpp2", "mkv", "webm", "ts", "avi", "mov",
			"wmv", "asf", "flv", "mpg", "mpeg", "rm", "rmvb"));

	/** pathOrName may be a full path or a bare file name. */
	public static boolean isVideoFileType(String pathOrName) {
		int dot = pathOrName.lastIndexOf('.');
		if (dot < 0) {
			return false;
		}
		String ext = pathOrName.substring(dot + 1).toLowerCase(Locale.US);
		return VIDEO_EXTENSIONS.contains(ext);
	}
}
