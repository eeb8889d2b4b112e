package com.qq.e.comm.managers;

import com.qq.e.comm.managers.setting.SM;

/**
 * Stand-in for the ad SDK's manager (Tencent GDT SDK, not part of this project): the one shared
 * instance and its settings.
 */
public final class GDTADManager {

    private static final GDTADManager INSTANCE = new GDTADManager();
    private final SM sm = new SM();

    public static GDTADManager getInstance() {
        return INSTANCE;
    }

    public SM getSM() {
        return sm;
    }
}
