package zero.network.internal.util;

/**
 * Provide access to host platform information
 *
 */
public interface PlatformHelper {
    /**
     * Is this a z/OS platform.
     *
     * @return true if this is a z/OS platform
     */
    boolean isZOS();

    /**
     * Is this a controlling region
     *
     * @return true if this is a control JVM
     */
    boolean isControlJvm();

    /**
     * Is this a servant region
     *
     * @return true if this is a servant region
     */
    boolean isServantJvm();

    /**
     * Is this a client JVM
     *
     * @return true if this is a client JVM
     */
    boolean isClientJvm();

}
