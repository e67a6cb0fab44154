/*
 * Reads and writes length-prefixed strings, using a one-byte length for short fields and a signed
 * two-byte length for long ones, each with its own null marker. Reads reuse one buffer that grows
 * to the largest string seen, so an instance carries mutable state from call to call. When
 * countBytes is set, every header and payload byte read is added to ServerRequest.bytesRead.
 * Writes always encode UTF-8; reads decode UTF-8 unless the two-argument constructor turns it off.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;

public class StringIo {
    private byte[] buffer = new byte[100];
    public boolean countBytes = false;
    public boolean useUtf8 = false;

    /**
     * This constructor always decodes as UTF-8.
     */
    public StringIo(boolean countBytes) {
        this.countBytes = countBytes;
        this.useUtf8 = true;
    }

    public StringIo(boolean countBytes, boolean decodeUtf8) {
        this.countBytes = countBytes;
        this.useUtf8 = decodeUtf8;
    }

    public String readByteString(DataInputStream in) throws IOException {
        // read returns -1 at end of stream, and that value is rejected below.
        int len = in.read();
        if (this.countBytes) {
            ServerRequest.bytesRead++;
        }
        // a length of 255 marks a null string
        if (len == 255) {
            return null;
        }
        if (len < 0) {
            throw new IOException("Invalid string length");
        }
        if (len > this.buffer.length) {
            this.buffer = new byte[len];
        }
        in.readFully(this.buffer, 0, len);
        if (this.countBytes) {
            ServerRequest.bytesRead += len;
        }
        // The String constructor copies the bytes, so later reads can overwrite buffer without
        // changing this result.
        return new String(this.buffer, 0, len, this.useUtf8 ? "UTF-8" : "ISO-8859-1");
    }

    public String readShortString(DataInputStream in) throws IOException {
        // readShort is signed, so a length above 32767 reads as negative and is rejected.
        int len = in.readShort();
        if (this.countBytes) {
            ServerRequest.bytesRead += 2;
        }
        // a length of -1 marks a null string
        if (len == -1) {
            return null;
        }
        if (len < 0) {
            throw new IOException("Invalid string length");
        }
        if (len > this.buffer.length) {
            this.buffer = new byte[len];
        }
        in.readFully(this.buffer, 0, len);
        if (this.countBytes) {
            ServerRequest.bytesRead += len;
        }
        return new String(this.buffer, 0, len, this.useUtf8 ? "UTF-8" : "ISO-8859-1");
    }

    public static void writeByteString(DataOutputStream dos, String s) throws IOException {
        if (s == null) {
            // write(-1) outputs the low byte 0xFF, which readByteString reads as 255, its null
            // marker.
            dos.write(-1);
            return;
        }
        byte[] bytes = s.getBytes("UTF-8");
        int strLen = bytes.length;
        // A longer string is cut to its first 127 UTF-8 bytes, so a 200-byte string is written as
        // 127 bytes.
        if (strLen > 127) {
            dos.write(127);
            dos.write(bytes, 0, 127);
            return;
        }
        dos.write(strLen);
        dos.write(bytes);
    }

    public static void writeShortString(DataOutputStream dos, String s) throws IOException {
        if (s == null) {
            // Writes -1, the null marker that readShortString expects.
            dos.writeShort(-1);
            return;
        }
        byte[] bytes = s.getBytes("UTF-8");
        dos.writeShort(bytes.length);
        dos.write(bytes);
    }
}
