package printer;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import command.PrintCommand;
import printer.PrinterManager.ConnectionType;
import utils.ByteUtils;

/** What an app does through PrinterManager, against the stand-in printer, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {

    private StandInPrinter printer;
    private PrinterManager manager;

    @Before
    public void setUp() throws Exception {
        printer = new StandInPrinter();
        manager = PrinterManager.getInstance(RuntimeEnvironment.getApplication());
        manager.initParams();
        // Set on before each test, as printsInverseText turns it off.
        manager.setAntiWhite(true);
        manager.initPrinter(ConnectionType.SPI);
        printer.mark();
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    // bytes from numbers, ASCII strings and byte arrays, in order
    static byte[] bytes(Object... parts) {
        byte[] result = new byte[0];
        for (Object part : parts) {
            result = ByteUtils.concat(result, part instanceof byte[] ? (byte[]) part
                    : part instanceof String ? ((String) part).getBytes(StandardCharsets.US_ASCII) : new byte[]{(byte) (int) (Integer) part});
        }
        return result;
    }

    static int indexOf(byte[] data, byte[] part, int from) {
        // Starts the search at from, and gives -1 when part does not occur.
        for (int i = from; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    /** The n-th GS v 0 raster image in the output: its row bytes, rows and dots. */
    static class Raster {
        final int rowBytes, rows, start;
        final byte[] data;

        Raster(byte[] data, int n) {
            int at = -1;
            // n = 0 finds the first header.
            for (int i = 0; i <= n; i++) {
                at = indexOf(data, bytes(0x1d, 0x76, 0x30, 0), at + 1);
                assertTrue("raster " + n, at >= 0);
            }
            this.data = data;
            // Two bytes, low byte first: 72, 0 gives 72.
            rowBytes = (data[at + 4] & 0xff) + (data[at + 5] & 0xff) * 256;
            rows = (data[at + 6] & 0xff) + (data[at + 7] & 0xff) * 256;
            start = at + 8;
        }

        // the columns from the first one with a dot to the last
        int extent() {
            // With no dots at all, the result is 1 - rowBytes * 8, a negative number.
            int first = rowBytes * 8, last = 0;
            for (int x = 0; x < rowBytes * 8; x++) {
                if (dots(x, x + 1) > 0) {
                    first = Math.min(first, x);
                    last = x;
                }
            }
            return last - first + 1;
        }

        int end() {
            return start + rowBytes * rows;
        }

        // black dots in the columns [from, to)
        int dots(int from, int to) {
            int count = 0;
            for (int y = 0; y < rows; y++) {
                for (int x = from; x < to; x++) {
                    // The high bit is the leftmost dot, matching how bitmapToBytes writes it.
                    count += (data[start + y * rowBytes + x / 8] >> (7 - x % 8)) & 1;
                }
            }
            return count;
        }
    }

    static int rasters(byte[] data) {
        int count = 0;
        // Each search resumes after the previous image's data, so image bytes that look like a
        // header are not counted.
        for (int at = indexOf(data, bytes(0x1d, 0x76, 0x30, 0), 0); at >= 0; at = indexOf(data, bytes(0x1d, 0x76, 0x30, 0), new Raster(data, count++).end())) {
        }
        return count;
    }

    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void connectsAndResetDeviceDropsTheQueue() throws Exception {
        // connecting to a ready printer resets it with ESC @
        manager.initPrinter(ConnectionType.SPI);
        assertEquals(0, manager.getPrinterStatus());
        assertArrayEquals(bytes(0x1b, 0x40), printer.drain());
        for (int i = 0; i < 20; i++) {
            manager.printText("line " + i);
        }
        manager.resetDevice();
        assertTrue(PrinterManager.commandQueue.isEmpty());
        // Fewer than 20 images, because the reset dropped queued lines before all of them were
        // printed.
        assertTrue(rasters(printer.drain()) < 20);
    }

    @Test
    public void printsTextWithItsSettings() throws Exception {
        manager.printText("W");
        Raster plain = new Raster(printer.drain(), 0);
        // 576 dots over 8 bits per byte, for page format 0.
        assertEquals(72, plain.rowBytes);
        assertTrue(plain.dots(0, 100) > 0);

        manager.setPageFormat(1);
        manager.setAlignment(2);
        manager.setTextSize(48);
        manager.setTextLineSpacing(2f);
        manager.setTextWidth(200);
        manager.setTextTypeface(Typeface.MONOSPACE);
        manager.printText("W\nW");
        Raster styled = new Raster(printer.drain(), 1);
        // 384 / 8 on 58 mm paper.
        assertEquals(48, styled.rowBytes);
        // two lines of twice the size, the first one twice as high again
        assertTrue(styled.rows > 4 * plain.rows);
        // Right aligned, so the left half of the 384 dots stays blank.
        assertEquals(0, styled.dots(0, 192));
        // twice the size at twice the width: the narrower monospace W still spans well over twice as many dots
        assertTrue(styled.extent() > 5 * plain.extent() / 2);
    }

    @Test
    public void printsInverseText() throws Exception {
        manager.printAntiWhiteText("Hi");
        Raster inverse = new Raster(printer.drain(), 0);
        // More than nine tenths of the dots are black.
        assertTrue(inverse.dots(0, 576) > inverse.rows * 576 * 9 / 10);

        // setAntiWhite returns the manager, so the calls chain.
        manager.setAntiWhite(false).printAntiWhiteText("Hi");
        Raster plain = new Raster(printer.drain(), 1);
        assertTrue(plain.dots(0, 576) > 0);
        // Dark text on white, so fewer than a tenth of the dots are black.
        assertTrue(plain.dots(0, 576) < plain.rows * 576 / 10);
    }

    @Test
    public void printsColumns() throws Exception {
        // Widths {1, 1} give two 288-dot columns, with L aligned left and R aligned right.
        manager.printColumnsText(new String[]{"L", "R"}, new int[]{1, 1}, new int[]{0, 2}, new int[]{24, 24});
        Raster columns = new Raster(printer.drain(), 0);
        assertTrue(columns.dots(0, 48) > 0);
        // The middle columns, 48 to 528, stay blank.
        assertEquals(0, columns.dots(48, 528));
        assertTrue(columns.dots(528, 576) > 0);
    }

    @Test
    public void printsBarcodes() throws Exception {
        manager.setBarCodeWidth(2);
        manager.setBarCodeHeight(80);
        manager.setBarCodeContentPrintPos(2);
        manager.printBarCode(2, "4006381333931");
        manager.printBarCodeAligned(4, "AB-12", 1);
        // GS w, GS h and GS H come first, then GS k with m = 65 + type: 67 for EAN13 and 69 for
        // CODE39. The aligned barcode is wrapped in ESC a 1 and ESC a 0.
        assertArrayEquals(bytes(0x1d, 0x77, 2, 0x1d, 0x68, 80, 0x1d, 0x48, 2,
                0x1d, 0x6b, 67, 13, "4006381333931",
                0x1b, 0x61, 1, 0x1d, 0x6b, 69, 5, "AB-12", 0x1b, 0x61, 0), printer.drain());
    }

    @Test
    public void printsQrCodes() throws Exception {
        manager.setQrCodeSize(6);
        // 50 is sent out as given, without a check.
        manager.setQrCodeErrorCorrectionLevel(50);
        manager.printQrCode("hi");
        manager.printQrCodeAligned("hi", 2);
        // A store length of 5, 0: three command bytes plus the two data bytes.
        byte[] store = bytes(0x1d, 0x28, 0x6b, 5, 0, 49, 80, 48, "hi"), print = bytes(0x1d, 0x28, 0x6b, 3, 0, 49, 81, 48);
        assertArrayEquals(bytes(0x1d, 0x28, 0x6b, 3, 0, 49, 67, 6, 0x1d, 0x28, 0x6b, 3, 0, 49, 69, 50,
                store, print, 0x1b, 0x61, 2, store, print, 0x1b, 0x61, 0), printer.drain());
    }

    @Test
    public void printsTwoQrCodesSideBySide() throws Exception {
        manager.setDoubleQrSize(5);
        manager.setQrWidth(10);
        manager.setQrHeight(20);
        manager.setErrorLevel(1);
        manager.setSecondErrorLevel(3);
        manager.setQrMargin(2);
        manager.setQrSpacing(8);
        manager.printDoubleQr("A", "BC");
        // The model is not three-in-one, so the plain 1F 51 form is sent.
        byte[] plain = bytes(0x1f, 0x51, 2, 5, 0, 10, 0, 1, 1, 2, "A", 0, 20, 0, 2, 3, 8, "BC");
        assertArrayEquals(plain, printer.drain());

        // The model now contains "3in1", so printDoubleQr sends the styled form as well.
        ShadowBuild.setModel("T3in1");
        manager.printDoubleQr("A", "BC");
        manager.printDoubleQrCodeStyled("A", "BC");
        // The first code goes through GS ( k and the second through GS ( [, each with its own size
        // and level, between 1A 36 and 1A 37.
        byte[] styled = bytes(0x1a, "6", 10, 20, 0x1d, "(k", 3, 0, "1C", 5, 0x1d, "(k", 3, 0, "1E1",
                0x1d, "(k", 4, 0, "1P0A", 0x1d, "([", 3, 0, "1C", 5, 0x1d, "([", 3, 0, "1E3",
                0x1d, "([", 5, 0, "1P0BC", 0x1a, "7", 1);
        byte[] all = printer.drain();
        // The plain form once, then the same styled bytes twice.
        assertArrayEquals(bytes(plain, styled, styled), all);
    }

    @Test
    public void printsImages() throws Exception {
        Bitmap black = filled(100, 20, Color.BLACK);
        manager.printSingleBitmap(black);
        manager.printSingleBitmapAligned(black, 1);
        manager.printMultiBitmap(Arrays.asList(black, filled(800, 40, Color.DKGRAY)), 2);
        manager.printSingleBitmapBlackWhite(filled(30, 5, Color.LTGRAY));
        byte[] out = printer.drain();
        // The single image, the aligned one, both images of the list, and the black-and-white one.
        assertEquals(5, rasters(out));
        Raster single = new Raster(out, 0);
        assertEquals(13, single.rowBytes);
        assertEquals(20, single.rows);
        // The padding bits of the 13th byte stay white, so the columns up to 104 hold exactly the
        // 2000 dots.
        assertEquals(100 * 20, single.dots(0, 104));
        // ESC a 1 comes right after the first raster, before the aligned image.
        assertArrayEquals(bytes(0x1b, 0x61, 1), Arrays.copyOfRange(out, single.end(), single.end() + 3));
        // wider than the paper: scaled to 576 dots, aspect kept
        Raster wide = new Raster(out, 3);
        assertEquals(72, wide.rowBytes);
        // 40 * 576 / 800 = 28.
        assertEquals(28, wide.rows);
        // Dark grey falls below 128, so every dot is black.
        assertEquals(576 * 28, wide.dots(0, 576));
        // light grey turns white at the threshold
        assertEquals(0, new Raster(out, 4).dots(0, 30));
    }

    @Test
    public void sendsRawDataAndPaperCommands() throws Exception {
        // Spaces are dropped and lower-case digits parse.
        manager.sendRawData("1B 40 0a");
        manager.printAndLineFeed();
        manager.printAndFeedPaper(30);
        manager.cutPaper();
        manager.setLeftMargin(300);
        manager.setCodeAlignment(2);
        // 300 = 44 + 256, so GS L gets 44, 1.
        assertArrayEquals(bytes(0x1b, 0x40, 0x0a, 0x0a, 0x1b, 0x4a, 30, 0x1d, 0x56, 1, 0x1d, 0x4c, 44, 1, 0x1b, 0x61, 2), printer.drain());
    }

    @Test
    public void reportsTheStatus() throws Exception {
        // Starts at -2, so a missing report cannot pass for -1.
        AtomicInteger reported = new AtomicInteger(-2);
        manager.queryStatus(ConnectionType.SPI, reported::set);
        assertEquals(0, reported.get());
        assertEquals(0, manager.getStatus(ConnectionType.SPI));
        // Only SPI was connected, so Bluetooth reports -1.
        assertEquals(-1, manager.getStatus(ConnectionType.BLUETOOTH));

        // query commands hand the decoded reply to their callback on the main thread
        StringBuilder replies = new StringBuilder();
        for (int type : new int[]{80, 82}) {
            PrintCommand query = new PrintCommand();
            query.setType(type);
            query.setData(bytes(0x1d, 0x72, 0x01));
            query.setCallback(replies::append);
            manager.addCommand(query);
        }
        // Each 72 30 reply decodes to "r0", and the wait covers both replies.
        StandInPrinter.waitFor(() -> replies.length() == 4, 5000);
        assertEquals("r0r0", replies.toString());
        // PrinterManager.text keeps the last decoded reply.
        assertEquals("r0", PrinterManager.text);
    }

    @Test
    public void statusFollowsThePrinter() throws Exception {
        printer.setState("1");
        StandInPrinter.waitFor(() -> manager.getPrinterStatus() == 2, 5000);
        printer.setState("4");
        StandInPrinter.waitFor(() -> manager.getPrinterStatus() == 1, 5000);
        printer.setState("0");
        StandInPrinter.waitFor(() -> manager.getPrinterStatus() == 0, 5000);
        printer.close();
        manager.initPrinter(ConnectionType.SPI);
        // The closed port gives no reply, so the status is -1.
        assertEquals(-1, manager.getPrinterStatus());
        manager.printText("lost");
        // With no printer the queue still empties, so commands are dropped rather than kept.
        StandInPrinter.waitFor(() -> PrinterManager.commandQueue.isEmpty(), 5000);
    }

    @Test
    public void refusedInputQueuesNothing() throws Exception {
        // Each of these is refused: empty, null or "null" text, letters in an EAN13, a short EAN8,
        // type 9, and a double QR on an unknown model.
        manager.printText("");
        manager.printText(null);
        manager.printText("null");
        manager.printAntiWhiteText("null");
        manager.printQrCode("null");
        manager.printBarCode(2, "12AB");
        manager.printBarCode(3, "123");
        manager.printBarCode(9, "1");
        ShadowBuild.setModel("unknown");
        manager.printDoubleQr("A", "B");
        assertTrue(PrinterManager.commandQueue.isEmpty());
        assertEquals(0, printer.drain().length);
    }

    @Test
    public void code128NamesItsCodeSet() throws Exception {
        manager.printBarCode(8, "Ab1");
        manager.printBarCode(8, "{C1234");
        // 73 = 65 + 8. "Ab1" becomes "{BAb1" with n = 5, while "{C1234" keeps its own code set
        // with n = 6.
        assertArrayEquals(bytes(0x1d, 0x6b, 73, 5, "{BAb1", 0x1d, 0x6b, 73, 6, "{C1234"), printer.drain());
    }
}
