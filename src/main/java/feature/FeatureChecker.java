package feature;

import printer2.PrinterController;

public class FeatureChecker {

    // The styled double QR (1A 36 ... 1A 37) is the command set of the three-in-one printers.
    public static boolean supportsStyledDoubleQr() {
        // Reads only the device model; the printer itself is never asked.
        return PrinterController.getInstance().isThreeInOne();
    }
}
