/*
 * Checks the video tab. Its grid fills with six cells, and a failed load-more retries page 2.
 * Tapping the third video opens the web screen, which shows the video's name as its title and
 * loads its media address.
 */
package com.elbenia.dj.frament;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.elbenia.dj.AppTestCase;
import com.elbenia.dj.R;
import com.elbenia.dj.activity.MainActivity;
import com.elbenia.dj.activity.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class VideoTest extends AppTestCase {

	@Test
	public void aTappedVideoPlaysInWebActivity() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ChildCFrament videos = (ChildCFrament) SongListTest.page(main, "视频");
		waitFor(() -> videos.mGridView.getChildCount() == 6);
		assertEquals("夜色霓虹MV", ((TextView) videos.mGridView.getChildAt(2).findViewById(R.id.content)).getText());
		SongListTest.failedLoadMoreAsksForTheSamePage(main, videos.mGridView);

		// Position 2 and child 2 both point at the third cell, the one whose title was checked.
		videos.mGridView.performItemClick(videos.mGridView.getChildAt(2), 2, 2);
		// The intent the grid started is handed to a new WebActivity to check what that screen
		// shows.
		WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("夜色霓虹MV", ((TextView) web.findViewById(R.id.title)).getText());
		assertEquals("http://media.music.example/video/3.mp4", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
