package com.dorvero.android.ads.api;

/** The partner network that served the ad, as the ad server's headers name it. */
public class VmaxAdPartner {

    private final String partnerName;
    private final String partnerSDKVersion;

    /**
     * Built only when the partner name header is present. The version header may still be absent,
     * giving null.
     */
    public VmaxAdPartner(String partnerName, String partnerSDKVersion) {
        this.partnerName = partnerName;
        this.partnerSDKVersion = partnerSDKVersion;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public String getPartnerSDKVersion() {
        return partnerSDKVersion;
    }
}
