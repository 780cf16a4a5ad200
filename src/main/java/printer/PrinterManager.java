/*
 * Turns print requests into PrintCommand objects, either raw byte sequences (type 3) or typed
 * requests for text, bitmaps, columns and settings, and routes every one through addCommand.
 * Outside transaction mode, commands join the shared commandQueue in call order. Inside it, they
 * are grouped in transactionMap under the current transactionId until commitTransaction records
 * that id and its callback. Most state is static and shared with PrinterController and
 * PrintThread. getInstance builds the single instance, whose constructor starts the controller and
 * queues a type-2 command; resetState and initPrinter clear queues here and in the controller.
 */
package printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import feature.FeatureChecker;
import printer2.PrinterController;
import printer2.PrintThread;
import utils.ByteUtils;
import utils.DeviceInfo;
import utils.Logger;
import command.PrintCommand;
import result.ResultItem;
import hex.HexConverter;
import barcode.BarcodeEncoder;

public class PrinterManager {

    /**
     * Filled from DeviceInfo.getModel() in the constructor; setBarCodeHeight asks DeviceInfo again
     * rather than reading this field.
     */
    public String deviceModel = "";
    /**
     * Starts true; setAntiWhite keeps this copy in step with the one held by PrinterController.
     */
    public boolean antiWhiteEnabled = true;

    /**
     * Overwritten by every constructor call; getInstance passes the context held by DeviceInfo,
     * not the caller's.
     */
    public static Context appContext;

    /**
     * Created lazily under the class lock in getInstance and never replaced afterwards.
     */
    public static PrinterManager instance;
    /**
     * Receives every command added while transactionMode is false; resetState empties it, and so
     * does initPrinter when the status is known and no transaction is busy.
     */
    public static volatile Queue<PrintCommand> commandQueue = new LinkedBlockingDeque<>();
    /**
     * The list addCommand last appended to; the same object is stored in transactionMap, so
     * appending here also changes the map's entry.
     */
    public static List<PrintCommand> currentTransaction;

    /**
     * The constructor calls initParams, which replaces these starting values, so qrWidth actually
     * begins at 32 and qrHeight at -64. All seven are read by the two double-QR builders, which
     * cast them to single bytes.
     */
    public int doubleQrSize = 4, qrWidth = 10, qrHeight = 100, errorLevel = 0, secondErrorLevel = 0, qrMargin = 0, qrSpacing = 6;
    /**
     * Written by setErrorCorrectionLevel and forwarded to PrinterController; the QR builders in
     * this class read errorLevel or their own parameter instead.
     */
    public static int errorCorrectionLevel = 0;


    public static boolean ready = true;
    /**
     * Holds -1 until setPrinterStatus stores a value; initPrinter only queues its type-1 command
     * once this differs from -1.
     */
    public static  int printerStatus = -1;
    // 记录打印机类型
    public static int printerType = -1;
    /**
     * Only ever set to false here, by the constructor.
     */
    public static boolean initialized = false;
    public static String statusMessage = "";
    // the decoded reply of a read command (type 82)
    public static String text = "";

    /**
     * Keys are the decimal string of transactionId; each value is a CopyOnWriteArrayList holding
     * that transaction's commands in the order they were added.
     */
    public static volatile Map<String, List<PrintCommand>> transactionMap = new ConcurrentSkipListMap<>();
    /**
     * Ids of committed transactions in commit order; entry i matches entry i of pendingCallbacks,
     * which may be null when exitTransactionMode commits.
     */
    public static volatile List<String> pendingTexts = new CopyOnWriteArrayList<>();
    public static volatile List<ResultItem> pendingCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Starts at 1 and is incremented by each commit; clearTransactionData sets it to 0.
     */
    public static volatile int transactionId = 1;
    /**
     * Decides where addCommand files each command; enterTransactionMode sets it,
     * exitTransactionMode and resetState clear it.
     */
    public static volatile boolean transactionMode = false;
    /**
     * Set by commitTransaction and cleared only by resetState; while true, initPrinter does not
     * clear commandQueue or queue its type-1 command.
     */
    public static volatile boolean busy = false;
    public static volatile boolean cancelled = false;
    public static volatile boolean aborted = false;


    /**
     * initPrinter stores the chosen value in printerType and hands the constant to
     * PrinterController; getStatus and queryStatus answer for only some kinds.
     */
    public enum ConnectionType { USB(0), SERIAL(1), BLUETOOTH(2), SPI(3);

