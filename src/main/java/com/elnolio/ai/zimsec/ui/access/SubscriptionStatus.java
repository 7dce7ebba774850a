/*
 * Three subscription tiers, with an entries list built once from values() and handed to Kotlin
 * callers.
 */
package com.elnolio.ai.zimsec.ui.access;

public enum SubscriptionStatus {
    PREMIUM,
    HOLIDAY_FREE,
    FREE;

    private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<SubscriptionStatus> getEntries() {
        return $ENTRIES;
    }
}
