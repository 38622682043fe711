// Replacement for the link preview library (not served): what a crawl read from a page.
package com.leocardz.link.preview.library;

import java.util.ArrayList;
import java.util.List;

public class SourceContent {
	String finalUrl = "", title = "", description = "";
	final List<String> images = new ArrayList<String>();

	public String getFinalUrl() { return finalUrl; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public List<String> getImages() { return images; }
}
