/*
 * Extracts each file entry of the zip at dir + archive directly into destDir, under its name after
 * the last slash. Entries with the same name in different folders therefore overwrite one another,
 * in entry order.
 */
package filter.app.bwlist

import java.io.File
import java.util.zip.ZipFile

/**
 * Unpacks a zip archive, each entry under its bare file name.
 */
class BwListRestorer {
    fun restore(dir: String, archive: String, destDir: String) {
        ZipFile(dir + archive).use { zip ->
            for (entry in zip.entries()) {
                if (entry.isDirectory) continue
                val file = File(destDir, entry.name.substringAfterLast('/'))
                zip.getInputStream(entry).use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
            }
        }
    }
}
