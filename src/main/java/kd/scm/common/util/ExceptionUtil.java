/*
 * Renders operation error lists and throwables as plain text for messages and logs.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * Turns operation errors and exceptions into text.
 */
public final class ExceptionUtil {
    private ExceptionUtil() {
    }

    /** The messages of the errors, one a line. */
    public static String getErrorInfoDetails(List<IOperateInfo> errorInfos) {
        StringBuilder details = new StringBuilder();
        for (IOperateInfo errorInfo : errorInfos) {
            // A newline goes before every message except the first, so messages A and B give A,
            // newline, B with no trailing break, and an empty list gives "".
            details.append(details.length() > 0 ? "\n" : "").append(errorInfo.getMessage());
        }
        return details.toString();
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter text = new StringWriter();
        // printStackTrace writes the full trace, causes included, into the in-memory writer, which
        // is then returned as one string.
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
