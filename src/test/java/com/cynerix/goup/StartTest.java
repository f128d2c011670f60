/*
 * Checks that a start with no stored user opens the first-run screen and starts the call monitor
 * and then the weather service, in the order host.services records them.
 */
package com.cynerix.goup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynerix.goup.activity.FirstTimeActivity;
import com.cynerix.goup.service.CallMonitorService;
import com.cynerix.goup.service.WeatherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startReachesFirstRunScreenAndStartsServices() {
		Host host = new Host();
		assertTrue(host.start() instanceof FirstTimeActivity);
		assertEquals(CallMonitorService.class.getName(), host.services.get(0).getComponent().getClassName());
		assertEquals(WeatherService.class.getName(), host.services.get(1).getComponent().getClassName());
	}
}
