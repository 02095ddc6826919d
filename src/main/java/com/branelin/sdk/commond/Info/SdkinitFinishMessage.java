/*
 * Carries one text message, set in the constructor and read back by getMessage.
 */
package com.branelin.sdk.commond.Info;

/**
 * What a finished task reports.
 */
public class SdkinitFinishMessage {
    private final String message;

    public SdkinitFinishMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
