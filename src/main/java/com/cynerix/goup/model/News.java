/*
 * Holds one news item and builds it from a JSON object whose description and link keys fill
 * newsDescription and url.
 */
package com.cynerix.goup.model;

import org.json.JSONException;
import org.json.JSONObject;

public class News {
    public String title;
    public String newsDescription;
    public String image;
    public String url;
    
    /**
     * Returns null if any of the four keys is missing, so callers must check the result for null.
     */
    public static News parse(JSONObject jsonObject) {
        News news = new News();
        
        try {
            news.title = jsonObject.getString("title");
            news.newsDescription = jsonObject.getString("description");
            news.image = jsonObject.getString("image");
            news.url = jsonObject.getString("link");
            
        } catch (JSONException e) {
            e.printStackTrace();
            news = null;
        }
        
        return news;
    }
    
}
