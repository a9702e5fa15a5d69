/*
 * Collects process-wide diagnostics in static state: each addMemoryReport call appends a tagged
 * line to a shared report and adds its amount to an atomic total, while the update methods keep
 * the largest input and output sizes together with their command ids. getMemoryReport and
 * getMaxSizeCmd turn this state into text.
 */
package com.wd;

import java.util.concurrent.atomic.AtomicLong;

public class SystemWatcher
{

	private static final AtomicLong totalBytes = new AtomicLong(0);

	private static final StringBuilder report = new StringBuilder(
			"---------内存开销如下---------\r\n");

	private static int maxInputSize = 0;
	private static int maxInputCmd = 0;
	private static int maxOutputSize = 0;
	private static int maxOutputCmd = 0;

	public final static void addMemoryReport(int add, String tag)
	{
		report.append(tag + "->" + add + "\r\n");
		totalBytes.addAndGet(add);
	}

	public final static String getMemoryReport()
	{
		return report.toString() + "------[SystemWatcher]----当前总内存:"
				+ (totalBytes.get() * 9.54e-07);
	}

	public final static void updateInputSize(int size, int cmd)
	{
		// The comparison is strictly greater, so a tie keeps the earlier command: sizes 10 for cmd
		// 5 and then 10 for cmd 7 leave cmd 5 recorded.
		if (size > maxInputSize)
		{
			maxInputSize = size;
			maxInputCmd = cmd;
		}
	}

	public final static void updateOutputSize(int size, int cmd)
	{
		if (size > maxOutputSize)
		{
			maxOutputSize = size;
			maxOutputCmd = cmd;
		}
	}

	public final static String getMaxSizeCmd()
	{
		return "[SystemWatcher]----------接收最长:" + maxInputSize + " cmd "
				+ maxInputCmd + "--发送最长:" + maxOutputSize + " cmd "
				+ maxOutputCmd;
	}
}
