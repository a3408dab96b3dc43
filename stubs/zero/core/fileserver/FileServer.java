/*
 * Stand-in for the web framework's file server: sends a file's bytes onto a response stream.
 */
package zero.core.fileserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class FileServer {

	private FileServer() {
	}

	public static void sendFile(OutputStream out, File file, boolean included) throws IOException {
		Files.copy(file.toPath(), out);
	}
}
