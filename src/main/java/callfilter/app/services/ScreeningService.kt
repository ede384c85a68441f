/*
 * Screens calls through Android's call screening framework and decides whether each one is
 * rejected or allowed. onScreenCall normalizes the caller's number and looks for a category in the
 * CallsCache table. If none is cached, it searches a binary data file chosen by the number's first
 * three digits; the personal list in BwDatabase and the contact settings can then override that
 * category. Each decision is stored in RecentCallsDatabase, where a stored call from the last 240
 * seconds marks a repeat that is logged without a new prompt. A block can also post a notice,
 * raise a counter in the "Main" preferences and schedule a follow-up job.
 */
package callfilter.app.services

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telephony.PhoneNumberUtils
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import callfilter.app.AskActivity
import callfilter.app.R
import callfilter.app.addReview_negative
import callfilter.app.receivers.AddBWfromNotification
import callfilter.app.receivers.UpdateReceiver

import app.data.BwAnswer
import app.data.BwDatabase
import app.data.CallsCacheHelper
import app.data.PhoneRecord
import app.data.PhoneStreamReader
import app.data.RecentCallsDatabase

import app.core.notify.BlockNotifier
import app.core.review.ReviewScheduler

import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InvalidObjectException
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Has no fields; each helper opens its own preferences or database helper when called, so the
 * methods share state only through SharedPreferences and the on-disk tables.
 */
class ScreeningService : CallScreeningService() {

    // Helper Functions
    fun incrementBlockCounter () {
        // Reads, increments and writes back the count, so the first block stored under an absent
        // key becomes 1.
        val mainPrefs: SharedPreferences = applicationContext.getSharedPreferences("Main", 0);
        val editor: SharedPreferences.Editor = mainPrefs.edit();
        editor.putInt("blockCounter", mainPrefs.getInt("blockCounter", 0) + 1);
        editor.apply();
    }

    /**
     * Returns without showing anything when the user turned the notice off; if the Settings
     * preferences can't be obtained, notifyThem becomes false as well.
     */
    fun showBlockNotification (data: PhoneRecord) {
        val sharedPreferences: SharedPreferences? =
            applicationContext?.getSharedPreferences("Settings", 0);
        val notifyThem =
            sharedPreferences?.getBoolean("notifyIfBlocking", true) ?: false;
        if (!notifyThem) {
            return;
        }
        // The third character of typeData picks the label: "1091" gives '9' and the blacklist
        // string, and "1000" gives '0' and the hidden-number string; any other character yields an
        // empty label.
        val categoryName = when (data.typeData[2].toString()) {
            "0" -> getString(R.string.hiddenNum);
            "1" -> getString(R.string.sCat_1);
            "2" -> getString(R.string.sCat_2);
            "3" -> getString(R.string.sCat_3);
            "4" -> getString(R.string.sCat_4);
            "5" -> getString(R.string.sCat_5);
            "6" -> getString(R.string.sCat_6);
            "7" -> getString(R.string.sCat_7);
            "8" -> getString(R.string.sCat_8);
            "9" -> getString(R.string.sScreenBlackList);
            else -> "";
        }
        var additionalCompanyName = "";
        // A company of "0" or empty means none; with "ABC" the notice text becomes the category
        // label followed by ", ABC".
        if ((data.company != "0") && (data.company != "")) {
            additionalCompanyName = ", " + data.company;
        }
        BlockNotifier(applicationContext).show(
                data.phone,
                categoryName + additionalCompanyName);
    }

