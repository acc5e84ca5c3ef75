/*
 * Tenant header name and value; the key string ends in a colon.
 */
package com.ixdevik.blockid.apicluster;

public class HeaderValue {
    public static final String TENANT_KEY = "X-TenantID:";
    public static final String TENANT_VALUE = "devtenant.example";
}
