/*
 * Three event levels; getName gives the constant's own lower-case name.
 */
package com.branelin.core;

/**
 * The level of an SDK event, sent as its "type".
 */
public enum BranelinSDKLogType {
    info, warning, error;

    /**
     * Returns name(), so info gives "info".
     */
    public String getName() {
        return name();
    }
}
