/*
 * Stand-in for the app's backend (see Server): the template list ("alltemplates") built from the
 * template zips the server holds: the app's bundled ones (src/main/assets/templete/<id>.zip) and
 * the server's own (<data>/templates/<id>.zip, which win over a bundled zip of the same id), each
 * with a descriptor <data>/templates/<id>.json beside:
 *   {tempId, name, typeName, templateTypeId, serialNo, modifiedTime, icon, isNew}
 * (missing fields: name = id, typeName "其他", templateTypeId = id, modifiedTime = the zip's time).
 * imageCount is the number of photo slots ("image" entries) in the scenes' data.json, the scenes
 * being the zip's top folders whose names do not start with "start". The icon a descriptor
 * names (.../templates/icons/<file>) is served as the first scene's cover.jpg.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class Templates {

	static final class Template {
		String tempId;
		String name;
		String typeName;
		long templateTypeId;
		int serialNo;
		long modifiedTime;
		String icon;
		int isNew;
		int imageCount;
		File zip;
		/** Scene folder names, in order. */
		List<String> scenes = new ArrayList<String>();
	}

	private final File dataDir;
	private final File assetsDir;

	Templates(File dataDir, File assetsDir) {
		this.dataDir = dataDir;
		this.assetsDir = assetsDir;
	}

	/** The zip of a template id, or null. */
	File zip(String id) {
		if (!id.matches("\\d+")) {
			return null;
		}
		File own = new File(dataDir, "templates/" + id + ".zip");
		if (own.isFile()) {
			return own;
		}
		File bundled = new File(assetsDir, "templete/" + id + ".zip");
		return bundled.isFile() ? bundled : null;
	}

	/**
	 * The art of a template icon that the icon folder lacks: the first scene cover of the template
	 * whose descriptor names that icon. Null when no template does.
	 */
	Template iconOwner(String fileName) throws IOException {
		for (Template t : all()) {
			if (t.icon != null && !t.scenes.isEmpty() && t.icon.endsWith("/templates/icons/" + fileName)) {
				return t;
			}
		}
		return null;
	}

	/** Every template, ordered by serialNo then id. */
	List<Template> all() throws IOException {
		TreeSet<String> ids = new TreeSet<String>(new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Long.compare(Long.parseLong(a), Long.parseLong(b));
			}
		});
		collectIds(new File(assetsDir, "templete"), ids);
		collectIds(new File(dataDir, "templates"), ids);
		List<Template> list = new ArrayList<Template>();
		for (String id : ids) {
			list.add(read(id, zip(id)));
		}
		Collections.sort(list, new Comparator<Template>() {
			@Override
			public int compare(Template a, Template b) {
				if (a.serialNo != b.serialNo) {
					return a.serialNo < b.serialNo ? -1 : 1;
				}
				return Long.compare(Long.parseLong(a.tempId), Long.parseLong(b.tempId));
			}
		});
		return list;
	}

	/** The categories in the order of their first template. */
	Map<String, List<Template>> byCategory() throws IOException {
		Map<String, List<Template>> map = new LinkedHashMap<String, List<Template>>();
		for (Template t : all()) {
			List<Template> l = map.get(t.typeName);
			if (l == null) {
				l = new ArrayList<Template>();
				map.put(t.typeName, l);
			}
			l.add(t);
		}
		return map;
	}

	private static void collectIds(File dir, TreeSet<String> ids) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String n = f.getName();
			if (f.isFile() && n.endsWith(".zip") && n.substring(0, n.length() - 4).matches("\\d+")) {
				ids.add(n.substring(0, n.length() - 4));
			}
		}
	}

	private Template read(String id, File zip) throws IOException {
		Template t = new Template();
		t.tempId = id;
		t.zip = zip;
		t.name = id;
		t.typeName = "其他";
		t.templateTypeId = Long.parseLong(id);
		t.serialNo = Integer.MAX_VALUE;
		t.modifiedTime = zip.lastModified();
		File descriptor = new File(dataDir, "templates/" + id + ".json");
		if (descriptor.isFile()) {
			JsonObject d = Content.parse(descriptor).getAsJsonObject();
			t.name = str(d, "name", t.name);
			t.typeName = str(d, "typeName", t.typeName);
			if (has(d, "templateTypeId")) {
				t.templateTypeId = d.get("templateTypeId").getAsLong();
			}
			if (has(d, "serialNo")) {
				t.serialNo = d.get("serialNo").getAsInt();
			}
			if (has(d, "modifiedTime")) {
				t.modifiedTime = d.get("modifiedTime").getAsLong();
			}
			if (has(d, "isNew")) {
				t.isNew = d.get("isNew").getAsInt();
			}
			t.icon = str(d, "icon", null);
		}
		scanZip(t);
		return t;
	}

	/** Finds the scene folders and adds up their photo slots. */
	private static void scanZip(Template t) throws IOException {
		ZipFile zf = new ZipFile(t.zip);
		try {
			TreeSet<String> scenes = new TreeSet<String>(new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					boolean na = a.matches("\\d+");
					boolean nb = b.matches("\\d+");
					if (na && nb) {
						return Long.compare(Long.parseLong(a), Long.parseLong(b));
					}
					return na != nb ? (na ? -1 : 1) : a.compareTo(b);
				}
			});
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				int slash = name.indexOf('/');
				if (slash > 0) {
					String top = name.substring(0, slash);
					if (!top.startsWith("start") && !top.startsWith("__MACOSX")) {
						scenes.add(top);
					}
				}
			}
			int count = 0;
			for (String scene : scenes) {
				ZipEntry data = zf.getEntry(scene + "/data.json");
				if (data == null) {
					continue;
				}
				Reader r = new InputStreamReader(zf.getInputStream(data), StandardCharsets.UTF_8);
				try {
					JsonElement root = JsonParser.parseReader(r);
					if (root.isJsonObject() && root.getAsJsonObject().get("image") instanceof JsonArray) {
						count += root.getAsJsonObject().getAsJsonArray("image").size();
					}
				} catch (RuntimeException e) {
					// an unreadable data.json has no photo slots
				} finally {
					r.close();
				}
			}
			t.scenes.addAll(scenes);
			t.imageCount = count;
		} finally {
			zf.close();
		}
	}

	private static boolean has(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull();
	}

	private static String str(JsonObject o, String key, String def) {
		return has(o, key) ? o.get(key).getAsString() : def;
	}
}
