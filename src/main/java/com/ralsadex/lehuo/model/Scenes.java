package com.ralsadex.lehuo.model;

import java.io.Serializable;

/**
 * One scene (page layout) of a template. scenesId is "<templateId>/<folder>"; absolutePath is the
 * unpacked scene folder holding data.json and cover.jpg; rootPath is the template folder; iconUrl
 * is the preview picture (a URL from the server or the local cover.jpg).
 */
public class Scenes implements Serializable {

	private static final long serialVersionUID = 1L;

	private int templateId;
	private String scenesId;
	private String absolutePath;
	private String iconUrl;
	private String rootPath;

	public Scenes(int templateId, String scenesId, String absolutePath, String iconUrl,
			String rootPath) {
		this.templateId = templateId;
		this.scenesId = scenesId;
		this.absolutePath = absolutePath;
		this.iconUrl = iconUrl;
		this.rootPath = rootPath;
	}

	public int getTemplateId() {
		return templateId;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	public String getScenesId() {
		return scenesId;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	/**
	 * The scene's page description, read into an EntityScene.
	 */
	public String getJsonFile() {
		return absolutePath + "/data.json";
	}

	/**
	 * The scene's local cover picture.
	 */
	public String getCoverFile() {
		return absolutePath + "/cover.jpg";
	}
}
