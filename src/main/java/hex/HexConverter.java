package hex;

public class HexConverter {

    // "1B 40" or "1b40" to {0x1B, 0x40}; white space between the pairs is ignored
    public static byte[] hexToBytes(String text) {
        String hex = text.replaceAll("\\s", "");
        // With an odd digit count the last digit is dropped, and a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
