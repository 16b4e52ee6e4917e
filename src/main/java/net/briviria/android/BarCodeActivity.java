/*
 * Turns the code passed in the starting intent into a barcode screen. The code is written as text,
 * then zxing encodes it as a CODE_128 bit matrix, which is copied pixel by pixel into a bitmap for
 * the image view. If encoding throws, a toast with the error takes the place of the image.
 */
package net.briviria.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

/**
 * Shows the track code given in the "generateCode" extra as a barcode, with the code under it.
 */
public class BarCodeActivity extends AppCompatActivity {

    private static final int BARCODE_WIDTH = 600;
    private static final int BARCODE_HEIGHT = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bar_code);

        // The text is set before encoding, so the code still shows when no barcode can be drawn.
        String generateCode = getIntent().getStringExtra("generateCode");
        ((TextView) findViewById(R.id.barCodeText)).setText(generateCode);

        try {
            BitMatrix matrix = new MultiFormatWriter().encode(generateCode, BarcodeFormat.CODE_128, BARCODE_WIDTH, BARCODE_HEIGHT);
            // The bitmap takes the matrix's size, not the constants, because the writer may return
            // a size other than the one asked for.
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ((ImageView) findViewById(R.id.barCodeImage)).setImageBitmap(bitmap);
        } catch (Exception e) {
            // A code zxing cannot encode (empty, or with characters outside CODE_128) gets no image.
            myFunctions.showToast(getApplicationContext(), getString(R.string.generate_bar_code) + ": " + e.getMessage());
        }
    }
}
