package common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import callback.WriteCallback;
import printer.PrinterManager;
import printer2.PrinterController;

/**
 * Status reports from the printer. Adding a listener asks the printer for one report, which arrives
 * on a thread of its own; a listener removed before then gets none.
 */
public class PrinterStatus {

    private static final List<PrinterStatusListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(final PrinterStatusListener listener) {
        // Added before the thread starts, so the contains check in the callback can find it.
        listeners.add(listener);
        // Runs on a thread of its own, as writeAndRead can block for up to 500 ms.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PrinterController controller = PrinterController.getInstance();
                // writeAndRead turns the reply into the status that PrinterManager keeps
                controller.writeAndRead(new byte[2], controller.getStatusCommand(), true, new WriteCallback() {
                    @Override
                    public void onResult(boolean isWriteSuccess, byte[] readData) {
                        if (listeners.contains(listener)) {
                            listener.onStatus(PrinterManager.printerStatus);
                        }
                    }
                });
            }
        }, "PrinterStatus").start();
    }

    public static void removeListener(PrinterStatusListener listener) {
        listeners.remove(listener);
    }
}
