/*
 * Holds URL settings (protocol, tenant name, port, port flag, community name, header) that can
 * only be created through the nested UrlBuilder, because the outer constructor is private. The
 * class has no getters, so its values are read by reflection-based serialization: the application
 * class turns an instance into JSON with Gson and passes it to the SDK.
 */
package com.pelvatix.verizonidauth;

public class AppLevelDynamicURLBuilder {
    /**
     * Gson uses these field names as JSON keys (for example "tanentName" and "isPortAvailable"),
     * so renaming a field changes the JSON handed to the SDK.
     */
    private String protocolType = null;
    private String tanentName = null;
    private String urlPort = null;
    private boolean isPortAvailable = false;
    private String communityName = null;
    private String header = null;


    /**
     * Copies each builder field once, so setter calls made on the builder later only affect
     * instances built afterwards.
     */
    private AppLevelDynamicURLBuilder(UrlBuilder builder) {
        this.protocolType = builder.protocolType;
        this.tanentName = builder.tanentName;
        this.urlPort = builder.urlPort;
        this.urlPort = builder.urlPort;
        this.isPortAvailable = builder.isPortAvailable;
        this.communityName = builder.communityName;
        this.header = builder.header;
    }

    /**
     * Each setter stores its argument and returns this so calls can chain. Unset fields stay null,
     * or false for the port flag, and calling a setter twice keeps the last value.
     */
    public static class UrlBuilder {
        private String protocolType = null;
        private String tanentName = null;
        private String urlPort = null;
        private boolean isPortAvailable = false;
        private String communityName = null;
        private String header = null;

        //Default Constructor
        public UrlBuilder() {

        }

        //Setter
        public UrlBuilder setProtocolType(String protocolType) {
            this.protocolType = protocolType;
            return this;
        }

        public UrlBuilder setTanentName(String tanentName) {
            this.tanentName = tanentName;
            return this;
        }

        public UrlBuilder setUrlPort(String port) {
            this.urlPort = port;
            return this;
        }

        /**
         * Only records the given flag; no check of any port happens here.
         */
        public UrlBuilder checkIfPortAvailable(boolean isPortAvailable) {
            this.isPortAvailable = isPortAvailable;
            return this;
        }

        public UrlBuilder setCommunityName(String communityName) {
            this.communityName = communityName;
            return this;
        }

        public UrlBuilder setHeaderValue(String header) {
            this.header = header;
            return this;
        }

        /**
         * Each call returns a new instance from the builder's current state, so one builder can
         * produce several independent snapshots.
         */
        public AppLevelDynamicURLBuilder build() {
            return new AppLevelDynamicURLBuilder(this);
        }
    }
}
