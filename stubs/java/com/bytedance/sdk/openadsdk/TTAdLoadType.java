/*
 * Stand-in for the Pangle (ByteDance) ad SDK, which is not available here: the load type an
 * AdSlot carries.
 */
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD
}