        public int value;
        ConnectionType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }}


    /**
     * Stores the level in the static field and passes the same value to PrinterController.
     */
    public static void setErrorCorrectionLevel(int level) {
        errorCorrectionLevel = level;
        PrinterController.setErrorCorrectionLevel(level);
    }


    public synchronized static void setPrinterStatus(int status) {
        printerStatus = status;
    }
    /**
     * Builds a new three-byte array on each call, so a caller changing it does not affect later
     * calls.
     */
    public static byte[] getInitCommand() {
        return new byte[]{0x1d, 0x00, 0x21};
    }


    /**
     * initParams runs before the controller is started so its parameter reset happens first. The
     * final type-2 command goes through addCommand, so it lands in transactionMap instead of
     * commandQueue if transaction mode is already on.
     */
    public PrinterManager(Context context) {
        appContext = context;
        initialized = false;
        deviceModel = DeviceInfo.getModel();
        initParams();
        PrinterController.getInstance().start();
        PrintCommand initPrinter = new PrintCommand();
        initPrinter.setType(2);
        addCommand(initPrinter);
    }


    /**
     * Drops every stored, committed and pending transaction and also clears the transaction flag
     * and buffer on PrintThread; transactionId becomes 0, so the next transaction is filed under
     * "0".
     */
    private void clearTransactionData() {
        Logger.d("IminPrintUtils", "clearTransPrintBuffer: commit= ");
        transactionMap.clear();
        pendingTexts.clear();
        pendingCallbacks.clear();
        transactionId = 0;
        PrintThread.isPrinting = false;
        PrintThread.transPrintBytes = new byte[0];
    }

    /**
     * Queues one raw command that stores the data in the printer: an 8-byte header followed by the
     * GBK bytes. The two length bytes count the data plus the 3 header bytes after them, low byte
     * first. For example, 10 data bytes give 13, stored as 13 and 0; 300 bytes give 303, stored as
     * 47 and 1. Empty or null data queues nothing, and an encoding failure is printed and queues
     * nothing.
     */
    private void buildQrCodeCommand(String data) {
        try {
            if (TextUtils.isEmpty(data)) {
                return;
            }
            Logger.d("IminPrintUtils", "storeQrCodeDataInStorage ==> ");
            byte[] codeItemBytes = data.getBytes("GBK");
            byte lengthLow = (byte) ((codeItemBytes.length + 3) & 255);
            byte lengthHigh = (byte) ((codeItemBytes.length + 3) >> 8);
            byte[] command = new byte[5 + codeItemBytes.length + 3];
            command[0] = 29;
            command[1] = 40;
            command[2] = 107;
            command[3] = lengthLow;
            command[4] = lengthHigh;
            command[5] = 49;
            command[6] = 80;
            command[7] = 48;
            System.arraycopy(codeItemBytes, 0, command, 8, codeItemBytes.length);

            Logger.d("IminPrintUtils", "usbPrinter  QrCodeData ==> " + Arrays.toString(command));

            PrintCommand qrCodeCommand = new PrintCommand();
            qrCodeCommand.setType(3);
            qrCodeCommand.setData(command);
            addCommand(qrCodeCommand);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the ASCII code of a digit: 1, 2 and 3 map to '1', '2' and '3' (49 to 51), and any
     * other value, including 0, maps to '0' (48).
     */
    private int toDigitChar(int value) {
        if (1 == value) {
            return 49;
        } else if (2 == value) {
            return 50;
        } else {
            return 3 == value ? 51 : 48;
        }
    }

    /**
     * Only the first call uses the context, and only to initialize DeviceInfo; later calls return
     * the existing instance and ignore their argument.
     */
    public static PrinterManager getInstance(Context context) {
        synchronized (PrinterManager.class) {
            if (instance == null) {
                DeviceInfo.getInstance().init(context.getApplicationContext()); instance = new PrinterManager(DeviceInfo.getInstance().getContext());
            }

        }
        return instance;
    }


    // From now on addCommand files commands under the open transaction.
    public void enterTransactionMode() {
        Logger.d("IminPrintUtils", "printTrans() == enterTransactionMode ==> " + transactionId);
        // transactionId is not changed, so new commands are appended to any list already stored
        // under the current id.
        transactionMode = true;
        cancelled = false;
    }

    // Hands the open transaction to the print thread; callback hears its result.
    public void commitTransaction(ResultItem callback) {
        Logger.d("IminPrintUtils", "printTrans() == commitTransaction ==> " + transactionId);
        // The id is recorded before the increment, so later addCommand calls start a fresh list.
        // For example, with id 1 holding three commands, commit stores "1" and the callback, and
        // the next command goes under "2". Transaction mode stays on.
        pendingTexts.add(String.valueOf(transactionId));
        pendingCallbacks.add(callback);
        transactionId++;
        busy = true;
    }

    // Commits the open transaction, or drops it; the thread goes back to commandQueue once the
    // committed transactions are printed.
    public void exitTransactionMode(boolean commit) {
        Logger.d("IminPrintUtils", "printTrans() == exitTransactionMode ==> " + commit);
        if (commit) {
            commitTransaction(null);
        } else {
            // Only the open transaction's list is removed; committed ones stay, and the id is not
            // incremented, so the next transaction reuses it.
            transactionMap.remove(String.valueOf(transactionId));
        }
        transactionMode = false;
        cancelled = true;
    }

    /**
     * Clears the flags and all queued work here, in PrintThread and in PrinterController, so
     * nothing added before the reset is printed afterwards.
     */
    private void resetState() {
        transactionMode = false;
        busy = false;
        cancelled = false;
        aborted = false;
        clearTransactionData();
        commandQueue.clear();
        PrinterController.getInstance().pendingJobs.clear();
        PrinterController.getInstance().pendingData.clear();
        PrinterController.pendingResults.clear();
    }


    /**
     * Keeps only the low 8 bits of each int; for example, 300 becomes 44 and -1 becomes 0xFF.
     */
    public static byte[] toBytes(int... values) {
        byte[] byteArray = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            byteArray[i] = (byte) values[i];
        }
        return byteArray;
    }


    /**
     * Ignores null, empty input and the literal string "null". Queues type 16 with int value 0,
     * whereas printAntiWhiteText uses type 17 with int value 1.
     */
    public void printText(final String text) {
        if (text == null || text.length() == 0 || text.equals("") || text.equals("null")) {
            return;
        }
        Log.e("IminPrintUtils", "printText   printText  " + text);
        PrintCommand printTextCommand = new PrintCommand();
        printTextCommand.setType(16);
        printTextCommand.setText(text);
        printTextCommand.setIntValue(0);
        this.addCommand(printTextCommand);

    }

    public void resetDevice(){
        Log.i("IminPrintUtils", " SDK resetDevice:" );
        // Clears transaction state and every queue; the printer type and the QR parameters are
        // left as they were.
        resetState();
    }

    public void sendRawData(String text) {
        Logger.d("IminPrintUtils", "sendRAWData= ");
        // HexConverter turns the hex string into the bytes that are queued as they are.
        byte[] bytes = HexConverter.hexToBytes(text);
        PrintCommand sendRawData = new PrintCommand();
        sendRawData.setType(3);
        sendRawData.setData(bytes);
        this.addCommand(sendRawData);
    }


    /**
     * Queues a typed alignment request without checking its range, unlike setCodeAlignment, which
     * sends clamped raw bytes.
     */
    public void setAlignment(int value)  {
        Logger.d("IminPrintUtils", "setAlignment   " + value);
        PrintCommand setAlignmentCommand = new PrintCommand();
        setAlignmentCommand.setType(4);
        setAlignmentCommand.setAlignment(value);
        this.addCommand(setAlignmentCommand);
    }

    public void setBarCodeContentPrintPos(int printPos){
        // Positions outside 0..3 fall back to 0.
        int safePrintPos = printPos >= 0 && printPos <= 3 ? printPos : 0;
        Logger.d("IminPrintUtils", "setBarCodeContentPrintPos ==> ");
        byte[] command = toBytes(29, 72, safePrintPos);
        PrintCommand sendCmdCommand = new PrintCommand();
        sendCmdCommand.setType(3);
        sendCmdCommand.setData(command);
        this.addCommand(sendCmdCommand);
    }

    public void setBarCodeHeight(int barcodeHeight){
        Logger.d("IminPrintUtils", "  setBarCodeHeight ==> " + barcodeHeight);
        // These models cap the height at 247 before the general 1..255 check. For example, 300
        // becomes 247 on an M2 but 70 on other models, and 0 becomes 70 on every model.
        if (DeviceInfo.getModel().contains("M2") || DeviceInfo.getModel().equals("D1") || DeviceInfo.getModel().equals("D1-Pro") || DeviceInfo.getModel().contains("Swift")) {
            if (barcodeHeight > 247) {
                barcodeHeight = 247;
            }
        }
        int safeBarcodeHeight = barcodeHeight < 1 || barcodeHeight > 255 ? 70 : barcodeHeight;
        byte[] command = toBytes(29, 104, safeBarcodeHeight);
        Logger.d("IminPrintUtils", "  setBarCodeHeight 11==> " + safeBarcodeHeight);
        PrintCommand sendCmdCommand = new PrintCommand();
        sendCmdCommand.setType(3);
        sendCmdCommand.setData(command);
        this.addCommand(sendCmdCommand);
    }

    public void setBarCodeWidth(int barcodeWidth){
        // Widths outside 1..6 fall back to 1.
        int safeBarcodeWidth = barcodeWidth >= 1 && barcodeWidth <= 6 ? barcodeWidth : 1;
        Logger.d("IminPrintUtils", "  setBarCodeWidth ==> " + safeBarcodeWidth);
        byte[] command = toBytes(29, 119, safeBarcodeWidth);
        PrintCommand sendCmdCommand = new PrintCommand();
        sendCmdCommand.setType(3);
        sendCmdCommand.setData(command);
        this.addCommand(sendCmdCommand);
    }


    /**
     * Values outside 0..2 become 0. The aligned print methods queue this before their content and
     * queue it again with 0 afterwards.
     */
    public void setCodeAlignment(int value) {
        Log.e("IminPrintUtils", "setCodeAlignment  " + value);
        int safeValue = value < 0 || value > 2 ? 0 : value;
        byte[] command = toBytes(27, 97, safeValue);
        PrintCommand sendCmdCommand = new PrintCommand();
        sendCmdCommand.setType(3);
        sendCmdCommand.setData(command);
        this.addCommand(sendCmdCommand);
    }


    public void setErrorLevel(int value) {
        // The error-level, margin and spacing setters clamp silently and are only read when a
        // double QR code is built.
        errorLevel = value >= 0 && value <= 3 ? value : 0;
    }

    public void setQrWidth(int value) {
        // Stored unchecked; the double-QR builders cast it to one byte, so only its low 8 bits
        // reach the printer.
        qrWidth = value;
    }


    public void setQrMargin(int value) {
        qrMargin = value >= 0 && value <= 40 ? value : 0;
    }

    public void setSecondErrorLevel(int value) {
        secondErrorLevel = value >= 0 && value <= 3 ? value : 0;
    }

    public void setQrHeight(int value) {
        // Stored unchecked and later cast to one byte, as with qrWidth.
        qrHeight = value;
    }


    public void setQrSpacing(int value) {
        qrSpacing = value >= 0 && value <= 40 ? value : 0;
    }

    public void setDoubleQrSize(int value) {
        Log.e("IminPrintUtils", "setDoubleQRSize  ");
        // On devices without double-QR support the call changes nothing; otherwise sizes outside
        // 1..8 become 1.
        if (DeviceInfo.supportsDoubleQr()) {
            int safeValue = value >= 1 && value <= 8 ? value : 1;
            doubleQrSize = safeValue;
        }
    }

    /**
     * Returns this so the call can be chained.
     */
    public PrinterManager setAntiWhite(boolean enabled) {
        antiWhiteEnabled = enabled;
        PrinterController.getInstance().setAntiWhite(enabled);
        return this;
    }

    /**
     * Splits the margin into low and high bytes, and a high part outside 0..255 becomes 0. For
     * example, 300 gives 44 and 1, 70000 gives 112 and 0 because its high part is 273, and -1
     * gives 255 and 0.
     */
    public void setLeftMargin(int margin) {
        int lowByte = margin & 0xFF;
        int highByte = margin >> 8;

        highByte = highByte >= 0 && highByte <= 255 ? highByte : 0;
        lowByte = lowByte >= 0 && lowByte <= 255 ? lowByte : 0;

        Logger.d("IminPrintUtils", "setLeftMargin ==> ");
        byte[] command = toBytes(29, 76, lowByte, highByte);
        PrintCommand sendCmdCommand = new PrintCommand();
        sendCmdCommand.setType(3);
        sendCmdCommand.setData(command);
        this.addCommand(sendCmdCommand);
    }

    public void setPageFormat(int value)  {
        Logger.d("IminPrintUtils", "setPageFormat==   " + value);
        PrintCommand command = new PrintCommand();
        // Queued as typed command 14 with the value unchecked.
        command.setType(14);
        command.setIntValue(value);
        this.addCommand(command);
    }


    public void setQrCodeErrorCorrectionLevel(int errorCorrectionLevel) {
        Logger.d("IminPrintUtils", "setQrCodeErrorCorrectionLev ==> ");
        // Only 48..51 are accepted and anything else becomes 48; the parameter hides the static
        // field of the same name, which stays unchanged.
        byte[] command = toBytes(
                29, 40, 107, 3, 0, 49, 69,
                errorCorrectionLevel < 48 || errorCorrectionLevel > 51 ? 48 : errorCorrectionLevel
        );

        PrintCommand sendCmdCommand = new PrintCommand();
        sendCmdCommand.setType(3);
        sendCmdCommand.setData(command);
        this.addCommand(sendCmdCommand);
    }

    public void setQrCodeSize(int qrCodeSize) {
        // Sizes outside 1..14 fall back to 1.
        int safeSize = qrCodeSize >= 1 && qrCodeSize <= 14 ? qrCodeSize : 1;
        Logger.d("IminPrintUtils", "setQrCodeSize ==> ");

        byte[] command = toBytes(29, 40, 107, 3, 0, 49, 67, safeSize);
        PrintCommand sendCmdCommand = new PrintCommand();
        sendCmdCommand.setType(3);
        sendCmdCommand.setData(command);
        this.addCommand(sendCmdCommand);
    }


    public void setTextLineSpacing( float value){
        Logger.d("IminPrintUtils", "setTextLineSpacing:");
        // Zero or negative spacing becomes 1.0.
        float safeValue = value < 0.0f || value == 0.0f ? 1.0f : value;
        PrintCommand textCommand = new PrintCommand();
        textCommand.setType(8);
        textCommand.setFloatValue(safeValue);
        this.addCommand(textCommand);
    }

    public void setTextSize(int textSize)  {
        Logger.d("IminPrintUtils", "setTextSize:" + textSize);
        PrintCommand textCommand = new PrintCommand();
        textCommand.setType(5);
        // Size is passed unchecked in typed command 5.
        textCommand.setIntValue(textSize);
        this.addCommand(textCommand);
    }

    public void setTextTypeface(Typeface value)  {
        Logger.d("IminPrintUtils", "setTextTypeface:");
        // A null typeface is replaced by Typeface.DEFAULT.
        Typeface safeValue = value != null ? value : Typeface.DEFAULT;
        PrintCommand textCommand = new PrintCommand();
        textCommand.setType(6);
        textCommand.setTypeface(safeValue);
        this.addCommand(textCommand);
    }

    public void setTextWidth( int percent)  {
        Logger.d("IminPrintUtils", "setTextWidth:");
        PrintCommand textCommand = new PrintCommand();
        textCommand.setType(12);
        // The percentage is passed unchecked in typed command 12.
        textCommand.setIntValue(percent);
        this.addCommand(textCommand);

    }


    /**
     * Every builder in this class ends here. In transaction mode the command is appended to the
     * list for the current id, creating it if needed; otherwise it is offered to commandQueue,
     * which is unbounded, so offer does not fail.
     */
    public void addCommand(PrintCommand command) {
        if (transactionMode) {
            Logger.d("IminPrintUtils", "printTrans() ==  事务打印添加数据==> " + transactionId);
            if (transactionMap.get(String.valueOf(transactionId)) != null) {
                currentTransaction = transactionMap.get(String.valueOf(transactionId));
            } else {
                currentTransaction = new CopyOnWriteArrayList<>();
            }
            currentTransaction.add(command);
            transactionMap.put(String.valueOf(transactionId), currentTransaction);
        } else {
            commandQueue.offer(command);
        }
    }


    public synchronized int getPrinterStatus() {
        return printerStatus;
    }

    /**
     * Returns the stored status for USB and SPI and -1 for SERIAL and BLUETOOTH; no device query
     * is made.
     */
    public int getStatus(ConnectionType conn) {
        switch (conn) {
            case USB:
            case SPI:
                return getPrinterStatus();
            default:
                return -1;
        }
    }

    /**
     * The listener is called at once, on the caller's thread, and only for SPI with a non-null
     * listener; in every other case it is never called.
     */
    public void queryStatus(ConnectionType conn, StatusListener listener) {
        if (conn == ConnectionType.SPI && listener != null) {
            listener.onStatus(getPrinterStatus());
        }
    }


    /**
     * Also run by the constructor, so these values, not the field initializers, are the real
     * starting point; PrinterController resets its own parameters as well.
     */
    public void initParams() {
        Logger.d("IminPrintUtils", "initParams 初始化参数:");
        doubleQrSize = 4;
        qrWidth = 32;
        qrHeight = -64;
        errorLevel = 0;
        secondErrorLevel = 0;
        qrMargin = 0;
        qrSpacing = 6;
        PrinterController.getInstance().resetParams();
    }


    public void initPrinter(ConnectionType connectionType) {
        Log.i("IminPrintUtils", " SDK initPrinter:" + connectionType + " ，当前打印机状态==》    " + getPrinterStatus());

        // Switching to a different connection type than PrinterController last recorded wipes
        // every queue and transaction before the controller is told the new type.
        printerType = connectionType.getValue();

        if (PrinterController.printerType != printerType) {
            resetState();
        }

        PrinterController.getInstance().setConnectionType(connectionType);
        // 构建打印机初始化命令
        if (getPrinterStatus() != -1 && !busy) {
            commandQueue.clear();
            PrintCommand initPrinterCommand = new PrintCommand();
            initPrinterCommand.setType(1);
            initPrinterCommand.setConnectionType(connectionType);
            addCommand(initPrinterCommand);
        }

        PrintCommand initPrinterCommand = new PrintCommand();
        initPrinterCommand.setType(2);
        addCommand(initPrinterCommand);

    }


    public void cutPaper(){
        Logger.d("IminPrintUtils", "printAndLineFeed= ");
        // Queues a fixed three-byte raw command.
        byte[] bytes = PrinterManager.toBytes(29, 86, 1);
        PrintCommand press_print = new PrintCommand();
        press_print.setType(3);
        press_print.setData(bytes);
        this.addCommand(press_print);
    }

    public void printAndFeedPaper(int line) {
        Logger.d("IminPrintUtils", "printAndFeedPaper printAndFeedPaper= " + line);
        // Values outside 0..255 become 100.
        int safeLine = line >= 0 && line <= 255 ? line : 100;
        byte[] bytes = PrinterManager.toBytes(27, 74, safeLine);
        PrintCommand press_print = new PrintCommand();
        press_print.setType(3);
        press_print.setData(bytes);
        this.addCommand(press_print);

    }

    public void printAndLineFeed()  {
        Logger.d("IminPrintUtils", "printAndLineFeed= ");
        // A single byte 10, the ASCII line feed.
        byte[] bytes = PrinterManager.toBytes(10);
        PrintCommand press_print = new PrintCommand();
        press_print.setType(3);
        press_print.setData(bytes);
        this.addCommand(press_print);
    }


    public void printAntiWhiteText(String text)  {
        if (text == null || text.length() == 0 || text.equals("") || text.equals("null")) {
            return;
        }
        Log.e("IminPrintUtils", "接收到要打印的文字 printAntiWhiteText  " + text);
        PrintCommand printTextCommand = new PrintCommand();
        printTextCommand.setType(17);
        printTextCommand.setText(text);
        printTextCommand.setAntiWhite(true);
        printTextCommand.setIntValue(1);
        this.addCommand(printTextCommand);
    }

    public void printBarCode(int barCodeType, String data){
        Logger.d("IminPrintUtils", "  printBarCode ==> " + barCodeType + "    " + data);
        // If BarcodeEncoder returns null, nothing is queued.
        byte[] barcodeData = BarcodeEncoder.encode(barCodeType, data);
        if (barcodeData == null) {
            return;
        }

        PrintCommand sendCmdCommand = new PrintCommand();
        sendCmdCommand.setType(3);
        sendCmdCommand.setData(barcodeData);
        this.addCommand(sendCmdCommand);
    }

    public void printBarCodeAligned(int barCodeType, String data, int align){
        // The alignment command is queued before encoding, and after a successful encode the
        // barcode is followed by a reset to alignment 0.
        int safeAlign = align >= 0 && align <= 2 ? align : 0;
        setCodeAlignment(safeAlign);
        byte[] barcodeData = BarcodeEncoder.encode(barCodeType, data);
        if (barcodeData == null) {
            return;
        }
        Logger.d("IminPrintUtils", "  printBarCode ==> " + barCodeType + "    " + data);
        PrintCommand sendCmdCommand = new PrintCommand();
        sendCmdCommand.setType(3);
        sendCmdCommand.setData(barcodeData);
        this.addCommand(sendCmdCommand);
        setCodeAlignment(0);
    }


    public void printColumnsText(String[] columItemArr, int[] colsWidthArr, int[] colsAlign,  int[] colsTextSizeArr) {
        // All four arrays must have the same length; otherwise the call is only logged and nothing
        // is queued. A null array throws NullPointerException here.
        if (columItemArr.length != colsWidthArr.length || colsWidthArr.length != colsAlign.length || colsAlign.length != colsTextSizeArr.length) {
            Log.i("IminPrintUtils", "incorrect parameter length");
        } else {
            Logger.d("IminPrintUtils", "printColumnsText==   " + columItemArr.length + "   " + colsWidthArr.length + "  " + colsAlign.length + "  " + colsTextSizeArr.length);

            PrintCommand command = new PrintCommand();
            command.setType(15);
            command.setColumnTexts(columItemArr);
            command.setColumnWidths(colsWidthArr);
            command.setColumnAligns(colsAlign);
            command.setColumnTextSizes(colsTextSizeArr);
            command.setAntiWhite(false);
            this.addCommand(command);
        }
    }

    public void printDoubleQr(String text1, String text2) {
        if (DeviceInfo.supportsDoubleQr() &&
                !TextUtils.isEmpty(text1) && !TextUtils.isEmpty(text2)) {
            // Devices with the styled feature get the multi-command form; others get the single
            // packet built below. Either path requires double-QR support and two non-empty texts,
            // and nothing is queued otherwise.
            if (FeatureChecker.supportsStyledDoubleQr()) {
                this.printDoubleQrCodeStyled(text1, text2);
            } else {
                Log.e("IminPrintUtils", "printDoubleQR  ");
                try {
                    byte[] data1 = text1.getBytes("GBK");
                    byte[] data2 = text2.getBytes("GBK");

                    if (data1.length <= 255 && data2.length <= 255) {
                        // The packet is a 4-byte header, then for each code a 6-byte block and its
                        // GBK data. For example, 5 and 7 data bytes give a dataLength of 24, an
                        // array of 28, and the second block starting at index 15.
                        int dataLength = data1.length + 6 + data2.length + 6;
                        byte[] finalData = new byte[4 + dataLength];
                        finalData[0] = 31;
                        finalData[1] = 81;
                        finalData[2] = 2;
                        finalData[3] = (byte) doubleQrSize;
                        finalData[4] = 0;
                        finalData[5] = (byte) qrWidth;
                        finalData[6] = 0;
                        finalData[7] = (byte) data1.length;
                        finalData[8] = (byte) errorLevel;
                        finalData[9] = (byte) qrMargin;
                        System.arraycopy(data1, 0, finalData, 10, data1.length);
                        byte[] temp = new byte[data2.length + 6];
                        temp[0] = 0;
                        temp[1] = (byte) qrHeight;
                        temp[2] = 0;
                        temp[3] = (byte) data2.length;
                        temp[4] = (byte) secondErrorLevel;
                        temp[5] = (byte) qrSpacing;
                        System.arraycopy(data2, 0, temp, 6, data2.length);
                        System.arraycopy(temp, 0, finalData, 10 + data1.length, temp.length);
                        PrintCommand sendQrCodeCommand = new PrintCommand();
                        sendQrCodeCommand.setType(3);
                        sendQrCodeCommand.setData(finalData);
                        this.addCommand(sendQrCodeCommand);
                    } else {
                        // This exception is not caught by the UnsupportedEncodingException handler
                        // below, so it reaches the caller and nothing is queued.
                        throw new IllegalArgumentException("The length of the qr code data exceeds 255");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Concatenates, in order, a mode setting, the first code's size, error level and data, the
     * second code's size, error level and data, then a closing trigger, and queues the result as
     * one raw command. The second code's sequences differ from the first's only in their third
     * byte. Error levels go through toDigitChar, so level 2 is sent as 50.
     */
    public void printDoubleQrCodeStyled(String qrCode1, String qrCode2) {
        if (!DeviceInfo.supportsDoubleQr() ||
                TextUtils.isEmpty(qrCode1) || TextUtils.isEmpty(qrCode2)) {
            return;
        }

        try {
            byte[] qrCode1Bytes = qrCode1.getBytes(StandardCharsets.UTF_8);
            byte[] qrCode2Bytes = qrCode2.getBytes(StandardCharsets.UTF_8);

            byte[] setPrintMode = new byte[]{26, '6', (byte) qrWidth, (byte) qrHeight};

            byte[] qrCode1F167Cmd = new byte[]{29, '(', 'k', 3, 0, '1', 'C', (byte) doubleQrSize};

            byte[] qrCode1F169Cmd = new byte[]{29, '(', 'k', 3, 0, '1', 'E', (byte) toDigitChar(errorLevel)};

            byte[] qrCode1F180Cmd = new byte[]{29, '(', 'k', 0, 0, '1', 'P', '0'};
            // The length bytes count the text's bytes plus 3, low byte first; for example, 20
            // bytes give 23 and 0, and 600 bytes give 91 and 2.
            qrCode1F180Cmd[3] = (byte) ((qrCode1.getBytes().length + 3) % 256);
            qrCode1F180Cmd[4] = (byte) ((qrCode1.getBytes().length + 3) / 256);
            byte[] qrCode1Data = ByteUtils.concat(qrCode1F180Cmd, qrCode1Bytes);

            byte[] qrCode2F167Cmd = new byte[]{29, '(', '[', 3, 0, '1', 'C', (byte) doubleQrSize};

            byte[] qrCode2F169Cmd = new byte[]{29, '(', '[', 3, 0, '1', 'E', (byte) toDigitChar(secondErrorLevel)};

            byte[] qrCode2F180Cmd = new byte[]{29, '(', '[', 0, 0, '1', 'P', '0'};
            qrCode2F180Cmd[3] = (byte) ((qrCode2.getBytes().length + 3) % 256);
            qrCode2F180Cmd[4] = (byte) ((qrCode2.getBytes().length + 3) / 256);

            byte[] printModeTrigger = new byte[]{26, '7', 1};

            byte[] qrCode2Data = ByteUtils.concat(ByteUtils.concat(qrCode2F180Cmd, qrCode2Bytes), printModeTrigger);

            byte[] combined = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(
                    setPrintMode, qrCode1F167Cmd), qrCode1F169Cmd), qrCode1Data), qrCode2F167Cmd), qrCode2F169Cmd), qrCode2Data);

            PrintCommand sendQrCodeCommand = new PrintCommand();
            sendQrCodeCommand.setType(3);
            sendQrCodeCommand.setData(combined);
            this.addCommand(sendQrCodeCommand);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void printMultiBitmap(List<Bitmap> bitmaps, int alignment) {
        // Alignment outside 0..2 becomes 0, and a null or empty list returns before anything is
        // queued, including the alignment commands.
        if (alignment < 0 || alignment > 2) {
            alignment = 0;
        }
        if (bitmaps == null || bitmaps.size() == 0) {
            return;
        }
        Logger.d("IminPrintUtils", "printMultiBitmap==   ");
        setCodeAlignment(alignment);
        PrintCommand printBitmap = new PrintCommand();
        // Type 24 carries the whole list in one command, framed by the alignment and its reset to
        // 0.
        printBitmap.setType(24);
        printBitmap.setAlignment(alignment);
        printBitmap.setBitmaps(bitmaps);
        this.addCommand(printBitmap);
        setCodeAlignment(0);
    }



    public void printQrCode(String qrCode) {
        // Ignores null, empty input and "null". The store command built by buildQrCodeCommand is
        // queued first, then a fixed command that prints the stored code.
        if (qrCode == null || qrCode.length() == 0 || qrCode.equals("null")) {
            return;
        }
        Logger.d("IminPrintUtils", "printQrCode ==> ");
        this.buildQrCodeCommand(qrCode);
        byte[] printStoredQrCode = PrinterManager.toBytes(29, 40, 107, 3, 0, 49, 81, 48);
        PrintCommand sendCmdCommand = new PrintCommand();
        sendCmdCommand.setType(3);
        sendCmdCommand.setData(printStoredQrCode);
        this.addCommand(sendCmdCommand);
    }

    public void printQrCodeAligned(String qrCode, int align) {
        if (qrCode == null || qrCode.length() == 0 || qrCode.equals("null")) {
            return;
        }

        Logger.d("IminPrintUtils", "printQrCode ==> ");
        // Same sequence as printQrCode, framed by an alignment command and a reset to 0; an
        // alignment outside 0..2 becomes 0.
        int safeAlign = align >= 0 && align <= 2 ? align : 0;
        setCodeAlignment(safeAlign);
        this.buildQrCodeCommand(qrCode);
        byte[] printStoredQrCode = PrinterManager.toBytes(29, 40, 107, 3, 0, 49, 81, 48);
        PrintCommand sendCmdCommand = new PrintCommand();
        sendCmdCommand.setType(3);
        sendCmdCommand.setData(printStoredQrCode);
        this.addCommand(sendCmdCommand);
        setCodeAlignment(0);
    }



    public void printSingleBitmap(Bitmap bitmap) {
        Logger.d("IminPrintUtils", "printSingleBitmap==   ");
        PrintCommand printBitmap = new PrintCommand();
        // Type 21 queues the bitmap with no alignment framing and no null check here.
        printBitmap.setType(21);
        printBitmap.setBitmap(bitmap);
        this.addCommand(printBitmap);
    }

    public void printSingleBitmapAligned(Bitmap bitmap, int alignment) {
        // Alignment outside 0..2 becomes 0, and a null bitmap returns before anything is queued.
        if (alignment < 0 || alignment > 2) {
            alignment = 0;
        }
        if (bitmap == null) {
            return;
        }
        Logger.d("IminPrintUtils", "printSingleBitmap==   ");
        setCodeAlignment(alignment);
        PrintCommand printBitmap = new PrintCommand();
        printBitmap.setType(23);
        printBitmap.setAlignment(alignment);
        printBitmap.setBitmap(bitmap);
        this.addCommand(printBitmap);
        setCodeAlignment(0);
    }

    public void printSingleBitmapBlackWhite(Bitmap bitmap) {
        Logger.d("IminPrintUtils", "printSingleBitmapBlackWhite==   ");
        PrintCommand printBitmap = new PrintCommand();
        // Uses type 254 and no alignment framing; the bitmap is passed unchecked.
        printBitmap.setType(254);
        printBitmap.setBitmap(bitmap);
        addCommand(printBitmap);
    }


}
