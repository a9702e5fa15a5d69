/*
 * Checks SystemWatcher's static bookkeeping of the largest received and sent packets and its
 * memory report, then BufferPool's report of the pools initialised so far.
 */
package com.wd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wd.nio.BufferPool;
import org.junit.Test;

public class SystemWatcherTest {
	@Test
	public void keepsTheLargestPacketsAndScalesTheTotalToMegabytes() {
		SystemWatcher.updateInputSize(100, 1);
		// An equal size does not replace the earlier entry, so the expected text keeps cmd 1 and
		// not cmd 2.
		SystemWatcher.updateInputSize(100, 2);
		SystemWatcher.updateInputSize(50, 3);
		SystemWatcher.updateOutputSize(30, 4);
		SystemWatcher.updateOutputSize(60, 5);
		assertEquals("[SystemWatcher]----------接收最长:100 cmd 1--发送最长:60 cmd 5", SystemWatcher.getMaxSizeCmd());

		SystemWatcher.addMemoryReport(2097152, "pool");
		String report = SystemWatcher.getMemoryReport();
		assertTrue(report.contains("pool->2097152\r\n"));
		// 2097152 is 2 × 1024 × 1024, so the figure after the report's last colon should read 2.0.
		assertEquals(2.0, Double.parseDouble(report.substring(report.lastIndexOf(':') + 1)), 0.01);
	}

	@Test
	public void bufferPoolReportListsEachInitialisedPool() {
		new BufferPool().init(3, 32);
		new BufferPool().init(2, 16);
		String report = BufferPool.getReport();
		assertTrue(report, report.contains(" count 3 datasize 32") && report.contains(" count 2 datasize 16"));
	}
}
