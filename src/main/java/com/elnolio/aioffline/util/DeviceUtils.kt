/*
 * Reports total device memory through ActivityManager and tests it against a fixed threshold.
 */
package com.elnolio.aioffline.util

import android.app.ActivityManager
import android.content.Context

object DeviceUtils {

    fun getTotalRAM(context: Context): Long {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)

        return memInfo.totalMem
    }

    /**
     * The threshold is 3 GiB, or 3,221,225,472 bytes; the 3L keeps the product in Long, where Int
     * arithmetic would overflow.
     */
    fun isHighRamDevice(context: Context): Boolean =
        getTotalRAM(context) >= 3L * 1024 * 1024 * 1024
}
