package zero.acf;

import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Active Content Framework processor.
 *
 */
public class ACFProcessor 
{
	private static final String CLASS_NAME = ACFProcessor.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.acf.resource.messages");
	
	private final ActiveContentProcessor _processor;
	
	ACFProcessor(ActiveContentProcessor processor) {
		_processor = processor;
	}
	
	/**
	 * Validates active content using the default "utf-8" encoding.
     *
	 * @param source Source of data to process
	 * @return the validation result
     * @throws ACFException if an error occurs during processing
	 */
	public String validate( String source) throws ACFException {
		return validate( source, null);
	}
	
	/**
	 * Validates active content.
     *
	 * @param source Source of data to process
	 * @param encoding Override character set encoding default ("utf-8" if null or empty)
	 * @return the validation result
     * @throws ACFException if an error occurs during processing
	 */
	public String validate( String source, String encoding ) throws ACFException 
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "validate", new Object[]{source, encoding});
		}
		if (encoding == null || encoding.length() == 0) {
			encoding = "utf-8";
		}
		String validated = null;
		
		try {
			validated = _processor.validate(source, encoding); 
		} catch (IOException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "validate", "FAILED_ACF_PROCESS", e );
			throw new ACFException("FAILED_ACF_PROCESS", e );
		} catch (ActiveContentProcessorException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "validate", "FAILED_ACF_PROCESS", e );
			throw new ACFException("FAILED_ACF_PROCESS", e );
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "validate", validated);
		}
		
		return validated;
	}
	
	/**
	 * Validates active content using the default "utf-8" encoding.
     *
	 * @param source Source of data to process
	 * @return the validation result
     * @throws ACFException if an error occurs during processing
	 */
	public String validate( Reader source ) throws ACFException {
		return validate( source, null );
	}
	
	/**
	 * Validates active content.
     *
	 * @param source Source of data to process
	 * @param encoding Override character set encoding default ("utf-8" if null or empty)
	 * @return the validation result
     * @throws ACFException if an error occurs during processing
	 */
	public String validate( Reader source, String encoding ) throws ACFException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "validate", new Object[]{source, encoding});
		}
		if (encoding == null || encoding.length() == 0) {
			encoding = "utf-8";
		}		
		
		String validated = null;		
		
		try {
			
			validated = _processor.validate(source, encoding);
			
		} catch ( IOException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "validate", "FAILED_ACF_PROCESS", e);
			throw new ACFException("FAILED_ACF_PROCESS", e);
			
		} catch ( ActiveContentProcessorException e ) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "validate", "FAILED_ACF_PROCESS", e);
			throw new ACFException("FAILED_ACF_PROCESS", e);
		}		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "validate", validated);
		}		
		return validated;
	}
	
	/**
	 * Validates active content read from a stream.
	 * 
	 * @param source Source of data to process (will not be closed)
	 * @param encoding Character set encoding of the stream ("utf-8" if null or empty)
	 * @return the validation result
	 * @throws ACFException if the encoding is unsupported or an error occurs during processing
	 */
	public String validate( InputStream source, String encoding ) throws ACFException { 
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "validate", new Object[]{source, encoding});
		}
		if( encoding == null || encoding.length() == 0 ) {
			encoding = "utf-8"; 
		}		
		
		String validated = null;

		try {
			Reader reader  = new InputStreamReader(source, encoding);
			validated = validate( reader, encoding );
			
		} catch ( UnsupportedEncodingException ex ) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "validate", "FAILED_ACF_PROCESS", ex);
			throw new ACFException("FAILED_ACF_PROCESS", ex);
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "validate", validated);
		}
		
		return validated;	
	}
	
    /**
     * Processes active content using the default "utf-8" encoding.
     *
	 * @param source Source of data to process
	 * @return the processed content
     * @throws ACFException if an error occurs during processing
     */
	public String process( String source ) throws ACFException 
	{
		return process( source, null );	
	}
	
    /**
     * Processes active content.
     *
	 * @param source Source of data to process
	 * @param encoding Override character set encoding default ("utf-8" if null or empty)
	 * @return the processed content
     * @throws ACFException if an error occurs during processing
     */
	public String process( String source, String encoding ) throws ACFException 
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "process", new Object[]{source, encoding});
		}	
		if (encoding == null || encoding.length() == 0) {
			encoding = "utf-8";
		}
		
		String processed = null;
		
		try {			
			
			processed = _processor.process(source, encoding);
			
		} catch (IOException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "process", "FAILED_ACF_PROCESS", e );
			throw new ACFException("FAILED_ACF_PROCESS", e );
		
		} catch (ActiveContentProcessorException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "process", "FAILED_ACF_PROCESS", e);
			throw new ACFException( "FAILED_ACF_PROCESS", e );
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "process", processed);
		}

		return processed;
	}

    /**
     * Processes active content using the default "utf-8" encoding.
     *
	 * @param source Source of data to process
	 * @return the processed content
     * @throws ACFException if an error occurs during processing
     */
	public String process( Reader source ) throws ACFException {
		return process( source, null );	
	}
	
    /**
     * Processes active content and returns the result as a string.
     *
	 * @param source Source of data to process
	 * @param encoding Override character set encoding default ("utf-8" if null or empty)
	 * @return the processed content
     * @throws ACFException if an error occurs during processing
     */
	public String process( Reader source, String encoding ) throws ACFException 
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "process", new Object[]{source, encoding});
		}
		if (encoding == null || encoding.length() == 0) {
			encoding = "utf-8";
		}		
		
		StringWriter writer = null;
		String processed = null;
		
		try {			
			
			writer = new StringWriter();
			_processor.process(source, writer, encoding);
			processed = writer.toString();
			
		} catch (IOException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "process", "FAILED_ACF_PROCESS", e);
			throw new ACFException("FAILED_ACF_PROCESS", e);
		
		} catch (ActiveContentProcessorException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "process", "FAILED_ACF_PROCESS", e);
			throw new ACFException("FAILED_ACF_PROCESS", e);
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "process", processed);
		}
		
		return processed;
	}
	
	/**
	 * Processes active content, writing the result to the sink.
	 * 
	 * @param source Source of data to process
	 * @param sink Where the data is placed
	 * @param encoding Character set encoding ("utf-8" if null or empty)
	 * @return the result reported by the underlying processor
	 * @throws ACFException if an error occurs during processing
	 */
	public boolean process( Reader source, Writer sink, String encoding) throws ACFException 
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "process", new Object[]{source, sink, encoding});
		}
		if (encoding == null || encoding.length() == 0) {
			encoding = "utf-8";
		}
		
		boolean processed = false;
		
		try {
			
			processed = _processor.process(source, sink, encoding);
			
		} catch (IOException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "process", "FAILED_ACF_PROCESS", e);
			throw new ACFException("FAILED_ACF_PROCESS", e);
		
		} catch (ActiveContentProcessorException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "process", "FAILED_ACF_PROCESS", e);
			throw new ACFException("FAILED_ACF_PROCESS", e);
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "process", processed);
		}
		return processed;
	}
	
	/**
	 * Processes active content read from a stream.
	 * 
	 * @param source Source of data to process (will not be closed)
	 * @param encoding Character set encoding of the stream ("utf-8" if null or empty)
	 * @return the processed content
	 * @throws ACFException if the encoding is unsupported or an error occurs during processing
	 */	
	public String process( InputStream source, String encoding ) throws ACFException { 
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "process", new Object[]{source, encoding});
		}
		if( encoding == null || encoding.length() == 0 ) {
			encoding = "utf-8"; 
		}	
		
		String processed = null;

		try {
			Reader reader  = new InputStreamReader(source, encoding);
			processed = process(reader, encoding);
			
		} catch( UnsupportedEncodingException ex ) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "process", "FAILED_ACF_PROCESS", ex);
			throw new ACFException("FAILED_ACF_PROCESS", ex);
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "process", processed);
		}
		
		return processed;	
	}
	
}
