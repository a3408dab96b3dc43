/*
 * Stand-in for the framework JSON codec's string filter type: every implementation registered
 * through java.util.ServiceLoader is applied to each string value the codec decodes and encodes.
 */
package zero.json.converters;

public interface JsonStringFilter {

	String decodeString(String value);

	String encodeString(String value);
}
