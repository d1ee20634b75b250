/*
 * Checks that the WebView first loads the bundled index.html and that the page is given the
 * package name, OS version and build as JavaScript globals.
 */
package com.ixsatro.wordtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void loadsThePageAndGivesItTheDevice() {
		for (String url : Page.loaded) System.out.println("WebView was given: " + url);
		assertEquals("file:///android_asset/www/index.html", Page.loaded.get(0));
		assertTrue(Page.loaded.contains("javascript:var deviceBundle = 'com.ixsatro.wordtag';"));
		assertTrue(Page.loaded.contains("javascript:var osVersion = '15';"));
		assertTrue(Page.loaded.contains("javascript:var build = '1.0';"));
	}
}
