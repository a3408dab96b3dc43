package zero.network.internal.util;

public class ZeroThreadPool {
    /** @return true if the threadpool is allowed to grow when threads are in use. */
    public boolean isGrowAsNeeded() {
        return false;
    }

    public class DecoratedCRThread extends Thread {
    }
}
