package com.elbenia.dj.entry;

/**
 * A search word stored by HistoryDb: type 0 is a server suggestion, 1 a typed search.
 */
public class SearchKey {
	private int id;
	private String name;
	private int type;
	private long createTime;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