    /**
     * Stores the call with the current local time as its second field, keeping the caller's
     * category data, and when statusCode is 0 may first post a prompt asking whether to block the
     * number. onScreenCall passes 1 for a number already seen within 240 seconds, so repeats are
     * stored but never prompt again.
     */
    fun logCallAndAsk (data: PhoneRecord, statusCode: Int) {
        val db: RecentCallsDatabase  = RecentCallsDatabase(this);
        val tz = TimeZone.getDefault();
        // Hours are not zero-padded (pattern H) while day, month and minutes are, and the text
        // uses the device's default time zone.
        val formatter = SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault());
        formatter.timeZone = tz;
        val currentDateAndTime: String = formatter.format(Date());
        val record: PhoneRecord = PhoneRecord(
                data.phone,
                currentDateAndTime,
                data.company,
                data.type,
                data.typeData);
        Log.d("Callfilter", "DataType: " + data.type);
        // Types "1", "2", "4", "5" and "6" never prompt; the "0" type kept by a number found in
        // neither the cache nor the data file is one that does.
        val askData = ((data.type != "1") && (data.type != "5") &&
                (data.type != "6") && (data.type != "2") && (data.type != "4"));
        if (askData and (statusCode == 0)) {
            val phoneNumber = data.phone;
            val sharedPreferences =
                    applicationContext.getSharedPreferences("Settings", 0);
            val noasking = sharedPreferences?.getBoolean("notAsk", false);
            // Only an explicit true suppresses the prompt; a null or false value lets it show.
            if (noasking != true) {
                val mNM = applicationContext.getSystemService(
                    Context.NOTIFICATION_SERVICE) as NotificationManager;
                // The id of the channel.
                val id = "CallFilter_ask";
                // The user-visible name of the channel.
                val name = "CallFilter_ask";
                // The user-visible description of the channel.
                val description = "CallFilter ask blocking";
                val importance = NotificationManager.IMPORTANCE_DEFAULT;
                if (Build.VERSION.SDK_INT >= 26) {
                    val mChannel = NotificationChannel(id, name, importance);
                    mChannel.description = description;
                    //Reregister the channel even if it already exists
                    mNM.createNotificationChannel(mChannel);
                }
                // Tapping the body and the "more" action both open AskActivity for the number; the
                // block action opens addReview_negative, and the keep action broadcasts
                // "addWhiteList" to AddBWfromNotification.
                val notificationIntent = Intent(applicationContext, AskActivity::class.java);
                notificationIntent.putExtra("phone", phoneNumber);
                // The content and block PendingIntents share request code 0 but target different
                // activities, so neither replaces the other; FLAG_CANCEL_CURRENT drops an older
                // intent of the same kind, so the extras carry the newest phone.
                val contentIntent = PendingIntent.getActivity(applicationContext, 0,
                        notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                val blockIntent = Intent(applicationContext, addReview_negative::class.java);
                blockIntent.putExtra("phone", phoneNumber);
                val blockPendingIntent = PendingIntent.getActivity(applicationContext, 0,
                        blockIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                val askIntentAddWhiteList: Intent = Intent(applicationContext, AddBWfromNotification::class.java);
                askIntentAddWhiteList.putExtra("action", "addWhiteList");
                askIntentAddWhiteList.putExtra("phone", phoneNumber);
                // Request code 1 with FLAG_UPDATE_CURRENT reuses any pending broadcast and
                // refreshes its phone extra.
                val whiteListPendingIntent = PendingIntent.getBroadcast(applicationContext, 1,
                    askIntentAddWhiteList, PendingIntent.FLAG_UPDATE_CURRENT);
                val mBuilder = NotificationCompat.Builder(applicationContext, "CallFilter_ask");
                mBuilder.setSmallIcon(R.drawable.ic_help_circle);
                mBuilder.setColor(Color.argb(255, 255, 0, 0));
                mBuilder.setContentTitle(
                        String.format(applicationContext.getString(R.string.sAskActionTitle), phoneNumber));
                mBuilder.setContentText(applicationContext.getString(R.string.sAskActionText));
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(applicationContext.getResources(),
                        R.drawable.ic_question));
                mBuilder.setAutoCancel(true);
                mBuilder.setContentIntent(contentIntent);
                mBuilder.addAction(R.drawable.ic_negative,
                        applicationContext.getString(R.string.sAskActionBlockButton), blockPendingIntent);
                mBuilder.addAction(R.drawable.ic_positive,
                    applicationContext.getString(R.string.sAskActionNotBlockButton),whiteListPendingIntent);
                mBuilder.addAction(R.drawable.ic_question,
                        applicationContext.getString(R.string.sAskActionMoreButton), contentIntent);
                val notification: Notification = mBuilder.build();
                // The fixed id means a newer prompt replaces any earlier one still showing, so
                // only the latest caller can be acted on from the notification shade.
                mNM.notify(33, notification);
            }
        }
        // The insert runs whether or not a prompt was shown.
        db.insertCall(record, statusCode);
    }

