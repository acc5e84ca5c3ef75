/*
 * A mutable value object holding a header, HTTP type, URL body, port and licence key. It is
 * created through its nested UrlBuilder and can then be changed with plain getters and setters.
 * The builder collects values with chainable setters, and build() copies them into a new instance;
 * fields never set stay null. Nothing here joins the parts into a URL string.
 */
package com.pelvatix.verizonidauth;

public class CustomUrlBuilder {

    private String header;
    private String httpType;
    private String urlBody;
    private String urlPort;
    private String licenceKey;


    /**
     * Private, so instances come only from UrlBuilder.build(); copies all five fields from the
     * builder.
     */
    private CustomUrlBuilder(UrlBuilder builder) {
        this.header = builder.header;
        this.httpType = builder.httpType;
        this.urlBody = builder.urlBody;
        this.urlPort = builder.urlPort;
        this.licenceKey = builder.licenceKey;
    }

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

    /**
     * Each setter returns this for chaining. setHttpType fills httpType and setUrlBody fills
     * urlBody whatever their parameters are called, so go by the field that is assigned.
     */
    public static class UrlBuilder {

        private String header = null;
        private String httpType = null;
        private String urlBody = null;
        private String urlPort = null;
        private String licenceKey = null;

        //Default Constructor
        public UrlBuilder() {

        }

        //Setter
        public UrlBuilder setHeader(String header) {
            this.header = header;
            return this;
        }

        public UrlBuilder setHttpType(String protocolType) {
            this.httpType = protocolType;
            return this;
        }

        public UrlBuilder setUrlBody(String tanentName) {
            this.urlBody = tanentName;
            return this;
        }

        public UrlBuilder setUrlPort(String port) {
            this.urlPort = port;
            return this;
        }

        public UrlBuilder setLicenceKey(String licenceKey) {
            this.licenceKey = licenceKey;
            return this;
        }


        /**
         * Returns a fresh instance on each call; later changes made through that instance's
         * setters do not reach the builder.
         */
        public CustomUrlBuilder build() {
            return new CustomUrlBuilder(this);
        }
    }
}
