/*
 * Stand-in for the app's backend (see Server): what the server keeps from what was sent to it
 * (stories, likes, tags made by stories, cloud albums and their contents, user infos, locations,
 * feedback, sticker and caption use counts, TV bindings). Held in memory and written to
 * <stateDir>/state.json after each change; uploaded files live under <stateDir>/stories and
 * <stateDir>/albums. Callers hold the Store's lock.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

	static final class StoryRec {
		int storyId;
		String uid;
		String utype;
		String title;
		/** File name of the cover inside the story's folder ("" when none). */
		String coverFile;
		long createdTime;
		int templateId = -1;
		int musicId;
		int secretFlag = 1;
		List<Integer> tagIds = new ArrayList<Integer>();
		String location;
		/** Page views of the story's page. */
		long views;
		Set<String> likes = new LinkedHashSet<String>();
	}

	/** A tag first named by a saved story (the starting tags are data, see Content). */
	static final class TagRec {
		int tagId;
		String name;
	}

	static final class AlbumRec {
		long albumId;
		String uid;
		String title;
		String description;
		String coverPic = "";
		long createdTime;
	}

	static final class ContentRec {
		long contentId;
		long albumId;
		int contentType;
		/** File names inside the album's folder. */
		String file;
		String coverFile;
		long createdTime;
	}

	static final class UserRec {
		String uid;
		String utype;
		String name;
		String nickname;
		String headPic;
		String unionId;
		long updatedTime;
	}

	static final class LocationRec {
		String uid;
		String utype;
		String deviceToken;
		double longitude;
		double latitude;
		long time;
	}

	static final class FeedbackRec {
		int feedbackId;
		String uid;
		String utype;
		String content;
		String contact;
		String appVersion;
		long time;
	}

	static final class BindingRec {
		String tvId;
		String uid;
		String utype;
		Map<String, String> params = new LinkedHashMap<String, String>();
		long time;
	}

	static final class State {
		int nextStoryId = 1;
		long nextAlbumId = 1;
		long nextContentId = 1;
		int nextFeedbackId = 1;
		int nextTagId = 1000;
		List<StoryRec> stories = new ArrayList<StoryRec>();
		List<TagRec> tags = new ArrayList<TagRec>();
		List<AlbumRec> albums = new ArrayList<AlbumRec>();
		List<ContentRec> contents = new ArrayList<ContentRec>();
		Map<String, UserRec> users = new LinkedHashMap<String, UserRec>();
		Map<String, LocationRec> locations = new LinkedHashMap<String, LocationRec>();
		List<FeedbackRec> feedback = new ArrayList<FeedbackRec>();
		Map<String, Integer> stickerUses = new LinkedHashMap<String, Integer>();
		Map<String, Integer> textClicks = new LinkedHashMap<String, Integer>();
		Map<String, BindingRec> bindings = new LinkedHashMap<String, BindingRec>();
	}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	final File dir;
	final State state;

	Store(File dir) throws IOException {
		this.dir = dir;
		Files.createDirectories(dir.toPath());
		File file = new File(dir, "state.json");
		State loaded = null;
		if (file.isFile()) {
			Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
			try {
				loaded = GSON.fromJson(reader, State.class);
			} finally {
				reader.close();
			}
		}
		state = loaded != null ? loaded : new State();
	}

	File storyDir(int storyId) {
		return new File(dir, "stories/" + storyId);
	}

	File albumDir(long albumId) {
		return new File(dir, "albums/" + albumId);
	}

	void save() {
		File file = new File(dir, "state.json");
		File tmp = new File(dir, "state.json.tmp");
		try {
			Writer writer = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8);
			try {
				GSON.toJson(state, writer);
			} finally {
				writer.close();
			}
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + file, e);
		}
	}

	StoryRec story(int storyId) {
		for (StoryRec s : state.stories) {
			if (s.storyId == storyId) {
				return s;
			}
		}
		return null;
	}

	AlbumRec album(long albumId) {
		for (AlbumRec a : state.albums) {
			if (a.albumId == albumId) {
				return a;
			}
		}
		return null;
	}

	ContentRec content(long contentId) {
		for (ContentRec c : state.contents) {
			if (c.contentId == contentId) {
				return c;
			}
		}
		return null;
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}
}
