package zero.acf;

import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorFactory;
import com.ibm.trl.acf.lookup.ActiveContentProcessorFactoryHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Active Content Framework factory.
 *
 */
public class ACFFactory
{
	private static final String CLASS_NAME = ACFFactory.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.acf.resource.messages");
	
	private static final ActiveContentProcessorFactory factory;
	private static final Map<String,ACFProcessor> processorMap = new HashMap<String,ACFProcessor>();

	static {
		ActiveContentProcessorFactory f = null;
		try {
		  f = ActiveContentProcessorFactoryHome.getActiveContentProcessorFactory();
		  } catch( Exception e ) {
		        throw new RuntimeException(e);
		  }
		factory = f;
	}
	
	/**
	 * Private constructor.
	 */
	private ACFFactory() {}

	/**
	 * Gets an instance of <CODE>ACFProcessor</CODE> based on content type specified,
	 * without a custom filter rule file.
	 * 
	 * @param contentType the content type
	 * @return an <CODE>ACFProcessor</CODE> object
	 * @exception ACFException
	 */
	public static final ACFProcessor getActiveContentProcessor(String contentType) throws ACFException {
		return getActiveContentProcessor(contentType, "");
	}
	
	/**
	 * Gets an instance of <CODE>ACFProcessor</CODE> based on content type specified.
	 * Processors are cached per content type and filter rule file name.
	 * 
	 * @param contentType the content type
	 * @param filterRuleFileName the filter rule file name
	 *     If the name is not an absolute path, the file is assumed to be in the config
	 *     subdirectory of the application root. If the file cannot be opened, an exception is thrown.
	 * @return an <CODE>ACFProcessor</CODE> object
	 * @exception ACFException
	 */
	public static final synchronized ACFProcessor getActiveContentProcessor(String contentType, String filterRuleFileName) throws ACFException 
	{		
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "getActiveContentProcessor", new Object[]{contentType, filterRuleFileName});
		}
		
		ACFProcessor processor = processorMap.get(contentType + filterRuleFileName);
		
		// cache processors per content type and filter rule file
		if (processor == null ) {
			
			String cacheKey = null;
			InputStream configFile = null;
		
			if (filterRuleFileName!=null && !"".equals(filterRuleFileName)) {
				
				File file = new File(filterRuleFileName);
				String filterRuleFilePath = filterRuleFileName;
				
				if (! file.isAbsolute()) {

					// If relative, assume it's the file under the config directory of the application root
					String appRoot = (String)(GlobalContext.zget("/config/root"));
					
					filterRuleFilePath = appRoot + File.separatorChar + "config" + File.separatorChar + filterRuleFileName;
					file = new File(filterRuleFilePath);
				}
				
				try {
					
					configFile = new FileInputStream(file);
					cacheKey = filterRuleFilePath;
					
				} catch (FileNotFoundException e) {
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getActiveContentProcessor", "CONFIG_FILE_NOT_FOUND", filterRuleFileName, e);
					throw new ACFException("CONFIG_FILE_NOT_FOUND", e);
				}
			}
			
			ActiveContentProcessor acp;
			
			if (logger.isLoggable(Level.FINE)) {
				StringBuilder buf = new StringBuilder("Instantiating a Active Content Processor with");
				buf.append(" contentType[").append(contentType).append("], ");
				buf.append(" cacheKey[").append(cacheKey).append("], ");
			    LogHelper.log(logger, Level.FINE, CLASS_NAME, "getActiveContentProcessor", buf.toString());
			}
			
			try {
				acp = factory.getActiveContentProcessor(contentType, null, cacheKey, configFile);
				
			} catch (Exception e) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getActiveContentProcessor", "FAILED_ACF_INSTANTIATIATION", filterRuleFileName, e );
				throw new ACFException("FAILED_ACF_INSTANTIATIATION", e);
				
			} finally {
				
				if( null != configFile ) {
					try {
						configFile.close();
					} catch( IOException ignoreException) {}
				}
			}
			
			processor = new ACFProcessor(acp);			
			processorMap.put(contentType + filterRuleFileName, processor);
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "getActiveContentProcessor", processor);
		}		
		
		return processor;		
	}

	/**
	 * Gets default start acf annotation.
	 * 
	 * @return the acf annotation
	 */
	public static final String getStartAnnotation() {
		return factory.getStartAnnotation();
	}

	/**
	 * Gets default start acf annotation.
	 * 
	 * @param expiration expiration of the annotation
	 * @param length length of the annotation
	 * @return the acf annotation
	 */
	public static final String getStartAnnotation(int expiration, int length) {
		return factory.getStartAnnotation(expiration, length);
	}

	/**
	 * Gets start acf annotation.
	 * 
	 * @param prefix annotation prefix
	 * @return the acf annotation
	 */
	public static final String getStartAnnotation(String prefix) {
		return factory.getStartAnnotation(prefix);
	}

	/**
	 * Gets start acf annotation.
	 * 
	 * @param prefix annotation prefix
	 * @param expiration expiration of the annotation
	 * @param length length of the annotation
	 * @return the acf annotation
	 */
	public static final String getStartAnnotation(String prefix, int expiration, int length) {
		return factory.getStartAnnotation(prefix, expiration, length);
	}

	/**
	 * Gets default end acf annotation.
	 * 
	 * @return the acf annotation
	 */
	public static final String getEndAnnotation() {
		return factory.getEndAnnotation();
	}

	/**
	 * Gets default end acf annotation.
	 * 
	 * @param expiration expiration of the annotation
	 * @param length length of the annotation
	 * @return the acf annotation
	 */
	public static final String getEndAnnotation(int expiration, int length) {
		return factory.getEndAnnotation(expiration, length);
	}

	/**
	 * Gets end acf annotation.
	 * 
	 * @param prefix annotation prefix
	 * @return the acf annotation
	 */
	public static final String getEndAnnotation(String prefix) {
		return factory.getEndAnnotation(prefix);
	}

	/**
	 * Gets end acf annotation.
	 * 
	 * @param prefix annotation prefix
	 * @param expiration expiration of the annotation
	 * @param length length of the annotation
	 * @return the acf annotation
	 */
	public static final String getEndAnnotation(String prefix, int expiration, int length) {
		return factory.getEndAnnotation(prefix, expiration, length);
	}
	
}
