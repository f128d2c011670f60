/*
 * Reads title, image and link (stored as url) from JSON. If a key is missing, it prints the
 * exception and returns the partly filled Video rather than null.
 */
package com.cynerix.goup.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Video {

	public String title;
	public String image;
	public String url;

	public static Video parse(JSONObject jsonObject)
	{
		Video video = new Video();
		try {
			video.title = jsonObject.getString("title");
			video.image = jsonObject.getString("image");
			video.url = jsonObject.getString("link");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		return video;
	}


}
