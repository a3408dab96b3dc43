package zero.network.internal.ssl.core;

import javax.net.ssl.KeyManager;

/**
 * Basic class to wrap an array of javax.net.ssl.KeyManager objects.
 *
 */
public class KeyManagerHolder {

    /**
     * Constructor
     */
    public KeyManagerHolder() { }

    /**
     * Updates the array of KeyManager objects.
     *
     * @param km
     */
    public void setKeyManagers(KeyManager[] km) { kmArray = km; }

    /**
     * Retrieves the array of KeyManager objects.
     *
     * @return KeyManager[]
     */
    public KeyManager[] getKeyManagers() { return kmArray; }

    private KeyManager[] kmArray = null; /* array of managers */

}
