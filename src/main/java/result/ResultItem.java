package result;

/**
 * Receives the result of one committed print transaction; the app hands it in.
 * Codes: 0 success, 1 overheated, 2 or 3 out of paper or cover open, -1 other error.
 */
public interface ResultItem {
    /**
     * Called with one of the codes above for each committed transaction.
     */
    void onPrintResult(int code);
}
