package com.elnolio.aioffline.viewmodel;

import L0.p_2;

public enum AIStatus {
    IDLE,
    DOWNLOADING,
    INITIALIZING,
    READY,
    ERROR;

    /**
     * Built once from values(), so getEntries returns the same shared instance on every call.
     */
    private static final N1.a_2 $ENTRIES = p_2.l(values());

    public static N1.a_2<AIStatus> getEntries() {
        return $ENTRIES;
    }
}
