package kd.scm.common.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * Checks of operation results.
 */
public final class CommonUtil {
    private CommonUtil() {
    }

    /** Throws with the error details when the operation failed. */
    public static void check(OperationResult result) {
        if (!result.isSuccess()) {
            String details = ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo());
            // Falls back to the result's own message when the error entries give no text, for
            // example when the list is empty.
            throw new KDBizException(details.isEmpty() ? result.getMessage() : details);
        }
    }
}
