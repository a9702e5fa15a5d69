/*
 * Keeps fixed-size packet buffers in a blocking free queue so they can be handed out and returned
 * instead of allocated per use. A pool is sized by init, which fills the queue with NioByteBuffer
 * objects bound back to it. Callers then take a buffer, which blocks while the queue is empty, and
 * return it through freeBuffer or the buffer's own release. Every initialized pool is also put in
 * a static list that getReport walks to describe all pools.
 */
package com.wd.nio;

import com.wd.jni.logger;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class BufferPool {

	public static BufferPool getInstance() {
		return BufferPool.instance;
	}

	/**
	 * Shared default pool; further pools can still be built with the public constructor.
	 */
	private static BufferPool instance = new BufferPool();

	/**
	 * Every pool that has run init, in order of init calls, read only by getReport.
	 */
	private static LinkedBlockingQueue<BufferPool> pools = new LinkedBlockingQueue<BufferPool>();

	private final LinkedBlockingQueue<NioByteBuffer> freeQueue;

	private boolean initialized = false;
	private int poolSize = 0;
	private int dataSize = 0;
	private String name = "";

	final public int getPoolSize() {
		return this.poolSize;
	}

	final public int getDataSize() {
		return this.dataSize;
	}

	/**
	 * Calling it again adds poolsize more buffers on top of the existing ones and lists the pool
	 * in the report a second time.
	 */
	synchronized final public boolean init(int poolsize, int datasize) {
		logger.info("******init**BufferPool***************DataSize:" + this.dataSize);
		this.dataSize = datasize;
		pools.add(this);
		return this.addBuffers(poolsize);
	}

	public static void print() {
		logger.info(BufferPool.getReport());
	}

	public static String getReport() {
		Iterator<BufferPool> it = pools.iterator();
		StringBuilder bcc = new StringBuilder("=====所有BufferPool如下=====");
		while (it.hasNext()) {
			BufferPool e = it.next();
			bcc.append(e.name + " count " + e.poolSize + " datasize " + e.dataSize);
		}
		return bcc.toString();
	}

	public BufferPool() {
		this.freeQueue = new LinkedBlockingQueue<NioByteBuffer>();
	}

	private synchronized boolean addBuffers(int bufferLen) {
		for (int i = 0; i < bufferLen; i++) {
			freeQueue.add(new NioByteBuffer(this, this.dataSize));
		}
		this.poolSize = this.poolSize + bufferLen;

		logger.info("******add**BufferPool***************bufferLen:" + bufferLen + " PoolSize:" + this.poolSize);
		return true;
	}

	/**
	 * Blocks until a buffer is free; returns null if the waiting thread is interrupted.
	 */
	final public NioByteBuffer takeBuffer() {
		try {
			return this.freeQueue.take();
		} catch (InterruptedException e) {
			logger.error(e.getMessage());
			return null;
		}
	}

	final public boolean freeBuffer(NioByteBuffer byteBuffer) {
		if (byteBuffer == null)
			return false;
		try {
			// The contains check scans the whole queue, so a buffer handed back twice is queued
			// only once.
			if (this.freeQueue.contains(byteBuffer)) {
				return false;
			}

			return this.freeQueue.add(byteBuffer);
		} catch (Exception ex) {
			logger.error("freeQueue:" + this.freeQueue.size() + "->" + ex.getMessage());
			return false;
		}
	}
}
