package com.syvolin.goods;

/** A sticker of a goods class; score is its price in points, groupIdRules the groups that may use it. */
public class GoodsStick {
	private int detailId;
	private int id;
	private int classId;
	private String name;
	private int score;
	private String thumbnailUrl;
	private String imgUrl;
	private String groupIdRules;
	private String classPath;

	/**
	 * The URLs, rules and path are filled by setters afterwards and are null until then.
	 */
	public GoodsStick(int detailId, int id, int classId, String name, int score) {
		this.detailId = detailId;
		this.id = id;
		this.classId = classId;
		this.name = name;
		this.score = score;
	}

	public int getClassId() {
		return classId;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public void setGroupIdRules(String groupIdRules) {
		this.groupIdRules = groupIdRules;
	}

	public void setClassPath(String classPath) {
		this.classPath = classPath;
	}
}
