/*
 * Builds a thumbnail address from a video id and extracts the id from the three address forms the
 * app handles.
 */
package com.rensavia.rensavia.utils;

import android.net.Uri;

public class YouTubeUrls {

	/**
	 * @param videoId YouTube影片編號
	 **/
	public static String thumbnailUrl(String videoId) {
		return String.format("http://img.youtube.com/vi/%s/sddefault.jpg", videoId);
	}

	/**
	 * @return 擷取YouTube影片網址中的影片編號
	 **/
	public static String videoIdFromUrl(String videoSrc) {
		String videoId = "";
		try {
			// The embed form is tested before the general host check because embed addresses also
			// contain the host but carry no "v" parameter. Embed and short-link addresses yield
			// the text after their last "/", and a general address yields its "v" query value,
			// which is null when absent. Any other input, or an exception, returns the initial
			// videoId unchanged.
			if (videoSrc.contains("youtube.com/embed/")) {
				videoId = videoSrc.substring(videoSrc.lastIndexOf("/") + 1, videoSrc.length());
			} else if (videoSrc.contains("youtube.com")) {
				videoId = Uri.parse(videoSrc).getQueryParameter("v");
			} else if (videoSrc.contains("youtu.be")) {
				videoId = videoSrc.substring(videoSrc.lastIndexOf("/") + 1, videoSrc.length());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return videoId;
	}
}
