/*
 * Checks that releasing a pooled buffer twice is refused and that freeing null returns false.
 */
package com.wd.nio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BufferPoolTest {
	@Test
	public void doubleReleaseIsRefused() {
		BufferPool pool = new BufferPool();
		pool.init(2, 16);
		NioByteBuffer buffer = pool.takeBuffer();
		assertTrue(buffer.release());
		assertFalse(buffer.release());
		assertFalse(pool.freeBuffer(null));
	}
}
