/*
 * Stand-in for the web framework's command type: a context value that computes what its key reads
 * and takes what is put onto its key.
 */
package zero.core.context.types.commands;

import zero.core.context.uri.ParsedURI;

public abstract class BaseCommandImpl {

	public abstract <T> T get(ParsedURI parsedUri);

	public abstract <V, X> V put(ParsedURI parsedUri, X newValue);

	public abstract <T> T dump(ParsedURI parsedUri);
}
