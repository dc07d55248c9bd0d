package kd.scm.common.store;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.ExceptionUtil;

/**
 * Keeps exceptions that don't stop an operation, as warnings in the log.
 */
public final class SRMStoreExceptionTraceHelper {
    private static final Log log = LogFactory.getLog(SRMStoreExceptionTraceHelper.class);

    private SRMStoreExceptionTraceHelper() {
    }

    /**
     * Logs the full stack trace at warn level and throws nothing, so the caller carries on.
     */
    public static void saveWarnData(Exception exception) {
        log.warn(ExceptionUtil.getStackTrace(exception));
    }
}
