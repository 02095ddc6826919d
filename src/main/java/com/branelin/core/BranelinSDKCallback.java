/*
 * Two-way result for an asynchronous SDK call: success with a value of type T, or failure with a
 * BranelinSDKError.
 */
package com.branelin.core;

import com.base.IPublic;
import com.branelin.core.info.BranelinSDKError;

/**
 * The game's callback for an SDK call.
 */
public interface BranelinSDKCallback<T> extends IPublic {
    void success(T result);

    void failure(BranelinSDKError error);
}
