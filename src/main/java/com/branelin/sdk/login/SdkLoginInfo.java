/*
 * Login data an account hands to the SDK server, with paired default methods for the auth params
 * and the auth method.
 */
package com.branelin.sdk.login;

import org.json.JSONObject;

/**
 * What the SDK server is asked to log in with: the linked account's type and id, and its auth method and params.
 */
public interface SdkLoginInfo {
    BaseAdditionAccount.AccountType getAccountType();

    String getAccountId();

    /**
     * The auth params; the accounts write them as {@link #toJson()}.
     */
    default JSONObject getParams() {
        // getParams and toJson each default to the other, so an account that overrides either name
        // answers both; getMethod and getAuthType pair the same way.
        return toJson();
    }

    default JSONObject toJson() {
        return getParams();
    }

    /**
     * The auth method; the accounts write it as {@link #getAuthType()}.
     */
    default String getMethod() {
        return getAuthType();
    }

    default String getAuthType() {
        return getMethod();
    }
}
