/*
 * Five status constants, plus a Kotlin entries list that is built once from values() and reused.
 */
package com.elnolio.aioffline.viewmodel;

public enum AIStatus {
    IDLE,
    DOWNLOADING,
    INITIALIZING,
    READY,
    ERROR;

    private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<AIStatus> getEntries() {
        return $ENTRIES;
    }
}
