/*
 * Drives LicenseCameraActivity under Robolectric with shadowed permissions, toasts and camera
 * services. The tests cover the guide drawn for the back side, closing without a result, a denied
 * permission, no camera at all, and a fake back camera that CameraX binds and opens. CameraX
 * finishes its futures on the main looper, so settle and await turn that looper against a time
 * limit. After each test the shared ProcessCameraProvider is shut down, so the next test starts
 * fresh.
 */
package com.cylenex.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LiveData;

import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class LicenseCameraActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** CameraX finishes its work on the main looper, which a test must turn while it waits. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // Idles the looper every 20 ms for at most 15 s. It does not assert; callers check the
        // outcome afterwards.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T await(Future<T> future) throws Exception {
        settle(future::isDone);
        // After settle, a zero timeout either returns the value at once or throws TimeoutException
        // if the future is still pending.
        return future.get(0, TimeUnit.SECONDS);
    }

    @After public void shutDownCameraX() throws Exception {
        // The inner await obtains the provider and the outer one waits for its shutdown to finish.
        await(await(ProcessCameraProvider.getInstance(context)).shutdownAsync());
    }

    private LicenseCameraActivity open(String side) {
        // setup moves the activity through creation to resumed. The side extra is the same one
        // MainActivity sends.
        return Robolectric.buildActivity(LicenseCameraActivity.class, new Intent(context, LicenseCameraActivity.class).putExtra("side", side)).setup().get();
    }

    private void addBackCamera() {
        // Describes a single back-facing camera with the minimum fields set in the shadow
        // characteristics.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // Each of the three formats offers only a 320 by 240 output.
        for (int format : new int[]{0x21, 0x22, 0x23}) map.addOutputSize(format, new Size(320, 240));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        // Registers the camera under id "0", so camera enumeration finds it.
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    @Test public void backSideShowsTheBackGuideAndCloseGivesNoResult() {
        LicenseCameraActivity activity = open("back");
        // The content frame's first child is the activity's root layout. The test reaches the
        // guide and the close control by their positions 1 and 2.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View guide = root.getChildAt(1);
        Canvas canvas = new Canvas();
        // The shadow canvas records drawn text, and the first event is the guide label.
        guide.draw(canvas);
        assertEquals("BACK · Fill the entire screen", shadowOf(canvas).getDrawnTextEvent(0).text);
        root.getChildAt(2).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test public void aDeniedPermissionClosesTheScreen() {
        // The denial is set before opening, and the test then delivers the permission result
        // itself with request code 41.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        LicenseCameraActivity activity = open("front");
        // The screen stays open while the permission answer is pending.
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(41, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals("Camera permission is required", ShadowToast.getTextOfLatestToast());
    }

    @Test public void noCameraClosesTheScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LicenseCameraActivity activity = open("front");
        // No camera is registered. Waiting for the provider and then idling lets the activity
        // react to finding no camera.
        await(ProcessCameraProvider.getInstance(context));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("Camera unavailable", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aBackCameraIsBoundAndTheScreenStaysOpen() throws Exception {
        addBackCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // CameraX is already initialised, as on a phone that opened the camera before.
        ProcessCameraProvider provider = await(ProcessCameraProvider.getInstance(context));
        LicenseCameraActivity activity = open("front");
        shadowOf(Looper.getMainLooper()).idle();
        // No toast means no failure message was shown.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A bound camera leaves the CLOSED state and opens.
        LiveData<CameraState> state = provider.getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA).getCameraState();
        // Binding is asynchronous, so the state is polled until it reports OPEN.
        settle(() -> state.getValue().getType() == CameraState.Type.OPEN);
        assertEquals(CameraState.Type.OPEN, state.getValue().getType());
    }
}
