package zero.network.internal.ssl.core;

import javax.net.ssl.TrustManager;

/**
 * Basic class to wrap an array of javax.net.ssl.TrustManager objects.
 *
 */
public class TrustManagerHolder {

    /**
     * Constructor
     */
    public TrustManagerHolder() { }

    /**
     * Updates the array of TrustManager objects.
     *
     * @param tm
     */
    public void setTrustManagers(TrustManager[] tm) { tmArray = tm; }

    /**
     * Retrieves the array of TrustManager objects.
     *
     * @return TrustManager[]
     */
    public TrustManager[] getTrustManagers() { return tmArray; }

    private TrustManager[] tmArray = null; /* array of managers */

}
