/*
 * PlatformHelper that answers false to every query, so the host is reported as not z/OS and the
 * JVM as neither control, servant nor client.
 */
package zero.network.internal.util;

public class DeafultPlatformHelper implements PlatformHelper {

    /** {@inheritDoc} */
    @Override
    public boolean isZOS() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isControlJvm() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isServantJvm() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isClientJvm() {
        return false;
    }

}
