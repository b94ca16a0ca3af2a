package com.caltavia.ttplugins.banners.utils.house_ads

import android.content.Context
import android.util.Log
import com.caltavia.ttplugins.banners.integration.InstalledAppChecker
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

internal object HouseAdsFileUtils {

    val exceptionHandler = HouseAdsExceptionHandler(CoroutineExceptionHandler)

    /**
     * Unzips the bundled house ads archive (houseads.zip) from assets into the cache directory
     * on the IO dispatcher, skipping files that are already extracted.
     */
    suspend fun unzipHouseAds(appCacheDir: String, appContext: Context?) {
        Log.d("HouseAdsFileUtils", "unZipHouseAds:: appCacheDir = $appCacheDir")
        // Extraction goes into the ttp/houseads subfolder of the cache directory, not into
        // appCacheDir itself.
        val targetDir = File(appCacheDir, "ttp/houseads")
        // The assets can't be opened without a context, so a null context extracts nothing and
        // returns with no log or error.
        if (appContext != null) {
            withContext(Dispatchers.IO) {
                unzipFromAssets(appContext, targetDir)
            }
        }
    }

    /**
     * Unzips house ads config from assets to the target directory.
     *
     * A failure to write a single entry is logged and reported, and the remaining entries are still processed.
     * Errors while opening or reading the asset are not caught.
     *
     * @throws SecurityException if a zip entry would be extracted outside of the target directory
     */
    fun unzipFromAssets(context: Context, outputDir: File) {
        val assetPath = "ttp/houseads/houseads.zip"
        Log.d("HouseAdsFileUtils", "unzipFromAssets:: assetZipPath = $assetPath, outputDir = $outputDir")
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }

