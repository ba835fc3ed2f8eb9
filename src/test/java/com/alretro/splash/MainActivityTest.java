/*
 * Robolectric tests of the splash app. They click the activity's toggles and button, then watch
 * the camera that CameraControllers opened through Robolectric's ShadowCamera, polling its flash
 * mode every few milliseconds to measure each flash. Other tests cover the Morse table, the crash
 * handler that SplashApplication installs, and its message dialog. The controller is a singleton
 * shared by every test, so setUp registers the cameras before the activity starts and tearDown
 * stops the controller after each test.
 */
package com.alretro.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.widget.EditText;

import com.alretro.splash.Controllers.CameraControllers;
import com.alretro.splash.Controllers.MorseController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import testsupport.Async;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String TORCH = Camera.Parameters.FLASH_MODE_TORCH;
    /**
     * The id under which setUp registers the back-facing camera; the torch tests expect this id to
     * be opened.
     */
    private static final int BACK = 1;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The front camera takes id 0, so a test expecting the back camera cannot pass by opening
        // the first id.
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(BACK, back);
        // setup() takes the activity through create, start and resume, so its listeners are in
        // place before any click.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        CameraControllers.getInstance().stop();
    }

    @Test
    public void startsWithTheAppAndItsCrashHandler() {
        SplashApplication app = (SplashApplication) RuntimeEnvironment.getApplication();
        // The nested handler class is checked by its name string.
        assertEquals("com.alretro.splash.SplashApplication$ExceptionHandler",
                Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
        assertTrue(app.isHighVersionOs());
        assertEquals(BACK, CameraControllers.getInstance().cameraID());
    }

    @Test
    public void torchToggleLightsAndReleasesTheBackCamera() throws Exception {
        // The first click checks the toggle and the second unchecks it, reaching both branches of
        // the activity's listener.
        activity.findViewById(R.id.torch).performClick();
        Camera camera = (Camera) Async.field(CameraControllers.getInstance(), "innerCamera");
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        assertEquals(TORCH, camera.getParameters().getFlashMode());

        activity.findViewById(R.id.torch).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void sosFlashesUntilToggledOffOrTheActivityCloses() throws Exception {
        activity.findViewById(R.id.sos).performClick();
        Camera camera = sosCamera();
        // Watches for up to 1.5 s; SOS is expected to give at least two flashes in that time.
        List<Long> flashes = torchTimes(camera, 1500);
        assertTrue(flashes.toString(), flashes.size() >= 2);
        // The first SOS signals are expected to last about betweenSignal() each, within the 200 ms
        // that assertAbout allows.
        assertAbout(MorseController.betweenSignal(), flashes.get(0));
        assertAbout(MorseController.betweenSignal(), flashes.get(1));

        activity.findViewById(R.id.sos).performClick();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        // SOS is started again and then replaced by Morse; starting Morse must release the SOS
        // task's camera.
        activity.findViewById(R.id.sos).performClick();
        camera = sosCamera();
        activity.findViewById(R.id.morse).performClick();
        assertTrue(shadowOf(camera).isReleased());
        // Read again, because the Morse task now holds its own camera in the same field.
        camera = sosCamera();
        // Closing the activity runs onDestroy, which stops the controller and must release that
        // camera.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void morseFlashesTheTextOnceThenReleasesTheCamera() throws Exception {
        ((EditText) activity.findViewById(R.id.morse_text)).setText("a");
        activity.findViewById(R.id.morse).performClick();
        Camera camera = sosCamera();
        List<Long> flashes = torchTimes(camera, 8000);
        // After at most 8 s, the single letter must be done and the camera released.
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(flashes.toString(), 2, flashes.size());
        assertAbout(400, flashes.get(0));
        assertAbout(800, flashes.get(1));

        ((EditText) activity.findViewById(R.id.morse_text)).setText("");
        activity.findViewById(R.id.morse).performClick();
        camera = sosCamera();
        assertEquals(0, torchTimes(camera, 8000).size());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void morseSignalsOfEachLetter() {
        // Lookup ignores case: 'A' and 'S' are upper case and 'o' is lower case.
        assertEquals(Arrays.asList(400, 800), MorseController.getCharTimeOut('A'));
        assertEquals(Arrays.asList(800, 800, 800), MorseController.getCharTimeOut('o'));
        assertEquals(Arrays.asList(400, 400, 400), MorseController.getCharTimeOut('S'));
        assertTrue(MorseController.getCharTimeOut('x').isEmpty());
    }

    @Test
    public void crashWritesTheLogMailsItAndHandsOn() throws Exception {
        SplashApplication app = (SplashApplication) RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<>();
        try {
            // The recorder is installed before app.onCreate; the assertions below expect the app's
            // handler to hand each crash on to it.
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
            app.onCreate();
            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            // LOG_PATH is appended to the app's external files directory.
            File log = new File(app.getExternalFilesDir(null) + SplashApplication.LOG_PATH);
            String report = new String(Files.readAllBytes(log.toPath()), "UTF-8");
            assertTrue(report, report.contains("Version: 1.0, version code:1"));
            assertTrue(report, report.contains("Thread: " + Thread.currentThread()));
            assertTrue(report, report.contains("java.lang.RuntimeException: boom"));
            // The crash is expected to start a send intent carrying the report as text and the log
            // file as an attachment.
            Intent mail = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertEquals(app.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals(report, mail.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals(Uri.fromFile(log), mail.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals(Arrays.asList(crash), handedOn);

            // no mail app: the report is not mailed, and the crash is still handed on
            shadowOf(app).checkActivities(true);
            // No toast has been shown yet, so the one checked below comes from this crash.
            assertNull(ShadowToast.getTextOfLatestToast());
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // The crash shows this toast instead of sending mail, and it is still handed on, so
            // the list now holds it twice.
            assertEquals("Не настроена почта", ShadowToast.getTextOfLatestToast());
            assertEquals(Arrays.asList(crash, crash), handedOn);
        } finally {
            // The JVM-wide default handler is restored so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void showMessageOpensADialog() {
        ((SplashApplication) activity.getApplication()).ShowMessage(activity, "hello");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's title is expected to be the app's name and its message the given text.
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals("hello", shadowOf(dialog).getMessage().toString());
    }

    /** The camera that the running SOS or Morse task opened. */
    private static Camera sosCamera() throws Exception {
        // Reads the controller's _sosTask and then that task's _camera through Async.field; SOS
        // and Morse both use these fields.
        return (Camera) Async.field(Async.field(CameraControllers.getInstance(), "_sosTask"), "_camera");
    }

    /** Lengths in ms of the torch flashes seen until the camera is released or the time is up. */
    private static List<Long> torchTimes(Camera camera, long maxMillis) throws InterruptedException {
        List<Long> flashes = new ArrayList<>();
        long end = System.currentTimeMillis() + maxMillis;
        // -1 means the torch is off; otherwise the value is the time it came on.
        long since = -1;
        while (System.currentTimeMillis() < end && !shadowOf(camera).isReleased()) {
            long now = System.currentTimeMillis();
            boolean torch = TORCH.equals(camera.getParameters().getFlashMode());
            if (torch && since < 0) {
                since = now;
            } else if (!torch && since >= 0) {
                flashes.add(now - since);
                since = -1;
            }
            // The 5 ms polling bounds how precisely a flash length is measured.
            Thread.sleep(5);
        }
        return flashes;
    }

    private static void assertAbout(long expected, long actual) {
        // Passes within 200 ms either way: for 400 expected, 590 passes and 600 fails.
        assertTrue(expected + " ms expected, was " + actual, Math.abs(expected - actual) < 200);
    }
}
