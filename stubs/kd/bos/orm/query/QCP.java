package kd.bos.orm.query;

/**
 * Stand-in of the host platform's filter comparison names.
 */
public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
