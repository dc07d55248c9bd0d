package kd.bos.servicehelper;

import java.util.Date;

/**
 * Stand-in of the host platform's time service: this machine's clock.
 */
public final class TimeServiceHelper {
    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }
}
