/*
 * Callback through which queryStatus delivers the stored printer status.
 */
package printer;

public interface StatusListener {

    void onStatus(int status);
}
