package command;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.util.List;
import java.util.function.Consumer;

import printer.PrinterManager;

/**
 * One queued command: its type picks what PrintThread does, the other fields carry its values.
 */
public class PrintCommand {

    /**
     * Unset fields keep Java's defaults of zero, false or null.
     */
    private int type;
    /**
     * For the query types this holds the command whose reply is read, such as GS r 1.
     */
    private byte[] data;
    private int alignment;
    private int intValue;
    private float floatValue;
    private Typeface typeface;
    private String text;
    private boolean antiWhite;
    private String[] columnTexts;
    /**
     * The four column arrays are used the way createColumnsTextBitmap uses them. They are indexed
     * alike, each needs at least as many entries as columnTexts, and widths are shares of the
     * line, not dots.
     */
    private int[] columnWidths;
    private int[] columnAligns;
    private int[] columnTextSizes;
    private Bitmap bitmap;
    private List<Bitmap> bitmaps;
    private PrinterManager.ConnectionType connectionType;
    // read by command types that PrinterManager does not queue
    private int style, size, value, level, codeType, codeSize;
    private float spacing;
    // told the decoded reply of a query command (types 80 to 82)
    private Consumer<String> callback;
    /**
     * There is no setter, so every command keeps GBK.
     */
    private String encoding = "GBK";

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }

    public int getAlignment() { return alignment; }
    public void setAlignment(int alignment) { this.alignment = alignment; }

    public int getIntValue() { return intValue; }
    public void setIntValue(int intValue) { this.intValue = intValue; }

    public float getFloatValue() { return floatValue; }
    public void setFloatValue(float floatValue) { this.floatValue = floatValue; }

    public Typeface getTypeface() { return typeface; }
    public void setTypeface(Typeface typeface) { this.typeface = typeface; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public void setAntiWhite(boolean antiWhite) { this.antiWhite = antiWhite; }

    public String[] getColumnTexts() { return columnTexts; }
    public void setColumnTexts(String[] columnTexts) { this.columnTexts = columnTexts; }

    public int[] getColumnWidths() { return columnWidths; }
    public void setColumnWidths(int[] columnWidths) { this.columnWidths = columnWidths; }

    public int[] getColumnAligns() { return columnAligns; }
    public void setColumnAligns(int[] columnAligns) { this.columnAligns = columnAligns; }

    public int[] getColumnTextSizes() { return columnTextSizes; }
    public void setColumnTextSizes(int[] columnTextSizes) { this.columnTextSizes = columnTextSizes; }

    public Bitmap getBitmap() { return bitmap; }
    public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }

    public List<Bitmap> getBitmaps() { return bitmaps; }
    public void setBitmaps(List<Bitmap> bitmaps) { this.bitmaps = bitmaps; }

    public void setConnectionType(PrinterManager.ConnectionType connectionType) { this.connectionType = connectionType; }

    public int getStyle() { return style; }
    public int getSize() { return size; }
    public int getValue() { return value; }
    public int getLevel() { return level; }
    public int getCodeType() { return codeType; }
    public int getCodeSize() { return codeSize; }
    public float getSpacing() { return spacing; }
    public Consumer<String> getCallback() { return callback; }
    public void setCallback(Consumer<String> callback) { this.callback = callback; }
    public String getEncoding() { return encoding; }

    @Override
    public String toString() {
        // Only the type goes into the string, so a logged command shows no text, data or bitmaps.
        return "PrintCommand{type=" + type + "}";
    }
}
