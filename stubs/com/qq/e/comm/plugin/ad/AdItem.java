package com.qq.e.comm.plugin.ad;

/**
 * Stand-in for the ad SDK's ad item (Tencent GDT SDK): holds where and when the ad was touched.
 */
public class AdItem {

    private final ClickInfo clickInfo = new ClickInfo();

    public ClickInfo getClickInfo() {
        return clickInfo;
    }
}
