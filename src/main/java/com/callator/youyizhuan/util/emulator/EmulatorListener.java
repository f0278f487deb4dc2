/*
 * Declares a single callback that is handed one text message.
 */
package com.callator.youyizhuan.util.emulator;

/**
 * 模拟器监听
 */

public interface EmulatorListener {
    void findEmulator(String msg);
}
