/*
 * Builds a backup archive or starts a restore, depending on the mode the listener was created
 * with. In save mode it closes the databases, then stages four serialized preference files and two
 * database copies in cache/backup through the owner's methods. It zips those six files into
 * CallFilter_backup.gzz in the app's external files folder and deletes the staging folder. It then
 * checks the archive with verifyBackupArchive and, only if the check passes, offers the archive to
 * other apps through a share chooser. In load mode it only opens a file picker; the restore itself
 * runs in the owner's onActivityResult.
 */
package callfilter.app

import android.content.Intent
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Handles both backup buttons. SAVE_MODE builds and shares an archive, and LOAD_MODE opens a file
 * picker.
 */
class BackupClickListener(private val clickMode: Int, private val owner: BackupActivity) : View.OnClickListener  {
    override fun onClick(v: View?) {
        when(clickMode){
            // Save settings to backup
            BackupActivity.SAVE_MODE -> {
                // The databases are closed so that their files are copied while no connection is
                // open.
                owner.closeDatabases()

                var externalFilesPath: String? = owner.getExternalFilesDir(
                        Environment.getDataDirectory()
                                .absolutePath
                )?.absolutePath
                val backupDirectoryPath = "" + owner.cacheDir.toString() + "/backup"
                val backupDirectory = File(backupDirectoryPath)
                if (!backupDirectory.exists()) {
                    backupDirectory.mkdir()
                }
                // The previous archive is removed first, so if packing fails, no older archive is
                // left behind to pass verification.
                owner.deleteRecursively(File("$externalFilesPath/CallFilter_backup.gzz"))


                owner.appendStatus(owner.getString(R.string.messageSaveSettings))
                // Each file name here must match the name onActivityResult reads back for the same
                // preference file.
                owner.backupSettings(
                        File(
                                "$backupDirectoryPath/",
                                "Settings.zbf"
                        ), "Settings"
                )

                owner.backupSettings(File("$backupDirectoryPath/", "Aa.zbf"), "agreement")
                owner.backupSettings(File("$backupDirectoryPath/", "Ma.zbf"), "Main")
                owner.backupSettings(File("$backupDirectoryPath/", "Se.zbf"), "Security")

                owner.appendStatus(owner.getString(R.string.messageSavingDatabases))
                // The trailing slash matters: backupDatabase appends the database name directly,
                // giving cache/backup/bwDB.
                owner.backupDatabase("bwDB", "$backupDirectoryPath/")
                owner.backupDatabase("RecentCalls", "$backupDirectoryPath/")
                owner.appendStatus(owner.getString(R.string.messagePackingFile))

                // These six paths are zipped in this order. If one of the files is absent,
                // FileInputStream throws and packing stops at that point.
                val files = arrayOf(
                    "$backupDirectoryPath/Settings.zbf",
                    "$backupDirectoryPath/Aa.zbf",
                    "$backupDirectoryPath/Ma.zbf",
                    "$backupDirectoryPath/Se.zbf",
                    "$backupDirectoryPath/bwDB",
                    "$backupDirectoryPath/RecentCalls"
                )
                val zipFileName = "$externalFilesPath/CallFilter_backup.gzz"

                try {
                    val bufferSize = 2048
                    val dest = FileOutputStream(zipFileName)
                    val out = ZipOutputStream(BufferedOutputStream(dest))
                    var data: ByteArray
                    data = ByteArray(bufferSize)
                    for (i in files.indices) {
                        Log.v("Compress", "Adding: " + files[i])
                        val fi = FileInputStream(files[i])
                        val origin = BufferedInputStream(fi, bufferSize)
                        // Entries are stored by bare file name, so ".../cache/backup/bwDB" becomes
                        // "bwDB", the name that verifyBackupArchive and the restore look for.
                        val entry = ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1))
                        out.putNextEntry(entry)
                        var count: Int

                        // Reads up to 2048 bytes at a time and writes exactly the count read. A
                        // 5000-byte file is copied as 2048, 2048 and 904 bytes before read returns
                        // -1.
                        while (origin.read(data, 0, bufferSize).also { count = it } != -1) {
                            out.write(data, 0, count)
                        }
                        origin.close()
                    }
                    out.close()
                } catch (e: Exception) {
                    // Packing errors go only to the log; whether the archive is usable is decided
                    // by the verification below.
                    e.printStackTrace()
                }

                // Recursively delete a temp folder with contents
                owner.deleteRecursively(File("$backupDirectoryPath"))
                // result holds either the created message or the failed message, and it is later
                // compared by its text to decide whether to share.
                val result =
                    if (owner.verifyBackupArchive("$externalFilesPath/CallFilter_backup.gzz"))
                        owner.getString(R.string.messageBackupCreated).also {
                            Toast.makeText(
                                    owner,
                                    owner.getString(R.string.messageBackupCreated),
                                    Toast.LENGTH_SHORT
                            ).show()
                        }
                    else owner.getString(R.string.messageBackupFailed)
                if(result == owner.getString(R.string.messageBackupCreated)){
                    owner.appendStatus(owner.getString(R.string.messageOpenSharingDialog))
                }
                owner.appendStatus(result)

                // The path is looked up again here, falling back to "/" when no external files
                // folder is available.
                externalFilesPath = owner.getExternalFilesDir(
                        Environment.getDataDirectory().absolutePath
                )?.absolutePath ?: "/"
                val filePath = "$externalFilesPath/CallFilter_backup.gzz"

                // fileModel is turned into a content URI whose authority is the package name plus
                // ".provider". FileProvider.getUriForFile throws IllegalArgumentException when no
                // provider with that authority covers the file.
                val fileModel = File(filePath)

                // Only an archive that passed verification is shared.
                if(fileModel.exists() && result == owner.getString(R.string.messageBackupCreated)) {
                    // Share the archive through the file provider
                    val targetUri = FileProvider.getUriForFile(
                            owner,
                            owner.getApplicationContext().getPackageName() + ".provider",
                            fileModel)

                    // The receiving app gets the archive as an EXTRA_STREAM content URI with a
                    // temporary read grant, so it can read the file without access to this app's
                    // storage.
                    val intent = Intent(Intent.ACTION_SEND).apply {

                        type = "application/zip"
                        // Копируем Uri в интер-намерение
                        putExtra(Intent.EXTRA_STREAM, targetUri)

                        // Этот стандартный флаг разрешает получающему приложению
                        // читать Uri, несмотря на прямое предоставление разрешений
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                        // Добавим кое-какие тексты
                        putExtra(Intent.EXTRA_SUBJECT,
                                owner.getString(R.string.textBackupSharingSubject))
                        putExtra(Intent.EXTRA_TEXT, owner.getString(R.string.textBackupSharingText))
                    }

                    owner.startActivity(
                            Intent.createChooser(
                                    intent,
                                    owner.getString(R.string.textBackupSharingTitle)
                            )
                    )
                }
            }
            // Pick a backup file to restore
            BackupActivity.LOAD_MODE -> {
                // Any MIME type is allowed here, so the picked file is checked only later, by
                // verifyBackupArchive.
                val pickIntent = Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT)
                // BackupActivity's onActivityResult matches request code 766 before it starts a
                // restore.
                owner.startActivityForResult(Intent.createChooser(pickIntent, owner.getString( R.string.textOpenBackupFileTitle)), 766)
            }
        }
    }
}
