/*
 * Turns java.util.logging records into fixed-layout trace lines. Each line holds a bracketed date
 * and time, the thread id as eight hex digits, the logger name's last segment fitted to thirteen
 * characters, a five-character level code, and the message. Any thrown exception's stack trace
 * follows the line. format drives the work, and the two fast* helpers do the fixed-width padding
 * from preset constant strings. The date formats, the Date and the buffers are instance state
 * reused on every call, so concurrent calls on one instance would share them, and SimpleDateFormat
 * does not support that.
 */
package zero.network.util.ejs.ras;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class TrSimpleFormatter extends Formatter
{
    /**
     * Appended after every message, so line endings follow the platform running the formatter.
     */
    final private static String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * These fields are allocated once and reused by format for every record; format clears both
     * buffers before writing into them.
     */
    SimpleDateFormat dateFormat;
    SimpleDateFormat timeFormat;
    Date date;
    StringBuffer dateBuffer;
    StringBuffer timeBuffer;
    FieldPosition dateField;
    FieldPosition timeField;
	
    // Preset zero-padding strings to avoid extra copies
    private static String one0 = "0";
    private static String two0 = "00";
    private static String three0 = "000";
    private static String four0 = "0000";
    private static String five0 = "00000";
    private static String six0 = "000000";
    private static String seven0 = "0000000";

    // Preset space-padding strings to avoid extra copies
    private static String pad1 = " ";
    private static String pad2 = "  ";
    private static String pad3 = "   ";
    private static String pad4 = "    ";
    private static String pad5 = "     ";
    private static String pad6 = "      ";
    private static String pad7 = "       ";
    private static String pad8 = "        ";
    private static String pad9 = "         ";
    private static String pad10 = "          ";
    private static String pad11 = "           ";
    private static String pad12 = "            ";
	
    /**
     * Constructor.
     */
    public TrSimpleFormatter()
    {
        super();
        // These start with the default pattern; init replaces it before any record is formatted.
        this.dateFormat = new SimpleDateFormat();
        this.timeFormat = new SimpleDateFormat();
        this.date = new Date();
        this.timeBuffer = new StringBuffer();
        this.dateBuffer = new StringBuffer();
        // Needed only by the format(Date, StringBuffer, FieldPosition) overload; the positions
        // they record are never read.
        this.timeField = new FieldPosition(0);
        this.dateField = new FieldPosition(0);
        // Must come after the SimpleDateFormat objects are created, since init applies patterns to
        // them.
        init();
    }
    /**
     * Some heap avoidance, We need to declare parameters to format
     * so we can reuse them.
     */
    public void init()
    {
        // The time pattern gives a 24-hour clock with milliseconds, for example 09:05:03.007.
        this.dateFormat.applyPattern("yyyy/MM/dd");
        this.timeFormat.applyPattern("HH:mm:ss.SSS");
    }

    /**
     * Format the log record.
     *
     * @param _record
     *
     * @return formatted message
     */
    public String format(LogRecord _record)
    {
        String method = null; // entry and exit messages are prefixed with the method name

        // Get the timestamp
        this.date.setTime(_record.getMillis());

		// Reset the buffer length to 0 to reuse the buffer.
		// This assumes that 'result' is not used outside of
		// the context of the DateFormat.format().
		this.timeBuffer.setLength(0);
		this.dateBuffer.setLength(0);
        
        // format appends into the reused buffer, and toString copies the text out, so clearing the
        // buffer for the next record leaves this string intact.
        String timeString = this.timeFormat.format(this.date,this.timeBuffer,this.timeField).toString();
        String dateString = this.dateFormat.format(this.date,this.dateBuffer,this.dateField).toString();
     
        // Time follows date inside one pair of brackets.
        dateString = "[" + dateString + " " + timeString + "]";

        //
        // Thread ID
        //
        String threadID = Integer.toHexString(_record.getThreadID());
        // Thread id 26 becomes "1a" and then "0000001a".
        threadID = fastThreadFormat(threadID);

        String className = _record.getLoggerName();
        if (className == null)
        	className = "";
        // "a.b.Foo" keeps only "Foo"; a name with no dot is kept whole.
        int i = className.lastIndexOf(".");
        
        if ( i!= -1)
        	className = className.substring(i+1);
        className = fastClassNameFormat(className);
        
        //
        // Trace code (3, i)
        //
        Level rl =_record.getLevel();
        // Formatter.formatMessage applies the record's resource bundle and substitutes its
        // parameters before the text is matched below.
        String message = formatMessage(_record);
        if (message == null)
        	message = "";
        // The lowercased copy is used only for matching, so "Entry" and "ENTRY" both count, while
        // the output keeps the original case.
        String lowerMessage = message.toLowerCase();
        // Every code is a space, one character and three spaces; FINEST and any level not matched
        // below keep " 3   ".
        String code = " 3   "; // default
        
        // Levels are compared by identity, so only the standard Level constants match, and a
        // custom Level falls through to the default.
        if (rl != Level.FINEST) {
        	if (rl == Level.FINER) {        		
        		// If entry-exit the message starts with the method name
        		if (lowerMessage.indexOf("entry") != -1) {
                	code = " >   ";
                	// Records logged through TraceComponent carry a null source method, so no
                	// prefix is added for them.
                	method = _record.getSourceMethodName();
                	if(method != null)
                		message = method + " " + message;
                } else {
                	if (lowerMessage.indexOf("exit") != -1) {
                    	code = " <   ";
                    	method = _record.getSourceMethodName();
                    	if(method != null)
                    		message = method + " " + message;                		
                	} else {
                		// Not entry exit
                		code = " 2   "; //TCDebug                		
                	}        	
                }
        	} else { // Not entry exit
        		// INFO maps to I, WARNING to W, CONFIG to C, SEVERE to E and FINE to 1; a level
        		// such as ALL keeps 3.
        		if (rl == Level.INFO) {
        			code = " I   ";
        		} else {        			
		        	if (rl == Level.WARNING) {
		        		code = " W   ";
		        	} else {
		        		if (rl == Level.CONFIG) {
		        			code = " C   ";
		        		} else {
		        			if ( rl == Level.SEVERE) {
		        				code = " E   ";
		        			} else {
		        				if ( rl == Level.FINE) {
		        					code = " 1   ";// TCevent		        					
		        				}
		        			}
		        		}
		        	}
        		}
        	}

        }
        

        //
        // assemble the message string
        //
		String logString = dateString + " " + // date[time]
							threadID+ " "  + // thread
							className +
							code +
							message+LINE_SEPARATOR;

		// The trace starts after the line separator, so it begins on its own line, and
		// printStackTrace supplies its own line ends.
		if (_record.getThrown() != null) {
			StringWriter trace = new StringWriter();
			_record.getThrown().printStackTrace(new PrintWriter(trace));
			logString += trace;
		}

        return logString;
    }
    
    // Left-pad the hex thread id with zeros to 8 characters
    private String fastThreadFormat(String tail)
    {
    	// Integer.toHexString yields one to eight characters, so lengths 1 through 7 are padded
    	// and a length of 8 falls through unchanged.
    	int tailLength = tail.length();
    	
        if (tailLength == 1) {
        	return seven0 + tail;
        } else {
        	if (tailLength == 2) {
            	return six0 + tail;
            } else {
            	if (tailLength == 3) {
                	return five0 + tail;
                } else {
                	if (tailLength == 4) {
                    	return four0 + tail;
                    } else {
                    	if (tailLength == 5) {
                        	return three0 + tail;
                        } else {
                        	if (tailLength == 6) {
                            	return two0 + tail;
                           } else {
                        	   if (tailLength == 7) {
                               	return one0 + tail;
                               } 
                           }
                        }
                    }
                }
            }
        }
                
        return tail;
    }

    // ClassName format
    private String fastClassNameFormat(String head)
    {
       int headLength = head.length();

       // Only allow 13 characters, truncate right 
       if (headLength > 12) {
    	   // A name of 13 characters or more keeps only its first 13.
    	   return head.substring(0, 13);
       } else {
    	   if (headLength == 12) {
        	   // Each shorter length gets the pad that brings it to 13: "Foo" has 3 characters and
        	   // gets pad10.
        	   return head + pad1;
           } else {
        	   if (headLength == 11) {
               	return head + pad2;
               } else {
            	   if (headLength == 10) {
               		return head + pad3;
                   } else {
                	   if (headLength == 9) {
                   		return head + pad4;
                       } else {
                    	   if (headLength == 8) {
                      		return head + pad5;
                          } else {
                       	   if (headLength == 7) {
                      		return head + pad6;
                          } else {
                          	if (headLength == 6) {
                         		return head + pad7;
                             } else {
                             	if (headLength == 5) {
                            		return head + pad8;
                                } else {
                                	if (headLength == 4) {
                               		return head + pad9;
                                   } else {
                                   	if (headLength == 3) {
                                  		return head + pad10;
                                      } else {
                                      	if (headLength == 2) {
                                     		return head + pad11;
                                         } else {
                                         	if (headLength == 1) {
                                        		return head + pad12;
                                            }
                                        }
                                   }
                               }
                           }
                       }

                   }
               }
           }
       }

      }
     }
    }
       // Reached only for an empty name, which comes back empty, leaving no column width.
       return head;
    }
}
