/*
 * Carries one text message, set in the constructor and read back by getMessage.
 */
package com.branelin.sdk.commond.Info;

/**
 * What a finished task reports.
 */
public class RoleLoadFinishMessage {
    private final String message;

    public RoleLoadFinishMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
