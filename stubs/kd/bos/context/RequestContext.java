package kd.bos.context;

import java.util.UUID;

/**
 * Stand-in of the host platform's request context: tenant, account and user come from the settings
 * kd.tenantid, kd.accountid and kd.userid.
 */
public final class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private final String traceId = UUID.randomUUID().toString();

    private RequestContext() {
    }

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public String getTenantId() {
        return System.getProperty("kd.tenantid", "local");
    }

    public String getAccountId() {
        return System.getProperty("kd.accountid", "local");
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("kd.userid", "1"));
    }

    public String getTraceId() {
        return traceId;
    }
}
