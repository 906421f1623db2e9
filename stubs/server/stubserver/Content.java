/*
 * Stand-in for the app's backend (see Server): the starting content, read from the data folder
 * (default stubs/data) on each request, so an edited file shows at once:
 *   music.json      {"types":[{id,name}], "music":[{musicId,musicTypeId,name,author,file}]}, files in music/
 *   stickers.json   {"types":[{id,name}], "stickers":[{id,type,file}]}, files in stickers/
 *   tags.json       [{tagId,name,description,image,icon,viewCount}], images in tags/
 *   wenan.json      [{type,channel,title,content,link,image}] share texts, images in share/
 *   texts.json      [{textId,templateTypeId,text}] caption suggestions (templateTypeId 0: any template)
 *   places.json     [{title,snippet,latitude,longitude,cityName}] (other keys are not read)
 *   update/update.json  {version,name,description,upgradeType,createdTime,file}
 *   act/act.json    {icon,page} the red-packet activity, files in act/
 *   h5/frame.json   {file,createdTime} a newer H5 frame zip in h5/ (optional)
 * A file name that is not already an http URL is served from the data folder and answered as a
 * URL on the content host.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Content {

	static final class MusicType {
		int id;
		String name;
	}

	static final class MusicItem {
		int musicId;
		int musicTypeId;
		String name;
		String author;
		String file;
	}

	static final class MusicData {
		List<MusicType> types = new ArrayList<MusicType>();
		List<MusicItem> music = new ArrayList<MusicItem>();
	}

	static final class StickerType {
		int id;
		String name;
	}

	static final class StickerItem {
		int id;
		int type;
		String file;
	}

	static final class StickerData {
		List<StickerType> types = new ArrayList<StickerType>();
		List<StickerItem> stickers = new ArrayList<StickerItem>();
	}

	static final class TagItem {
		int tagId;
		String name;
		String description;
		String image;
		String icon;
		long viewCount;
	}

	static final class ShareText {
		String type;
		String channel;
		String title;
		String content;
		String link;
		String image;
	}

	static final class TextItem {
		String textId;
		int templateTypeId;
		String text;
	}

	static final class Place {
		String title;
		String snippet;
		double latitude;
		double longitude;
		String cityName;
	}

	static final class UpdatePackage {
		int version;
		String name;
		String description;
		int upgradeType;
		long createdTime;
		String file;
	}

	static final class Act {
		String icon;
		String page;
	}

	static final class Frame {
		String file;
		long createdTime;
	}

	private static final Gson GSON = new Gson();

	final File dataDir;

	Content(File dataDir) {
		this.dataDir = dataDir;
	}

	MusicData music() throws IOException {
		MusicData d = read("music.json", MusicData.class);
		return d != null ? d : new MusicData();
	}

	StickerData stickers() throws IOException {
		StickerData d = read("stickers.json", StickerData.class);
		return d != null ? d : new StickerData();
	}

	List<TagItem> tags() throws IOException {
		return list("tags.json", new TypeToken<List<TagItem>>() {
		}.getType());
	}

	List<ShareText> shareTexts() throws IOException {
		return list("wenan.json", new TypeToken<List<ShareText>>() {
		}.getType());
	}

	List<TextItem> texts() throws IOException {
		return list("texts.json", new TypeToken<List<TextItem>>() {
		}.getType());
	}

	List<Place> places() throws IOException {
		return list("places.json", new TypeToken<List<Place>>() {
		}.getType());
	}

	/** The package of update/update.json, or null when there is none or its file is not there. */
	UpdatePackage newestUpdate() throws IOException {
		UpdatePackage p = read("update/update.json", UpdatePackage.class);
		if (p == null || p.file == null || !new File(dataDir, "update/" + p.file).isFile()) {
			return null;
		}
		return p;
	}

	Act act() throws IOException {
		return read("act/act.json", Act.class);
	}

	Frame frame() throws IOException {
		Frame f = read("h5/frame.json", Frame.class);
		if (f == null || f.file == null || !new File(dataDir, "h5/" + f.file).isFile()) {
			return null;
		}
		return f;
	}

	private <T> List<T> list(String name, Type type) throws IOException {
		File f = new File(dataDir, name);
		if (!f.isFile()) {
			return Collections.emptyList();
		}
		Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8);
		try {
			List<T> l = GSON.fromJson(r, type);
			return l != null ? l : Collections.<T>emptyList();
		} finally {
			r.close();
		}
	}

	private <T> T read(String name, Class<T> type) throws IOException {
		File f = new File(dataDir, name);
		if (!f.isFile()) {
			return null;
		}
		Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8);
		try {
			return GSON.fromJson(r, type);
		} finally {
			r.close();
		}
	}

	static JsonElement parse(File f) throws IOException {
		Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8);
		try {
			return JsonParser.parseReader(r);
		} finally {
			r.close();
		}
	}
}
