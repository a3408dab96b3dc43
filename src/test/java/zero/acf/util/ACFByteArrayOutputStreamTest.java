/*
 * Checks the growth rule and bounds checks of ACFByteArrayOutputStream, reading its _buf and
 * _length fields directly from the same package.
 */
package zero.acf.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ACFByteArrayOutputStreamTest {

	@Test
	void bufferGrowsToDoubleOrToTheNeededLength() throws Exception {
		// From capacity 0, the first byte grows the buffer to 1 and the second doubles it to 2.
		ACFByteArrayOutputStream empty = new ACFByteArrayOutputStream(0);
		empty.write('a');
		assertEquals(1, empty._buf.length);
		empty.write('b');
		assertEquals(2, empty._buf.length);

		ACFByteArrayOutputStream out = new ACFByteArrayOutputStream();
		out.write(new byte[30], 0, 30);
		out.write(new byte[10], 0, 10);
		assertEquals(64, out._buf.length);
		// Holding 40 bytes in a buffer of 64, a write of 100 needs 140; doubling gives only 128,
		// so the buffer grows to exactly 140.
		out.write(new byte[100], 0, 100);
		assertEquals(140, out._buf.length);
		assertEquals(140, out._length);
	}

	@Test
	void writesKeepTheirBytesAndBounds() throws Exception {
		ACFByteArrayOutputStream out = new ACFByteArrayOutputStream(1);
		// Bytes 1 to 3 of the UTF-8 text are the two bytes of the accented letter and the first l.
		out.write("h\u00e9llo".getBytes("UTF-8"), 1, 3);
		// Writes still succeed after close.
		out.close();
		out.write('!');
		assertEquals("\u00e9l!", out.toString());
		// Decoded as ISO-8859-1, the accented letter shows up as its two raw bytes.
		assertEquals("\u00c3\u00a9l!", out.toString("ISO-8859-1"));
		byte[] b = new byte[4];
		assertThrows(IndexOutOfBoundsException.class, () -> out.write(b, -1, 1));
		assertThrows(IndexOutOfBoundsException.class, () -> out.write(b, 1, -1));
		assertThrows(IndexOutOfBoundsException.class, () -> out.write(b, 3, 2));
		// An offset of 1 plus a length of Integer.MAX_VALUE overflows to a negative sum, and the
		// write is still rejected.
		assertThrows(IndexOutOfBoundsException.class, () -> out.write(b, 1, Integer.MAX_VALUE));
		assertThrows(IllegalArgumentException.class, () -> new ACFByteArrayOutputStream(-1));
		// None of the rejected writes changed the length: two bytes for the letter, plus l and the
		// exclamation mark.
		assertEquals(4, out._length);
	}
}
