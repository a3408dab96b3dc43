package zero.network.external.ssl;

import java.util.Map;
import java.util.Properties;

/**
 * A simple replacement for the JSSE helper.
 *
 */
public class JSSEHelper
{
    public static final String CONNECTION_INFO_CERT_MAPPING_HOST = "com.ibm.ssl.certMappingHost";

    public static final String CONNECTION_INFO_IS_WEB_CONTAINER_INBOUND = "com.ibm.ssl.isWebContainerInbound";

    public static final String DIRECTION_OUTBOUND = "outbound";

    public static final String DIRECTION_INBOUND = "inbound";

    private static final JSSEHelper singleton = new JSSEHelper();

    private JSSEHelper()
    {
    }

    static public JSSEHelper getInstance()
    {
        return singleton;
    }

    /**
     * Retrieve properties for the given ssl config alias.
     * 
     * No ssl configuration lookup is supported, so this always returns null.
     * 
     * @param sslConfigurationName the alias for the desired ssl properties.
     * @param connectionInfo optional map of additional connection information.
     * @param inConfig optional configuration source.
     * @throws SSLException declared for callers; not thrown here
     */

    public Properties getProperties(String sslConfigurationName, Map connectionInfo, Object inConfig) throws SSLException
    {
        return null;
    }

    /**
     * Not supported; always throws.
     */
    public void setInboundConnectionInfo(Properties connectionInfo)
    {
        throw new RuntimeException("Should not be called until ZOS support added");                
    }
    
    /**
     * Does nothing.
     */
    public void setSSLPropertiesOnThread(Object inProps)
    {		
        return;
    }
    
    /**
     * Always returns null.
     */
    public Properties getSSLPropertiesOnThread()
    {
        return null;
    }

}
