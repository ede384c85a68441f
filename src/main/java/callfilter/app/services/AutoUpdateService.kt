package callfilter.app.services

import android.app.job.JobParameters
import app.data.CallsCacheHelper
import filter.app.bwlist.BwListRestorer
import java.io.File

/**
 * Downloads the number database files into filesDir/zzdata and empties the verdict cache, so
 * the next calls are looked up in the new files.
 */
class AutoUpdateService : ServerJobService() {
    override fun work(params: JobParameters) {
        val archive = File(cacheDir, "data.zip")
        // The download goes to cacheDir, because restore reads cacheDir.path + "/data.zip".
        openServer(this, "/data.zip").inputStream.use { input ->
            archive.outputStream().use { input.copyTo(it) }
        }
        val dataDir = File(filesDir, "zzdata")
        dataDir.mkdirs()
        // Unpacked files overwrite same-named files in zzdata.
        BwListRestorer().restore(cacheDir.path, "/data.zip", dataDir.path)
        archive.delete()
        val cache = CallsCacheHelper(this)
        cache.ensureCreated()
        // The cache is cleared only after the unpack succeeds. A failure throws first, which keeps
        // the old verdicts and retries the job.
        cache.writableDatabase.delete("CallsCache", null, null)
    }
}
