package barcode;

import java.nio.charset.StandardCharsets;

/**
 * ESC/POS barcodes: GS k m n d1..dn, m = 65 + type.
 */
public class BarcodeEncoder {

    // what each type takes: 0 UPC-A, 1 UPC-E, 2 EAN13, 3 EAN8, 4 CODE39, 5 ITF, 6 CODABAR, 7 CODE93, 8 CODE128
    private static final String[] DATA = {
            "\\d{11,12}", "\\d{6,8}|\\d{11,12}", "\\d{12,13}", "\\d{7,8}", "[0-9A-Z $%*+\\-./]{1,255}",
            "(\\d\\d){1,127}", "[0-9A-Da-d$+\\-./:]{1,255}", "[\\x00-\\x7F]{1,255}", "[\\x00-\\x7F]{1,253}"};

    // null when the type is unknown or the data does not fit it
    public static byte[] encode(int type, String data) {
        if (type < 0 || type >= DATA.length || data == null || !data.matches(DATA[type])) {
            return null;
        }
        if (type == 8 && !data.startsWith("{")) {
            data = "{B" + data; // CODE128 names its code set first
        }
        // The patterns admit only 7-bit characters, so each character becomes exactly one byte.
        byte[] content = data.getBytes(StandardCharsets.US_ASCII);
        byte[] command = new byte[4 + content.length];
        command[0] = 29;
        command[1] = 107;
        command[2] = (byte) (65 + type);
        // CODE128 stops at 253 so that the "{B" prefix brings n to at most 255; any longer content
        // would wrap this single byte.
        command[3] = (byte) content.length;
        System.arraycopy(content, 0, command, 4, content.length);
        return command;
    }
}
