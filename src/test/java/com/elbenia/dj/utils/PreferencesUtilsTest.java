/*
 * Pins formatLongTime, which turns milliseconds into mm:ss, and isNull, which reads a JSON field
 * as text.
 */
package com.elbenia.dj.utils;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class PreferencesUtilsTest {

	@Test
	public void formatLongTimeAndIsNull() throws Exception {
		assertEquals("00:00", PreferencesUtils.formatLongTime(0));
		// Seconds are cut, not rounded, so 59999 ms gives 00:59; minutes go past 59, so 90 minutes
		// gives 90:00.
		assertEquals("00:59", PreferencesUtils.formatLongTime(59999));
		assertEquals("01:30", PreferencesUtils.formatLongTime(90000));
		assertEquals("90:00", PreferencesUtils.formatLongTime(90 * 60000));

		JSONObject json = new JSONObject("{\"status\":200,\"name\":\"歌\",\"gone\":null,\"data\":{\"version\":\"2\"}}");
		assertEquals("200", PreferencesUtils.isNull(json, "status"));
		assertEquals("歌", PreferencesUtils.isNull(json, "name"));
		// A JSON null and a missing key both give an empty string, and a nested object comes back
		// as JSON text.
		assertEquals("", PreferencesUtils.isNull(json, "gone"));
		assertEquals("", PreferencesUtils.isNull(json, "missing"));
		assertEquals("2", new JSONObject(PreferencesUtils.isNull(json, "data")).getString("version"));
	}
}
