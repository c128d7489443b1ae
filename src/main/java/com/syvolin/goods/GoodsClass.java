package com.syvolin.goods;

/** A goods class (sticker or template class) as the class lists give it; number counts its items. */
public class GoodsClass {
	private int id;
	private int parentId;
	private String name;
	private String imgUrl;
	private String thumbnailUrl;
	private int number;

	/**
	 * number is not taken here; it stays 0 until setNumber is called.
	 */
	public GoodsClass(int id, int parentId, String name, String imgUrl, String thumbnailUrl) {
		this.id = id;
		this.parentId = parentId;
		this.name = name;
		this.imgUrl = imgUrl;
		this.thumbnailUrl = thumbnailUrl;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getParentId() {
		return parentId;
	}
}
