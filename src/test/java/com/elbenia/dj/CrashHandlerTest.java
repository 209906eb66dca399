/*
 * Checks that the handler installed by the application's onCreate writes an exception no one
 * catches on any thread to crash.log in the external ElbeniaDJ folder, with the thread's name
 * before the trace.
 */
package com.elbenia.dj;

import static org.junit.Assert.assertTrue;

import com.elbenia.dj.utils.Utils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class CrashHandlerTest extends AppTestCase {

	@Test
	public void anUncaughtExceptionIsKeptInTheCrashLog() throws Exception {
		// A new process starts with no handler before the app's own.
		Thread.setDefaultUncaughtExceptionHandler(null);
		app.onCreate();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("歌单读取失败");
		}, "worker");
		worker.start();
		// The default handler runs on the dying worker, so join makes its write finish before the
		// file is read.
		worker.join();
		String log = new String(Files.readAllBytes(new File(Utils.getExternDir("ElbeniaDJ"), "crash.log").toPath()), "UTF-8");
		// Pins the layout: a space and the thread name, a newline, then the exception class and
		// its message.
		assertTrue(log, log.contains(" worker\njava.lang.IllegalStateException: 歌单读取失败"));
	}
}
