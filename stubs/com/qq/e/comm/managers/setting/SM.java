package com.qq.e.comm.managers.setting;

/**
 * Stand-in for the ad SDK's settings (Tencent GDT SDK). The real ones come from the ad server;
 * here there is no server, so every setting has its default.
 */
public final class SM {

    public int getInteger(String key, int defaultValue) {
        return defaultValue;
    }
}
