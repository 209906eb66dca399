package com.elbenia.dj.entry;

import java.io.Serializable;

/**
 * A song as the server lists it, also stored by HistoryDb and DownloadDb. The key is the server's
 * id; duration and current are in ms.
 */
public class SongEntry implements Serializable {
	private String id;
	private String name;
	private String albumId;
	private String smallImage;
	private String largeImage;
	private String singerName;
	private String remote;
	private String remark;
	private long duration;
	private long current;
	private int percent;
	private boolean isDownload;
	private String local;
	private long download_total;
	private long download_current;
	private boolean sel;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public String getSmallImage() {
		return smallImage;
	}

	public void setSmallImage(String smallImage) {
		this.smallImage = smallImage;
	}

	public String getLargeImage() {
		return largeImage;
	}

	public void setLargeImage(String largeImage) {
		this.largeImage = largeImage;
	}

	public String getSingerName() {
		return singerName;
	}

	public void setSingerName(String singerName) {
		this.singerName = singerName;
	}

	public String getRemote() {
		return remote;
	}

	public void setRemote(String remote) {
		this.remote = remote;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getCurrent() {
		return current;
	}

	public void setCurrent(long current) {
		this.current = current;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public boolean isDownload() {
		return isDownload;
	}

	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}

	public long getDownload_total() {
		return download_total;
	}

	public void setDownload_total(long download_total) {
		this.download_total = download_total;
	}

	public long getDownload_current() {
		return download_current;
	}

	public void setDownload_current(long download_current) {
		this.download_current = download_current;
	}

	public boolean isSel() {
		return sel;
	}

	public void setSel(boolean sel) {
		this.sel = sel;
	}
}
