/*
 * Fetches the current weather for the phone's location and sends a condition code and temperature
 * to the device. onCreate starts location tracking, loads the session user and posts
 * getWeatherRunnable, which ticks every 60 s and starts a fetch in minute 0 of each hour. Bound
 * clients can also force a fetch through LocalBinder.update. GetWeatherTask makes two YQL requests
 * off the main thread: the first turns latitude and longitude into a woeid, the second reads the
 * current condition for it. onPostExecute then hands the result to DeviceManager.
 */
package com.cynerix.goup.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.cynerix.goup.manager.DeviceManager;
import com.cynerix.goup.manager.HostLocationManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.DeviceInfo;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import no.nordicsemi.android.nrftoolbox.proximity.ProximityService;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherService extends Service 
{
	public static final String TAG = "WeatherService";
	public ProximityService.ProximityBinder binder;

	Handler handler;
	 
	public Runnable getWeatherRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			  Calendar cal = Calendar.getInstance();
		      int minute = cal.get(Calendar.MINUTE);
		      int hour = cal.get(Calendar.HOUR_OF_DAY);
		      
		      DLog.e(TAG, "hour:" + hour);
		      DLog.e(TAG, "minutes:" + minute);
			
			
			// With a 60 s tick, minute 0 is normally seen once per hour, which gives roughly
			// hourly fetches.
			if(minute == 0)
			{
				new GetWeatherTask().execute();
			}
			
			handler.postDelayed(this, 60000);
		}
	};

	/**
	 * Gives Session the context before asking it to load the stored user.
	 */
	public void setUp(Context context)
	{
		Session session = Session.getInstance();
		session.setUp(context);
		session.loadUser();
	}
	
	private final IBinder localBinder = new LocalBinder();

	public class LocalBinder extends Binder
	{
		/**
		 * Fetches at once, whatever the minute. Each call builds a new task, because an AsyncTask
		 * instance can be executed only once.
		 */
		public void update()
		{
			DLog.e(TAG, "update");
			new GetWeatherTask().execute();
		}
	}
	
	@Override
	public void onCreate() {
		DLog.e(TAG, "onCreate");
		super.onCreate();

		// weather
		handler = new Handler();
		handler.postDelayed(getWeatherRunnable, 1000);
		
		// GetWeatherTask reads its coordinates from this manager, and onDestroy stops it again.
		HostLocationManager.getInstance().setApplicationContext(getApplicationContext());
		HostLocationManager.getInstance().start();
		
		setUp(getApplicationContext());
	}
	
	@Override
	public void onDestroy()
	{
		DLog.e(TAG, "onDestroy");
		handler.removeCallbacks(getWeatherRunnable);
		HostLocationManager.getInstance().stop();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		DLog.e(TAG, "onStartCommand");
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return localBinder;
	}
	
	private class GetWeatherTask extends AsyncTask<Void, Void, List<Integer>>
	{
		@Override
		protected List<Integer> doInBackground(Void... params) {
			
			// Returns an empty list on any failure and [code, temperature] on success.
			List<Integer> weatherInfo = new ArrayList<Integer>();
			
			double latitude = HostLocationManager.getInstance().getLatitude();
			double longitude = HostLocationManager.getInstance().getLongitude();
			DLog.e(TAG, "x:" + latitude + "y:" + longitude);
			
			// The first request looks up the place at these coordinates, and only its woeid is
			// used afterwards.
			String preFix = "http://query.yahooapis.com/v1/public/yql?q=";
			// Locale.US keeps '.' as the decimal separator whatever the phone's locale.
			String query = String.format(Locale.US, "select * from geo.placefinder where text='%f,%f' and gflags='R'&format=json", latitude, longitude);
			try {
				query = AndUtils.stringByAddingPercentEscapesUsingEncoding(query, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			String urlStr = preFix + query;
			
			DLog.e(TAG, "url:" + urlStr);
			
			String result = AndUtils.getHttpContent(urlStr);
			DLog.e(TAG, "result:" + result);
			if(result != null) {
				// In org.json, getJSONObject and getString throw on a missing key instead of
				// returning null, so an absent key at any level lands in the catch and leaves the
				// list empty.
				try {
					
					JSONObject jsonObject = new JSONObject(result);
					if(jsonObject != null) {
						JSONObject queryObject = jsonObject.getJSONObject("query");
						if(queryObject != null) {
							JSONObject resultsObject = queryObject.getJSONObject("results");
							if(resultsObject != null) {
								JSONObject resultObject = resultsObject.getJSONObject("Result");
								if(resultObject != null) {
									String woeidString = resultObject.getString("woeid");
									if(woeidString != null) {
										int woeid = Integer.parseInt(woeidString);
										
										String preFix1 = "http://query.yahooapis.com/v1/public/yql?q=";
										// u='c' asks for the temperature in Celsius.
										String query1 = String.format("select item.condition from weather.forecast where woeid=%d AND u='c'&format=json", woeid);
										try {
											query1 = AndUtils.stringByAddingPercentEscapesUsingEncoding(query1, "UTF-8");
										} catch (UnsupportedEncodingException e1) {
											e1.printStackTrace();
										}
										String urlStr1 = preFix1 + query1;
										
										String result1 = AndUtils.getHttpContent(urlStr1);
										
										if(result1 != null) {
											
											jsonObject = new JSONObject(result1);
											if(jsonObject != null) {
												queryObject = jsonObject.getJSONObject("query");
												if(queryObject != null) {
													resultsObject = queryObject.getJSONObject("results");
													if(resultsObject != null) {
														JSONObject channelObject = resultsObject.getJSONObject("channel");
														if(channelObject != null) {
															JSONObject itemObject = channelObject.getJSONObject("item");
															if(itemObject != null) {
																JSONObject conditionObject = itemObject.getJSONObject("condition");		
																if(conditionObject != null) {
																	String codeString = conditionObject.getString("code");
																	String temperatureString = conditionObject.getString("temp");
																	
																	int weatherCode = weatherCodeFromYahooCode(Integer.parseInt(codeString));
																	int temperature = Integer.parseInt(temperatureString);
																	
																	
																	DeviceInfo deviceInfo = Session.getInstance().deviceInfo;
																	// For devices flagged by hasWeatherBug, negative
																	// temperatures are sent as 0; for example, -3
																	// becomes 0 while 12 stays 12.
																	if(deviceInfo != null && deviceInfo.hasWeatherBug())
																	{
																		temperature = Math.max(0, temperature);
																	}
																	
																	// The code goes first and the temperature second,
																	// because onPostExecute reads them by index in that
																	// order.
																	weatherInfo.add(weatherCode);
																	weatherInfo.add(temperature);
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return weatherInfo;
		}
		
		@Override
		protected void onPostExecute(List<Integer> result) {
			// Runs on the main thread, so DeviceManager is called from there. A list shorter than
			// two entries means the fetch failed, and nothing is sent.
			if(result != null && result.size() >= 2) {
				int code = result.get(0);
				int temp = result.get(1);
				
				DeviceManager.getInstance().sendWeather(code, temp);
				
				DLog.e(TAG, "code:" + code + " temp:" + temp);
			}
		}
		
		// maps a Yahoo condition code to the code the device understands
		private int weatherCodeFromYahooCode(int code)
		{
			// The table has one entry per code from 0 to 48; for example, code 20 gives 5 and code
			// 32 gives 0.
			int result = 0;
			int[] weatherCodes = new int[]{
				8, 3, 3, 3, 3, 4, 4, 4, 4, 4,
				4, 4, 4, 7, 7, 7, 7, 7, 7, 6,
				5, 6, 6, 6, 6, 2, 2, 2, 2, 2,
				2, 0, 0, 1, 1, 4, 0, 3, 3, 3,
				4, 7, 7, 7, 1, 3, 7, 3, 0
			};
			
			
			// Any code outside 0–48, including negative values, falls back to 0, the same as the
			// table's own 0 entries.
			if(code >= 0 && code < 49)
			{
				result = weatherCodes[code];
			}

			return result;
		}

	}
	
}
