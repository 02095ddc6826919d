/*
 * A pair of module and sub-module names, set once in the constructor and read back by getters;
 * neither is checked, so either may be null.
 */
package com.branelin.core;

import com.base.IPublic;

/**
 * The module and sub-module an SDK event comes from.
 */
public class BranelinSDKModuleInfo implements IPublic {
    private final String module;
    private final String subModule;

    public BranelinSDKModuleInfo(String module, String subModule) {
        this.module = module;
        this.subModule = subModule;
    }

    public String getModule() {
        return module;
    }

    public String getSubModule() {
        return subModule;
    }
}
