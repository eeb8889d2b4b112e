package com.qq.e.comm.plugin.ad;

/**
 * Stand-in for the ad SDK's click record (Tencent GDT SDK): raw screen positions and wall-clock
 * times of the touch down and up.
 */
public class ClickInfo {

    private float downX, downY, upX, upY;
    private long downTime, upTime;

    public void reset() {
        downX = downY = upX = upY = 0;
        downTime = upTime = 0;
    }

    public void setDownX(float x) {
        downX = x;
    }

    public void setDownY(float y) {
        downY = y;
    }

    public void setDownTime(long time) {
        downTime = time;
    }

    public void setUpX(float x) {
        upX = x;
    }

    public void setUpY(float y) {
        upY = y;
    }

    public void setUpTime(long time) {
        upTime = time;
    }
}
