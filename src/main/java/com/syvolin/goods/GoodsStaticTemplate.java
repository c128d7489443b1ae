/*
 * Holds one template, built with its ids, name and score and then filled in through setters; only
 * classId has a getter here, so the other fields are written but never read back in this class.
 */
package com.syvolin.goods;

/** A static template of a goods class: a preview picture, the real file and its size. */
public class GoodsStaticTemplate {
	private int detailId;
	private int id;
	private int classId;
	private String name;
	private int score;
	private String previewUrl;
	private String realUrl;
	private String groupIdRules;
	private String classPath;
	private int size;

	/**
	 * Until the setters run, previewUrl, realUrl, groupIdRules and classPath stay null and size
	 * stays 0.
	 */
	public GoodsStaticTemplate(int detailId, int id, int classId, String name, int score) {
		this.detailId = detailId;
		this.id = id;
		this.classId = classId;
		this.name = name;
		this.score = score;
	}

	public int getClassId() {
		return classId;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public void setRealUrl(String realUrl) {
		this.realUrl = realUrl;
	}

	public void setGroupIdRules(String groupIdRules) {
		this.groupIdRules = groupIdRules;
	}

	public void setClassPath(String classPath) {
		this.classPath = classPath;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
