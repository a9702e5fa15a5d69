/*
 * Thread whose run loops without pause on JniMgr.MainProcessHeart, which checks connector
 * heartbeats.
 */
package com.wd.jni;

final class HeartbeatThread extends Thread
{
	HeartbeatThread(String name)
	{
		super(name);
	}

	@Override
	public final void run()
	{
		while (true)
			JniMgr.MainProcessHeart();
	}
}
