package com.elnolio.ai.zimsec.ui.access;

import L0.p_2;

import N1.a_2;

public enum SubscriptionStatus {
    PREMIUM,
    HOLIDAY_FREE,
    FREE;

    /**
     * Built once from values(), so getEntries returns the same shared instance on every call.
     */
    private static final a_2 $ENTRIES = p_2.l(values());

    public static a_2<SubscriptionStatus> getEntries() {
        return $ENTRIES;
    }
}
