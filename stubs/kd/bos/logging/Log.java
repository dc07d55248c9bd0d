package kd.bos.logging;

/**
 * Stand-in of the host platform's log.
 */
public interface Log {
    void info(String message);

    void warn(String message);

    void error(String message, Throwable error);
}
