/*
 * Calls the private static readLine through reflection on a byte stream to check how it splits
 * lines. CR LF and a lone LF both end a line, and an empty line comes back as an empty string.
 * Each ISO-8859-1 byte becomes one char.
 */
package com.dallador.mineseeker;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

/** The reader of the language index, the translations and the help pages. */
public class ReadLineTest {
	@Test
	public void linesEndAtLfOrCrLfAndEachByteIsOneChar() throws Exception {
		Method readLine = MineSeeker.class.getDeclaredMethod("readLine", InputStream.class);
		readLine.setAccessible(true);
		InputStream in = new ByteArrayInputStream("Qu\u00e9?\r\n\nline\n".getBytes("ISO-8859-1"));
		assertEquals("Qu\u00e9?", readLine.invoke(null, in));
		assertEquals("", readLine.invoke(null, in));
		assertEquals("line", readLine.invoke(null, in));
		try {
			readLine.invoke(null, in);
			fail("no line is left");
		} catch (InvocationTargetException end) {
			// Reflection wraps the exception thrown at the end of input; its cause carries the
			// message EOF.
			assertEquals("EOF", end.getCause().getMessage());
		}
	}
}
