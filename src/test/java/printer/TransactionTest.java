/*
 * Each test starts a fresh StandInPrinter process and initialises the shared PrinterManager on
 * SPI. It then marks the output, so printed() returns only what that test produced. Tests queue
 * text in transaction mode and commit with callbacks that collect result codes. They then check
 * those codes and the rasters parsed by PrinterManagerTest helpers. Commit results are posted to
 * the main looper, so waits that expect callbacks go through StandInPrinter.waitFor, which idles
 * that looper.
 */
package printer;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import printer.PrinterManagerTest.Raster;

/** Transaction printing (the print thread's busy mode) against the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
public class TransactionTest {

    private StandInPrinter printer;
    private PrinterManager manager;
    /**
     * These hold result codes in arrival order. Tests compare whole lists, so an extra or repeated
     * code fails them.
     */
    private final List<Integer> first = new CopyOnWriteArrayList<>(), second = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        printer = new StandInPrinter();
        manager = PrinterManager.getInstance(RuntimeEnvironment.getApplication());
        manager.initParams();
        manager.initPrinter(PrinterManager.ConnectionType.SPI);
        // mark() drains first, so bytes written while initialising fall before the mark and are
        // left out of later printed() results.
        printer.mark();
    }

    @After
    public void tearDown() throws Exception {
        // The device is reset before the process is stopped, and PrinterManager is a singleton, so
        // this clears its state for the next test.
        manager.resetDevice();
        printer.close();
    }

    private void waitForRasters(int count) throws Exception {
        // BooleanSupplier cannot throw checked exceptions, so a failed read is rethrown as an
        // AssertionError.
        StandInPrinter.waitFor(() -> {
            try {
                return PrinterManagerTest.rasters(printer.printed()) >= count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 15000);
    }

    @Test
    public void twoTransactionsPrintInOrderAndEachReportsSuccess() throws Exception {
        manager.enterTransactionMode();
        manager.setTextSize(48);
        manager.printText("A");
        manager.commitTransaction(first::add);
        manager.setTextSize(24);
        manager.printText("B");
        // the thread leaves its idle wait and starts the first one while this one is still open
        Thread.sleep(1500);
        manager.commitTransaction(second::add);
        // both results are posted before the main thread runs either of them
        long end = System.currentTimeMillis() + 15000;
        // Unlike waitFor, this loop never idles the main looper and ends silently on timeout; the
        // raster count asserted below catches a short output.
        while (PrinterManagerTest.rasters(printer.printed()) < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // waitFor idles the looper here, which finally runs both posted callbacks.
        StandInPrinter.waitFor(() -> first.size() == 1 && second.size() == 1, 5000);
        assertEquals(List.of(0), first);
        assertEquals(List.of(0), second);
        byte[] out = printer.printed();
        assertEquals(2, PrinterManagerTest.rasters(out));
        // The text at size 48 must give the taller raster, which shows that the first commit
        // printed first.
        assertTrue(new Raster(out, 0).rows > new Raster(out, 1).rows);
    }

    @Test
    public void paperRunningOutIsReportedAndThePrintIsRepeated() throws Exception {
        printer.setState("0 100");
        manager.enterTransactionMode();
        manager.printText("Paper");
        manager.commitTransaction(first::add);
        // The callback reports 3 first. Only after the state file is rewritten does the repeat
        // finish with 0, so the list must be exactly [3, 0].
        StandInPrinter.waitFor(() -> first.contains(3), 10000);
        printer.setState("0");
        StandInPrinter.waitFor(() -> first.contains(0), 15000);
        assertEquals(List.of(3, 0), first);
        // the first 100 bytes, then the whole transaction again
        byte[] out = printer.printed(), whole = Arrays.copyOfRange(out, 100, out.length);
        assertArrayEquals(Arrays.copyOf(whole, 100), Arrays.copyOf(out, 100));
        // The tail after the first 100 bytes must be exactly one raster, ending where the output
        // ends.
        assertEquals(whole.length, new Raster(whole, 0).end());
    }

    @Test
    public void modelsThatReadTheirOwnStatusPrintThroughTheSecondBranch() throws Exception {
        ShadowBuild.setModel("Swift 2");
        manager.enterTransactionMode();
        manager.printText("Swift");
        manager.commitTransaction(first::add);
        StandInPrinter.waitFor(() -> first.contains(0), 15000);
        byte[] out = printer.printed();
        // The init command must sit at index 0, with nothing printed before it.
        assertEquals(0, PrinterManagerTest.indexOf(out, PrinterManager.getInitCommand(), 0));
        assertEquals(out.length, new Raster(out, 0).end());
    }

    @Test
    public void afterExitTheOrdinaryQueuePrintsAgain() throws Exception {
        manager.enterTransactionMode();
        manager.printText("committed on exit");
        manager.exitTransactionMode(true);
        // Ordinary text is queued only once the busy flag clears, so it cannot slip into the
        // transaction.
        StandInPrinter.waitFor(() -> !PrinterManager.busy, 15000);
        manager.printText("ordinary");
        printer.drain();
        // Two rasters are expected: the transaction committed on exit, then the ordinary text.
        waitForRasters(2);
        assertFalse(PrinterManager.transactionMode);
    }
}
