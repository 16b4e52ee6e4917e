// Stand-in for barcodescanner-zbar (me.dm7.barcodescanner.zbar): its decoder is native Android
// code that can't load on this JVM, and it drives a device camera. Written from the calls in ScannerActivity only.
package me.dm7.barcodescanner.zbar;

/** One decoded barcode: its text and its format. */
public class Result {

    private final String contents;
    private final BarcodeFormat barcodeFormat;

    public Result(String contents, BarcodeFormat barcodeFormat) {
        this.contents = contents;
        this.barcodeFormat = barcodeFormat;
    }

    public String getContents() {
        return contents;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }
}
