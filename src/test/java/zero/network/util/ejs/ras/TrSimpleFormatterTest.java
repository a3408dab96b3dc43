/*
 * Checks the log lines TrSimpleFormatter writes: a bracketed timestamp, the thread id in 8 hex
 * digits, the last segment of the logger name padded or cut to 13 characters, a one-character
 * level code, then the message. format() checks the timestamp shape and strips it, so the
 * assertions compare only the rest. Messages are looked up in the record's resource bundle and
 * filled with its parameters, and a thrown exception's stack trace follows. The last test checks
 * that TraceComponent enables levels from its logger's level.
 */
package zero.network.util.ejs.ras;

import static org.junit.jupiter.api.Assertions.*;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class TrSimpleFormatterTest {

	private final TrSimpleFormatter formatter = new TrSimpleFormatter();

	private String format(Level level, String message, String logger, int thread) {
		LogRecord record = new LogRecord(level, message);
		record.setLoggerName(logger);
		record.setThreadID(thread);
		record.setSourceMethodName("run");
		String line = formatter.format(record);
		// The regex fixes the timestamp shape as [yyyy/MM/dd HH:mm:ss.SSS] followed by a space,
		// and the rest of the line is returned.
		assertTrue(line.matches("\\[\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] (?s).*"), line);
		return line.substring(line.indexOf("] ") + 2);
	}

	@Test
	void levelsGetTheirCodes() {
		String nl = System.lineSeparator();
		// Thread 42 prints as 0000002a; at FINER, ENTRY and Exit get > and < plus the source
		// method name, while any other FINER message gets 2 and no method.
		assertEquals("0000002a Worker        >   run ENTRY" + nl, format(Level.FINER, "ENTRY", "a.b.Worker", 42));
		assertEquals("0000002a Worker        <   run Exit" + nl, format(Level.FINER, "Exit", "Worker", 42));
		assertEquals("0000002a Worker        2   debug" + nl, format(Level.FINER, "debug", "Worker", 42));
		assertEquals("0000002a Worker        3   trace" + nl, format(Level.FINEST, "trace", "Worker", 42));
		assertEquals("0000002a Worker        1   event" + nl, format(Level.FINE, "event", "Worker", 42));
		assertEquals("0000002a Worker        I   info" + nl, format(Level.INFO, "info", "Worker", 42));
		assertEquals("0000002a Worker        W   warn" + nl, format(Level.WARNING, "warn", "Worker", 42));
		assertEquals("0000002a Worker        E   error" + nl, format(Level.SEVERE, "error", "Worker", 42));
		assertEquals("0000002a Worker        C   config" + nl, format(Level.CONFIG, "config", "Worker", 42));
	}

	@Test
	void threadIdAndClassNameArePadded() {
		assertTrue(format(Level.INFO, "m", "x.A", 1).startsWith("00000001 A             I"));
		assertTrue(format(Level.INFO, "m", "x.Twelve_Chars", 0x1234567).startsWith("01234567 Twelve_Chars  I"));
		// "AVeryLongClassName" is cut to 13 characters, while shorter names are padded with spaces
		// to the same column.
		assertTrue(format(Level.INFO, "m", "x.AVeryLongClassName", 0x12345678).startsWith("12345678 AVeryLongClas I"));
	}

	@Test
	void messageIsLocalizedAndFormattedAndTheExceptionFollows() {
		// The message is a key in this bundle; the output carries the bundle's sentence with
		// rules.xml filled in, then the stack trace on the next line.
		Logger bundled = Logger.getLogger("zero.acf.ACFFactory", "zero.acf.resource.messages");
		LogRecord record = new LogRecord(Level.SEVERE, "CONFIG_FILE_NOT_FOUND");
		record.setLoggerName(bundled.getName());
		record.setResourceBundle(bundled.getResourceBundle());
		record.setParameters(new Object[] { "rules.xml" });
		record.setThrown(new IllegalStateException("gone"));
		String line = formatter.format(record);
		assertTrue(line.contains(" ACFFactory    E   The filter rule file rules.xml cannot be opened." + System.lineSeparator()
				+ "java.lang.IllegalStateException: gone" + System.lineSeparator() + "\tat "), line);
	}

	@Test
	void warningsAreEnabledWhereTheLoggerLetsWarningsThrough() {
		Logger logger = Logger.getLogger("trace.component.test");
		// The level is read each time a check runs: after it is raised to SEVERE, warnings report
		// as disabled.
		logger.setLevel(Level.WARNING);
		TraceComponent tc = new TraceComponent(logger, "Worker");
		assertTrue(tc.isWarningEnabled());
		assertFalse(tc.isEventEnabled());
		logger.setLevel(Level.SEVERE);
		assertFalse(tc.isWarningEnabled());
	}
}
