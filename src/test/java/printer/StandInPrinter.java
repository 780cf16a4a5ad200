package printer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/printer.py on a fresh port, points the SPI setting at it and reads what it printed.
 */
class StandInPrinter implements AutoCloseable {

    final Path port, out, state;
    private final Process process;
    private int mark;

    StandInPrinter() throws Exception {
        Path dir = Files.createTempDirectory("printer");
        port = dir.resolve("spi");
        out = dir.resolve("out");
        state = dir.resolve("spi.state");
        process = new ProcessBuilder("python3", "stubs/printer.py", port.toString(), out.toString()).inheritIO().start();
        // The script creates the port file once it listens; the setting is only pointed at the
        // path after that, within 5 seconds or the test fails.
        waitFor(() -> Files.exists(port), 5000);
        System.setProperty("printer.port.spi", port.toString());
    }

    void setState(String code) throws IOException {
        Files.writeString(state, code);
    }

    // what was printed since mark()
    byte[] printed() throws IOException {
        byte[] all = Files.readAllBytes(out);
        // mark is a byte offset into the output file; printed() returns only what came after it.
        return Arrays.copyOfRange(all, mark, all.length);
    }

    void mark() throws Exception {
        // Adds what was printed since the last mark, so once drained the mark equals the file
        // size, e.g. mark 0 and a 300-byte file give mark 300.
        mark += drain().length;
    }

    // waits until the queue is empty and the output has stopped growing, then returns printed()
    byte[] drain() throws Exception {
        waitFor(() -> PrinterManager.commandQueue.isEmpty(), 10000);
        // An empty queue does not mean the bytes have reached the file; -1 forces one pass, and
        // the loop ends only when two sizes 200 ms apart agree.
        long size = -1;
        while (size != Files.size(out)) {
            size = Files.size(out);
            Thread.sleep(200);
        }
        return printed();
    }

    // polls the condition, running what was posted to the main thread meanwhile
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs tasks posted to the main looper, such as commit callbacks; without it
            // conditions on their results would never become true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waits for the process to exit so the next test's script does not overlap it.
        process.waitFor();
    }
}
