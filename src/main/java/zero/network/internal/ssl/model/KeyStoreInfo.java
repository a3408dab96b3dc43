package zero.network.internal.ssl.model;

/**
 * Information about the key store a certificate request belongs to.
 */
public class KeyStoreInfo {

}
