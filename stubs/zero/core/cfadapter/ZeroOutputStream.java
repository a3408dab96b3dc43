/*
 * Stand-in for the web framework's response stream type that can send a file.
 */
package zero.core.cfadapter;

import java.io.File;
import java.io.IOException;

public interface ZeroOutputStream {

	void write(File file, boolean included) throws IOException;
}
