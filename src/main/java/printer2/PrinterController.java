package printer2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import callback.WriteCallback;
import printer.PrinterManager;
import utils.ByteUtils;
import utils.DeviceInfo;
import utils.Logger;

/**
 * Owns the printer: the connection, the text settings, the drawing of text into bitmaps, and the
 * reads and writes. A connection type is the device node of its port (DEFAULT_PORTS); the system
 * property printer.port.&lt;usb|serial|bluetooth|spi&gt; points it at another path.
 */
public class PrinterController {

    private static final String TAG = "IminPrintUtils_Controller";
    // by ConnectionType value: USB, SERIAL, BLUETOOTH, SPI
    private static final String[] DEFAULT_PORTS = {"/dev/usb/lp0", "/dev/ttyS1", "/dev/rfcomm0", "/dev/printer"};

    private static final PrinterController instance = new PrinterController();

    /**
     * Both are set together by setConnectionType to the ConnectionType value and stay -1 until the
     * first connection.
     */
    public static volatile int connectionType = -1;
    public static volatile int printerType = -1;
    public static volatile int statusCode = -1;
    // QR error correction (0-3: L, M, Q, H) of code bitmaps drawn without a level of their own
    public static int errorCorrectionLevel = 0;
    // callbacks waiting for a reply; a reset drops them unanswered
    public static final List<WriteCallback> pendingResults = new CopyOnWriteArrayList<>();
    public final List<byte[]> pendingJobs = new CopyOnWriteArrayList<>();
    public final List<byte[]> pendingData = new CopyOnWriteArrayList<>();

    /**
     * Guarded by the synchronized start, so at most one PrintThread is ever created.
     */
    private Thread printThread;
    private FileOutputStream out;
    private FileInputStream in;

    private int alignment, textSize, textScale, pageFormat;
    private float lineSpacing, letterSpacing;
    private Typeface typeface;
    /**
     * resetParams leaves this flag as it is.
     */
    private boolean antiWhite = true;

    public static PrinterController getInstance() {
        return instance;
    }

    // runs one PrintThread on a thread of its own, once
    public synchronized void start() {
        if (printThread == null) {
            printThread = new Thread(new PrintThread(), "PrintThread");
            printThread.start();
        }
    }

    public static void setErrorCorrectionLevel(int level) {
        errorCorrectionLevel = level;
    }

    public static void setStatusCode(int code) {
        statusCode = code;
    }

    // 576 dots on 80 mm paper (page format 0), 384 on 58 mm (page format 1)
    public static int getPrintWidth() {
        // Any page format other than 1 gives 576 dots.
        return instance.pageFormat == 1 ? 384 : 576;
    }

    public void setConnectionType(PrinterManager.ConnectionType type) {
        // Shares the monitor with write and writeAndRead, so the port never changes in the middle
        // of a write or a reply.
        synchronized (this) {
            connectionType = printerType = type.getValue();
            try {
                // out and in are opened and cleared together, so out alone tells whether a port is
                // open.
                if (out != null) {
                    out.close();
                    in.close();
                }
            } catch (IOException ignored) {
            }
            // The value indexes DEFAULT_PORTS, so it must be 0 to 3. SPI, for example, reads
            // printer.port.spi and falls back to /dev/printer.
            String path = System.getProperty("printer.port." + type.name().toLowerCase(Locale.ROOT), DEFAULT_PORTS[type.getValue()]);
            try {
                out = new FileOutputStream(path);
                in = new FileInputStream(path);
            } catch (IOException e) {
                Logger.log(TAG, "no printer at " + path + ": " + e.getMessage());
                // With no port, write drops every byte and returns false.
                out = null;
                in = null;
            }
        }
        // With no port the reply comes back empty, so the kept status becomes -1.
        writeAndRead(new byte[2], getStatusCommand(), true, new WriteCallback() {
            @Override
            public void onResult(boolean isWriteSuccess, byte[] readData) {
                Logger.log(TAG, "printer status " + PrinterManager.printerStatus);
            }
        });
    }

    /**
     * Synchronized, so bytes from different threads never interleave within one write.
     */
    private synchronized boolean write(byte[] data) {
        if (out == null) {
            Logger.log(TAG, "no printer: " + data.length + " bytes dropped");
            return false;
        }
        try {
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            Logger.log(TAG, "write failed, " + data.length + " bytes dropped: " + e.getMessage());
            return false;
        }
    }

    // While a transaction is converted (busy) the bytes only go back to sendTransPrint, which writes them once.
    public void writeData(byte[] data) {
        if (!PrinterManager.busy) {
            write(data);
        }
    }

