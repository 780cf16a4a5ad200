package callback;

/**
 * Told once a write to the printer is done, with the printer's reply where one was read.
 */
public interface WriteCallback {
    /**
     * readData is null after writePrinter, which reads no reply.
     */
    void onResult(boolean isWriteSuccess, byte[] readData);
}
