/*
 * StoryEditCache holds the state of a story being edited (images with a GPU filter number, texts
 * and render decorations) and converts it to and from one JSON string. toJson stores images and
 * texts as Gson-encoded strings inside the object, while decorations become a real JSON array of
 * each decoration's value. fromJson reverses this and rebuilds each RenderDecoration from an
 * EntityDecoration using the application instance.
 */
package com.ralsadex.lehuo.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.storyedit.RenderDecoration;
import com.ralsadex.lehuo.storyedit.model.EntityDecoration;
import com.ralsadex.lehuo.storyedit.model.EntityText;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryEditCache {
	public ArrayList<ImageCache> images = new ArrayList<ImageCache>();
	public ArrayList<EntityText> texts = new ArrayList<EntityText>();
	public ArrayList<RenderDecoration> renderDecorations = new ArrayList<RenderDecoration>();

    public static class ImageCache{
		public String image;
		public int gpuFilter;

		public ImageCache(){}

		public ImageCache(String image, int gpuFilter){
			this.image = image;
			this.gpuFilter = gpuFilter;
		}

		public ImageCache(String image){
			this.image = image;
		}
	}

	public String toJson(){
		// Complex map keys are serialized as arrays instead of through toString.
		Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
		String imageJson = gson.toJson(images);
		String textJson = gson.toJson(texts);
		JSONArray jsonArray = new JSONArray();
		for (RenderDecoration renderDecoration : renderDecorations){
			try {
				// A decoration whose Gson output is not a JSON object is logged and left out.
				JSONObject object = new JSONObject(gson.toJson(renderDecoration.getValue()));
				jsonArray.put(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		JSONObject object = new JSONObject();
		try {
			// Images and texts are stored as strings holding JSON, which is why fromJson reads
			// them with optString.
			object.put("images", imageJson);
			object.put("texts", textJson);
			object.put("renderDecorations", jsonArray);
		} catch (JSONException e) {

		}

		return object.toString();
	}

	public static StoryEditCache fromJson(String json){
		StoryEditCache cache = new StoryEditCache();
		Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
		try {
			// Input that is not a JSON object throws here and returns the new cache with its empty
			// lists.
			JSONObject object = new JSONObject(json);
			String imageJson = object.optString("images");
			String textJson = object.optString("texts");
			JSONArray jsonArray = object.optJSONArray("renderDecorations");

			cache.images = gson.fromJson(imageJson,
					new TypeToken<ArrayList<ImageCache>>(){}.getType());

			cache.texts = gson.fromJson(textJson,
					new TypeToken<ArrayList<EntityText>>(){}.getType());

			cache.renderDecorations = new ArrayList<>();
			for (int i = 0, len = jsonArray.length(); i < len; i++){
				JSONObject item = jsonArray.optJSONObject(i);

				// Each entry is read back as an EntityDecoration and wrapped in a new
				// RenderDecoration.
				EntityDecoration entityDecoration = gson.fromJson(item.toString(), EntityDecoration.class);
				cache.renderDecorations.add(new RenderDecoration(ApplicationImp.getInstance(), entityDecoration));

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}


		return cache;
	}
}
