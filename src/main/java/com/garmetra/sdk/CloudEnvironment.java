package com.garmetra.sdk;

public enum CloudEnvironment {
    Produvt("assistant.vendorcloud.example","www.vendorcloud.example" , " 203.0.113.10","push.vendorcloud.example","vendor.example"), // production
    QA("qa-assistant.vendorcloud.example","qa.vendorcloud.example" , " 203.0.113.10","qa-push.vendorcloud.example","qa-ota.vendorcloud.example"); //QA

    /**
     * Arguments map in order to the first host, relay host, relay IP, push host and OTA host,
     * matching the constant lists above.
     */
    CloudEnvironment(String alexa, String relay, String relayIP, String push,String OTA) {
        this.alexaDomain = alexa;
        this.relayDomain = relay;
        this.relayIP = relayIP;
        this.pushDomain = push;
        this.otaDomain = OTA;
    }

    private String alexaDomain;
    private String relayDomain;
    private String relayIP;
    private String pushDomain;
    private String otaDomain;

    public String getUserUrl() {
        return "https://" + alexaDomain +"/pluguser";
    }

    public String getDeviceUrl() {
        return "https://" + alexaDomain +"/plugdev";
    }

    public String getRelayDomain(){
        return relayDomain;
    }

    public String getRelayIP(){return relayIP;}

    public String getPushDomain() { return pushDomain; }
    public String getOtaDomain() { return otaDomain; }
}
