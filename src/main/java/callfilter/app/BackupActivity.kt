/*
 * Backs up and restores the app's preference files and two database files as one zip archive, and
 * reports each step as text in a status view. Saving is driven by the click listener, which calls
 * backupSettings and backupDatabase into a cache staging folder. Loading starts from a file picker
 * whose result arrives in onActivityResult. That method copies the picked file into the cache,
 * checks it with verifyBackupArchive, closes the databases and unpacks the archive into
 * cache/backup, then calls restoreSettings and restoreDatabase before deleting the staging folder.
 * Errors are caught and shown through appendStatus and stackTraceAsString rather than thrown to
 * callers.
 */
package callfilter.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import filter.app.bwlist.BwListRestorer
import app.data.BwDatabase
import app.data.RecentCallsDatabase
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.channels.FileChannel
import java.util.Enumeration
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import android.widget.TextView

class BackupActivity : AppCompatActivity() {
    companion object {
        /**
         * LOAD_MODE and SAVE_MODE are the two values BackupClickListener switches on to decide
         * which button it serves.
         */
        const val LOAD_MODE = 1
        const val SAVE_MODE = 0
        /**
         * Only classes with these names may be resolved when a settings backup is read back.
         * Number is listed because serialized Integer, Long and Float objects also describe their
         * superclass Number.
         */
        private val SETTINGS_BACKUP_CLASSES = setOf(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.lang.Number",
            "java.lang.Boolean",
            "java.lang.Float",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.String"
        )
    }
    /**
     * Resolved on first use, so appendStatus works only after onCreate has set the layout.
     */
    private val textStatus: TextView by lazy { findViewById(R.id.textStatus) }
    fun appendStatus(status: String){
        // Each call appends the message plus a space and a newline, so the view keeps a growing
        // log of the whole run.
        textStatus.text = textStatus.text.toString() + status + " \n"
    }
    fun stackTraceAsString(exception: Exception): String {
        // Prints the full stack trace into an in-memory writer so that it can be shown in the
        // status view instead of the log.
        val sw = StringWriter()
        exception.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }
    /**
     * Replaces the contents of the named preference file with the map stored in
     * preferencesBackupFile. Returns false when the file is missing or reading fails.
     */
    fun restoreSettings(preferencesBackupFile: File, preferencesName: String): Boolean{
        if(!preferencesBackupFile.exists()) {
            appendStatus(getString(R.string.messageBackupNotFound))
            return false
        }
        var successfullySet = true
        var inputStream: ObjectInputStream? = null
        try {
            inputStream = object : ObjectInputStream(FileInputStream(preferencesBackupFile)) {
                override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                    // Any class outside SETTINGS_BACKUP_CLASSES throws InvalidClassException,
                    // which is an IOException, so the restore ends in the IOException branch and
                    // returns false.
                    if (desc.name !in SETTINGS_BACKUP_CLASSES) {
                        throw InvalidClassException(desc.name, "Unexpected class in settings backup")
                    }
                    return super.resolveClass(desc)
                }
            }
            val preferenceToRestore: SharedPreferences =
                getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            val preferenceEditor = preferenceToRestore.edit()
            // clear is only queued here and readObject runs after it; if reading throws, apply is
            // never reached and the existing preferences stay as they were.
            preferenceEditor.clear()
            val settingsBackup: Map<*, *> = (inputStream.readObject()) as Map<*, *>

            for ((key, value) in settingsBackup.entries) {
                value!!
                // Only Boolean, Float, Int, Long and String values are written back. Any other
                // value, such as a set, matches no branch and is dropped from the restored
                // preferences.
                when (value) {
                    is Boolean -> preferenceEditor.putBoolean(key as String, value)
                    is Float -> preferenceEditor.putFloat(key as String, value)
                    is Int -> preferenceEditor.putInt(key as String, value)
                    is Long -> preferenceEditor.putLong(key as String, value)
                    is String -> preferenceEditor.putString(key as String, value)
                }
            }
            // apply commits the queued clear and all the puts together, without waiting for the
            // write to disk.
            preferenceEditor.apply()
        } catch (e: FileNotFoundException) {
            appendStatus(stackTraceAsString(e))
            successfullySet = false
        } catch (e: IOException) {
            appendStatus(stackTraceAsString(e))
            successfullySet = false
        } catch (e: ClassNotFoundException) {
            appendStatus(stackTraceAsString(e))
            successfullySet = false
        } finally {
            try {
                // Closing happens in finally so the stream is released on both success and
                // failure; a close error is reported but does not change the result.
                inputStream?.close()
            } catch (exception: IOException) {
                appendStatus(stackTraceAsString(exception))
            }
        }
        return successfullySet
    }
    /**
     * Writes the whole getAll map of the named preferences as one serialized object, the format
     * that restoreSettings reads back. Returns false if opening or writing fails.
     */
    fun backupSettings(preferencesBackupFile: File, preferencesName: String): Boolean{
        var successfullySaved = true
        var outputStream:ObjectOutputStream? = null
        try {
            outputStream = ObjectOutputStream(FileOutputStream(preferencesBackupFile))
            val preferenceToSave = getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            outputStream.writeObject(preferenceToSave.all)
        } catch (e: FileNotFoundException) {
            appendStatus(stackTraceAsString(e))
            successfullySaved = false
        } catch (e: IOException) {
            appendStatus(stackTraceAsString(e))
            successfullySaved = false
        }
        finally {
            try {
                // Flushing before close pushes any buffered bytes of the object stream to the
                // file.
                outputStream?.flush()
                outputStream?.close()
            } catch (exception: IOException) {
                appendStatus(stackTraceAsString(exception))
            }
        }
        return successfullySaved
    }
    /**
     * Copies the live database file for databaseName to path + databaseName. path must therefore
     * end with a separator: "cache/backup/" gives "cache/backup/bwDB".
     */
    fun backupDatabase(databaseName: String, path: String): Boolean{
        try {
            val currentPath = getDatabasePath(databaseName).path
            val backupDestinationPath = path + databaseName
            val currentFile = File(currentPath)
            val backupFile = File(backupDestinationPath)

            if(currentFile.exists()) {
                val src: FileChannel = FileInputStream(currentFile).channel
                val dst: FileChannel = FileOutputStream(backupFile).channel
                // transferFrom copies src.size() bytes starting at position 0, so the copy has the
                // same length as the live file.
                dst.transferFrom(src, 0, src.size())
                src.close()
                dst.close()
            }
            else{
                // A missing database is only reported; no file is written for it.
                appendStatus(getString(R.string.errorDbNotFound))
            }
        } catch (e: Exception) {
            appendStatus(stackTraceAsString(e))
        }
        // The result is true on every path; failures show only in the status text.
        return true
    }
    /**
     * Deletes the children before their directory, because File.delete removes a directory only
     * when it is empty.
     */
    fun deleteRecursively(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) for (child in fileOrDirectory.listFiles()) deleteRecursively(
            child
        )
        fileOrDirectory.delete()
    }
    /**
     * Overwrites the live database file with the file at path + databaseName from the unpacked
     * backup.
     */
    fun restoreDatabase(databaseName: String, path: String): Boolean{
        try {
            val currentPath = getDatabasePath(databaseName).path
            val backupDestinationPath = path + databaseName

            val currentFile = File(currentPath)
            // These two checks only append a message; the copy below is still attempted.
            if(!currentFile.canWrite()){
                appendStatus(getString(R.string.errorDbNotWritable) + currentFile)
            }
            val backupFile = File(backupDestinationPath)
            if(!backupFile.canRead()){
                appendStatus(getString(R.string.errorDbFileBackupNotWritable) + backupDestinationPath)
            }
            // The copy runs only when the live database file already exists. Otherwise nothing is
            // restored for this name and no message is shown.
            if(currentFile.exists()) {

                val src: FileChannel = FileInputStream(backupFile).channel
                val dst: FileChannel = FileOutputStream(currentFile).channel
                dst.transferFrom(src, 0, src.size())
                src.close()
                dst.close()
            }

        } catch (e: Exception) {
            appendStatus(stackTraceAsString(e))
        }
        // Like backupDatabase, this returns true on every path.
        return true
    }
    /**
     * Called before database files are copied, in both the save flow and the restore flow; each
     * database is opened and then closed.
     */
    fun closeDatabases(){
        BwDatabase(this).readableDatabase.close()

        RecentCallsDatabase(this).readableDatabase.close()

    }
    /**
     * Accepts an archive only if exactly two entries have the file names Settings.zbf or bwDB
     * after the last slash. Entries "Settings.zbf" and "bwDB" count 2, giving true; bwDB stored in
     * two folders counts 3, giving false. A missing file or a file that is not a zip returns
     * false.
     */
    fun verifyBackupArchive(backupArchiveFileName: String): Boolean{
        val backupArchiveZipFile: ZipFile = try {
            ZipFile(File(backupArchiveFileName))
        }
        catch (zex: FileNotFoundException){
            appendStatus(getString(R.string.messageBackupNotFound))
            return false
        }
        catch (zex: ZipException){
            appendStatus(getString(R.string.messageBackupNotFound))
            return false
        }
        var goodEntriesFound = 0
        val entries: Enumeration<out ZipEntry> = backupArchiveZipFile.entries()

        while (entries.hasMoreElements()) {
            val entryName = entries.nextElement().name
            // Folder prefixes are ignored, so "x/bwDB" counts the same as "bwDB".
            val entryFileName: String = entryName.substring(entryName.lastIndexOf("/") + 1)
            if(entryFileName == "Settings.zbf") goodEntriesFound++
            if(entryFileName == "bwDB") goodEntriesFound++
        }
        backupArchiveZipFile.close()
        return (goodEntriesFound == 2)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 766 is the request code BackupClickListener uses for the file picker. Any other code, or
        // a cancelled pick, only shows the not-found message.
        if (requestCode == 766 && resultCode == Activity.RESULT_OK) {
            // Get the Uri of the selected file
            if (data != null) {
                val uri = data.data
                if (uri != null) {
                    val cr = contentResolver
                    // The picked content URI is copied to a temp file in the cache, because
                    // ZipFile and the restorer work on file paths.
                    val tempFile = File.createTempFile("backup_", "_tmp.gzz", cacheDir)
                    val os = FileOutputStream(tempFile)
                    os.use { cr.openInputStream(uri)?.use { input -> input.copyTo(it) } }
                    if(tempFile.exists()) {


                        val backupArchiveFileName: String = tempFile.path

                        if (verifyBackupArchive(backupArchiveFileName)) {

                            val parent: String = tempFile.parent ?: "/"
                            val backupArchiveFileName: String = tempFile.name
                            val cacheDirectoryName = cacheDir.toString()

                            // The databases are closed before restoreDatabase overwrites their
                            // files below.
                            closeDatabases()
                            // This checks the same temp file again, with the path now built from
                            // the parent and the name, the two parts passed to the restorer.
                            if (verifyBackupArchive(parent + "/" + backupArchiveFileName)) {
                                appendStatus(getString(R.string.messageBackupFileFoundAndTested))


                                val archiver = BwListRestorer()
                                File("$cacheDirectoryName/backup").mkdir()

                                // The calls below read every restored file from cache/backup/, so
                                // this step must leave the archive's entries there under their
                                // bare names.
                                archiver.restore(
                                    parent,
                                    "/$backupArchiveFileName",
                                    "$cacheDirectoryName/backup/"
                                )
                                appendStatus(getString(R.string.messageRestoringSettings))
                                restoreSettings(
                                    File("$cacheDirectoryName/backup/Settings.zbf"),
                                    "Settings"
                                )
                                // Each file name here must pair with the same preference name that
                                // BackupClickListener used when saving.
                                restoreSettings(File("$cacheDirectoryName/backup/Aa.zbf"), "agreement")
                                restoreSettings(File("$cacheDirectoryName/backup/Ma.zbf"), "Main")

                                restoreSettings(File("$cacheDirectoryName/backup/Se.zbf"), "Security")

                                appendStatus(getString(R.string.messageRestoringDatabases))

                                restoreDatabase("bwDB", "$cacheDirectoryName/backup/")
                                restoreDatabase("RecentCalls", "$cacheDirectoryName/backup/")

                                // Recursively delete a temp folder with contents
                                deleteRecursively(File("$cacheDirectoryName/backup"))
                                appendStatus(getString(R.string.messageBackupHasRestored))
                                Toast.makeText(
                                    this,
                                    getString(R.string.messageBackupHasRestored),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            else{
                                appendStatus(getString(R.string.messageBackupNotFound))
                            }
                        }
                    }
                    // The temp copy is deleted whether or not verification passed.
                    tempFile.delete()
                }
            }
        }
        else{
            appendStatus(getString(R.string.messageBackupNotFound))
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home arrow closes the activity.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)
        setSupportActionBar(findViewById(R.id.toolbar))
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        delegate.setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Both buttons use the same listener class and differ only in the mode passed here.
        findViewById<Button>(R.id.buttonSaveBackupTo).setOnClickListener(
            BackupClickListener(BackupActivity.SAVE_MODE, this)
        )
        findViewById<Button>(R.id.buttonLoadFrom).setOnClickListener(
            BackupClickListener(BackupActivity.LOAD_MODE, this)
        )
    }
}
