package com.pelrorio.adman;

/**
 * The device the ad is asked for; asId is sent as the request's device_id.
 */
public class UserId {
    private final String deviceId;

    public UserId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Sent form-encoded, so "dev 1" reaches the server as "dev+1".
     */
    public String asId() {
        return deviceId;
    }
}
