/*
 * Runs a background printer loop that, every 20 ms, either executes single queued print commands
 * or, while PrinterManager.busy is set, prints whole transactions. Each command is turned into
 * printer bytes by executeCommand, which renders text, columns, barcodes or bitmaps through
 * PrinterController, writes them and also returns them. The transaction path gathers those bytes
 * for every command of the first pending transaction into transPrintBytes and sends them as one
 * block. The result is reported to the head of PrinterManager.pendingCallbacks, and completePrint
 * then moves on to the next pending key. State is shared through PrinterManager's static queue,
 * map, lists and flags plus the static fields here, and failed transactions are retried after a 2
 * s pause by calling sendTransPrint again.
 */
package printer2;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import callback.WriteCallback;
import common.PrinterStatus;
import common.PrinterStatusListener;
import common.ThreadUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import printer.PrinterManager;
import utils.BitmapUtils;
import utils.ByteUtils;
import utils.DeviceInfo;
import utils.Logger;
import command.PrintCommand;
import image.ImageDither;

/**
 * Meant to be the body of a dedicated thread: run() loops until running is cleared. Looper.prepare
 * in run() throws if the thread already has a Looper, so run() should not be executed twice on the
 * same thread.
 */
@SuppressLint({"NewApi", "LongLogTag"})
public class PrintThread implements Runnable {
    // True from the moment sendTransPrint finds a pending transaction until completePrint finishes
    // the last one or sendTransPrint finds none left. While true, printTransBuffer does nothing,
    // so a transaction waiting on status or write callbacks is not started a second time.
    public static volatile boolean isPrinting = false;
    // Bytes gathered for the transaction now being sent. It is reset to empty before each attempt
    // renders its commands, and after a confirmed print on the init-command path, so a retry does
    // not append to the previous attempt's bytes.
    public static volatile byte[] transPrintBytes;
    // Loop flag for run(); the constructor sets it and the loop ends once it is false, so stopping
    // the thread means clearing it from outside.
    public boolean running;
    // Last bitmap rendered by executeCommand; each rendering command overwrites it, so it only
    // holds a working value.
    public Bitmap bitmap;
    // Set by pollCommandQueue before a queued command runs and cleared at the end of
    // executeCommand and by completePrint, so the queue is not polled while a command is in
    // progress.
    public boolean processing = false;

    // Bytes produced by the most recent command; executeCommand empties it first, so setting and
    // query commands leave it empty.
    public byte[] currentBytes = new byte[0];

    // Only sets running; nothing is started until run() is executed on a thread.
    public PrintThread() {
        this.running = true;
    }

