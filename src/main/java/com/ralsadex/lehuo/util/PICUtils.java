/*
 * Identifies an image format from its first four bytes. The header is turned into an uppercase hex
 * string by bytesToHexString and compared with a fixed signature for each of the JPG, PNG, GIF and
 * BMP constants, with TYPE_UNKNOWN as the fallback. One overload reads the header from a file
 * stream and closes that stream; the other copies it from a byte array already in memory.
 */
package com.ralsadex.lehuo.util;

import java.io.FileInputStream;
import java.io.IOException;

public class PICUtils {

    public final static String TYPE_UNKNOWN = "unknown";
    public final static String TYPE_BMP = "bmp";
    public final static String TYPE_GIF = "gif";
    public final static String TYPE_JPG = "jpg";
    public final static String TYPE_PNG = "png";

    /**
     * byte[]转16进制字符串
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        String str = null;
        // A null or empty array yields null, not an empty string.
        if (src != null && src.length > 0) {
            for (int i = 0; i < src.length; i++) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so -1 gives ff rather
                // than a negative value. Single digits get a leading zero, so 10 becomes 0a and
                // every byte takes exactly two characters.
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);

            }
            str = stringBuilder.toString();
        }
        return str;
    }

    public static String getPicType(FileInputStream fis) {
        byte[] header = new byte[4];
        try {
            fis.read(header, 0, header.length);
            String type = bytesToHexString(header).toUpperCase();
            if (type.contains("FFD8FF")) {
                return TYPE_JPG;
            } else if (type.contains("89504E47")) {
                return TYPE_PNG;
            } else if (type.contains("47494638")) {
                return TYPE_GIF;
            } else if (type.startsWith("424D")) {
                return TYPE_BMP;
            }
            return TYPE_UNKNOWN;
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure returns null, whereas the byte-array overload never returns null.
            return null;
        } finally {
            // The stream is closed here on every path, so callers cannot read from it after this
            // call.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getPicType(byte[] data) {
        // A null array or one shorter than four bytes is reported as unknown rather than throwing.
        if (data != null && data.length >= 4) {
            byte[] header = new byte[4];
            System.arraycopy(data, 0, header, 0, header.length);
            String type = bytesToHexString(header).toUpperCase();
            if (type.contains("FFD8FF")) {
                return TYPE_JPG;
            } else if (type.contains("89504E47")) {
                return TYPE_PNG;
            } else if (type.contains("47494638")) {
                return TYPE_GIF;
            } else if (type.startsWith("424D")) {
                return TYPE_BMP;
            }
            return TYPE_UNKNOWN;
        } else {
            return TYPE_UNKNOWN;
        }
    }

}
