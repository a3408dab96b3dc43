/*
 * Stand-in for the web framework's logging helper: logs through the given logger, whose resource
 * bundle formats the message; a Throwable among the parameters is logged as the thrown.
 */
package zero.core.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogHelper {

	private LogHelper() {
	}

	public static void log(Logger logger, Level level, String className, String method, String message,
			Object... params) {
		if (!logger.isLoggable(level)) {
			return;
		}
		LogRecord record = new LogRecord(level, message);
		List<Object> plain = new ArrayList<Object>();
		for (Object param : params) {
			if (param instanceof Throwable) {
				record.setThrown((Throwable) param);
			} else {
				plain.add(param);
			}
		}
		record.setParameters(plain.toArray());
		record.setSourceClassName(className);
		record.setSourceMethodName(method);
		record.setLoggerName(logger.getName());
		record.setResourceBundle(logger.getResourceBundle());
		record.setResourceBundleName(logger.getResourceBundleName());
		logger.log(record);
	}
}
