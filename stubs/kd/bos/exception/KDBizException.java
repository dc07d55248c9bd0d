package kd.bos.exception;

/**
 * Stand-in of the host platform's business exception: a message shown to the user.
 */
public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
