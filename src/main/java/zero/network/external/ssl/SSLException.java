package zero.network.external.ssl;

/**
 * Exception thrown when SSL properties cannot be obtained.
 */
public class SSLException extends Exception {

    private static final long serialVersionUID = 1L;

}