        context.assets.open(assetPath).use { rawInput ->
            ZipInputStream(rawInput).use { zipIn ->
                while (true) {
                    val entry = zipIn.nextEntry ?: break
                    val outputFile = File(outputDir, entry.name)
                    // An entry whose target already exists is left untouched, so a changed entry
                    // in a newer archive does not replace an earlier extraction. The skipped entry
                    // is closed by the next nextEntry call.
                    if (outputFile.exists()) {
                        Log.d("HouseAdsFileUtils", "unzipFromAssets:: file = ${outputFile.name} already exists")
                        continue
                    }

                    Log.d("HouseAdsFileUtils", "unzipFromAssets:: unzipping file = ${outputFile.name}")
                    if (entry.isDirectory) {
                        outputFile.mkdirs()
                    } else {
                        /**
                         * Security check: Prevent path traversal attacks.
                         */
                        val canonicalOutputPath = outputFile.canonicalPath
                        val canonicalDirPath = outputDir.canonicalPath
                        // The separator is appended so that a sibling folder with the same prefix
                        // is rejected. For outputDir /cache/ttp/houseads, the entry
                        // "../houseads2/a.json" resolves to /cache/ttp/houseads2/a.json and fails
                        // this check.
                        if (!canonicalOutputPath.startsWith(canonicalDirPath + File.separator)) {
                            // The throw ends the whole extraction, and files already written for
                            // earlier entries stay on disk.
                            throw SecurityException("Zip entry is outside of the target dir: ${entry.name}")
                        }
                        // An archive may list files without their directory entries, so parent
                        // folders are created here.
                        outputFile.parentFile?.mkdirs()

                        /**
                         * A failed write is logged and reported, and the entry is skipped.
                         */
                        try {
                            // copyTo stops at the end of the current entry because ZipInputStream
                            // reports end of stream there. use closes only the file stream, so the
                            // zip stream stays open for the next entry.
                            FileOutputStream(outputFile).use { fileOut ->
                                zipIn.copyTo(fileOut)
                            }
                        } catch (ioException: IOException) {
                            Log.e("HouseAdsFileUtils", "unzipFromAssets:: failed to write file: ${outputFile.name}", ioException)
                            TTPBreadCrumbs.reportNonFatalException(ioException)
                        }
                    }
                    // Discards any unread data of the current entry before the next one is read.
                    zipIn.closeEntry()
                }
            }
        }
    }

    /**
     * Tries to read and parse house ads configuration from a file.
     *
     * @param cacheDir The cache directory path
     * @param fileName The name of the file to read
     * @return JSONObject if successful, null if the file is missing, empty, unreadable or not valid JSON
     */
    suspend fun readFileAsJson(cacheDir: String, fileName: String): JSONObject? {
        Log.d("HouseAdsFileUtils", "readFileAsJson:: cacheDir = $cacheDir, fileName = $fileName")
        return withContext(Dispatchers.IO) {
            val file = File(cacheDir, fileName)

            if (!file.exists()) {
                Log.d("HouseAdsFileUtils", "readFileAsJson:: file ${file.name} does not exist")
                return@withContext null
            }

            // readText decodes the file as UTF-8.
            val fileContents = try {
                file.readText()
            } catch (exception: FileNotFoundException) {
                Log.w("HouseAdsFileUtils", "readFileAsJson:: file ${file.name} vanished before it could be read")
                return@withContext null
            } catch (exception: IOException) {
                Log.e("HouseAdsFileUtils", "readFileAsJson:: failed to read ${file.name}", exception)
                TTPBreadCrumbs.reportNonFatalException(exception)
                return@withContext null
            }

            // Only a zero-length file stops here. Whitespace-only text still goes to the parser
            // and fails there.
            if (fileContents.isEmpty()) {
                Log.d("HouseAdsFileUtils", "readFileAsJson:: file ${file.name} is empty")
                return@withContext null
            }

            // Any parse failure yields null and is logged at debug level without a report. This
            // includes text that is a JSON array rather than an object.
            return@withContext runCatching {
                JSONObject(fileContents)
            }.onFailure { exception ->
                Log.d("HouseAdsFileUtils", "readFileAsJson:: failed to parse contents from ${file.name}")
            }.getOrNull()
        }
    }

    /**
     * Updates the installed status of each app in the config json and rewrites houseAds.json
     * when any status changed.
     */
    fun updateInstallationStatus(
        data: JSONObject,
        cacheDir: String,
        isLocalApp: InstalledAppChecker
    ) {
        try {
            // A config without "apps" is left as is and no file is written. An "apps" value that
            // isn't an array throws JSONException, which is caught below.
            if (!data.has("apps")) {
                Log.e("HouseAdsFileUtils", "updateInstallationStatus:: app list is empty")
                return
            }

            val appsArray = data.getJSONArray("apps")
            var isSomeAppInstallationChanged = false
            // Entries of data are changed in place, so the caller's object holds the new statuses
            // even when the write below fails or is skipped.
            for (index in 0 until appsArray.length()) {
                val jsonObjectApp = appsArray.getJSONObject(index)
                // An app without "bundleId" throws JSONException, which abandons the remaining
                // apps and the write.
                val packageId = jsonObjectApp.getString("bundleId")
                val isAppInstalled = isLocalApp.invoke(packageId)
                // optBoolean returns false for a missing key. Without the has check, an
                // uninstalled app with no "installed" key would look unchanged and never get an
                // explicit false.
                if (isAppInstalled != jsonObjectApp.optBoolean("installed") ||
                    !jsonObjectApp.has("installed")
                ) {
                    isSomeAppInstallationChanged = true
                    jsonObjectApp.put("installed", isAppInstalled)
                }
            }

            if (isSomeAppInstallationChanged) {
                // The result always goes to houseAds.json, whichever file data was read from.
                val originalFile = File(cacheDir, "houseAds.json")
                // deleteRecursively also removes a directory of that name, which would otherwise
                // make writeText fail.
                originalFile.deleteRecursively()
                originalFile.writeText(data.toString())
            }

        } catch (exception: JSONException) {
            Log.e("HouseAdsFileUtils", "updateInstallationStatus:: failed to update house ads config", exception)
            return
        } catch (exception: IOException) {
            Log.e("HouseAdsFileUtils", "updateInstallationStatus:: failed to write house ads config", exception)
            TTPBreadCrumbs.reportNonFatalException(exception)
            return
        }
    }

    /**
     * Replaces houseAds.json in the cache directory with houseAds_new.json if the new file exists.
     */
    fun swapNewJson(cacheDir: String) {
        Log.d("HouseAdsFileUtils", "swapNewJson::")
        val configFile = File(cacheDir, "houseAds.json")
        val newJsonFile = File(cacheDir, "houseAds_new.json")
        if (newJsonFile.exists()) {
            // Between the delete and the rename there is no houseAds.json. HouseAdsConfigLoader
            // reads houseAds_new.json first, so it still finds the new config in that gap.
            configFile.delete()
            newJsonFile.renameTo(configFile)
        }
    }


}
