/*
 * Holds the app-wide play queue and the current song in a lazily created singleton. Songs are
 * added without duplicates, judged by equal ids. next and last step through the queue from the
 * current song and wrap around, while random picks any entry. The current song is kept separately,
 * and add, remove and clear do not change it.
 */
package com.elbenia.dj.service;

import com.elbenia.dj.entry.SongEntry;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class PlayerList {
	private List<SongEntry> mList=new ArrayList<SongEntry>();
	private static PlayerList instance;
	private SongEntry mSongEntry;
	private SecureRandom random = new SecureRandom();
	private NinePlayer mNinePlayer;
	public static synchronized PlayerList instance(){
		if(instance==null){
			instance=new PlayerList();
		}
		return instance;
	}
	
	
	public void setCurrentSong(SongEntry entry){
		mSongEntry = entry;
	}
	
	public SongEntry getCurrentSong(){
		return mSongEntry;
	}
	
	/**
	 * Returns null for an empty list. nextInt(size) gives an index from 0 to size-1, so the
	 * current song can be picked again.
	 */
	public synchronized SongEntry random(){
		SongEntry entry =null;
		try {
			if(mList.size()<=0){
				entry =null;
			}else{
				int index=random.nextInt(mList.size());
				entry = mList.get(index);
			}
		} catch (Exception e) {
		}
		return entry;
	}
	
	/**
	 * With no current song, the first entry is returned. Example with [A, B, C]: current C is at
	 * index 2, and 2+1 equals size 3, so the result wraps to A.
	 */
	public synchronized SongEntry next(){
		SongEntry entry=null;
		if(mList.size()<=0){
			entry = null;
		}else{
			if(mSongEntry==null){
				entry=mList.get(0);
			}else{
				int index=findSongPos(mSongEntry);
				index++;
				if(index==mList.size()){
					index=0;
				}
				entry=mList.get(index);
			}
		}
		return entry;
	}
	
	/**
	 * Mirror of next: current A gives index -1, which wraps to size-1, so [A, B, C] returns C.
	 */
	public synchronized SongEntry last(){
		SongEntry entry=null;
		if(mList.size()<=0){
			entry = null;
		}else{
			if(mSongEntry==null){
				entry=mList.get(0);
			}else{
				int index=findSongPos(mSongEntry);
				index--;
				if(index==-1){
					index=mList.size()-1;
				}
				entry=mList.get(index);
			}
		}
		return entry;
	}
	
	public synchronized void addAll(List<SongEntry> list){
		for(int i=0;i<list.size();i++){
			SongEntry song=list.get(i);
			if(!this.findIsExist(song)){
				mList.add(song);
			}
		}
	}
	
	private boolean findIsExist(SongEntry songEntry){
		boolean bFind=false;
		for(int i=0;i<mList.size();i++){
			SongEntry tempEntry=mList.get(i);
			if(tempEntry.getId().equals(songEntry.getId())){
				bFind=true;
				break;
			}
		}
		return bFind;
	}
	
	/**
	 * Returns 0 when no id matches, so next and last then act as if the current song were first.
	 */
	private int findSongPos(SongEntry songEntry){
		int index=0;
		for(int i=0;i<mList.size();i++){
			SongEntry tempEntry=mList.get(i);
			if(tempEntry.getId().equals(songEntry.getId())){
				index=i;
				break;
			}
		}
		return index;
	}	
	
	public synchronized void addSong(SongEntry song){
		if(!this.findIsExist(song)){
			mList.add(song);
		}
	}
	
	/**
	 * Returns the live internal list, so callers can change the queue outside these locks.
	 */
	public synchronized List<SongEntry> getPlayList(){
		return mList;
	}

	/**
	 * Removal uses List.remove, which matches by equals rather than the id check used when adding.
	 */
	public synchronized List<SongEntry> remove(SongEntry song){
		mList.remove(song);
		return mList;
	}
	
	public synchronized void clear(){
		mList.clear();
	}
}
