/*
 * Stand-in for the web framework's parsed context key, as handed to a command.
 */
package zero.core.context.uri;

public class ParsedURI {

	private final String key;

	public ParsedURI(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return key;
	}
}
