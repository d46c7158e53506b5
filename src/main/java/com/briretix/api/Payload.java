package com.briretix.api;

// represents the payload attached to a pairing code, with its id
public class Payload {
    // the encrypted payload
    private String payload;

    // the id of the payload
    private String payloadId;

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setPayloadId(String payloadId) {
        this.payloadId = payloadId;
    }
}
