/*
 * Pooled DataPacket that remembers its BufferPool so release can put it back in that pool's free
 * queue.
 */
package com.wd.nio;

public class NioByteBuffer extends DataPacket {

	private BufferPool pool;

	public NioByteBuffer(BufferPool pool, int datasize) {
		super(0, datasize);
		this.pool = pool;
		if (this.pool == null) {
			throw new IllegalArgumentException("must not null");
		}
	}

	public final boolean release() {
		return this.pool.freeBuffer(this);
	}

}
