/*
 * Stand-in for the app's backend (see Server): the web page of a saved story (the "url" of a
 * story item, shown by the app's story viewer). It draws each page of the story's "scenes" JSON
 * (start page, then the scenes): background, photo slots (with their masks) and decorations at
 * their percent positions. "./<templateId>/<folder>/<file>" paths point into the template's zip,
 * bare file names to the pictures uploaded in the story's piczip.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

final class StoryPage {

	private final Api api;
	private final Store.StoryRec story;
	private final String nickname;
	private final List<String> tags;
	private final JsonArray pages;
	private final StringBuilder html = new StringBuilder();

	StoryPage(Api api, Store.StoryRec story, String nickname, List<String> tags, JsonArray pages) {
		this.api = api;
		this.story = story;
		this.nickname = nickname;
		this.tags = tags;
		this.pages = pages;
	}

	String render() {
		String title = story.title == null || story.title.isEmpty() ? "Story " + story.storyId : story.title;
		html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">")
				.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
				.append("<title>").append(esc(title)).append("</title>\n<style>")
				.append("body{margin:0;font-family:sans-serif;background:#222;color:#eee}")
				.append("header{padding:12px;max-width:480px;margin:auto}h1{font-size:20px;margin:0 0 6px}")
				.append(".meta{font-size:13px;color:#aaa}")
				.append(".page{position:relative;max-width:480px;margin:0 auto 12px;overflow:hidden;background:#000}")
				.append(".page:before{content:'';display:block;padding-top:162%}")
				.append(".page>div,.page>img{position:absolute}")
				.append(".fill{left:0;top:0;width:100%;height:100%;object-fit:cover}")
				.append(".photo img{position:absolute;left:0;top:0;width:100%;height:100%;object-fit:cover}")
				.append(".text{white-space:pre;line-height:1.2}")
				.append("</style></head>\n<body data-story-id=\"").append(story.storyId).append("\">\n<header><h1>")
				.append(esc(title)).append("</h1><div class=\"meta\">");
		if (!nickname.isEmpty()) {
			html.append(esc(nickname)).append(" · ");
		}
		html.append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(story.createdTime)))
				.append(" · ♥ ").append(story.likes.size());
		for (String tag : tags) {
			html.append(" · #").append(esc(tag));
		}
		html.append("</div></header>\n");
		int n = 0;
		for (JsonElement page : pages) {
			if (page.isJsonObject()) {
				page(page.getAsJsonObject(), n++);
			}
		}
		if (n == 0) {
			String cover = api.coverUrl(story);
			if (!cover.isEmpty()) {
				html.append("<div class=\"page\"><img class=\"fill\" src=\"").append(esc(cover)).append("\"></div>\n");
			}
		}
		html.append("</body></html>\n");
		return html.toString();
	}

	private void page(JsonObject page, int index) {
		html.append("<div class=\"page\" id=\"page-").append(index).append("\"");
		JsonObject bg = obj(page, "background");
		if (bg != null && !str(bg, "color").isEmpty()) {
			html.append(" style=\"background-color:").append(esc(str(bg, "color"))).append("\"");
		}
		html.append(">");
		if (bg != null) {
			String url = resolve(str(bg, "url"));
			if (url != null) {
				JsonObject pos = obj(bg, "position");
				html.append("<img ").append(pos == null ? "class=\"fill\"" : "style=\"" + box(pos) + "\"")
						.append(" src=\"").append(esc(url)).append("\">");
			}
		}
		JsonArray images = arr(page, "image");
		if (images != null) {
			for (JsonElement e : images) {
				if (!e.isJsonObject()) {
					continue;
				}
				JsonObject img = e.getAsJsonObject();
				String url = resolve(str(img, "url"));
				String cut = resolve(str(img, "mask_cut"));
				String cover = resolve(str(img, "mask_cover"));
				html.append("<div class=\"photo\" style=\"").append(box(obj(img, "position")));
				if (cut != null) {
					html.append(";-webkit-mask-image:url('").append(esc(cut)).append("');mask-image:url('")
							.append(esc(cut)).append("');-webkit-mask-size:100% 100%;mask-size:100% 100%");
				}
				html.append("\">");
				if (url != null) {
					html.append("<img src=\"").append(esc(url)).append("\">");
				}
				if (cover != null) {
					html.append("<img src=\"").append(esc(cover)).append("\">");
				}
				html.append("</div>");
			}
		}
		JsonArray decorations = arr(page, "decoration");
		if (decorations != null) {
			for (JsonElement e : decorations) {
				if (e.isJsonObject()) {
					decoration(e.getAsJsonObject());
				}
			}
		}
		html.append("</div>\n");
	}

	private void decoration(JsonObject d) {
		String transform = "";
		String rotate = str(d, "rotate");
		String scale = str(d, "scale");
		if (!rotate.isEmpty() && !rotate.equals("0")) {
			transform += "rotate(" + num(rotate) + "deg) ";
		}
		if (!scale.isEmpty() && !scale.equals("1")) {
			transform += "scale(" + num(scale) + ")";
		}
		String style = box(obj(d, "position")) + (transform.isEmpty() ? "" : ";transform:" + transform.trim());
		JsonObject text = obj(d, "text");
		String url = resolve(str(d, "url"));
		if ("1".equals(str(d, "type")) && text != null && url == null) {
			String size = str(text, "size");
			html.append("<div class=\"text\" style=\"").append(style).append(";color:")
					.append(esc(str(text, "color"))).append(";font-size:").append(size.isEmpty() ? "16" : num(size))
					.append("px\">");
			JsonArray lines = arr(text, "content");
			if (lines != null) {
				boolean first = true;
				for (JsonElement line : lines) {
					if (!first) {
						html.append('\n');
					}
					html.append(esc(line.isJsonPrimitive() ? line.getAsString() : ""));
					first = false;
				}
			}
			html.append("</div>");
		} else if (url != null) {
			html.append("<img style=\"").append(style).append("\" src=\"").append(esc(url)).append("\">");
		}
	}

	/** The URL of a path in the story JSON, or null when there is nothing to show. */
	private String resolve(String path) {
		if (path == null || path.isEmpty()) {
			return null;
		}
		if (path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		if (path.startsWith("./")) {
			String rel = path.substring(2);
			int slash = rel.indexOf('/');
			if (slash > 0 && rel.substring(0, slash).matches("\\d+") && api.hasTemplate(rel.substring(0, slash))) {
				return api.templateFileUrl(rel.substring(0, slash), rel.substring(slash + 1));
			}
		}
		String name = Api.baseName(path);
		if (!name.isEmpty() && new File(api.store.storyDir(story.storyId), name).isFile()) {
			return api.storyFileUrl(story.storyId, name);
		}
		return null;
	}

	/** left/top/width/height in percent from a position {x,y,w,h}. */
	private static String box(JsonObject pos) {
		if (pos == null) {
			return "left:0;top:0";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("left:").append(num(str(pos, "x"))).append("%;top:").append(num(str(pos, "y"))).append('%');
		if (!str(pos, "w").isEmpty()) {
			sb.append(";width:").append(num(str(pos, "w"))).append('%');
		}
		if (!str(pos, "h").isEmpty()) {
			sb.append(";height:").append(num(str(pos, "h"))).append('%');
		}
		return sb.toString();
	}

	private static String num(String s) {
		try {
			return String.valueOf(Double.parseDouble(s.trim()));
		} catch (RuntimeException e) {
			return "0";
		}
	}

	private static JsonObject obj(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	private static JsonArray arr(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
