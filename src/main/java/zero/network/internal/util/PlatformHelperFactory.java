package zero.network.internal.util;

public class PlatformHelperFactory {
    /** Factory method to get the appropriate platform helper */
    public static PlatformHelper getPlatformHelper() {
        return new DeafultPlatformHelper();
    }
}
