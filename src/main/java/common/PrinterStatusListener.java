package common;

/**
 * Receives one printer status report: -1 no answer, 0 ready, 1 overheated, 2 out of paper or cover open.
 */
public interface PrinterStatusListener {
    /**
     * Called on the thread that PrinterStatus.addListener starts, not on the main thread.
     */
    void onStatus(int status);
}
