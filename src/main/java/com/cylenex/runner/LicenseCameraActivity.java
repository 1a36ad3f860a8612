/*
 * Shows a full-screen back-camera preview under a dashed guide frame so the user can photograph
 * one side of a license, then hands the saved JPEG back to the caller. onCreate builds the views,
 * then either starts the camera or asks for camera permission; onRequestPermissionsResult starts
 * the camera once permission is granted. startCamera binds the preview and capture use cases and
 * stores the ImageCapture that capture() later needs. capture writes the photo to the cache
 * directory and finishes with its file URI as the result. If permission is denied or the camera
 * cannot be bound, a toast is shown and the screen closes; a failed shot shows a toast and allows
 * a retry.
 */
package com.cylenex.runner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;

public class LicenseCameraActivity extends ComponentActivity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult checks for it before
     * starting the camera.
     */
    private static final int CAMERA_PERMISSION = 41;

    private PreviewView preview;
    /**
     * Stays null until the camera provider future completes, so capture() must handle a tap that
     * comes before binding.
     */
    private ImageCapture imageCapture;
    /**
     * Either the "side" extra or "front". It becomes part of the photo file name and chooses the
     * guide title.
     */
    private String side;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra falls back to "front", and the guide then shows the front title. Any
        // value other than "back" also gets the front title in the guide.
        side = getIntent().getStringExtra("side");
        if (side == null) side = "front";

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        preview = new PreviewView(this);
        preview.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The guide overlay is added after the preview so it draws on top of it. The buttons come
        // later and so sit above both.
        root.addView(new LicenseGuideView(this, side), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button close = new Button(this);
        close.setText("×");
        close.setTextSize(28);
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(0x55000000);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.TOP | Gravity.START);
        closeParams.setMargins(dp(16), dp(22), 0, 0);
        root.addView(close, closeParams);
        close.setOnClickListener(view -> finish());

        Button shoot = new Button(this);
        shoot.setText(label("PHOTO", "拍照", "FOTO"));
        shoot.setTextSize(16);
        shoot.setTextColor(Color.WHITE);
        shoot.setBackgroundColor(0xDD18B96A);
        FrameLayout.LayoutParams shootParams = new FrameLayout.LayoutParams(dp(104), dp(86), Gravity.CENTER_VERTICAL | Gravity.END);
        shootParams.setMargins(0, 0, dp(22), 0);
        root.addView(shoot, shootParams);
        // The button is disabled before capturing so repeated taps cannot start overlapping
        // captures. capture() enables it again if the capture fails or the camera is not ready.
        shoot.setOnClickListener(view -> { shoot.setEnabled(false); capture(shoot); });

        setContentView(root);
        // Without the grant, startCamera is deferred until onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera();
        else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
    }
    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, 18 at density 2.625
     * gives 47.25 + 0.5, which truncates to 47.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    private String label(String en, String zh, String es) {
        // Only the first locale in the list is used. A language starting with "zh" or "es" picks
        // that string, and any other language gets English.
        String language = getResources().getConfiguration().getLocales().get(0).getLanguage().toLowerCase(java.util.Locale.US);
        if (language.startsWith("zh")) return zh;
        if (language.startsWith("es")) return es;
        return en;
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so views and the lifecycle binding are touched
        // on the UI thread.
        future.addListener(() -> {
            try {
                ProcessCameraProvider provider = future.get();
                Preview useCase = new Preview.Builder().build();
                useCase.setSurfaceProvider(preview.getSurfaceProvider());
                // The target rotation is read once, at bind time, from the display's current
                // rotation.
                imageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).setTargetRotation(getWindowManager().getDefaultDisplay().getRotation()).build();
                // Clearing earlier bindings keeps a repeated call from binding the use cases
                // twice. Binding to this activity ties camera start and stop to its lifecycle.
                provider.unbindAll();
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, useCase, imageCapture);
            } catch (Exception error) {
                // This catches both a failed provider future and a bind error, and in either case
                // the screen closes.
                Toast.makeText(this, label("Camera unavailable", "无法打开摄像头", "Cámara no disponible"), Toast.LENGTH_LONG).show();
                finish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void capture(Button shoot) {
        // The camera is not bound yet, so the tap is ignored apart from enabling the button again.
        if (imageCapture == null) { shoot.setEnabled(true); return; }
        // The millisecond timestamp gives each shot its own file name in the cache directory.
        File file = new File(getCacheDir(), "license-" + side + "-" + System.currentTimeMillis() + ".jpg");
        ImageCapture.OutputFileOptions output = new ImageCapture.OutputFileOptions.Builder(file).build();
        imageCapture.takePicture(output, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override public void onImageSaved(ImageCapture.OutputFileResults results) {
                Intent intent = new Intent();
                // The caller receives a file URI that points to the JPEG in this app's cache
                // directory.
                intent.setData(Uri.fromFile(file));
                setResult(RESULT_OK, intent);
                finish();
            }
            @Override public void onError(ImageCaptureException error) {
                // The activity stays open so the user can try again.
                shoot.setEnabled(true);
                Toast.makeText(LicenseCameraActivity.this, label("Photo failed. Try again.", "拍照失败，请重试", "Error al tomar la foto"), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // An empty results array, which happens when the request is cancelled, is treated as a
        // denial and closes the screen.
        if (requestCode == CAMERA_PERMISSION && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startCamera();
        else { Toast.makeText(this, label("Camera permission is required", "需要允许摄像头权限", "Se requiere permiso de cámara"), Toast.LENGTH_LONG).show(); finish(); }
    }

    /**
     * A non-static inner class, so it can use the activity's dp() and label() helpers.
     */
    private class LicenseGuideView extends View {
        private final String guideSide;
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG), shade = new Paint(), txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        LicenseGuideView(Context context, String guideSide) {
            super(context);
            this.guideSide = guideSide;
            border.setColor(Color.WHITE);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(dp(3));
            border.setPathEffect(new DashPathEffect(new float[]{dp(16), dp(9)}, 0));
            shade.setColor(0x26000000);
            txt.setColor(Color.WHITE);
            txt.setTextSize(dp(17));
            txt.setTypeface(Typeface.DEFAULT_BOLD);
            txt.setTextAlign(Paint.Align.CENTER);
            // Forces software rendering for this view, so the dashed stroke is drawn by the
            // software canvas.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Draws only the alpha-blended shade colour over the whole view, lightly darkening the
            // preview behind it.
            canvas.drawColor(shade.getColor());
            // The dashed frame is inset 18dp on every side and follows the view size, so it fills
            // the screen whatever the orientation.
            float left = dp(18), top = dp(18), right = getWidth() - dp(18), bottom = getHeight() - dp(18);
            RectF frame = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(frame, dp(22), dp(22), border);
            Paint badge = new Paint();
            badge.setColor(0x99000000);
            // The badge width is the smaller of 58% of the view width and 500dp. For example, a
            // 1000px-wide view at density 2 gives min(580, 1000) = 580, so the badge runs from
            // x=210 to x=790.
            float width = Math.min(getWidth() * .58f, dp(500));
            canvas.drawRoundRect(new RectF((getWidth() - width) / 2f, dp(24), (getWidth() + width) / 2f, dp(88)), dp(16), dp(16), badge);
            String title;
            if ("back".equals(guideSide)) title = label("BACK · Fill the entire screen", "驾照背面 · 填满整个屏幕", "REVERSO · Llena toda la pantalla");
            else title = label("FRONT · Fill the entire screen", "驾照正面 · 填满整个屏幕", "FRENTE · Llena toda la pantalla");
            // The text size is set again on every draw because the subtitle below shrinks the
            // shared paint to 13dp.
            txt.setTextSize(dp(17));
            canvas.drawText(title, getWidth() / 2f, dp(51), txt);
            txt.setTextSize(dp(13));
            canvas.drawText(label("Keep edges visible · Hold steady · Avoid glare", "四边可见 · 保持稳定 · 避免反光", "Bordes visibles · Mantén firme · Evita reflejos"), getWidth() / 2f, dp(75), txt);
        }
    }
}