    public void writeRawData(byte[] data) {
        // Writes even while busy, unlike writeData.
        write(data);
    }

    public void writePrinter(byte[] data, WriteCallback callback) {
        // The reply is always null; the flag only says whether the write went through.
        callback.onResult(write(data), null);
    }

    // Writes data and reads the reply into buffer until it is full, 50 ms pass without a byte, or
    // 500 ms in all. A status reply also becomes the status that PrinterManager keeps.
    public void writeAndRead(byte[] buffer, byte[] data, boolean isStatus, WriteCallback callback) {
        // Registered before writing, so a reset during the exchange can drop it.
        pendingResults.add(callback);
        int read = 0;
        // The monitor is held for the whole exchange, so no other write lands between the command
        // and its reply.
        synchronized (this) {
            if (write(data)) {
                try {
                    // For example, a first byte at 30 ms moves the end to 80 ms. Each later byte
                    // gives 50 ms more, but never past 500 ms in all.
                    long end = System.currentTimeMillis() + 500;
                    while (read < buffer.length && System.currentTimeMillis() < end) {
                        if (in.available() > 0) {
                            read += in.read(buffer, read, buffer.length - read);
                            end = Math.min(end, System.currentTimeMillis() + 50);
                        } else {
                            // Polling with a short sleep keeps the deadline, where a plain read
                            // would block.
                            Thread.sleep(5);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    Logger.log(TAG, "read failed: " + e.getMessage());
                }
            }
        }
        // Holds only the bytes actually read; it is empty when nothing came back or the write
        // failed.
        byte[] reply = Arrays.copyOf(buffer, read);
        if (isStatus) {
            // Set even for an empty reply, so a silent printer becomes -1.
            PrinterManager.setPrinterStatus(toStatus(reply));
        }
        // This is false when a reset cleared the list in the meantime, and that callback is then
        // never called.
        if (pendingResults.remove(callback)) {
            // Success means a reply came back, not only that the write went through.
            callback.onResult(read > 0, reply);
        }
    }

    // -1 no answer, 0 ready, 1 overheated, 2 out of paper or cover open
    private int toStatus(byte[] reply) {
        // 72 30 gives 0 and 72 34 gives 1. 72 followed by any other byte gives 2. No 72 at all, or
        // a 72 as the last byte, gives -1.
        if (ByteUtils.contains(reply, getFinishBytes())) {
            return 0;
        }
        int index = ByteUtils.indexOf(reply, (byte) 0x72);
        if (index == -1 || index + 1 == reply.length) {
            return -1;
        }
        return reply[index + 1] == 0x34 ? 1 : 2;
    }

    public byte[] getStatusCommand() {
        // GS r 1, the ESC/POS status request.
        return new byte[]{0x1d, 0x72, 0x01};
    }

    // the reply of a ready printer to the status command
    public byte[] getFinishBytes() {
        return new byte[]{0x72, 0x30};
    }

    public byte[] getResetBytes() {
        // ESC @, which initialises the printer.
        return new byte[]{0x1b, 0x40};
    }

    public String getPrinterModel() {
        return DeviceInfo.getModel();
    }

    // a three-in-one device (printer, scanner and reader) names itself so in its model, as "...3in1"
    public boolean isThreeInOne() {
        // The match is case-sensitive, so "3IN1" does not count.
        return DeviceInfo.getModel().contains("3in1");
    }

    public void resetParams() {
        alignment = 0;
        textSize = 24;
        textScale = 100;
        pageFormat = 0;
        // A multiplier of the line height; 1.0 is single spacing.
        lineSpacing = 1.0f;
        letterSpacing = 0;
        typeface = Typeface.DEFAULT;
    }

    // 0 left, 1 centre, 2 right
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setTypeface(int style) {
        this.typeface = Typeface.defaultFromStyle(style);
    }

    public void setTextStyle(int style) {
        // Keeps the current family and changes only its style.
        this.typeface = Typeface.create(typeface, style);
    }

    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    // text width in percent of the normal width
    public void setTextScale(int percent) {
        this.textScale = percent;
    }

    // 0: 80 mm, 1: 58 mm
    public void setPageFormat(int pageFormat) {
        this.pageFormat = pageFormat;
    }

    public void setAntiWhite(boolean antiWhite) {
        this.antiWhite = antiWhite;
    }

    public Bitmap createTextBitmap(String text, int style) {
        return drawText(text, style, false);
    }

    public Bitmap createGrayTextBitmap(String text, int style) {
        return drawText(text, style, true);
    }

    // Style 1 is white text on black while anti-white is on; gray keeps the anti-aliased edges for dithering.
    private Bitmap drawText(String text, int style, boolean gray) {
        // With anti-white off, style 1 draws like any other style.
        boolean inverse = style == 1 && antiWhite;
        TextPaint paint = paint(textSize, gray);
        paint.setColor(inverse ? Color.WHITE : Color.BLACK);
        StaticLayout layout = layout(text, paint, getPrintWidth(), alignment);
        // Always the full print width; the height is that of the laid-out lines.
        Bitmap bitmap = Bitmap.createBitmap(getPrintWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(inverse ? Color.BLACK : Color.WHITE);
        layout.draw(canvas);
        return bitmap;
    }

    // Each column takes its share of the line: its width over the sum of the widths.
    public Bitmap createColumnsTextBitmap(String[] texts, int[] widths, int[] aligns, int[] sizes) {
        // If the widths sum to zero, the division below throws ArithmeticException.
        int total = 0, height = 0;
        for (int width : widths) {
            total += width;
        }
        StaticLayout[] layouts = new StaticLayout[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // Integer division can leave dots unused at the right: widths {2, 3} on 576 give 230
            // and 345.
            layouts[i] = layout(texts[i], paint(sizes[i], false), getPrintWidth() * widths[i] / total, aligns[i]);
            height = Math.max(height, layouts[i].getHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(getPrintWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (StaticLayout layout : layouts) {
            layout.draw(canvas);
            // Moves the origin past this column, so the next one starts at its left edge.
            canvas.translate(layout.getWidth(), 0);
        }
        return bitmap;
    }

    private TextPaint paint(int size, boolean antiAlias) {
        TextPaint paint = new TextPaint();
        // Without anti-aliasing, plain text has only black and white pixels.
        paint.setAntiAlias(antiAlias);
        paint.setColor(Color.BLACK);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        // For example, 200 percent gives a scale of 2.0, doubling the glyph width.
        paint.setTextScaleX(textScale / 100f);
        paint.setLetterSpacing(letterSpacing);
        return paint;
    }

    private StaticLayout layout(String text, TextPaint paint, int width, int align) {
        // Any value other than 1 or 2 aligns left.
        Layout.Alignment alignment = align == 1 ? Layout.Alignment.ALIGN_CENTER
                : align == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(alignment).setLineSpacing(0, lineSpacing).build();
    }

    public byte[] getColumnsTextBytes(String[] texts) {
        // Widths, alignments and sizes play no part here; the texts are only joined with single
        // spaces.
        return (String.join(" ", texts) + "\n").getBytes(Charset.forName("GBK"));
    }

    public Bitmap createCodeBitmap(String text, int codeType, int codeSize) throws WriterException {
        // No quiet zone, and the level last set by setErrorCorrectionLevel.
        return createCodeBitmapWithValueAndLevel(text, codeType, codeSize, 0, errorCorrectionLevel);
    }

    public Bitmap createCodeBitmapWithValue(String text, int codeType, int codeSize, int value) throws WriterException {
        return createCodeBitmapWithValueAndLevel(text, codeType, codeSize, value, errorCorrectionLevel);
    }

    public Bitmap createCodeBitmapWithLevel(String text, int codeType, int codeSize, int level) throws WriterException {
        return createCodeBitmapWithValueAndLevel(text, codeType, codeSize, 0, level);
    }

    // codeType is the BarcodeFormat's ordinal, codeSize the dots a module, value the quiet zone in
    // modules, level the QR error correction (0-3: L, M, Q, H). A 1D code is drawn 48 modules high.
    public Bitmap createCodeBitmapWithValueAndLevel(String text, int codeType, int codeSize, int value, int level) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, value);
        // A level outside 0 to 3 throws ArrayIndexOutOfBoundsException, as does a codeType past
        // the last BarcodeFormat.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.values()[level]);
        // A size of 0 yields the code's natural size, one cell per module. A 1D code then comes
        // back one row high.
        BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.values()[codeType], 0, 0, hints);
        // So codeSize 2 gives a 1D code 96 dots high.
        int rows = matrix.getHeight() == 1 ? 48 : matrix.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth() * codeSize, rows * codeSize, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // A 1D code has one row, which is reused for every y.
                boolean black = matrix.get(x / codeSize, matrix.getHeight() == 1 ? 0 : y / codeSize);
                bitmap.setPixel(x, y, black ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }
}
