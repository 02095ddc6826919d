package com.branelin.authcore.info;

import com.base.IPublic;

/**
 * What a successful SDK init hands the game.
 */
public class BranelinSDKInitResult implements IPublic {
}
