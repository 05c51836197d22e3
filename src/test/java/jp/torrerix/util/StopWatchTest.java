/*
 * Checks that StopWatch logs the mean of a named timing once per hundred start/stop pairs, and a
 * rate once per hundred intervals.
 */
package jp.torrerix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StopWatchTest {

	@Test
	public void logsMeanOnceEveryHundredSamples() {
		// A stop without a start logs nothing, as the empty check after 99 pairs confirms.
		StopWatch.stop("never started");
		for (int i = 0; i < 99; i++) {
			StopWatch.start("decode");
			StopWatch.stop("decode");
		}
		assertTrue(ShadowLog.getLogsForTag(L.Tag).isEmpty());

		StopWatch.start("decode");
		// The hundredth pair logs the mean in milliseconds with three decimals.
		StopWatch.stop("decode");
		for (int i = 0; i < 100; i++) {
			StopWatch.interval("frame");
		}
		assertEquals(2, ShadowLog.getLogsForTag(L.Tag).size());
		assertTrue(ShadowLog.getLogsForTag(L.Tag).get(0).msg.matches("\\[decode\\]: \\d+\\.\\d{3}msec"));
		assertTrue(ShadowLog.getLogsForTag(L.Tag).get(1).msg.matches("\\[frame\\]: .+fps"));
	}
}
