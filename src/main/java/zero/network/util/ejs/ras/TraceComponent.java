/*
 * Wraps a java.util.logging Logger under one fixed source class name and maps trace kinds onto
 * standard levels: entry and exit go to FINEST, debug to FINER and event to FINE. The is*Enabled
 * checks query the logger on every call. The static anyTracingEnabled flag is shared by all
 * instances and is raised when any component has entry, debug or event output loggable. Object and
 * Object[] overloads append argument text and then delegate to the single-string form, which adds
 * " Entry" or " Exit" where applicable.
 */
package zero.network.util.ejs.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TraceComponent {
	public static final Level LOG_LEVEL_ENTRY_EXIT = Level.FINEST; // ID = 3
	public static final Level LOG_LEVEL_DEBUG = Level.FINER; // ID = 2
	public static final Level LOG_LEVEL_EVENT = Level.FINE; // ID = 1
	public static final Level LOG_LEVEL_INFO = Level.INFO; // ID = I
	
	public static final Level LOG_LEVEL_WARNING = Level.WARNING; // ID = W
	public static final Level LOG_LEVEL_ERROR = Level.SEVERE; // ID = E

	Logger logger = null;
	String baseClassName = null;
	/**
	 * This class only ever sets it to true, never back to false.
	 */
	static boolean anyTracingEnabled = false;

	/**
	 * Constructor.
	 */
	protected TraceComponent( Logger _logger, String _baseClassName)
	{
		this.logger = _logger;
		this.baseClassName = _baseClassName;
		// Runs after the fields are set, so the loggable checks use the new logger.
		resetCachedIsLoggableValues();
	}
	
	//
	// Level checking
	//
	public static boolean isAnyTracingEnabled()
	{
		return anyTracingEnabled;
	}
	
	public boolean isEntryEnabled()
	{
		// Asked fresh each time, so a later change to the logger's level is seen immediately.
		return this.logger.isLoggable(TraceComponent.LOG_LEVEL_ENTRY_EXIT);
	}
	public boolean isExitEnabled() {
		return this.logger.isLoggable(TraceComponent.LOG_LEVEL_ENTRY_EXIT);	
	}
	public boolean isDebugEnabled()
	{
		return this.logger.isLoggable(TraceComponent.LOG_LEVEL_DEBUG); 
	}
	public boolean isEventEnabled()
	{
		return this.logger.isLoggable(TraceComponent.LOG_LEVEL_EVENT);
	}
	public boolean isWarningEnabled()
	{
		return this.logger.isLoggable(TraceComponent.LOG_LEVEL_WARNING);
	}
	
	//
	// debug messages
	//
	public void debug(String _logString) {
		// baseClassName is given as the source class and the method as null, so the record names
		// no method.
		this.logger.logp(LOG_LEVEL_DEBUG, this.baseClassName,null, _logString);
	}
	public void debug(String _logString, Object _object)
	{
		// A null object logs the plain string with no trailing space.
		if (_object != null)
		{
			debug(_logString + " " + _object.toString());
		} else
        {
        	debug(_logString);
        }
	}
	public void debug(String _logString, Object[] _object)
	{
		if (_object != null)
		{
		    StringBuilder s = new StringBuilder(_logString);
		    // Null elements are skipped; debug("x", {"a", null, 3}) logs "x a 3", and an empty
		    // array logs just "x".
		    for(int i = 0; i < _object.length; i++)
			{
		        if (_object[i] != null) {
		        	s.append(" ");
		        	s.append(_object[i].toString());
		        }
			}
		    debug(s.toString());
		} else
        {
        	debug(_logString);
        }
	}
	
	//
	// Entry
	//
	public void logEntry(String _logString)
	{
		// logEntry("open") logs "open Entry" at FINEST.
		this.logger.logp(LOG_LEVEL_ENTRY_EXIT, this.baseClassName, null, _logString+ " Entry");
	}
	public void logEntry(String _logString, Object _object)
	{
		if (_object != null)
		{
			// Object text goes before the suffix: logEntry("open", "k") gives "open k Entry".
			logEntry(_logString + " " + _object.toString());
		} else
        {
        	logEntry(_logString);
        }
	}
	public void logEntry(String _logString, Object[] _object)
	{
		if (_object != null)
		{
		    StringBuilder s = new StringBuilder(_logString);
		    for(int i = 0; i < _object.length; i++)
			{
		        if (_object[i] != null) {
		        	s.append(" ");
		        	s.append(_object[i].toString());
		        }
			}
		    logEntry(s.toString());
		} else
        {
        	logEntry(_logString);
        }
	}

	//
	// Exit 
	//
	public void logExit(String _logString) {
		// Same shape as logEntry, with the suffix " Exit".
		this.logger.logp(LOG_LEVEL_ENTRY_EXIT, this.baseClassName, null, _logString+ " Exit");
	}
	public void logExit(String _logString, Object _object)
	{
		if (_object != null)
		{
			logExit(_logString + " " + _object.toString());
		} else
        {
        	logExit(_logString);
        }
	}
	public void logExit(String _logString, Object[] _object)
	{
		if (_object != null)
		{
		    StringBuilder s = new StringBuilder(_logString);
		    for(int i = 0; i < _object.length; i++)
			{
		        if (_object[i] != null) {
		        	s.append(" ");
		        	s.append(_object[i].toString());
		        }
			}
		    logExit(s.toString());
		} else
        {
        	logExit(_logString);
        }
	}
	
	//
	// Log at a given level; the code is not used
	//
	public void log (Level _level, String _logString, String code) {
		// Logs only when a logger is set, at whatever level the caller gives.
		if (this.logger != null) this.logger.logp(_level, this.baseClassName, null, _logString);
	}
	public void log (Level _level, String _logString, Object[] _logParms, String code) {
		// The parameters travel with the record, and the formatter substitutes them.
		if (this.logger != null) this.logger.logp(_level, this.baseClassName, null, _logString, _logParms);
	}

	public void resetCachedIsLoggableValues() {
		if (this.logger != null) {
			// WARNING is not counted, so a component with only warnings enabled leaves the flag as
			// it was.
			if (isEntryEnabled() || isDebugEnabled() || isEventEnabled() ) {
				anyTracingEnabled = true;
			} 
		}
	}

}
