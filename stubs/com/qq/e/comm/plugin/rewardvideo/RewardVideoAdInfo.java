package com.qq.e.comm.plugin.rewardvideo;

/**
 * Stand-in for the ad SDK's reward-video ad data (Tencent GDT SDK): the video's size in pixels.
 */
public class RewardVideoAdInfo {

    private final int videoWidth;
    private final int videoHeight;

    public RewardVideoAdInfo(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }
}
