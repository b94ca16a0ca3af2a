package com.caltavia.ttplugins.banners.integration

import android.content.pm.PackageManager

/** Whether an app is installed on the device of the source's activity. */
internal class InstalledAppChecker(private val houseBannersSource: HouseBannersSource) {
    operator fun invoke(packageId: String): Boolean {
        val packageManager = houseBannersSource.activity?.packageManager ?: return false
        return try {
            packageManager.getPackageInfo(packageId, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
