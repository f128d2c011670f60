/*
 * Singleton that downloads three JSON feeds over HTTP, for news, schedules and videos, and keeps
 * each parsed feed in a public list. Each update method starts an AsyncTask: doInBackground
 * fetches the body off the main thread, then onPostExecute parses it on the main thread, replaces
 * the matching list and calls the one registered listener. The listener is called even when the
 * download yields null or parsing fails, so it should read the lists rather than assume they
 * changed.
 */
package com.cynerix.goup.manager;

import android.os.AsyncTask;

import com.cynerix.goup.model.News;
import com.cynerix.goup.model.Schedule;
import com.cynerix.goup.model.Video;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton Guoan manager
 */

public class GuoanManager {

    public final static String TAG = "GuoanManager";

    private static GuoanManager instance;

    /**
     * Each successful download assigns a new list rather than clearing this one, so a reference a
     * caller kept still shows the older items.
     */
    public List<Schedule> schedules = new ArrayList<>();
    public List<News> listOfNews = new ArrayList<>();
    public List<Video> videos = new ArrayList<>();

    public static synchronized GuoanManager getInstance() {
        if (instance == null)
            instance = new GuoanManager();
        return instance;
    }

    /**
     * Only one listener is held; setListener replaces the previous one and null silences updates.
     */
    public GuoanListener listener;

    public void setListener(GuoanListener listener){
        this.listener = listener;
    }

    public void updateSchedules() {

        // Every call starts a new task; overlapping calls are not merged, and each one replaces
        // the list when it finishes.
        new UpdateSchedulesTask().execute();

    }

    public void updateListOfNews() {

        new UpdateListOfNewsTask().execute();

    }

    public void updateVideos() {

        new UpdateVideosTask().execute();

    }

    private class UpdateListOfNewsTask extends AsyncTask<Object, Object, String> {

        protected String doInBackground(Object... params) {

            String urlString = "http://www.clubfeed.example/club.aspx?channel=1&page=1";
            String content = AndUtils.getHttpContent(urlString);
            DLog.e(TAG, "content"+ content);
            return content;

        }

        protected void onPostExecute(String content) {

            JSONArray jsonArray;

            // A null body skips parsing and leaves the old list, but the listener is still called
            // below.
            if(content != null) {
                try {

                    // The list is replaced before parsing, so a JSONException partway keeps only
                    // the items read so far: with five elements where the third lacks "news", the
                    // list ends with two.
                    listOfNews = new ArrayList<>();

                    jsonArray = new JSONArray(content);

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject dataObject = jsonArray.getJSONObject(i);
                        // Each array element must wrap its item under "news"; a missing key throws
                        // and ends the loop.
                        JSONObject newsObject = dataObject.getJSONObject("news");

                        News news = News.parse(newsObject);
                        // An item missing a key parses to null and is left out.
                        if (news == null)
                            continue;

                        listOfNews.add(news);
                    }

                    DLog.e(TAG, "count:" + listOfNews.size());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Reached on success, null content and parse failure alike.
            if(GuoanManager.this.listener != null)
                GuoanManager.this.listener.onListOfNewsUpdate();
        }


    }

    private class UpdateSchedulesTask extends AsyncTask<Object, Object, String> {

        protected String doInBackground(Object... params) {

            String urlString = "http://www.clubfeed.example/club.aspx?event=1";
            String content = AndUtils.getHttpContent(urlString);
            DLog.e(TAG, "content"+ content);
            return content;

        }

        protected void onPostExecute(String content) {

            JSONArray jsonArray;

            if(content != null) {
                try {

                    schedules = new ArrayList<>();

                    jsonArray = new JSONArray(content);

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject dataObject = jsonArray.getJSONObject(i);
                        // Schedule items sit under "event"; the same partial-list rule applies as
                        // for news.
                        JSONObject scheduleObject = dataObject.getJSONObject("event");

                        Schedule schedule = Schedule.parse(scheduleObject);
                        // An item missing a key parses to null and is left out.
                        if (schedule == null)
                            continue;

                        DLog.e(TAG, "add " + schedule.dateString);

                        schedules.add(schedule);
                    }

                    DLog.e(TAG, "count:" + schedules.size());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            if(GuoanManager.this.listener != null)
                GuoanManager.this.listener.onSchedulesUpdate();
        }


    }


    private class UpdateVideosTask extends AsyncTask<Object, Object, String> {

        protected String doInBackground(Object... params) {

            String urlString = "http://www.clubfeed.example/club.aspx?vchannel=1&page=1";
            DLog.e(TAG, "doInBackground"+ urlString);
            String content = AndUtils.getHttpContent(urlString);
            DLog.e(TAG, "content"+ content);
            return content;

        }

        protected void onPostExecute(String content) {

            JSONArray jsonArray;

            if(content != null) {
                try {

                    // Replaced before parsing, as in the news task.
                    videos = new ArrayList<>();

                    jsonArray = new JSONArray(content);

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject dataObject = jsonArray.getJSONObject(i);
                        // Video items sit under "video"; a missing key throws and ends the loop.
                        JSONObject videoObject = dataObject.getJSONObject("video");

                        Video video = Video.parse(videoObject);

                        videos.add(video);
                    }

                    DLog.e(TAG, "count:" + videos.size());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            if(GuoanManager.this.listener != null)
                GuoanManager.this.listener.onVideosUpdate();
        }


    }


}