    /**
     * Logs calls decided by the contacts-only mode with fixed type data. A callResult of 1, a
     * blocked non-contact, stores type "2" with "209". Any other value, such as the 5 passed for
     * an allowed contact, stores type "4" with "409". The company is always empty and the stored
     * status is 0.
     */
    fun logCallResult (data: PhoneRecord, callResult: Int) {
        val db: RecentCallsDatabase  = RecentCallsDatabase(this);
        val tz = TimeZone.getDefault();
        val formatter = SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault());
        formatter.timeZone = tz;
        val currentDateAndTime: String = formatter.format(Date());
        var record: PhoneRecord = PhoneRecord(
                data.phone,
                currentDateAndTime,
                "",
                "4",
                "409");
        if (callResult == 1) {
            record = PhoneRecord(
                    data.phone,
                    currentDateAndTime,
                    "",
                    "2",
                    "209");
        }
        db.insertCall(record, 0);
    }

    /**
     * Besides rejecting the call, it keeps the call out of the system call log and notifications,
     * so the app's RecentCalls table is where blocked calls are recorded.
     */
    fun buildBlockResponse ():  CallResponse {
        return CallResponse.Builder()
                .setDisallowCall(true)
                .setRejectCall(true)
                .setSkipCallLog(true)
                .setSkipNotification(true)
                .build()
    }

    /**
     * Lets the call ring as usual, with the system log entry and notification kept.
     */
    fun buildAllowResponse ():  CallResponse {
        return CallResponse.Builder()
                .setDisallowCall(false)
                .setRejectCall(false)
                .setSkipCallLog(false)
                .setSkipNotification(false)
                .build();
    }

    /**
     * Returns true when the contacts provider's phone lookup returns any row for the number; a
     * null cursor or an empty result gives false. It needs READ_CONTACTS, and onScreenCall checks
     * that permission before each call here.
     */
    fun isContact(ctx: Context, contactnumber: String?): Boolean {
        val lookupUri: Uri =
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(contactnumber));
        val arrPhoneLookupProjection = arrayOf(
                ContactsContract.Contacts._ID,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME
        );
        val c: Cursor? = ctx.getContentResolver().query(
                lookupUri,
                arrPhoneLookupProjection,
                null,
                null,
                null);
        if (c != null) {
            try {
                // Returning inside try still runs finally, so the cursor is closed on both
                // outcomes.
                if (c.moveToFirst()) {
                    return true;
                }
            } finally {
                c.close()
            }
        }
        return false;
    }

    /**
     * Returns true when the newest RecentCalls row for the number is less than 240 seconds old,
     * compared in whole seconds since the epoch. For example, a row 100 seconds old gives true and
     * one 300 seconds old gives false. With no row, timestamp stays 1, the difference is huge and
     * the answer is false.
     */
    fun hasRecentCall (contactNumber: String): Boolean {
        val db: RecentCallsDatabase = RecentCallsDatabase(this);
        val rdb = db.getReadableDatabase();
        val queryString = "SELECT timestamp FROM RecentCalls WHERE phone = " +
            "? ORDER BY timestamp DESC LIMIT 1";
        var c: Cursor;
        try {
            c = rdb.rawQuery(queryString, arrayOf(contactNumber));
        } catch (e: SQLiteException) {
            rdb.close();
            val timestamp: Int = (System.currentTimeMillis() / 1000).toInt();
            if (timestamp - 1 >= 240) {
                return false;
            }
            return true;
        }
        var timestamp: Int = 1;
        if (c.getCount() == 1) {
            c.moveToFirst();
            timestamp = c.getInt(c.getColumnIndex("timestamp"));
        }
        c.close();
        rdb.close();
        val curTime: Int = (System.currentTimeMillis() / 1000).toInt();
        if (curTime - timestamp >= 240) {
            return false;
        }
        return true;
    }

    /**
     * Queues BlockNotifierService with the number (without '+') and the current time in seconds,
     * to run once any network is available. Because the job id is fixed, scheduling a new block
     * replaces a job still pending for an earlier number instead of adding a second one.
     */
    fun scheduleNotifierJob(contactNumber: String) {
        val curTime: Int = (System.currentTimeMillis() / 1000).toInt()
        // Drops the leading '+' of an E.164 number; a digits-only number is kept whole.
        val phoneNumber: String = contactNumber.removePrefix("+");
        val startIntent = PersistableBundle();
        startIntent.putString("phone", phoneNumber);
        startIntent.putInt("timestamp", curTime);
        val startServiceIntent = JobInfo.Builder(
                1766,
                ComponentName(packageName, BlockNotifierService::class.java.getName())
            )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setExtras(startIntent)
            .build();
        val myJobScheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler;
        myJobScheduler.schedule(startServiceIntent);
    }

    /**
     * The order of checks sets the priority. A temporary disable comes first, then outgoing calls,
     * hidden numbers and numbers that are too short. Then comes the category lookup, then the
     * personal list, then the contact settings, and finally the category itself decides.
     */
    override fun onScreenCall(details: Call.Details) {
        val reviewScheduler = ReviewScheduler();
        // Scheduling only when nothing is pending keeps each screened call from scheduling the
        // review again.
        if (!reviewScheduler.isScheduled(this)) {
            reviewScheduler.schedule(this, 28800000);   // 8 hours
        }
        val updateEventScheduler = UpdateReceiver();
        updateEventScheduler.scheduleUpdates(applicationContext);
        val sharedPreferences: SharedPreferences =
                applicationContext.getSharedPreferences("Settings", 0);
        // "disable" holds a deadline in epoch milliseconds; until it passes, every call is allowed
        // with no lookup or logging. The default of 0 means screening is on.
        val disableTime: Long = sharedPreferences.getLong("disable", 0);
        if (disableTime > System.currentTimeMillis()) {
            respondToCall(details, buildAllowResponse());
            return;
        }
        // getCallDirection exists only from API 29, so on older releases outgoing calls aren't
        // filtered out here.
        if (Build.VERSION.SDK_INT >= 29) {
            if (details.getCallDirection() ==
                    Call.Details.DIRECTION_OUTGOING) {
                respondToCall(details, buildAllowResponse());
                return;
            }
        }
        var phone: String;
        try {
             // A null handle throws NullPointerException here; that case and IllegalStateException
             // both count as a withheld number.
             phone = details.getHandle().getSchemeSpecificPart();
        } catch (e: NullPointerException) {
            phone = "hidden";
        } catch (e: IllegalStateException) {
            phone = "hidden";
        }
        // Hidden callers are logged with the hidden-number label as their phone. blockHiddenSet
        // picks type "1"/"1000" with a block, or "5"/"5000" with an allow. showBlockNotification
        // runs in both branches, and the '0' in typeData gives it the hidden-number label.
        if (phone == "hidden") {
            val sp =
                    applicationContext?.getSharedPreferences("Settings", 0);
            val blockHidden =
                    sp?.getBoolean("blockHiddenSet", false) ?: false;
            if (blockHidden) {
                val data = PhoneRecord(
                        getString(R.string.hiddenNum), "", "", "1","1000");
                showBlockNotification(data);
                logCallAndAsk(data, 0);
                respondToCall(details, buildBlockResponse());
            } else {
                val data = PhoneRecord(
                        getString(R.string.hiddenNum), "", "", "5", "5000");
                showBlockNotification(data);
                logCallAndAsk(data, 0);
                respondToCall(details, buildAllowResponse());
            }
            return;
        }
        // Formats against the country in R.string.defaultCountryIso. If parsing fails, all
        // non-digits are stripped instead, so "(012) 34-56" becomes "0123456" with no leading '+'.
        var phoneNum:String? = PhoneNumberUtils.formatNumberToE164(
            phone, getString(R.string.defaultCountryIso));
        if (phoneNum == null) {
            phoneNum =
                phone.toCharArray().filter { it.isDigit() }.joinToString("");
        }
        // Empty or one-digit results are allowed without any lookup or logging.
        if (phoneNum.length < 2) {
            respondToCall(details, buildAllowResponse());
            return;
        }
        Log.d("Callfilter", "Starting bblock!");
        // Type "0" with typeData "0" marks no known category; it stays when neither the cache nor
        // the file matches.
        var data: PhoneRecord = PhoneRecord(
                phoneNum, "", "", "0", "0");
        Log.d("Callfilter", "Phone is $phoneNum");
        Log.d("Callfilter", "Checking cache");
        // Only the newest CallsCache row for the number is read.
        val cacheHelper: CallsCacheHelper = CallsCacheHelper(applicationContext);
        cacheHelper.ensureCreated();
        val rdb = cacheHelper.getReadableDatabase();
        val queryString = "SELECT * FROM CallsCache WHERE phone = " +
            "? ORDER BY timestamp DESC LIMIT 1";
        // A missing table or other SQLite error counts as a cache miss, and use closes the cursor
        // on every path.
        val cached: PhoneRecord = try {
            rdb.rawQuery(queryString, arrayOf(phoneNum)).use { cursor ->
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    PhoneRecord(
                        phoneNum, "0", "",
                        cursor.getString(cursor.getColumnIndex("type")),
                        cursor.getString(cursor.getColumnIndex("type_data")), "0");
                } else {
                    PhoneRecord(phoneNum, "0", "0", "0", "0", "0");
                }
            }
        } catch(e: SQLiteException) {
            PhoneRecord(phoneNum, "0", "0", "0", "0", "0");
        }
        rdb.close();
        // A cached type of "0" is treated like no row, so the data file is searched.
        if (cached.type != "0") {
            data.type = cached.type;
            data.typeData = cached.typeData;
            Log.d("Callfilter", "Return data from cache: " + data);
        } else {
            Log.d("Callfilter", "No cache data, continue...")
            // Yields a two-character code from the data file, or "0" when the number is too short,
            // the file is absent or unreadable, or no record matches.
            val fileCode: String = run fileCode@ {
                val phoneNumberWithoutPlus: String;
                if (phoneNum[0].toString() == "+") {
                    phoneNumberWithoutPlus = phoneNum.substring(1);
                    Log.d("Callfilter", "Plus cutted, phone is "
                            + phoneNumberWithoutPlus);
                } else {
                    phoneNumberWithoutPlus = phoneNum;
                }
                // Numbers of six digits or fewer after the '+' skip the file search.
                if (phoneNumberWithoutPlus.length > 6) {
                    Log.d("Callfilter", "Number is not invalid, fire!!!");
                    var buf: BufferedInputStream? = null;
                    var reader: PhoneStreamReader?;
                    // The file is chosen by the first three digits: "12345678901" reads
                    // zzdata/db123.zdata under the app's files directory.
                    val filename: String =
                        applicationContext.getFilesDir().toString() +
                                "/zzdata/db" + phoneNumberWithoutPlus.substring(0, 3) +
                                ".zdata";
                    Log.d("Callfilter", "Filename is: " + filename);
                    try {
                        val f: FileInputStream = FileInputStream(filename);
                        buf = BufferedInputStream(f, 1024);
                    } catch (e: FileNotFoundException) {
                        Log.d("Callfilter", "File not found, call allowed");
                        return@fileCode "0";
                    }
                    // A truncated or damaged file is treated like a missing one, and the file is
                    // closed on every path.
                    if (buf != null) try {
                        reader = PhoneStreamReader(phoneNumberWithoutPlus, buf);
                        // Capping at 14 characters keeps the part after the first three digits at
                        // 11 digits or fewer, which the splitting below depends on.
                        if (reader.phone.length > 14) {
                            reader.phone = reader.phone.substring(0, 14);
                        }
                        // These are the digits after the first three; version 1 files compare them
                        // whole as a number, and other versions split them.
                        val shortPhone: Long = reader.phone.substring(3).toLong();
                        val fourByteClear: String = reader.phone.substring(3);
                        Log.d("Callfilter", "Short phone is: " + shortPhone);
                        // The data file has to start with the "ZI" header
                        if (reader.stream == null) {
                            throw IOException("BufferedInputStream is null");
                        }
                        if (reader.stream.read(reader.buffer, 0, 2) != 2) {
                            throw IOException("Unexpected end of file");
                        }
                        if (!String(reader.buffer, 0, 2, StandardCharsets.UTF_8).startsWith("ZI")) {
                            throw InvalidObjectException("Invalid header!");
                        }
                        // The header continues with a record count and a version byte; a count of
                        // zero or less means no record is read.
                        val maxRecords: Long = reader.getNextInt(reader.stream);
                        Log.d("Callfilter", "Count: " + maxRecords);
                        val version: Int = reader.getNextByte(reader.stream).toInt();
                        Log.d("Callfilter", "Version: " + version);
                        if (version == 1) {
                            // Version 1 records are a 4-byte value plus one category byte. A match
                            // returns that byte as the result string, a one-digit byte with its
                            // leading zero, so 5 gives "05".
                            var i: Long = maxRecords
                            while (i > 0L) {
                                val fourByte = reader.getNextInt(reader.stream);
                                val firstByte = reader.getNextByte(reader.stream);
                                if (fourByte == shortPhone) {
                                    return@fileCode firstByte.toString().padStart(2, '0')
                                }
                                i--
                            }
                        } else {
                            // Other versions key on the first nine of these digits plus a small
                            // second key built from the rest; "45678901" gives 45678901 and 0.
                            val fourByte: Long;
                            if (fourByteClear.length > 8) {
                                fourByte = fourByteClear.substring(0, 9).toLong();
                            }
                            else {
                                fourByte = fourByteClear.toLong();
                            }
                            Log.d("Callfilter", "fourByte: " + fourByte);
                            val firstByte: Int;
                            // Under 10 digits the second key is 0. With 10 digits it is the last
                            // digit, with "0" becoming 100, so "4567890123" gives 456789012 and 3.
                            // With 11 digits the last two are used: "00" gives 200, "04" gives 104
                            // and "34" gives 34.
                            if (fourByteClear.length < 10) {
                                firstByte = 0;
                            } else if (fourByteClear.length < 11) {
                                val addCode = fourByteClear.takeLast(1);
                                if (addCode == "0") {
                                    firstByte = 100;
                                } else {
                                    firstByte = Integer.parseInt(addCode);
                                }
                            } else {
                                val addCode = fourByteClear.takeLast(2);
                                val tensDigit = addCode.take(1);
                                val unitsDigit = addCode.takeLast(1);
                                if (addCode == "00") {
                                    firstByte = 200;
                                } else if (tensDigit == "0") {
                                    firstByte = Integer.parseInt("10" + unitsDigit);
                                } else {
                                    firstByte = Integer.parseInt("0" + addCode);
                                }
                            }
                            Log.d("Callfilter", "numFirstByte: " + firstByte);
                            // Each record here is six bytes: a four-byte key, a one-byte second
                            // key and a category byte. Both single bytes are read as unsigned
                            // values from 0 to 255. The loop stops at the first match or after
                            // maxRecords records.
                            var i: Long = maxRecords
                            while (i > 0L) {
                                val recordFourByte: Long = reader.getNextInt(reader.stream);
                                val recordFirstByte: Int =
                                    reader.getNextByte(reader.stream).toInt() and 0xff;
                                // A short read of the category byte ends the search through the
                                // IOException handler, which returns "0".
                                if (reader.stream.read(reader.buffer, 0, 1) != 1) {
                                    throw IOException("Unexpected end of file");
                                }
                                val addCode: Int = reader.buffer[0].toInt() and 0xff;
                                if (
                                    (recordFourByte == fourByte) and
                                    (recordFirstByte == firstByte)
                                ) {
                                    Log.d("Callfilter", "((fourByte == numFourByte) " +
                                            "and (firstByte == numFirstByte))");
                                    Log.d("Callfilter",
                                            "((" + recordFourByte + " == " + fourByte +
                                            ") and (" + recordFirstByte + " == " +
                                            firstByte + "))");
                                    Log.d("Callfilter", "FOUND!!: " + reader.phone);
                                    Log.d("Callfilter", "secondByte: " + addCode);
                                    var addCodeStr = addCode.toString();
                                    val addCatCode: String;
                                    val catCode: String;
                                    // Category values of 100 and above give "1" plus their middle
                                    // digit, so 153 gives "15". Smaller values give "2" plus their
                                    // first digit, so 42 gives "24" and 7 gives "27".
                                    if (addCodeStr.length == 3) {
                                        addCatCode = addCodeStr.substring(1, 2);
                                        catCode = "1";
                                    } else {
                                        addCatCode = addCodeStr.substring(0, 1);
                                        catCode = "2";
                                    }
                                    Log.d("Callfilter", "Return data : " + catCode +
                                            addCatCode);
                                    return@fileCode catCode + addCatCode;
                                }
                                i--;
                            }
                        }
                    } catch (e: IOException) {
                        return@fileCode "0";
                    } finally {
                        buf.close();
                    }
                } else {
                    return@fileCode "0";
                }
                // Reached when the loop ends without a match.
                return@fileCode "0";
            }
            // The first character decides the type: "1" gives type "1" and anything else gives
            // "5". typeData is the code with a '0' inserted, so "15" becomes type "1" with "105"
            // and "05" becomes type "5" with "005"; the last character then picks the notice
            // label.
            if (fileCode != "0") {
                var firstCode: String = "5";
                if (fileCode[0].toString() == "1") {
                    firstCode = "1";
                }
                val secondCode: String = fileCode[0].toString() + "0";
                val thirdCode: String = secondCode + fileCode[1];
                data = PhoneRecord(
                    phoneNum, "", "", firstCode, thirdCode, "");
                Log.d("Callfilter", "isBlock return: " + data);
            }
        }
        val bwDatabase: BwDatabase = BwDatabase(applicationContext);
        val status: BwAnswer = bwDatabase.findEntry(phoneNum, applicationContext, true);
        // The personal list overrides any category: status 1 blocks and other positive values
        // allow, with the entry's who as the company. Without a call in the last 240 seconds, the
        // record is relabelled "1"/"1091" or "5"/"5091", and a block is announced. A repeat keeps
        // the lookup data and logs with status 1, so no prompt appears.
        if (status.status > 0) {
            if (status.status == 1) {
                if (!hasRecentCall(phoneNum)) {
                    data.company = status.who;
                    data.type = "1";
                    data.typeData = "1091";
                    showBlockNotification(data);
                    logCallAndAsk(data, 0);
                } else {
                    logCallAndAsk(data, 1);
                }
                respondToCall(details, buildBlockResponse());
            } else {
                if (!hasRecentCall(phoneNum)) {
                    data.company = status.who;
                    data.type = "5";
                    data.typeData = "5091";
                    logCallAndAsk(data, 0);
                } else {
                    logCallAndAsk(data, 1);
                }
                respondToCall(details, buildAllowResponse());
            }
        } else {
            // There is no list entry, so the contact settings run next; unhandled stays true until
            // a contact rule decides, and only then does the category decide.
            val sharedPreferences =
                    applicationContext.getSharedPreferences("Settings", 0);
            val ignoreContacts =
                    sharedPreferences?.getBoolean("ignoreContacts", false) ?: false;
            val expectContacts =
                    sharedPreferences?.getBoolean("expectContacts", false) ?: false;
            val hideContactsFromHistory =
                    sharedPreferences?.getBoolean("hideContacts", false) ?: false;
            var unhandled = true;
            // Contacts-only mode needs READ_CONTACTS; without it the call falls through to the
            // rules below. With it, contacts are allowed and logged unless hideContacts is set,
            // and every other caller is announced, logged, counted and blocked.
            if (expectContacts) {
                if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS) ==
                        PackageManager.PERMISSION_GRANTED) {
                    unhandled = false;
                    if (isContact(applicationContext, data.phone) ) {
                        if (!hideContactsFromHistory) {
                            logCallResult(data, 5);
                        }
                    } else {
                        val rs = getString(R.string.sBlockAllExpectContacts);
                        BlockNotifier(applicationContext).show(data.phone,
                                rs);
                        logCallResult(data, 1);
                        incrementBlockCounter();
                        respondToCall(details, buildBlockResponse());
                        return;
                    }
                }
            }
            // This is skipped once contacts-only mode has decided. A contact is allowed at the end
            // and logged as "6"/"6091" unless hideContacts is set; non-contacts stay unhandled.
            if (ignoreContacts and (unhandled)) {
                if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS) ==
                        PackageManager.PERMISSION_GRANTED) {
                    if (isContact(applicationContext, data.phone)) {
                        unhandled = false;
                        if (!hideContactsFromHistory) {
                            data.company = "";
                            data.type = "6";
                            data.typeData = "6091";
                            logCallAndAsk(data, 0);
                        }
                    }
                }
            }
            // The final decision rests on the category alone: type "1" blocks and anything else
            // allows.
            if (unhandled) {
                // From API 29 this branch responds only to calls whose direction is incoming.
                if (Build.VERSION.SDK_INT >= 29) {
                    if (details.getCallDirection() ==
                            Call.Details.DIRECTION_INCOMING) {
                        // For the first call in 240 seconds, the log uses status 0, so an
                        // uncategorized number may prompt. A block also schedules the notifier
                        // job, raises the counter and shows the notice.
                        if (!hasRecentCall(phoneNum)) {
                            logCallAndAsk(data, 0);
                            if (data.type == "1") {
                                scheduleNotifierJob(phoneNum);
                                incrementBlockCounter();
                                showBlockNotification(data);
                                respondToCall(details, buildBlockResponse());
                            } else {
                                respondToCall(details, buildAllowResponse());
                            }
                        } else {
                            // A repeat within 240 seconds is logged with status 1 and gets no new
                            // notice, job or count.
                            logCallAndAsk(data, 1);
                            if (data.type == "1") {
                                respondToCall(details, buildBlockResponse());
                            } else {
                                // A repeated allowed call is held for two seconds before the allow
                                // response is sent.
                                Thread.sleep(2000);
                                respondToCall(details, buildAllowResponse());
                            }
                        }
                    }
                } else {
                    // The same rules apply before API 29, where direction can't be read, so every
                    // call reaching this point is screened.
                    if (!hasRecentCall(phoneNum)) {
                        logCallAndAsk(data, 0);
                        if (data.type == "1") {
                            scheduleNotifierJob(phoneNum);
                            incrementBlockCounter();
                            showBlockNotification(data);
                            respondToCall(details, buildBlockResponse());
                        } else {
                            respondToCall(details, buildAllowResponse());
                        }
                    } else {
                        logCallAndAsk(data, 1);
                        if (data.type == "1") {
                            respondToCall(details, buildBlockResponse());
                        } else {
                            Thread.sleep(2000);
                            respondToCall(details, buildAllowResponse());
                        }
                    }
                }
            } else {
                // A contact rule already decided to let this call through.
                respondToCall(details, buildAllowResponse());
            }
        }
    }
}
