/*
 * Holds the license descriptor that Gson builds from the JSON passed to setLicenseKey, matching
 * JSON keys to these field names. httpType, urlBody and urlPort make up the service URL, header is
 * sent with the check request, and licenceKey is read only for the null test.
 */
package com.ixdevik.blockid.licensing;

import java.io.Serializable;

public class LicenceUrlData implements Serializable {

    private String header;
    private String httpType;
    private String urlBody;
    private String urlPort;
    private String licenceKey;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getHttpType() {
        return httpType;
    }

    public void setHttpType(String httpType) {
        this.httpType = httpType;
    }

    public String getUrlBody() {
        return urlBody;
    }

    public void setUrlBody(String urlBody) {
        this.urlBody = urlBody;
    }

    public String getUrlPort() {
        return urlPort;
    }

    public void setUrlPort(String urlPort) {
        this.urlPort = urlPort;
    }

    public String getLicenceKey() {
        return licenceKey;
    }

    public void setLicenceKey(String licenceKey) {
        this.licenceKey = licenceKey;
    }
}
