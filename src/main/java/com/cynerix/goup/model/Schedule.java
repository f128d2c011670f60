/*
 * Represents one match fixture parsed from JSON and picks a logo file name for a team. parse
 * copies the date text, type and main site, and derives a State and a display score from the score
 * text. It also splits the team text around "vs" into the two team names. parse leaves the date
 * and name fields unset.
 */
package com.cynerix.goup.model;

import com.cynerix.goup.util.DLog;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Schedule {
    /**
     * Raw date text from the JSON; parse does not convert it into the date field.
     */
    public String dateString;
    
    public Date date;
    public State state;
    public String type;
    public String mainSite;
    public String team0;
    public String team1;
    public String score;
    public String name;
    static final String TAG = "Schedule";
    
    public enum State {
        FINISH, 
        IN_PROGRESS, 
        COMING, 
        FUTURE
        }
    
    public static Schedule parse(JSONObject jsonObject) {
        Schedule schedule = new Schedule();
        try {
            schedule.dateString = jsonObject.getString("date");
            DLog.e(TAG, "dateString:" + schedule.dateString);
            schedule.type = jsonObject.getString("type");
            schedule.mainSite = jsonObject.getString("mainsite");
            String team = jsonObject.getString("team");
            String score = jsonObject.getString("score");
            // Three fixed score texts mark matches that are not finished. The first two become
            // FUTURE and COMING with the score shown as 0:0. The third becomes IN_PROGRESS and
            // keeps its text. Any other text is taken as a final score with state FINISH.
            if (score.equals("尚未开始")) {
                schedule.score = "0:0";
                schedule.state = State.FUTURE;
            } else if (score.equals("即将开始")) {
                schedule.score = "0:0";
                schedule.state = State.COMING;
            } else if (score.equals("比赛进行中")) {
                schedule.score = score;
                schedule.state = State.IN_PROGRESS;
            } else {
                schedule.score = score;
                schedule.state = State.FINISH;
            }
            
            String team0 = null;
            String team1 = null;
            // The greedy groups split at the last occurrence of vs and keep the surrounding
            // spaces; for example "A vs B" gives "A " and " B". If there is no vs, both teams stay
            // null.
            String pattern = "(.*)vs(.*)";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(team);
            
            if (m.find()) {
                team0 = m.group(1);
                team1 = m.group(2);
            }
            schedule.team0 = team0;
            schedule.team1 = team1;
            
        } catch (JSONException e) {
            e.printStackTrace();
            schedule = null;
        }
        
        return schedule;
    }
    
    /**
     * Exact-match lookup. A few logos are shared by two names, and any other name gives
     * logo_unknown.png.
     */
    public static String getImageName(String name) {
        String imageName = null;
        if (name.equals("长春亚泰")) {
            imageName = "logo_0.png";
        } else if (name.equals("大连阿尔滨")) {
            imageName = "logo_1.png";
        } else if (name.equals("哈尔滨毅腾")) {
            imageName = "logo_2.png";
        } else if (name.equals("天津泰达")) {
            imageName = "logo_3.png";
        } else if (name.equals("上海申鑫")) {
            imageName = "logo_4.png";
        } else if (name.equals("上海绿地") || name.equals("上海绿地申花")) {
            imageName = "logo_5.png";
        } else if (name.equals("江苏舜天")) {
            imageName = "logo_6.png";
        } else if (name.equals("广州富力")) {
            imageName = "logo_7.png";
        } else if (name.equals("山东鲁能")) {
            imageName = "logo_8.png";
        } else if (name.equals("辽宁宏运")) {
            imageName = "logo_9.png";
        } else if (name.equals("河南建业")) {
            imageName = "logo_10.png";
        } else if (name.equals("北京国安")) {
            imageName = "logo_11.png";
        } else if (name.equals("贵州茅台") || name.equals("贵州人和")) {
            imageName = "logo_12.png";
        } else if (name.equals("广州恒大")) {
            imageName = "logo_13.png";
        } else if (name.equals("杭州绿城")) {
            imageName = "logo_14.png";
        } else if (name.equals("上海上港") || name.equals("上海东亚")) {
            imageName = "logo_15.png";
        } else {
            imageName = "logo_unknown.png";
        }
        
        return imageName;
    }
}
