// Stand-in for barcodescanner-zbar (me.dm7.barcodescanner.zbar): its decoder is native Android
// code that can't load on this JVM, and it drives a device camera. Written from the calls in ScannerActivity only.
package me.dm7.barcodescanner.zbar;

/** A kind of barcode, known by its name. */
public final class BarcodeFormat {

    public static final BarcodeFormat QRCODE = new BarcodeFormat("QRCODE");
    public static final BarcodeFormat CODE128 = new BarcodeFormat("CODE128");
    public static final BarcodeFormat CODE39 = new BarcodeFormat("CODE39");
    public static final BarcodeFormat EAN13 = new BarcodeFormat("EAN13");
    public static final BarcodeFormat PDF417 = new BarcodeFormat("PDF417");

    private final String name;

    private BarcodeFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
