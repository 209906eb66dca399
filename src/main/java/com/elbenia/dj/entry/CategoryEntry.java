package com.elbenia.dj.entry;

import java.io.Serializable;

/**
 * An album, category or rank list. type 1 is a song category; fenlei carries the parent id or
 * the order sent with the list request.
 */
public class CategoryEntry implements Serializable {
	private String id;
	private int type;
	private String title;
	private String pic;
	private String note;
	private String fenlei;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getFenlei() {
		return fenlei;
	}

	public void setFenlei(String fenlei) {
		this.fenlei = fenlei;
	}
}