    //0: Success     1: Printer overheated     2: The printer is out of paper or the cover is opened
    //3: The printer is out of paper or the cover is opened or the other error   -1:other error
    private void notifyCallback(int position,String desc) {
        // Only the head callback is ever reported to. A null head is removed at once without
        // posting; a non-null head is called from a runnable handed to ThreadUtils.post, so the
        // result arrives asynchronously.
        Log.d("IminPrintUtils_Buffer","printTrans() == 111 callbackList.size()==> "+ PrinterManager.pendingCallbacks.size());
        if (PrinterManager.pendingCallbacks != null && PrinterManager.pendingCallbacks.size() > 0) {
            Logger.log("IminPrintUtils_Buffer","printTrans() == 111 ==> "+PrinterManager.pendingCallbacks.size()+"   "+(PrinterManager.pendingCallbacks.get(0) != null));
            if(PrinterManager.pendingCallbacks.get(0) != null){
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.log("IminPrintUtils_Buffer","printTrans() == 222 33==>  "+position+"  ,callbackList.size()  "+PrinterManager.pendingCallbacks.size());
                        // The list is checked again inside the runnable because it can change
                        // between posting and running.
                        if(PrinterManager.pendingCallbacks.size()>0&&PrinterManager.pendingCallbacks.get(0)!=null){
                            PrinterManager.pendingCallbacks.get(0).onPrintResult(position);
                        }

                        // The head callback is removed only on success (position 0). After an
                        // error it stays at the head, so the same callback can receive, for
                        // example, 2 from a failed attempt and later 0 when the retried
                        // transaction prints.
                        if(position ==0&&PrinterManager.pendingCallbacks.size()>0){//正常执行
                            Logger.log("IminPrintUtils_Buffer","printTrans() == 移除 ==> ");
                            PrinterManager.pendingCallbacks.remove(0);
                        }
                    }
                });
            }else{
                // Since only index 0 is ever used, a null head would keep every later callback
                // from being reached, so it is dropped without notifying.
                PrinterManager.pendingCallbacks.remove(0);
            }
        }
    }

    private byte[] toPrintBytes(Bitmap bitmap) {
        // Only bitmaps wider than the print width are scaled; narrower ones are converted at their
        // own size.
        int newWidth = PrinterController.getPrintWidth();
        Logger.log("IminPrintUtils_PrinterThread","------>返回值 getBitmapByte newWidth "+newWidth+"     "+bitmap.getWidth());
        if (bitmap.getWidth() > newWidth) {
            // Worked example: print width 380 and a 760x200 bitmap give scaledWidth (380+7)/8*8 =
            // 384 and newHeight 200*384/760 = 101 after integer division. The width is rounded up
            // to a whole number of 8-pixel groups, so it can exceed the print width by up to 7
            // pixels.
            int scaledWidth = (newWidth + 7) / 8 * 8;
            int newHeight = bitmap.getHeight() * scaledWidth / bitmap.getWidth();
            Logger.log("IminPrintUtils_PrinterThread","------>返回值 getBitmapByte newWidth 2  "+newWidth+"     "+bitmap.getWidth());
            // Only the local reference is replaced; the bitmap passed in is not modified.
            bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, newHeight, true);
        }
        Logger.log("IminPrintUtils_PrinterThread","------>返回值 getBitmapByte newWidth 3 "+newWidth+"     "+bitmap.getWidth());
        return ByteUtils.bitmapToBytes(bitmap);
    }

    // Converts without any scaling or monochrome step, so the bitmap must already fit the print
    // width; used for bitmaps that PrinterController renders and for command type 26.
    private byte[] convertBitmap(Bitmap bitmap) {
        Logger.log("IminPrintUtils_PrinterThread","------>返回值 getBitmapByte1 3      "+bitmap.getWidth());
        return BitmapUtils.toBytes(bitmap);
    }

    // Dithers to the print width with the fixed value 128; used only for the gray text bitmap of
    // type 17.
    private byte[] toDitheredBytes(Bitmap bm) {
        Log.d("IminPrintUtils_PrinterThread","------>返回值 getBitmapByte2 3      "+bm.getWidth());
        return ImageDither.dither(bm, PrinterController.getPrintWidth(), 128);
    }

    // Runs one command synchronously on this thread. Cases 4 to 14 only change PrinterController's
    // text and page settings and return empty bytes; the rendering cases build bytes, pass them to
    // writeData (writeRawData for type 33) and also return them, which is what sendTransPrint
    // collects. Cases 80 to 82 start an asynchronous read and return empty bytes, and types not
    // listed do nothing.
    private byte[] executeCommand(PrintCommand command) {
        try {
            // Cleared first so a setting, query or unlisted command returns no leftover bytes from
            // the previous one.
            currentBytes = new byte[0];
            Logger.log("IminPrintUtils_PrinterThread","position:111   "+command.toString());
            switch (command.getType()) {
                case 1:
                    currentBytes = PrinterController.getInstance().getResetBytes();
                    PrinterController.getInstance().writeData(currentBytes);
                    break;
                case 3:
                    currentBytes = command.getData();
                    PrinterController.getInstance().writeData(currentBytes);
                    break;
                case 4:
                    PrinterController.getInstance().setAlignment(command.getAlignment());
                    break;
                case 5:
                    PrinterController.getInstance().setTextSize(command.getIntValue());
                    break;
                case 6:
                    PrinterController.getInstance().setTypeface(command.getTypeface());
                    break;
                case 7:
                    PrinterController.getInstance().setTextStyle(command.getStyle());
                    break;
                case 8:
                    PrinterController.getInstance().setLineSpacing(command.getFloatValue());
                    break;
                case 9:
                    PrinterController.getInstance().setLetterSpacing(command.getSpacing());
                    break;
                case 10:
                    PrinterController.getInstance().setLineSpacing(command.getSpacing());
                    break;
                case 11:
                    PrinterController.getInstance().setTextSize(command.getSize());
                    break;
                case 12:
                    PrinterController.getInstance().setTextScale(command.getIntValue());
                    break;
                case 13:{
                    PrinterController.getInstance().setTypeface(command.getStyle());
                break;}
                case 14:
                    PrinterController.getInstance().setPageFormat(command.getIntValue());
                    break;
                case 15:
                    bitmap=PrinterController.getInstance().createColumnsTextBitmap(command.getColumnTexts(), command.getColumnWidths(), command.getColumnAligns(), command.getColumnTextSizes());
                    Logger.log("IminPrintUtils_PrinterThread","------> printColumnsText 3      "+(bitmap==null));
                    currentBytes = convertBitmap(bitmap);
                    PrinterController.getInstance().writeData(currentBytes);
                    break;
                case 16:
                    bitmap =PrinterController.getInstance().createTextBitmap(command.getText(), command.getIntValue());
                    currentBytes = convertBitmap(bitmap);
                    PrinterController.getInstance().writeData(currentBytes);
                    break;
                case 17:
                    bitmap=PrinterController.getInstance().createGrayTextBitmap(command.getText(), command.getIntValue());
                    currentBytes = toDitheredBytes(bitmap);
                    PrinterController.getInstance().writeData(currentBytes);
                    break;
                case 18:
                    currentBytes = PrinterController.getInstance().getColumnsTextBytes(command.getColumnTexts());
                    PrinterController.getInstance().writeData(currentBytes);
                    break;
                case 21:
                case 23:
                    // Types 21 and 23 go through toMonochrome with the value 200 before scaling;
                    // types 27, 28 and 33 skip that step, and type 26 skips scaling as well.
                    bitmap = BitmapUtils.toMonochrome(command.getBitmap(), 200);
                    currentBytes = toPrintBytes(bitmap);
                    PrinterController.getInstance().writeData(currentBytes);
                    break;
                case 22:
                case 24:
                    // All bitmaps are converted in list order and concatenated, so the whole list
                    // reaches the printer in a single writeData call; an empty list writes an
                    // empty array.
                    for(int i=0;i<command.getBitmaps().size();i++) {
                        byte[] imageBytes = toPrintBytes(BitmapUtils.toMonochrome( command.getBitmaps().get(i),200));
                        currentBytes = ByteUtils.concat( currentBytes,imageBytes);
                    }
                    PrinterController.getInstance().writeData(currentBytes);
                    break;
                case 26:
                    currentBytes = convertBitmap(command.getBitmap());
                    PrinterController.getInstance().writeData(currentBytes);
                    break;
                case 27:
                case 28:
                    currentBytes = toPrintBytes(command.getBitmap());
                    PrinterController.getInstance().writeData(currentBytes);
                    break;
                case 29:
                    bitmap = PrinterController.getInstance().createCodeBitmap(command.getText(), command.getCodeType(), command.getCodeSize());
                    currentBytes = convertBitmap(bitmap);
                    PrinterController.getInstance().writeData(currentBytes);
                    break;
                case 30:
                    bitmap =PrinterController.getInstance().createCodeBitmapWithValue(command.getText(), command.getCodeType(), command.getCodeSize(), command.getValue());
                    currentBytes = convertBitmap(bitmap);
                    PrinterController.getInstance().writeData(currentBytes);
                    break;
                case 31:
                    bitmap=PrinterController.getInstance().createCodeBitmapWithValueAndLevel(command.getText(), command.getCodeType(), command.getCodeSize(), command.getValue(), command.getLevel());
                    currentBytes = convertBitmap(bitmap);
                    PrinterController.getInstance().writeData(currentBytes);
                    break;
                case 32:
                    bitmap =PrinterController.getInstance().createCodeBitmapWithLevel(command.getText(), command.getCodeType(), command.getCodeSize(), command.getLevel());
                    currentBytes = convertBitmap(bitmap);
                    PrinterController.getInstance().writeData(currentBytes);
                    break;
                case 33:
                    currentBytes = toPrintBytes(command.getBitmap());
                    // The only case that uses writeRawData instead of writeData.
                    PrinterController.getInstance().writeRawData(currentBytes);
                    break;
                case 80:
                case 81:
                    // Query commands read the reply into a 4-byte buffer and hand the decoded
                    // result to the command's callback on the main thread.
                    PrinterController.getInstance().writeAndRead(new byte[4], command.getData(), true, new WriteCallback() {
                        @Override
                        public void onResult(boolean isWriteSuccess,byte[] readData){
                            String result = "";
                            // A null or empty reply becomes an empty string, so the callback still
                            // receives a value when nothing was read.
                            if(readData != null &&readData.length>0){
                                result=ByteUtils.bytesToString(command.getEncoding(),readData);
                            }
                            String finalResult = result;
                            ThreadUtils.post(new Runnable() {
                                @Override
                                public void run() {
                                    command.getCallback().accept(finalResult);
                                }
                            });

                        }
                    });
                    break;
                case 82:
                    PrinterController.getInstance().writeAndRead(new byte[19], command.getData(), false, new WriteCallback() {
                        @Override
                        public void onResult(boolean isWriteSuccess,byte[] readData){
                            String result = "";
                            if(readData != null &&readData.length>0){
                                result=ByteUtils.bytesToString(command.getEncoding(),readData);
                            }
                            String finalResult = result;
                            ThreadUtils.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The decoded reply is stored in PrinterManager.text and
                                    // handed to the command's callback.
                                    PrinterManager.text = finalResult;
                                    command.getCallback().accept(finalResult);
                                }
                            });
                        }
                    });
                    break;
                case 254:
                    bitmap = BitmapUtils.toMonochrome(command.getBitmap(), 200);
                    // Type 254 adds a processBitmap step between the monochrome conversion and
                    // toPrintBytes.
                    BitmapUtils.processBitmap(bitmap);
                    currentBytes = toPrintBytes(bitmap);
                    PrinterController.getInstance().writeData(currentBytes);
                    break;
            }
        } catch (Exception e) {
            // Any exception ends the command, but it is still removed from the queue below and
            // processing is cleared, so a failing command is dropped rather than retried and the
            // loop does not stall.
            e.printStackTrace();
        }
        // Removal happens after execution because pollCommandQueue only peeked the command;
        // transaction commands taken from transactionMap go through the same remove.
        PrinterManager.commandQueue.remove(command);
        processing = false;
        return currentBytes;
    }

    // Handles one queued command per call while no transaction is active. When the queue is empty
    // it only waits: 800 ms plus 50 ms on non-Bluetooth connections and 100 ms plus 50 ms on
    // Bluetooth, on top of the 20 ms pause in run().
    private void pollCommandQueue() {
        try {
            if(!PrinterManager.busy&&!processing){
                if (PrinterManager.commandQueue != null && PrinterManager.commandQueue.size() > 0) {
                    PrintCommand command = PrinterManager.commandQueue.peek();
                    if (command != null) {
                        // processing is set before the call and executeCommand clears it on exit,
                        // including after an exception.
                        processing = true;
                        executeCommand(command);
                    }
                } else {
                    if(PrinterController.connectionType != PrinterManager.ConnectionType.BLUETOOTH.getValue()){
                        SystemClock.sleep(800);
                        // A one-shot listener that only unregisters itself on its first status
                        // report.
                        PrinterStatus.addListener(new PrinterStatusListener() {
                            @Override
                            public void onStatus(int status) {
                                PrinterStatus.removeListener(this);
                            }
                        });
                    }else{
                        SystemClock.sleep(100);
                    }
                    SystemClock.sleep(50);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Prints the transaction whose key is first in pendingTexts. Nothing is rendered until
    // PrinterStatus reports a status: 0 renders every command of the transaction into
    // transPrintBytes, and any other value waits 2 s and calls this method again. The remaining
    // work happens in write and status callbacks, so this method can return before the print
    // finishes, and every retry or next transaction starts by calling it again.
    private void sendTransPrint() {
        try {
            Logger.log("IminPrintUtils_Buffer"," printTrans() == 事务打印 isPrinting ==>    "+isPrinting+"  "+PrinterManager.pendingTexts.size()+"   "+PrinterManager.pendingCallbacks.size());
            if (PrinterManager.pendingTexts != null && PrinterManager.pendingTexts.size() > 0) {
                // Set before any listener is registered, so the 20 ms loop does not enter
                // printTransBuffer again while this transaction is in flight.
                isPrinting = true;
                Logger.log("IminPrintUtils_Buffer"," printTrans() == bytebytebyte 当前打印机状态 开始转换byte数据 ==>    "+PrinterManager.transactionMap.size());
                List<PrintCommand> commands=PrinterManager.transactionMap.get(PrinterManager.pendingTexts.get(0));
                // A key with no command list, or an empty one, is finished at once through
                // completePrint, which drops the key and moves on.
                if(commands!=null&&commands.size()>0) {
                    // The listener removes itself on its first call, so each attempt reacts to one
                    // status report.
                    PrinterStatus.addListener(new PrinterStatusListener() {
                        @Override
                        public void onStatus(int status) {
                            PrinterStatus.removeListener(this);
                            Logger.log("IminPrintUtils_Buffer"," printTrans() == printerStatus 当前打印机状态 开始转换byte数据 ==>    "+status);
                            if (status == 0) {
                                // Reset before the loop so a retried attempt starts from empty
                                // rather than appending to the failed attempt's bytes.
                                transPrintBytes=new byte[0];
                                for (int i=0;i<commands.size();i++){
                                    PrintCommand command=commands.get(i);
                                    // Cleared here as well as in executeCommand, so only this
                                    // command's output is appended.
                                    currentBytes = new byte[0];
                                    byte[] byteArray=executeCommand(command);
                                    // Setting and query commands return empty arrays and are
                                    // skipped, so only rendered output is concatenated, in command
                                    // order.
                                    if(byteArray!=null&&byteArray.length>0){
                                        transPrintBytes= ByteUtils.concat(transPrintBytes,byteArray);
                                    }
                                }
                                Logger.log("IminPrintUtils_Buffer"," printTrans() == printerStatus 当前打印机状态 transPrintBytes.length ==>    "+transPrintBytes.length);
                                if(transPrintBytes.length > 0){
                                    // Chooses between two paths. The first writes the block and
                                    // then waits for a PrinterStatus report; the second, taken for
                                    // three-in-one devices, for printer models containing any
                                    // listed substring or equal to the one listed exact name, and
                                    // for device models containing the listed substring, sends the
                                    // init command first and reads a status reply itself.
                                    if (!PrinterController.getInstance().isThreeInOne() && !PrinterController.getInstance().getPrinterModel().contains("Swift")
                                            && !PrinterController.getInstance().getPrinterModel().contains("Falcon")&&!PrinterController.getInstance().getPrinterModel().contains("I22T01")
                                            &&!PrinterController.getInstance().getPrinterModel().contains("TF1")&&!PrinterController.getInstance().getPrinterModel().contains("V3")
                                            &&!PrinterController.getInstance().getPrinterModel().contains("M2-Max")&&!PrinterController.getInstance().getPrinterModel().equals("D1")
                                            &&!PrinterController.getInstance().getPrinterModel().contains("D1 Pro")&&!PrinterController.getInstance().getPrinterModel().contains("D1-Pro")
                                            &&!DeviceInfo.getModel().contains("P4")) {
                                        // The write flag is only logged here; the outcome is
                                        // judged from the status that follows: 0 completes the
                                        // transaction, anything else reports 3 and retries after 2
                                        // s.
                                        PrinterController.getInstance().writePrinter(transPrintBytes, new WriteCallback() {
                                            @Override
                                            public void onResult(boolean flag,byte[] readData){
                                                Logger.log("IminPrintUtils_Buffer","hhhhhhh888888 printThread ==== mPortBean.writePrinter--事务打印---获取当前打印机状态--------"+flag);
                                                PrinterStatus.addListener(new PrinterStatusListener() {
                                                    @Override
                                                    public void onStatus(int status) {
                                                        PrinterStatus.removeListener(this);
                                                        Logger.log("IminPrintUtils_Buffer","------>事务打印返回值 打印机状态 ==》USB      "+status);
                                                        if (status == 0) {
                                                            completePrint();
                                                        } else {
                                                            notifyCallback(3, "The printer is out of paper or the cover is opened or the other error");
                                                            SystemClock.sleep(2000);
                                                            sendTransPrint();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        // The transaction bytes are sent only from inside the init
                                        // command's callback, so the two writes stay in order.
                                        PrinterController.getInstance().writePrinter(PrinterManager.getInitCommand(), new WriteCallback() {
                                            @Override
                                            public void onResult(boolean flag,byte[] readData){
                                                Logger.log("IminPrintUtils_Buffer"," printTrans() == 7777777 ==>    "+flag);
                                                PrinterController.getInstance().writePrinter(transPrintBytes, new WriteCallback() {
                                                    @Override
                                                    public void onResult(boolean flag,byte[] readData){
                                                        Logger.log("IminPrintUtils_Buffer","hhhhhhh888888 printThread ==== mPortBean.writePrinter--事务打印---获取当前打印机状态--------"+flag);
                                                        // A failed write reports -1 and retries; a
                                                        // successful one asks for status into a 10-byte
                                                        // buffer and decodes the reply below.
                                                        if (flag) {
                                                            PrinterController.getInstance().writeAndRead(new byte[10], PrinterController.getInstance().getStatusCommand(), true, new WriteCallback() {
                                                                @Override
                                                                public void onResult(boolean isWriteSuccess,byte[] readData){
                                                                    Logger.log("IminPrintUtils_Buffer","------>返回值事务打印返回结果 SPI 8888 "+isWriteSuccess+"    "+ Arrays.toString(readData));
                                                                    // Starts at -1 so a reply matching none of the
                                                                    // checks still counts as an error; in the
                                                                    // three-in-one branch it ends up reported as 2.
                                                                    int error_code = -1;
                                                                    if (isWriteSuccess) {//读取成功
                                                                        if (PrinterController.getInstance().isThreeInOne()) {
                                                                            // Each marker byte is looked up by position; the
                                                                            // result depends on which ones are found and where.
                                                                            int reY_Index=ByteUtils.indexOf(readData,(byte)0x72);
                                                                            int qr_index=ByteUtils.indexOf(readData,(byte)0x16);
                                                                            int ble_index=ByteUtils.indexOf(readData,(byte)0x12);
                                                                            // Success if the reply contains the controller's
                                                                            // finish bytes, or if only the third marker is
                                                                            // present. Example: a reply holding 0x12 but neither
                                                                            // 0x72 nor 0x16 gives error_code 0.
                                                                            if(ByteUtils.contains(readData,PrinterController.getInstance().getFinishBytes())||(reY_Index==-1&& qr_index==-1&&ble_index!=-1)){
                                                                                error_code=0;
                                                                            }else if(reY_Index !=-1){
                                                                                // The byte right after 0x72 is examined; the inline
                                                                                // notes mark 0x30 as finished and 0x34 as
                                                                                // overheated, and any other value maps to 3.
                                                                                byte error_codes= readData[reY_Index+1];
                                                                                if (error_codes == 0x30) {//打印完成
                                                                                    error_code=0;
                                                                                } else if (error_codes == 0x34) {//打印机过热
                                                                                    error_code=5;
                                                                                } else {
                                                                                    error_code=3;
                                                                                }
                                                                            }else if(qr_index!=-1){
                                                                                error_code=3;
                                                                            }
                                                                            // Stored before branching, so every outcome,
                                                                            // including -1, is recorded on PrinterController.
                                                                            PrinterController.setStatusCode(error_code);
                                                                            if (error_code == 0) {
                                                                                transPrintBytes=new byte[0];
                                                                                completePrint();// 打印正常
                                                                            } else if (error_code == 5) {//过热
                                                                                // On overheat or paper errors the retry starts
                                                                                // before notifyCallback runs, so the callback fires
                                                                                // only after the restarted attempt returns.
                                                                                SystemClock.sleep(2000);
                                                                                sendTransPrint();
                                                                                notifyCallback(1, "Printer overheating");
                                                                            } else {
                                                                                // Error codes 3 and -1 both land here and are
                                                                                // reported as 2.
                                                                                SystemClock.sleep(2000);
                                                                                sendTransPrint();
                                                                                notifyCallback(2, "The printer is out of paper or the cover is opened");
                                                                            }
                                                                        } else {
                                                                            // index2 == 0 means 0x91 must be the very first
                                                                            // byte, while index3 != 0 also holds when 0x16 is
                                                                            // absent (-1).
                                                                            int index = ByteUtils.indexOf(readData, (byte) 0x72);
                                                                            int index2 = ByteUtils.indexOf(readData, (byte)0x91);
                                                                            int index3 = ByteUtils.indexOf(readData, (byte)0x16);
                                                                            // Failure here needs all four: no 0x72, a first byte
                                                                            // other than 0x61, 0x91 at position 0, and 0x16 not
                                                                            // at position 0; it reports 3 and retries.
                                                                            if (index == -1 && readData[0] != 0x61&&index2==0&&index3!=0) {
                                                                                notifyCallback(3, "The printer is out of paper or the cover is opened or the other error");
                                                                                SystemClock.sleep(2000);
                                                                                sendTransPrint();
                                                                            } else {
                                                                                // When 0x72 is absent, index + 1 is 0, so the first
                                                                                // byte of the reply is examined.
                                                                                byte error_codes = readData[index + 1];
                                                                                // Success covers a status byte of 0x30 or 0x00, and
                                                                                // a reply starting with 0x91 where 0x16 is absent or
                                                                                // not first. Example: with 0x72 present, a reply
                                                                                // beginning 0x91 and holding no 0x16 counts as
                                                                                // printed whatever the status byte is.
                                                                                if (error_codes == 0x30 || error_codes == 0x00 || (readData[0] == 0x61&&index2==0)||(index3!=0&&index2==0)) {
                                                                                    transPrintBytes=new byte[0];
                                                                                    completePrint();// 打印正常
                                                                                } else if (error_codes == 0x34) {//打印机过热
                                                                                    SystemClock.sleep(2000);
                                                                                    sendTransPrint();
                                                                                    notifyCallback(1, "Printer overheating");
                                                                                } else {
                                                                                    SystemClock.sleep(2000);
                                                                                    sendTransPrint();
                                                                                    notifyCallback(2, "The printer is out of paper or the cover is opened");
                                                                                }
                                                                            }
                                                                        }
                                                                    }else{
                                                                        // The status read itself failed, so the result is
                                                                        // reported as -1 before the 2 s retry.
                                                                        notifyCallback(-1, "The printer is out of paper or the cover is opened or the other error");
                                                                        SystemClock.sleep(2000);
                                                                        sendTransPrint();
                                                                    }
                                                                }
                                                            });
                                                        }else{
                                                            notifyCallback(-1, "The printer is out of paper or the cover is opened or the other error");
                                                            SystemClock.sleep(2000);
                                                            sendTransPrint();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }else{
                                    // No command produced bytes, so there is nothing to send and
                                    // the transaction is completed without a write.
                                    completePrint();
                                }
                            }else{
                                // Non-zero printer status: nothing was rendered, and after 2 s the
                                // whole attempt, including the status wait, starts over with the
                                // same key.
                                SystemClock.sleep(2000);
                                sendTransPrint();
                            }
                        }
                    });
                }else{
                    completePrint();
                }
            }else{
                // No pending keys left; clearing isPrinting lets printTransBuffer start again on a
                // later loop pass.
                isPrinting=false;
            }
            // Pauses 50 ms before returning, including on every retry entry.
            SystemClock.sleep(50);
        } catch (Exception e) {
            // Exceptions are logged by message only and isPrinting is left as it was.
            Logger.log("IminPrintUtils_Buffer","printTrans ==>    "+e.getMessage());
        }
    }

    // Finishes the head transaction: reports 0, which lets the posted runnable drop the head
    // callback, removes the key from transactionMap and pendingTexts, then either leaves
    // transaction mode or starts the next key.
    private void completePrint() {
        notifyCallback(0,"Print successful");
        // The map entry is removed before the head key leaves pendingTexts, because both steps
        // read pendingTexts.get(0).
        if(PrinterManager.transactionMap.size()>0){
            PrinterManager.transactionMap.remove(PrinterManager.pendingTexts.get(0));
        }
        if(PrinterManager.pendingTexts.size()>0) {
            PrinterManager.pendingTexts.remove(PrinterManager.pendingTexts.get(0));
        }
        Logger.log("IminPrintUtils_Buffer","printTrans() == 事务打印完成  开始打印缓存的内容==> "+PrinterManager.busy+" ,transPrintMap.size()===>  "+PrinterManager.transactionMap.size()+"   exitTransPrint ==>"+PrinterManager.cancelled);
        // Transaction mode ends only when busy is set and no transactions remain; otherwise
        // sendTransPrint runs again. Example: with the open transaction still in transactionMap
        // but pendingTexts now empty, sendTransPrint finds no key and only clears isPrinting.
        if(PrinterManager.busy&&PrinterManager.transactionMap.size()==0){
            isPrinting=false;
            processing = false;
            PrinterManager.pendingTexts.clear();
            // busy and aborted are cleared only when cancelled is set; without it busy stays true
            // and run() keeps calling printTransBuffer for further transactions.
            if(PrinterManager.cancelled){
                PrinterManager.busy = false;
                PrinterManager.aborted = false;
            }
            Logger.log("IminPrintUtils_Buffer","printTrans() == 事务打印完成  开始打印缓存的内容==> "+PrinterManager.busy+" ,transPrintMap.size()===>  "+PrinterManager.transactionMap.size()+"   exitTransPrint ==>"+PrinterManager.cancelled+"  ,exitTransPrintGetByte==> "+PrinterManager.aborted);
        }else{
            sendTransPrint();
        }
    }

    // Entry point of transaction mode from run(); it starts a new sendTransPrint chain only when
    // busy is set and no chain is in flight.
    public void printTransBuffer(){
        Logger.log("IminPrintUtils_PrinterThread","printTrans() == 事务开始打印==> "+PrinterManager.pendingTexts.size()+"  isPrinting ==  "+isPrinting+"      "+PrinterManager.busy+"     "+PrinterManager.transactionMap.size()+"    "+PrinterManager.pendingCallbacks.size());
        try {
            if(!isPrinting&&PrinterManager.busy){
                if (PrinterManager.transactionMap != null&&PrinterManager.transactionMap.size()>0&&PrinterManager.pendingTexts!=null&&PrinterManager.pendingTexts.size()>0) {
                    // Map entries whose key is not in pendingTexts are dropped, so only queued
                    // transactions can be printed; the open transaction, still being built, stays.
                    Iterator<String> iterator = PrinterManager.transactionMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // transactionId is compared through String.valueOf because the map keys
                        // are strings; iterator.remove lets the map be pruned while iterating over
                        // it.
                        if (!PrinterManager.pendingTexts.contains(key) && !key.equals(String.valueOf(PrinterManager.transactionId))) {
                            iterator.remove();
                        }
                    }
                    sendTransPrint();
                }else{
                    // Nothing to print yet: wait 100 ms, and if cancelled with no transactions
                    // left at all, clear aborted and busy so run() returns to the single-command
                    // queue.
                    SystemClock.sleep(100);
                    if(PrinterManager.cancelled && PrinterManager.transactionMap.size()==0){
                        PrinterManager.aborted = false;
                        PrinterManager.busy = false;
                    }
                }
            }
        }catch (Exception e){
            Logger.log("IminPrintUtils_Buffer"," printTransBuffer ==>    "+e.getMessage());
        }
    }

    @Override
    public void run() {
        // A Looper is prepared so code on this thread that needs one can run. loop() is reached
        // only after running turns false; it runs what was posted to this thread, then returns.
        Looper.prepare();
        // Each pass picks one mode: transaction printing while PrinterManager.busy is set,
        // otherwise the single-command queue; the two never run in the same pass.
        while (this.running) {
            try {
                if (PrinterManager.busy) {
                    printTransBuffer();
                } else {
                    pollCommandQueue();
                }
            } catch (Exception e){
                // An exception ends only the current pass; the loop continues after the 20 ms
                // pause.
                e.printStackTrace();
            }
            SystemClock.sleep(20);
        }
        Looper.myLooper().quitSafely();
        Looper.loop();
    }
}
