package app.data

import java.io.BufferedInputStream
import java.io.IOException

/**
 * Reads a number database file: "ZI", a 4-byte record count, a version byte, then the records,
 * with numbers in DataInputStream's (big-endian) byte order.
 */
class PhoneStreamReader(var phone: String, val stream: BufferedInputStream?) {
    /**
     * This holds the four bytes of the last getNextInt and is overwritten by each call.
     */
    val buffer = ByteArray(4)

    fun getNextInt(stream: BufferedInputStream): Long {
        var value = 0L
        for (i in 0 until 4) {
            buffer[i] = getNextByte(stream)
            // Masking with 0xff stops a byte such as 0x80 from sign-extending. The bytes 00 00 01
            // 02 give 258, and a Long keeps values up to 0xFFFFFFFF positive.
            value = (value shl 8) or (buffer[i].toLong() and 0xff)
        }
        return value
    }

    fun getNextByte(stream: BufferedInputStream): Byte {
        val value = stream.read()
        // read returns -1 at the end of the stream.
        if (value == -1) {
            throw IOException("Unexpected end of file")
        }
        return value.toByte()
    }
}
