/*
 * Pairs an integer code with a text message in one public-field value object.
 */
package com.callator.youyizhuan.util.emulator;

/**
 * 模拟器检测信息
 */
public class EmulatorInfo {
    public int code;
    public String message;

    public EmulatorInfo(int score, String message) {
        // The score argument is stored as code.
        this.code = score;
        this.message = message;
    }
}
