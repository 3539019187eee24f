/*
 * Stand-in for the platform's RequestContextInfo: tenant and account of the current RequestContext.
 */
package kd.bos.db;

import kd.bos.context.RequestContext;

public class RequestContextInfo {

    private final String tenantId;
    private final String accountId;

    private RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public static RequestContextInfo get() {
        RequestContext context = RequestContext.get();
        return new RequestContextInfo(context.getTenantId(), context.getAccountId());
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
