package com.ralsadex.lehuo.model;

import com.ralsadex.lehuo.storyedit.model.EntityScene;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A story saved unfinished: the template, the page values, the editor caches (one per page) and
 * the template scenes the pages came from. time (ms as a string) is its key in story_draft.
 */
public class StoryDraft {

	private String time;
	private String templateId;
	private ArrayList<EntityScene> entityScenes;
	private LinkedList<StoryEditCache> storyEditCaches;
	private ArrayList<Scenes> templeteScencs;

	public StoryDraft(String time) {
		this.time = time;
	}

	/**
	 * A new draft, stamped with the current time.
	 */
	public StoryDraft(String templateId, ArrayList<EntityScene> entityScenes,
			LinkedList<StoryEditCache> storyEditCaches, ArrayList<Scenes> templeteScencs) {
		this.time = String.valueOf(System.currentTimeMillis());
		this.templateId = templateId;
		this.entityScenes = entityScenes;
		this.storyEditCaches = storyEditCaches;
		this.templeteScencs = templeteScencs;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public ArrayList<EntityScene> getEntityScenes() {
		return entityScenes;
	}

	public void setEntityScenes(ArrayList<EntityScene> entityScenes) {
		this.entityScenes = entityScenes;
	}

	public LinkedList<StoryEditCache> getStoryEditCaches() {
		return storyEditCaches;
	}

	public ArrayList<Scenes> getTempleteScencs() {
		return templeteScencs;
	}

	public void setTempleteScencs(ArrayList<Scenes> templeteScencs) {
		this.templeteScencs = templeteScencs;
	}

	/**
	 * The caches as a JSON array holding each cache's StoryEditCache.toJson() text, in page order.
	 */
	public String getStoryEditCacheJson() {
		JSONArray array = new JSONArray();
		for (StoryEditCache cache : storyEditCaches) {
			array.put(cache.toJson());
		}
		return array.toString();
	}

	/**
	 * Reads back what getStoryEditCacheJson wrote.
	 */
	public void setStoryEditCacheFromJson(String json) {
		storyEditCaches = new LinkedList<StoryEditCache>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0, len = array.length(); i < len; i++) {
				storyEditCaches.add(StoryEditCache.fromJson(array.getString(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
