/*
 * Stand-in for the web framework's response writer adapter: a Writer that encodes UTF-8 onto a stream.
 */
package zero.core.cfadapter;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class OutputStreamWriter extends java.io.OutputStreamWriter {

	public OutputStreamWriter(OutputStream out) {
		super(out, StandardCharsets.UTF_8);
	}
}
