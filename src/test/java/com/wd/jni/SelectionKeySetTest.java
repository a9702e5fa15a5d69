/*
 * Checks that SelectionKeySet grows past its capacity and that swapAndClear hands out its filled
 * array, empties the set and alternates between two arrays.
 */
package com.wd.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import org.junit.Test;

public class SelectionKeySetTest {
	@Test
	public void growsWhenFullAndSwapsBetweenItsArrays() throws Exception {
		Pipe pipe = Pipe.open();
		pipe.source().configureBlocking(false);
		SelectionKey key = pipe.source().register(Selector.open(), SelectionKey.OP_READ);
		SelectionKeySet set = new SelectionKeySet();
		for (int i = 0; i < 1500; i++) {
			// The same key is added 1500 times and each add takes its own slot, with no duplicate
			// check.
			set.add(key);
		}
		assertEquals(1500, set.size());
		SelectionKey[] first = set.swapAndClear();
		// The array grew to 2048, not 1500, and the slot after the last key stays null.
		assertEquals(2048, first.length);
		assertSame(key, first[1499]);
		assertNull(first[1500]);
		assertEquals(0, set.size());

		set.add(key);
		SelectionKey[] second = set.swapAndClear();
		// The second swap returns the other array, so the first can still be read.
		assertNotSame(first, second);
		assertSame(key, second[0]);
		assertNull(second[1]);
		assertEquals(0, set.size());
	}
}
