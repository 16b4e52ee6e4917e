// Stand-in for barcodescanner-zbar (me.dm7.barcodescanner.zbar): its decoder is native Android
// code that can't load on this JVM, and it drives a device camera. Written from the calls in
// ScannerActivity only. There is no camera: the view is a black frame with a viewfinder outline,
// and a decoded frame is fed in with deliverDecoded(text, format), which a test calls in place of
// the camera.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The camera view that decodes barcodes and hands each result to a ResultHandler. */
public class ZBarScannerView extends FrameLayout {

    /** Receives each decoded barcode, on the main thread. */
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean cameraStarted;
    /** False after a result was handed over, until resumeCameraPreview. */
    private boolean previewActive;
    private boolean flash;
    private boolean autoFocus = true;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ZBarScannerView(Context context) {
        this(context, null);
    }

    public ZBarScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        setWillNotDraw(false);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2f * context.getResources().getDisplayMetrics().density);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /** Starts the (stand-in) camera; decoded frames are delivered from now on. */
    public void startCamera() {
        cameraStarted = true;
        previewActive = true;
        invalidate();
    }

    /** Stops the camera; no frames are delivered until startCamera. */
    public void stopCamera() {
        cameraStarted = false;
        previewActive = false;
        invalidate();
    }

    /** Torch on or off. Kept as the setting; there is no torch. */
    public void setFlash(boolean flag) {
        flash = flag;
    }

    /** Kept as the setting; there is no lens to focus. */
    public void setAutoFocus(boolean state) {
        autoFocus = state;
    }

    /** After a result, frames are decoded again and handed to resultHandler. */
    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        previewActive = cameraStarted;
    }

    /**
     * The camera stand-in: a frame decoded to text in the given format. As with a real frame, it
     * is handed to the result handler only while the camera is started, a handler is set and the
     * preview was not paused by an earlier result; handing it over pauses the preview until
     * resumeCameraPreview. Empty text is ignored. On the main thread the handler is called before
     * this returns; from another thread it is posted to the main thread.
     *
     * @return true if the result was handed (or posted) to the handler
     */
    public boolean deliverDecoded(String text, BarcodeFormat format) {
        if (!cameraStarted || !previewActive || resultHandler == null
                || text == null || text.isEmpty()) {
            return false;
        }
        previewActive = false;
        final ResultHandler handler = resultHandler;
        final Result result = new Result(text, format);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handler.handleResult(result);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.handleResult(result);
                }
            });
        }
        return true;
    }

    /** Draws a square viewfinder outline in the middle while the camera runs. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!cameraStarted) {
            return;
        }
        float side = Math.min(getWidth(), getHeight()) * 0.6f;
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        canvas.drawRect(left, top, left + side, top + side, framePaint);
    }
}
