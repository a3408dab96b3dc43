package zero.network.internal.ssl.provider;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import zero.network.external.ssl.SSLException;
import zero.network.internal.ssl.JSSEProvider;
import zero.network.internal.ssl.JSSEProviderFactory;
import zero.network.internal.ssl.config.SSLConfig;
import zero.network.util.ejs.ras.Tr;
import zero.network.util.ejs.ras.TraceComponent;

/**
 * This class represents the handler for the IBM JSSE2 provider for
 * JSE. It must implement the AbstractJSSEProvider abstract
 * methods and interface methods. It fills in the specific names and
 * package handlers as needed for the IBM provider.
 *
 */
public class IBMJSSE2Provider extends AbstractJSSEProvider implements JSSEProvider {
    private static TraceComponent tc = Tr.register(IBMJSSE2Provider.class, "SSL", "zero.network.internal.ssl.resources.ssl");

    private String keyManager = JSSEProviderFactory.getKeyManagerFactoryAlgorithm();
    private String trustManager = JSSEProviderFactory.getTrustManagerFactoryAlgorithm();
    private String contextProvider = "IBMJSSE2";
    private String keyStoreProvider = "IBMJCE";
    private String socketFactory = "com.ibm.jsse2.SSLSocketFactoryImpl";
    private String serverSocketFactory = "com.ibm.jsse2.SSLServerSocketFactoryImpl";
    private String protocolPackageHandler = "com.ibm.net.ssl.www2.protocol";

    public IBMJSSE2Provider() {
        initializeHandlers(protocolPackageHandler);
    }

    /**
     * Obtain the SSLSocketFactory class name for this provider.
     * 
     * @return String
     */
    public String getDefaultSSLSocketFactoryClass() {
        return socketFactory;
    }

    /**
     * Obtain the SSLServerSocketFactory class name for this provider.
     * 
     * @return String
     */
    public String getDefaultSSLServerSocketFactoryClass() {
        return serverSocketFactory;
    }

    /**
     * Obtain the URLStreamHandlers package string for this provider.
     * 
     * @return String
     */
    public String getSSLProtocolPackageHandler() {
        return protocolPackageHandler;
    }

    /**
     * This method will initialize the connection context using the
     * passed configuration.
     *
     * @param config
     *
     * @throws SSLException
     *
     * @return SSLContext
     */
    public SSLContext getSSLContextInstance(SSLConfig config) throws SSLException { return super.getSSLContextInstance(config); }

    public TrustManagerFactory getTrustManagerFactoryInstance() throws NoSuchAlgorithmException, NoSuchProviderException {
        return super.getTrustManagerFactoryInstance(this.trustManager,this.contextProvider);
    }

    public KeyManagerFactory getKeyManagerFactoryInstance() throws NoSuchAlgorithmException, NoSuchProviderException {
        return super.getKeyManagerFactoryInstance(this.keyManager, this.contextProvider);
    }

    public KeyStore getKeyStoreInstance(String type, String provider) throws KeyStoreException, NoSuchProviderException {
        // if no provider was passed, use the default
        if (provider == null)
            provider = this.keyStoreProvider;
        return super.getKeyStoreInstance(type,provider);
    }

    public String getKeyManager() {
        return this.keyManager;
    }

    public String getTrustManager() {
        return this.trustManager;
    }

    public String getContextProvider() {
        return this.contextProvider;
    }

    public String getKeyStoreProvider() {
        return this.keyStoreProvider;
    }

    public String getSocketFactory() {
        return this.socketFactory;
    }

    public String getProtocolPackageHandler() {
        return this.protocolPackageHandler;
    }

}
