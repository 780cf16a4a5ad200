/*
 * Drives PrinterManager through a short receipt on the SPI connection: text at two sizes and
 * alignments, two three-column rows, a barcode, a QR code and a drawn bitmap, then a paper feed
 * and a cut. The closing loop polls PrinterManager.commandQueue, so the method does not return
 * while commands are still queued, and then prints the status and the output path.
 */
package printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: plays the app's part and prints a short receipt on the printer that the
 * setting printer.port.spi points at. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {

    @Test
    public void printReceipt() throws Exception {
        PrinterManager manager = PrinterManager.getInstance(RuntimeEnvironment.getApplication());
        manager.initPrinter(PrinterManager.ConnectionType.SPI);

        manager.setAlignment(1);
        manager.setTextSize(40);
        manager.printText("CORNER SHOP");
        manager.setAlignment(0);
        manager.setTextSize(24);
        manager.printText("Till 3, receipt 0042");
        // The four arrays are parallel, with one entry per column, three here: texts, widths,
        // alignments and sizes.
        manager.printColumnsText(new String[]{"Tea", "2", "3.00"}, new int[]{3, 1, 2}, new int[]{0, 1, 2}, new int[]{24, 24, 24});
        manager.printColumnsText(new String[]{"Scone", "1", "2.50"}, new int[]{3, 1, 2}, new int[]{0, 1, 2}, new int[]{24, 24, 24});
        manager.setAlignment(2);
        manager.printText("Total 5.50");
        manager.printBarCodeAligned(2, "4006381333931", 1);
        manager.printQrCodeAligned("receipt 0042", 1);

        // A 120 by 120 white bitmap with a black circle of radius 50 centred at 60,60 leaves a
        // 10-pixel white margin on every side.
        Bitmap logo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        new Canvas(logo).drawCircle(60, 60, 50, paint);
        manager.printSingleBitmapAligned(logo, 1);

        manager.printAndFeedPaper(80);
        manager.cutPaper();
        // Without this wait the method could finish, and Robolectric could tear down the runtime,
        // before every command had gone out.
        while (!PrinterManager.commandQueue.isEmpty()) {
            Thread.sleep(50);
        }
        System.out.println("printer status: " + manager.getPrinterStatus()
                + "; the stand-in wrote the receipt's bytes to " + System.getProperty("printer.out"));
    }
}
