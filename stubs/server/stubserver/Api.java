/*
 * Stand-in for the app's backend (see Server): the endpoints under /api/. Each answer's "data"
 * has the shape of the model the app's callback asks for (com.ralsadex.lehuo.model.*, JSON keys
 * = the models' field names). Errors: 401 a missing or bad parameter, 1002 no user (uid empty),
 * 1003 no such story/album/content/tag/user, 404 no such endpoint (HTTP 404 too).
 * Paged lists echo pageSize and pageNo, give totalCount and totalPage (>= 1) and always a list.
 * Parameters are raw (see Req), except those of the place search, which are URL-encoded.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class Api {

	static final class ApiError extends Exception {
		private static final long serialVersionUID = 1L;

		final int code;
		final int httpStatus;

		ApiError(int code, String msg) {
			this(code, msg, 200);
		}

		ApiError(int code, String msg, int httpStatus) {
			super(msg);
			this.code = code;
			this.httpStatus = httpStatus;
		}
	}

	static final int BAD_PARAM = 401;
	static final int NO_USER = 1002;
	static final int NOT_FOUND = 1003;

	final Store store;
	final Content content;
	final Templates templates;
	final String base;
	private final File bundledFrame;

	Api(Store store, Content content, Templates templates, String base, File bundledFrame) {
		this.store = store;
		this.content = content;
		this.templates = templates;
		this.base = base;
		this.bundledFrame = bundledFrame;
	}

	Object call(String name, Req r) throws ApiError, IOException {
		synchronized (store) {
			switch (name) {
				// stories
				case "savestory": return saveStory(r);
				case "storylist": return storyList(r);
				case "hotstorylist": return hotStoryList(r);
				case "tagstorylist": return tagStoryList(r);
				case "deletestorys": return deleteStories(r);
				case "likestory": return like(r, true);
				case "unlikestory": return like(r, false);
				case "storylikecount": return likeCount(r);
				case "hottaglist": return hotTags();
				// templates, H5 frame, captions
				case "alltemplates": return allTemplates();
				case "h5frame": return h5Frame();
				case "templatetextlist": return textList(r);
				case "clicktext": return clickText(r);
				// music, stickers
				case "musictypes": return musicTypes();
				case "musiclist": return musicList(r);
				case "stickertypes": return stickerTypes();
				case "stickersbytype": return stickersByType(r);
				case "stickeruse": return stickerUse(r);
				// cloud albums
				case "albumlist": return albumList(r);
				case "savealbum": return saveAlbum(r);
				case "deletealbum": return deleteAlbums(r);
				case "albumcontent": return albumContent(r);
				case "addalbumcontent": return addAlbumContent(r);
				case "deletealbumcontent": return deleteAlbumContent(r);
				case "setalbumcover": return setAlbumCover(r);
				// the rest
				case "getwenan": return shareTexts();
				case "redpacketact": return redPacketAct();
				case "havenewversion": return newVersion(r);
				case "feedback": return feedback(r);
				case "upuserinfo": return upUserInfo(r);
				case "getuserinfo": return getUserInfo(r);
				case "uplocation": return upLocation(r);
				case "boundtv": return boundTv(r);
				case "poisearch": return poiSearch(r);
				default:
					throw new ApiError(404, "no such endpoint: " + name, 404);
			}
		}
	}

	// ---------------------------------------------------------------- stories

	private Object saveStory(Req r) throws ApiError, IOException {
		String uid = requireUid(r);
		Req.Part zip = r.files.get("piczip");
		if (zip == null) {
			throw new ApiError(BAD_PARAM, "piczip is missing");
		}
		String scenes = value(r, "scenes");
		JsonArray pages;
		try {
			JsonElement parsed = JsonParser.parseString(scenes == null ? "" : scenes);
			if (!parsed.isJsonArray()) {
				throw new ApiError(BAD_PARAM, "scenes is not a JSON array");
			}
			pages = parsed.getAsJsonArray();
		} catch (RuntimeException e) {
			throw new ApiError(BAD_PARAM, "scenes is not JSON");
		}
		Store.StoryRec s = new Store.StoryRec();
		s.storyId = store.state.nextStoryId;
		File dir = store.storyDir(s.storyId);
		Store.deleteTree(dir);
		Files.createDirectories(dir.toPath());
		if (!unzipFlat(zip.data, dir)) {
			Store.deleteTree(dir);
			throw new ApiError(BAD_PARAM, "piczip is not a zip");
		}
		Files.write(new File(dir, "scenes.json").toPath(), pages.toString().getBytes(StandardCharsets.UTF_8));
		store.state.nextStoryId++;
		s.uid = uid;
		s.utype = value(r, "utype");
		s.title = value(r, "title") == null ? "" : value(r, "title");
		s.templateId = intOr(value(r, "templateId"), -1);
		s.musicId = intOr(value(r, "musicId"), 0);
		s.secretFlag = intOr(value(r, "secretFlag"), 1);
		s.location = value(r, "location");
		s.createdTime = System.currentTimeMillis();
		s.coverFile = coverOf(dir, baseName(value(r, "coverPic")));
		for (String tag : tagNames(value(r, "tags"))) {
			int id = tagId(tag);
			if (!s.tagIds.contains(id)) {
				s.tagIds.add(id);
			}
		}
		store.state.stories.add(s);
		store.save();
		return storyItem(s);
	}

	private Object storyList(Req r) throws ApiError, IOException {
		String uid = value(r, "uid");
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (Store.StoryRec s : newestFirst()) {
			if (uid != null && uid.equals(s.uid)) {
				items.add(storyItem(s));
			}
		}
		return page(items, r, 10);
	}

	private Object hotStoryList(Req r) throws ApiError, IOException {
		List<Store.StoryRec> stories = new ArrayList<Store.StoryRec>();
		for (Store.StoryRec s : newestFirst()) {
			if (s.secretFlag != 0) {
				stories.add(s);
			}
		}
		Collections.sort(stories, new Comparator<Store.StoryRec>() {
			@Override
			public int compare(Store.StoryRec a, Store.StoryRec b) {
				return Integer.compare(b.likes.size(), a.likes.size());
			}
		});
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (Store.StoryRec s : stories) {
			items.add(storyItem(s));
		}
		return page(items, r, 15);
	}

	private Object tagStoryList(Req r) throws ApiError, IOException {
		int tagId = intParam(r, "tagId", null);
		if (tagName(tagId) == null) {
			throw new ApiError(NOT_FOUND, "no tag " + tagId);
		}
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (Store.StoryRec s : newestFirst()) {
			if (s.secretFlag != 0 && s.tagIds.contains(tagId)) {
				Map<String, Object> item = storyItem(s);
				item.put("tagId", tagId); // the tag asked for
				items.add(item);
			}
		}
		return page(items, r, 15);
	}

	private Object deleteStories(Req r) throws ApiError {
		String uid = requireUid(r);
		List<Integer> ids = intList(r, "storyIds");
		List<Integer> deleted = new ArrayList<Integer>();
		for (int id : ids) {
			Store.StoryRec s = store.story(id);
			if (s != null && uid.equals(s.uid)) {
				store.state.stories.remove(s);
				Store.deleteTree(store.storyDir(id));
				deleted.add(id);
			}
		}
		if (deleted.isEmpty()) {
			throw new ApiError(NOT_FOUND, "no story of yours among " + ids);
		}
		store.save();
		return map("storyIds", deleted);
	}

	private Object like(Req r, boolean like) throws ApiError {
		String uid = requireUid(r);
		Store.StoryRec s = storyParam(r);
		boolean changed = like ? s.likes.add(uid) : s.likes.remove(uid);
		if (changed) {
			store.save();
		}
		return map("storyId", s.storyId, "likeCount", s.likes.size(), "isLike", s.likes.contains(uid) ? 1 : 0);
	}

	private Object likeCount(Req r) throws ApiError {
		Store.StoryRec s = storyParam(r);
		String uid = value(r, "uid");
		List<Map<String, Object>> likers = new ArrayList<Map<String, Object>>();
		for (String liker : s.likes) {
			Store.UserRec u = store.state.users.get(liker);
			likers.add(map("uid", liker, "nickname", u == null ? "" : nz(u.nickname),
					"headPic", u == null ? "" : nz(u.headPic)));
		}
		return map("storyId", s.storyId, "likeCount", s.likes.size(),
				"isLike", uid != null && s.likes.contains(uid) ? 1 : 0, "list", likers);
	}

	private Object hotTags() throws IOException {
		List<Map<String, Object>> tags = new ArrayList<Map<String, Object>>();
		for (Content.TagItem t : content.tags()) {
			tags.add(tagItem(t.tagId, t.name, t.description, t.image, t.icon, t.viewCount));
		}
		for (Store.TagRec t : store.state.tags) {
			tags.add(tagItem(t.tagId, t.name, "", null, null, 0));
		}
		Collections.sort(tags, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				int c = Integer.compare((Integer) b.get("storyCount"), (Integer) a.get("storyCount"));
				if (c == 0) {
					c = Long.compare((Long) b.get("viewCount"), (Long) a.get("viewCount"));
				}
				return c != 0 ? c : Integer.compare((Integer) a.get("tagId"), (Integer) b.get("tagId"));
			}
		});
		return tags;
	}

	private Map<String, Object> tagItem(int tagId, String name, String description, String image, String icon,
			long viewCount) {
		int count = 0;
		long views = viewCount;
		String newestCover = "";
		for (Store.StoryRec s : newestFirst()) {
			if (s.tagIds.contains(tagId) && s.secretFlag != 0) {
				if (count == 0) {
					newestCover = coverUrl(s);
				}
				count++;
				views += s.views;
			}
		}
		return map("tagId", tagId, "name", name, "description", nz(description),
				"image", image == null || image.isEmpty() ? newestCover : fileUrl("tags", image),
				"icon", icon == null || icon.isEmpty() ? newestCover : fileUrl("tags", icon),
				"storyCount", count, "viewCount", views);
	}

	/** The HTML page of a story (null when there is none); counts a view. */
	String storyPage(int storyId) throws IOException {
		synchronized (store) {
			Store.StoryRec s = store.story(storyId);
			if (s == null) {
				return null;
			}
			s.views++;
			store.save();
			File scenesFile = new File(store.storyDir(storyId), "scenes.json");
			JsonArray pages = scenesFile.isFile()
					? JsonParser.parseString(new String(Files.readAllBytes(scenesFile.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()
					: new JsonArray();
			Store.UserRec u = store.state.users.get(s.uid);
			List<String> tags = new ArrayList<String>();
			for (int id : s.tagIds) {
				tags.add(tagName(id));
			}
			return new StoryPage(this, s, u == null ? "" : nz(u.nickname), tags, pages).render();
		}
	}

	private Map<String, Object> storyItem(Store.StoryRec s) {
		Store.UserRec u = store.state.users.get(s.uid);
		return map("storyId", s.storyId, "title", s.title, "coverPic", coverUrl(s), "createdTime", s.createdTime,
				"nickname", u == null ? "" : nz(u.nickname), "uid", s.uid, "url", base + "/story/" + s.storyId,
				"templateId", s.templateId, "tagId", s.tagIds.isEmpty() ? 0 : s.tagIds.get(0),
				"secretFlag", s.secretFlag, "musicId", s.musicId, "likeCount", s.likes.size());
	}

	String coverUrl(Store.StoryRec s) {
		return s.coverFile == null || s.coverFile.isEmpty() ? "" : storyFileUrl(s.storyId, s.coverFile);
	}

	String storyFileUrl(int storyId, String file) {
		return base + "/story/" + storyId + "/" + seg(file);
	}

	private List<Store.StoryRec> newestFirst() {
		List<Store.StoryRec> l = new ArrayList<Store.StoryRec>(store.state.stories);
		Collections.sort(l, new Comparator<Store.StoryRec>() {
			@Override
			public int compare(Store.StoryRec a, Store.StoryRec b) {
				int c = Long.compare(b.createdTime, a.createdTime);
				return c != 0 ? c : Integer.compare(b.storyId, a.storyId);
			}
		});
		return l;
	}

	private Store.StoryRec storyParam(Req r) throws ApiError {
		int id = intParam(r, "storyId", null);
		Store.StoryRec s = store.story(id);
		if (s == null) {
			throw new ApiError(NOT_FOUND, "no story " + id);
		}
		return s;
	}

	/** The tag names of the "tags" field, a JSON array of names ("" when the story has none). */
	private static List<String> tagNames(String raw) {
		List<String> names = new ArrayList<String>();
		if (raw == null || raw.isEmpty()) {
			return names;
		}
		for (JsonElement n : JsonParser.parseString(raw).getAsJsonArray()) {
			if (!n.getAsString().trim().isEmpty()) {
				names.add(n.getAsString().trim());
			}
		}
		return names;
	}

	/** The id of a tag name; a name not known yet becomes a new tag. */
	private int tagId(String name) throws IOException {
		for (Content.TagItem t : content.tags()) {
			if (name.equals(t.name)) {
				return t.tagId;
			}
		}
		for (Store.TagRec t : store.state.tags) {
			if (name.equals(t.name)) {
				return t.tagId;
			}
		}
		int max = store.state.nextTagId;
		for (Content.TagItem t : content.tags()) {
			max = Math.max(max, t.tagId + 1);
		}
		Store.TagRec t = new Store.TagRec();
		t.tagId = max;
		t.name = name;
		store.state.nextTagId = max + 1;
		store.state.tags.add(t);
		return t.tagId;
	}

	String tagName(int tagId) throws IOException {
		for (Content.TagItem t : content.tags()) {
			if (t.tagId == tagId) {
				return t.name;
			}
		}
		for (Store.TagRec t : store.state.tags) {
			if (t.tagId == tagId) {
				return t.name;
			}
		}
		return null;
	}

	/** Unpacks a zip's files (without folders) into dir; false when it is no zip. */
	private static boolean unzipFlat(byte[] data, File dir) throws IOException {
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data));
		int files = 0;
		try {
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				String name = baseName(e.getName());
				if (e.isDirectory() || name.isEmpty() || name.startsWith(".") || name.equals("scenes.json")) {
					continue;
				}
				Files.write(new File(dir, name).toPath(), Req.readAll(new NonClosing(in)));
				files++;
			}
		} catch (IOException e) {
			return false;
		} finally {
			in.close();
		}
		return files > 0 || data.length == 22; // 22 bytes: an empty zip
	}

	/** The cover's file name in dir: the one asked for, else the first picture, else "". */
	private static String coverOf(File dir, String asked) {
		if (!asked.isEmpty() && new File(dir, asked).isFile()) {
			return asked;
		}
		String[] names = dir.list();
		if (names != null) {
			Arrays.sort(names);
			for (String n : names) {
				String l = n.toLowerCase(Locale.ROOT);
				if (l.endsWith(".jpg") || l.endsWith(".jpeg") || l.endsWith(".png")) {
					return n;
				}
			}
		}
		return "";
	}

	// ---------------------------------------------------------------- templates, H5, captions

	private Object allTemplates() throws IOException {
		List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>();
		int serial = 0;
		for (Map.Entry<String, List<Templates.Template>> c : templates.byCategory().entrySet()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Templates.Template t : c.getValue()) {
				serial++;
				List<Map<String, Object>> scenes = new ArrayList<Map<String, Object>>();
				for (String dir : t.scenes) {
					scenes.add(map("templateId", Integer.parseInt(t.tempId), "scenesId", t.tempId + "/" + dir,
							"absolutePath", "", "iconUrl", templateFileUrl(t.tempId, dir + "/cover.jpg"),
							"rootPath", ""));
				}
				String icon = t.icon;
				if (icon == null || icon.isEmpty()) {
					icon = t.scenes.isEmpty() ? "" : templateFileUrl(t.tempId, t.scenes.get(0) + "/cover.jpg");
				}
				list.add(map("tempId", t.tempId, "name", t.name, "icon", icon,
						"url", base + "/templates/" + t.tempId + ".zip",
						"serialNo", t.serialNo == Integer.MAX_VALUE ? serial : t.serialNo,
						"imageCount", t.imageCount, "templateTypeId", t.templateTypeId,
						"modifiedTime", t.modifiedTime, "isNew", t.isNew, "sceneList", scenes));
			}
			categories.add(map("typeName", c.getKey(), "tempList", list));
		}
		return categories;
	}

	String templateFileUrl(String tempId, String entry) {
		StringBuilder sb = new StringBuilder(base).append("/templates/").append(tempId);
		for (String part : entry.split("/")) {
			sb.append('/').append(seg(part));
		}
		return sb.toString();
	}

	boolean hasTemplate(String tempId) {
		return templates.zip(tempId) != null;
	}

	private Object h5Frame() throws IOException {
		Content.Frame f = content.frame();
		if (f != null) {
			return map("createdTime", f.createdTime, "url", base + "/h5/" + seg(f.file));
		}
		return map("createdTime", Server.BUNDLED_FRAME_TIME, "url", base + "/h5/" + bundledFrame.getName());
	}

	private Object textList(Req r) throws ApiError, IOException {
		int typeId = intParam(r, "templateTypeId", null);
		List<Content.TextItem> texts = new ArrayList<Content.TextItem>();
		for (Content.TextItem t : content.texts()) {
			if (t.templateTypeId == 0 || t.templateTypeId == typeId) {
				texts.add(t);
			}
		}
		Collections.sort(texts, new Comparator<Content.TextItem>() {
			@Override
			public int compare(Content.TextItem a, Content.TextItem b) {
				return Integer.compare(clicks(b.textId), clicks(a.textId));
			}
		});
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (Content.TextItem t : texts) {
			items.add(map("textId", t.textId, "text", t.text, "templateTypeId", t.templateTypeId,
					"clickCount", clicks(t.textId)));
		}
		return page(items, r, 10);
	}

	private int clicks(String textId) {
		Integer n = store.state.textClicks.get(textId);
		return n == null ? 0 : n;
	}

	private Object clickText(Req r) throws ApiError, IOException {
		String id = required(r, "textId");
		for (Content.TextItem t : content.texts()) {
			if (id.equals(t.textId)) {
				store.state.textClicks.put(id, clicks(id) + 1);
				store.save();
				return map("textId", id, "clickCount", clicks(id));
			}
		}
		throw new ApiError(NOT_FOUND, "no text " + id);
	}

	// ---------------------------------------------------------------- music, stickers

	private Object musicTypes() throws IOException {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Content.MusicType t : content.music().types) {
			l.add(map("id", t.id, "name", t.name));
		}
		// The app lists the tracks it has downloaded under type -101 itself (FragmentMusic).
		l.add(map("id", -101, "name", "本地"));
		return l;
	}

	private Object musicList(Req r) throws ApiError, IOException {
		int type = intParam(r, "musicTypeId", null);
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Content.MusicItem m : content.music().music) {
			if (m.musicTypeId == type) {
				l.add(map("musicId", m.musicId, "name", m.name, "author", m.author, "url", fileUrl("music", m.file)));
			}
		}
		return page(l, r, 10);
	}

	private Object stickerTypes() throws IOException {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Content.StickerType t : content.stickers().types) {
			l.add(map("id", t.id, "name", t.name));
		}
		return l;
	}

	private Object stickersByType(Req r) throws ApiError, IOException {
		int type = intParam(r, "typeId", null);
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Content.StickerItem s : content.stickers().stickers) {
			if (s.type == type) {
				l.add(map("id", s.id, "type", s.type, "url", fileUrl("stickers", s.file)));
			}
		}
		return page(l, r, 24);
	}

	private Object stickerUse(Req r) throws ApiError, IOException {
		int id = intParam(r, "stickerId", null);
		for (Content.StickerItem s : content.stickers().stickers) {
			if (s.id == id) {
				Integer n = store.state.stickerUses.get(String.valueOf(id));
				int uses = (n == null ? 0 : n) + 1;
				store.state.stickerUses.put(String.valueOf(id), uses);
				store.save();
				return map("stickerId", id, "useCount", uses);
			}
		}
		throw new ApiError(NOT_FOUND, "no sticker " + id);
	}

	// ---------------------------------------------------------------- cloud albums

	private Object albumList(Req r) throws ApiError {
		String uid = requireUid(r);
		List<Store.AlbumRec> albums = new ArrayList<Store.AlbumRec>();
		for (Store.AlbumRec a : store.state.albums) {
			if (uid.equals(a.uid)) {
				albums.add(a);
			}
		}
		Collections.sort(albums, new Comparator<Store.AlbumRec>() {
			@Override
			public int compare(Store.AlbumRec a, Store.AlbumRec b) {
				int c = Long.compare(b.createdTime, a.createdTime);
				return c != 0 ? c : Long.compare(b.albumId, a.albumId);
			}
		});
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (Store.AlbumRec a : albums) {
			items.add(albumItem(a));
		}
		return page(items, r, 20);
	}

	private Object saveAlbum(Req r) throws ApiError {
		String uid = requireUid(r);
		Store.AlbumRec a;
		if (value(r, "albumId") != null) {
			a = ownAlbum(r, uid);
		} else {
			a = new Store.AlbumRec();
			a.albumId = store.state.nextAlbumId++;
			a.uid = uid;
			a.title = "";
			a.description = "";
			a.createdTime = System.currentTimeMillis();
			store.state.albums.add(a);
		}
		if (value(r, "title") != null) {
			a.title = value(r, "title");
		}
		if (value(r, "description") != null) {
			a.description = value(r, "description");
		}
		store.save();
		return albumItem(a);
	}

	private Object deleteAlbums(Req r) throws ApiError {
		String uid = requireUid(r);
		List<Long> deleted = new ArrayList<Long>();
		for (long id : longList(r, "albumIds")) {
			Store.AlbumRec a = store.album(id);
			if (a != null && uid.equals(a.uid)) {
				store.state.albums.remove(a);
				for (Store.ContentRec c : new ArrayList<Store.ContentRec>(store.state.contents)) {
					if (c.albumId == id) {
						store.state.contents.remove(c);
					}
				}
				Store.deleteTree(store.albumDir(id));
				deleted.add(id);
			}
		}
		if (deleted.isEmpty()) {
			throw new ApiError(NOT_FOUND, "no album of yours among " + value(r, "albumIds"));
		}
		store.save();
		return map("albumIds", deleted);
	}

	private Object albumContent(Req r) throws ApiError {
		Store.AlbumRec a = ownAlbum(r, requireUid(r));
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		List<Store.ContentRec> contents = contentsOf(a.albumId);
		Collections.reverse(contents);
		for (Store.ContentRec c : contents) {
			items.add(contentItem(c));
		}
		return page(items, r, 21);
	}

	private Object addAlbumContent(Req r) throws ApiError, IOException {
		Store.AlbumRec a = ownAlbum(r, requireUid(r));
		Req.Part file = r.files.get("file");
		if (file == null) {
			throw new ApiError(BAD_PARAM, "file is missing");
		}
		Store.ContentRec c = new Store.ContentRec();
		c.contentId = store.state.nextContentId++;
		c.albumId = a.albumId;
		c.contentType = intOr(value(r, "contentType"), isVideo(file.fileName) ? 2 : 1);
		if (c.contentType != 1 && c.contentType != 2) {
			throw new ApiError(BAD_PARAM, "contentType is 1 (image) or 2 (video)");
		}
		File dir = store.albumDir(a.albumId);
		Files.createDirectories(dir.toPath());
		c.file = c.contentId + "-" + safeName(file.fileName, "file");
		Files.write(new File(dir, c.file).toPath(), file.data);
		Req.Part cover = r.files.get("coverFile");
		if (cover != null) {
			c.coverFile = c.contentId + "-cover-" + safeName(cover.fileName, "cover.jpg");
			Files.write(new File(dir, c.coverFile).toPath(), cover.data);
		}
		c.createdTime = System.currentTimeMillis();
		store.state.contents.add(c);
		Map<String, Object> item = contentItem(c);
		if (!((String) item.get("coverPic")).isEmpty()) {
			a.coverPic = (String) item.get("coverPic");
		}
		store.save();
		return item;
	}

	private Object deleteAlbumContent(Req r) throws ApiError {
		Store.AlbumRec a = ownAlbum(r, requireUid(r));
		List<Long> deleted = new ArrayList<Long>();
		Set<String> covers = new LinkedHashSet<String>();
		for (long id : longList(r, "contentIds")) {
			Store.ContentRec c = store.content(id);
			if (c != null && c.albumId == a.albumId) {
				covers.add((String) contentItem(c).get("coverPic"));
				store.state.contents.remove(c);
				new File(store.albumDir(a.albumId), c.file).delete();
				if (c.coverFile != null) {
					new File(store.albumDir(a.albumId), c.coverFile).delete();
				}
				deleted.add(id);
			}
		}
		if (deleted.isEmpty()) {
			throw new ApiError(NOT_FOUND, "no content of album " + a.albumId + " among " + value(r, "contentIds"));
		}
		if (covers.contains(a.coverPic)) {
			// the cover went with its content: the newest remaining picture takes its place
			a.coverPic = "";
			List<Store.ContentRec> left = contentsOf(a.albumId);
			for (int i = left.size() - 1; i >= 0 && a.coverPic.isEmpty(); i--) {
				a.coverPic = (String) contentItem(left.get(i)).get("coverPic");
			}
		}
		store.save();
		return map("albumId", a.albumId, "contentIds", deleted, "coverPic", a.coverPic);
	}

	private Object setAlbumCover(Req r) throws ApiError {
		Store.AlbumRec a = ownAlbum(r, requireUid(r));
		long id = intParam(r, "contentId", null);
		Store.ContentRec c = store.content(id);
		if (c == null || c.albumId != a.albumId) {
			throw new ApiError(NOT_FOUND, "no content " + id + " in album " + a.albumId);
		}
		a.coverPic = (String) contentItem(c).get("coverPic");
		store.save();
		return albumItem(a);
	}

	private Store.AlbumRec ownAlbum(Req r, String uid) throws ApiError {
		long id = intParam(r, "albumId", null);
		Store.AlbumRec a = store.album(id);
		if (a == null || !uid.equals(a.uid)) {
			throw new ApiError(NOT_FOUND, "no album " + id);
		}
		return a;
	}

	private List<Store.ContentRec> contentsOf(long albumId) {
		List<Store.ContentRec> l = new ArrayList<Store.ContentRec>();
		for (Store.ContentRec c : store.state.contents) {
			if (c.albumId == albumId) {
				l.add(c);
			}
		}
		return l;
	}

	private Map<String, Object> albumItem(Store.AlbumRec a) {
		return map("albumId", a.albumId, "title", a.title, "description", a.description, "coverPic", a.coverPic,
				"createdTime", a.createdTime, "contentCount", contentsOf(a.albumId).size());
	}

	private Map<String, Object> contentItem(Store.ContentRec c) {
		String url = base + "/albums/" + c.albumId + "/" + seg(c.file);
		String cover = c.coverFile != null ? base + "/albums/" + c.albumId + "/" + seg(c.coverFile)
				: c.contentType == 1 ? url : "";
		return map("contentId", c.contentId, "albumId", c.albumId, "contentType", c.contentType,
				"coverPic", cover, "url", url, "createdTime", c.createdTime);
	}

	private static boolean isVideo(String name) {
		String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
		return n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".mov") || n.endsWith(".avi")
				|| n.endsWith(".mkv") || n.endsWith(".webm");
	}

	// ---------------------------------------------------------------- the rest

	private Object shareTexts() throws IOException {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Content.ShareText t : content.shareTexts()) {
			l.add(map("type", t.type, "channel", t.channel, "title", t.title, "content", t.content,
					"link", t.link, "image", t.image == null || t.image.isEmpty() ? "" : fileUrl("share", t.image)));
		}
		return l;
	}

	private Object redPacketAct() throws IOException {
		Content.Act act = content.act();
		if (act == null || act.page == null) {
			return null;
		}
		return map("icon", act.icon == null ? "" : fileUrl("act", act.icon), "url", fileUrl("act", act.page));
	}

	private Object newVersion(Req r) throws ApiError, IOException {
		int version = intParam(r, "version", null);
		Content.UpdatePackage p = content.newestUpdate();
		if (p == null || p.version <= version) {
			return map("haveNew", 0);
		}
		return map("haveNew", 1, "newVersion", map("version", p.version, "name", p.name,
				"description", p.description, "upgradeType", p.upgradeType, "createdTime", p.createdTime,
				"url", fileUrl("update", p.file)));
	}

	private Object feedback(Req r) throws ApiError {
		String text = value(r, "content");
		if (text == null || text.trim().isEmpty()) {
			throw new ApiError(BAD_PARAM, "content is empty");
		}
		Store.FeedbackRec f = new Store.FeedbackRec();
		f.feedbackId = store.state.nextFeedbackId++;
		f.uid = value(r, "uid");
		f.utype = value(r, "utype");
		f.content = text;
		f.contact = value(r, "contact");
		f.appVersion = value(r, "appVersion");
		f.time = System.currentTimeMillis();
		store.state.feedback.add(f);
		store.save();
		// the app reads data as a String
		return String.valueOf(f.feedbackId);
	}

	private Object upUserInfo(Req r) throws ApiError {
		String uid = requireUid(r);
		Store.UserRec u = store.state.users.get(uid);
		if (u == null) {
			u = new Store.UserRec();
			u.uid = uid;
			store.state.users.put(uid, u);
		}
		if (value(r, "utype") != null) u.utype = value(r, "utype");
		if (value(r, "name") != null) u.name = value(r, "name");
		if (value(r, "nickname") != null) u.nickname = value(r, "nickname");
		if (value(r, "headPic") != null) u.headPic = value(r, "headPic");
		if (value(r, "unionId") != null) u.unionId = value(r, "unionId");
		u.updatedTime = System.currentTimeMillis();
		store.save();
		return userItem(u);
	}

	private Object getUserInfo(Req r) throws ApiError {
		String uid = requireUid(r);
		Store.UserRec u = store.state.users.get(uid);
		if (u == null) {
			throw new ApiError(NOT_FOUND, "no user " + uid);
		}
		return userItem(u);
	}

	private static Map<String, Object> userItem(Store.UserRec u) {
		return map("uid", u.uid, "utype", u.utype, "name", nz(u.name), "nickname", nz(u.nickname),
				"headpic", nz(u.headPic), "unionId", nz(u.unionId));
	}

	private Object upLocation(Req r) throws ApiError {
		String uid = requireUid(r);
		Store.LocationRec l = new Store.LocationRec();
		l.uid = uid;
		l.utype = value(r, "utype");
		l.deviceToken = value(r, "deviceToken");
		l.longitude = doubleParam(r.get("longitude"), "longitude");
		l.latitude = doubleParam(r.get("latitude"), "latitude");
		l.time = System.currentTimeMillis();
		store.state.locations.put(uid, l);
		store.save();
		return map("uid", uid, "longitude", l.longitude, "latitude", l.latitude, "time", l.time);
	}

	/**
	 * The binding of a TV to the user, asked through HTTPManager.getBoundTV by the URL of the
	 * TV's QR code: http://api-host.example/api/boundtv?tvId=<id>[&more=...].
	 */
	private Object boundTv(Req r) throws ApiError {
		String uid = requireUid(r);
		String tvId = required(r, "tvId");
		Store.BindingRec b = new Store.BindingRec();
		b.tvId = tvId;
		b.uid = uid;
		b.utype = value(r, "utype");
		for (Map.Entry<String, String> p : r.params.entrySet()) {
			if (!p.getKey().equals("uid") && !p.getKey().equals("utype") && !p.getKey().equals("tvId")) {
				b.params.put(p.getKey(), p.getValue());
			}
		}
		b.time = System.currentTimeMillis();
		store.state.bindings.put(tvId, b);
		store.save();
		return map("tvId", tvId, "uid", uid, "boundTime", b.time);
	}

	/**
	 * The place search of the AMap stand-in: the places.json places of the city (by name; "" for
	 * any) within radius metres of latitude/longitude, nearest first, paged (pageNo counts from 0,
	 * as the AMap query's page number does).
	 */
	private Object poiSearch(Req r) throws ApiError, IOException {
		String city = nz(r.decoded("city")).trim();
		double lat = doubleParam(r.decoded("latitude"), "latitude");
		double lng = doubleParam(r.decoded("longitude"), "longitude");
		double radius = doubleParam(r.decoded("radius"), "radius");
		int pageNo = Math.max(0, intOr(r.decoded("pageNo"), 0));
		int pageSize = Math.max(1, intOr(r.decoded("pageSize"), 20));
		final Map<Content.Place, Double> distance = new LinkedHashMap<Content.Place, Double>();
		for (Content.Place p : content.places()) {
			String placeCity = nz(p.cityName);
			if (!city.isEmpty() && !placeCity.contains(city) && !(city.contains(placeCity) && !placeCity.isEmpty())) {
				continue;
			}
			double d = metres(lat, lng, p.latitude, p.longitude);
			if (d <= radius) {
				distance.put(p, d);
			}
		}
		List<Content.Place> found = new ArrayList<Content.Place>(distance.keySet());
		Collections.sort(found, new Comparator<Content.Place>() {
			@Override
			public int compare(Content.Place a, Content.Place b) {
				return Double.compare(distance.get(a), distance.get(b));
			}
		});
		List<Map<String, Object>> pois = new ArrayList<Map<String, Object>>();
		for (int i = pageNo * pageSize; i < found.size() && i < (pageNo + 1) * pageSize; i++) {
			Content.Place p = found.get(i);
			pois.add(map("title", p.title, "snippet", nz(p.snippet), "latitude", p.latitude,
					"longitude", p.longitude));
		}
		return map("pois", pois);
	}

	private static double metres(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	// ---------------------------------------------------------------- helpers

	/** A parameter; the app sends "null" for a preference it does not have, taken as absent. */
	static String value(Req r, String key) {
		String v = r.get(key);
		return v == null || v.equals("null") ? null : v;
	}

	private static String requireUid(Req r) throws ApiError {
		String uid = value(r, "uid");
		if (uid == null || uid.isEmpty()) {
			throw new ApiError(NO_USER, "not logged in");
		}
		return uid;
	}

	private static String required(Req r, String key) throws ApiError {
		String v = value(r, key);
		if (v == null || v.isEmpty()) {
			throw new ApiError(BAD_PARAM, key + " is missing");
		}
		return v;
	}

	/** An int parameter; def null = required. */
	private static int intParam(Req r, String key, Integer def) throws ApiError {
		String v = value(r, key);
		if (v == null || v.isEmpty()) {
			if (def == null) {
				throw new ApiError(BAD_PARAM, key + " is missing");
			}
			return def;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new ApiError(BAD_PARAM, key + " is not a number: " + v);
		}
	}

	private static int intOr(String v, int def) {
		try {
			return v == null ? def : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static double doubleParam(String v, String key) throws ApiError {
		try {
			return Double.parseDouble(v.trim());
		} catch (RuntimeException e) {
			throw new ApiError(BAD_PARAM, key + " is not a number: " + v);
		}
	}

	private static List<Integer> intList(Req r, String key) throws ApiError {
		List<Integer> l = new ArrayList<Integer>();
		for (long v : longList(r, key)) {
			l.add((int) v);
		}
		return l;
	}

	private static List<Long> longList(Req r, String key) throws ApiError {
		String v = required(r, key);
		List<Long> l = new ArrayList<Long>();
		for (String part : v.split(",")) {
			if (part.trim().isEmpty()) {
				continue;
			}
			try {
				l.add(Long.parseLong(part.trim()));
			} catch (NumberFormatException e) {
				throw new ApiError(BAD_PARAM, key + " is not a list of numbers: " + v);
			}
		}
		return l;
	}

	private static Map<String, Object> page(List<?> all, Req r, int defaultSize) throws ApiError {
		int pageSize = intParam(r, "pageSize", defaultSize);
		int pageNo = intParam(r, "pageNo", 1);
		if (pageSize < 1) {
			pageSize = defaultSize;
		}
		if (pageNo < 1) {
			pageNo = 1;
		}
		int from = Math.min(all.size(), (pageNo - 1) * pageSize);
		int to = Math.min(all.size(), from + pageSize);
		return map("totalCount", all.size(), "totalPage", Math.max(1, (all.size() + pageSize - 1) / pageSize),
				"pageSize", pageSize, "pageNo", pageNo, "list", new ArrayList<Object>(all.subList(from, to)));
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/** A data-folder file as a URL on the content host (an http URL stays as it is). */
	String fileUrl(String dir, String name) {
		if (name == null || name.isEmpty()) {
			return "";
		}
		if (name.startsWith("http://") || name.startsWith("https://")) {
			return name;
		}
		StringBuilder sb = new StringBuilder(base).append('/').append(dir);
		for (String part : name.split("/")) {
			sb.append('/').append(seg(part));
		}
		return sb.toString();
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}

	static String baseName(String path) {
		if (path == null) {
			return "";
		}
		String p = path.replace('\\', '/');
		return p.substring(p.lastIndexOf('/') + 1);
	}

	private static String safeName(String name, String def) {
		String n = baseName(name).replaceAll("[^A-Za-z0-9._-]", "_");
		return n.isEmpty() || n.startsWith(".") ? def : n;
	}

	/** Percent-encodes one path segment (UTF-8). */
	static String seg(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '.' || c == '-'
					|| c == '_' || c == '~') {
				sb.append((char) c);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
			}
		}
		return sb.toString();
	}

	/** Lets Req.readAll read one zip entry without closing the zip stream. */
	private static final class NonClosing extends java.io.FilterInputStream {
		NonClosing(java.io.InputStream in) {
			super(in);
		}

		@Override
		public void close() {
		}
	}
}
