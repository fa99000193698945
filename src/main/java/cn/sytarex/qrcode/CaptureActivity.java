/*
 * Scans QR codes from the live camera preview. onResume opens the camera and registers for preview
 * frames, while the surface callbacks track the display holder. Preview needs both a camera and a
 * surface, so it starts from whichever of the two arrives second. Each frame goes through decode,
 * and the first frame that yields text is returned to the caller and finishes the activity.
 * onPause stops and releases the camera so that the next onResume can open it again.
 */
package cn.sytarex.qrcode;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.sytarex.BasicActivity;
import cn.sytarex.OnlineInputFragment;
import cn.sytarex.banhui.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫描二维码。Reads the camera's preview frames (NV21) with zxing until one holds a QR code, then
 * returns its text in the "qrcode_result" extra with RESULT_OK.
 */
public class CaptureActivity extends BasicActivity implements SurfaceHolder.Callback,
        Camera.PreviewCallback {
    private static final String LOG_TAG = "CaptureActivity";

    private Camera mCamera;
    private SurfaceHolder mHolder;
    private final QRCodeReader mReader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws a RuntimeException when the camera is busy or unavailable, and
            // returns null on a device with no back-facing camera; the check below covers both
            // cases.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "open camera", e);
        }
        if (mCamera == null) {
            toast(R.string.toast_open_camera_failed);
            finish();
            return;
        }
        mCamera.setPreviewCallback(this);
        if (mHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // The callback is cleared before stopping, so no frame arrives for a camera that is
            // being released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            // Only the on-screen preview is rotated; frames passed to onPreviewFrame keep the
            // sensor orientation, so decode sees them unrotated.
            mCamera.setDisplayOrientation(90);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(LOG_TAG, "start preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview size is read on every frame because the raw buffer carries no dimensions of
        // its own.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text != null) {
            setResult(RESULT_OK, new Intent().putExtra(OnlineInputFragment.EXTRA_QRCODE_RESULT, text));
            finish();
        }
    }

    /**
     * Decodes one NV21 frame (its first width * height bytes are the luminance plane). Returns
     * null when the frame holds no readable QR code.
     */
    public String decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                width, height, false);
        try {
            return mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reader is reset after every attempt, whether it succeeded or failed, so no state
            // carries over to the next frame.
            mReader.reset();
        }
    }
}
