/*
 * Drives the Accel activity under Robolectric with simulated GPS fixes, touches and recorded
 * frames, then checks the view's fields and what it draws. Every test calls start first, which
 * builds the activity and caches the view and location manager that fix, frame and tap use. fix
 * pushes a location through the shadow location manager, frame forces a fresh sample and records
 * the draw calls in a Frame, and tap sends a press and release. Some tests write the view's public
 * fields directly to set up a case that would take many samples to reach.
 */
package com.jalrovel.accelerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Accel as Robolectric starts it, its location manager playing the GPS receiver. The screen is
 * 240 px wide, the layout's design width, so Scaled() leaves coordinates as they are written; on
 * SDK 35 everything below the title bar sits 30 further down (iAddForBar).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi")
public class AccelTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Exact rgb ints, so assertions can compare them directly with Paint.getColor() and with the
     * colours a Frame records.
     */
    private static final int RED = Color.rgb(255, 0, 0), GREEN = Color.rgb(0, 255, 0), BLACK = Color.rgb(0, 0, 0);

    private ActivityController<Accel> controller;
    private Accel activity;
    private Accel.AccelView view;
    private LocationManager locationManager;

    /**
     * Every test must call this before using controller, activity, view or locationManager.
     */
    private void start(boolean granted) {
        // The grant has to come before setup() so the activity already holds the permission when
        // it starts; passing false leaves it ungranted.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        controller = Robolectric.buildActivity(Accel.class).setup();
        activity = controller.get();
        // The test class expects the AccelView to be the first child of the content frame.
        view = (Accel.AccelView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        locationManager = activity.getSystemService(LocationManager.class);
    }

    /**
     * The fix is stamped with the current wall-clock time.
     */
    private void fix(double lat, double lon, float speed, float accuracy, float bearing) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        // Draining the main looper delivers the fix to the listener before this returns, so a test
        // can assert straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws a frame at least 200 ms after the last sample, so it takes one. */
    private Frame frame() {
        // Clearing CurrentSecond is what lets the next draw take a sample without waiting in real
        // time.
        view.CurrentSecond = 0;
        Frame frame = new Frame();
        view.draw(frame);
        return frame;
    }

    /**
     * Down and up land on the same point with event time 0, so the view sees a plain tap.
     */
    private void tap(int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Notes each text, circle and line that a frame draws, with its colour. */
    static class Frame extends Canvas {
        /**
         * Keys drop positions and repeated keys overwrite, so each map holds the last colour drawn
         * under a key.
         */
        final Map<String, Integer> texts = new HashMap<>();
        final Map<String, Integer> circles = new HashMap<>();
        final Map<String, Integer> lines = new HashMap<>();

        Frame() {
            super(Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.put(text, paint.getColor());
        }

        @Override
        public void drawCircle(float x, float y, float radius, Paint paint) {
            // Circles are keyed by their centre truncated to ints, so "220,86" matches any centre
            // from 220.0 up to just under 221 across and 86.0 to just under 87 down.
            circles.put((int) x + "," + (int) y, paint.getColor());
        }

        @Override
        public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
            // x1 is left out of the key, so a vertical bar is named by its x, bottom y and top y.
            lines.put((int) x0 + "," + (int) y0 + "," + (int) y1, paint.getColor());
        }
    }

    @Test
    public void startShowsTheViewWithTheDigitFontAndHoldsTheWakeLock() {
        start(true);
        assertNotNull(view.textPaint2.getTypeface());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pauseStopsFixesAndReleasesTheLockAndResumeRestoresBoth() {
        start(true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        controller.pause();
        assertFalse(lock.isHeld());
        fix(51.5, 0, 1, 5, 0);
        // A fix that arrives while paused should not reach GPSInfo, so its counter stays at 0.
        assertEquals(0, view.mGPSInfo.GetchangeLoc());

        controller.resume();
        assertTrue(lock.isHeld());
        fix(51.5, 0, 1, 5, 0);
        assertEquals(1, view.mGPSInfo.GetchangeLoc());
    }

    @Test
    public void withoutPermissionTheRationaleDialogExplainsAndOkAsks() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        start(false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("You need to grant access to GPS", shadowOf(dialog).getMessage().toString());
        // With a rationale shown, nothing should be requested and no listener registered until the
        // user presses OK.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(128, request.requestCode);
        assertEquals(Arrays.asList(FINE), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void permissionAnswerToastsOnlyWhenDenied() {
        start(true);
        activity.onRequestPermissionsResult(128, new String[] {FINE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());
        activity.onRequestPermissionsResult(128, new String[] {FINE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Some Permission is Denied", ShadowToast.getTextOfLatestToast());
        // A denial under any request code but 128 adds no toast, so the count stays at the one
        // from the line before.
        activity.onRequestPermissionsResult(7, new String[] {FINE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void gpsInfoKeepsEachFixAndFollowsTheProvider() {
        start(true);
        GPSInfo gps = view.mGPSInfo;
        fix(51.5, -0.12, 10, 8, 90);
        assertEquals(51.5, gps.GetGPSLat(), 0);
        assertEquals(-0.12, gps.GetGPSLon(), 0);
        assertEquals(10, gps.GetSpeed(), 0);
        assertEquals(8, gps.GetAccuracy(), 0);
        assertEquals(90, gps.GetBearing(), 0);
        assertEquals(1, gps.GetchangeLoc());
        fix(51.5, -0.12, 10, 8, 90);
        assertEquals(2, gps.GetchangeLoc());

        shadowOf(locationManager).setProviderEnabled("gps", false);
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the provider off should reset the fix counter as well as change the label.
        assertEquals(0, gps.GetchangeLoc());
        assertEquals("GPS Disabled", gps.GetGPSStatusLabel());
        shadowOf(locationManager).setProviderEnabled("gps", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS Enabled", gps.GetGPSStatusLabel());
    }

    @Test
    public void pageOneShowsSpeedDistanceGpsDotAndBothGraphs() throws InterruptedException {
        start(true);
        // Before any fix the dot at 220,86 is expected red.
        assertEquals(RED, (int) frame().circles.get("220,86"));

        fix(51.5, 0, 8, 5, 0); // 8 m/s is 18 mph
        Frame frame = frame();
        assertEquals(GREEN, (int) frame.circles.get("220,86"));
        assertEquals(Color.rgb(153, 102, 0), (int) frame.texts.get("18"));
        assertTrue(frame.texts.containsKey("mph"));
        assertTrue(frame.texts.containsKey("Miles"));
        // The newest speed bar stands on the graph's baseline, 5 px per mph at scale 1.
        assertEquals(Color.rgb(153, 102, 0), (int) frame.lines.get("232,204,114"));
        // Its change from the 0 before it, 18, is held to 6 and drawn red, 60 px up.
        assertEquals(RED, (int) frame.lines.get("232,264,205"));
        assertTrue(frame.texts.containsKey("Speed [20]"));

        // Samples are taken at most every 200 ms.
        view.draw(new Frame());
        // This draw follows the last frame at once, so no new sample is taken and the point stays
        // at 3; after the 210 ms sleep the next draw advances it to 4.
        assertEquals(3, view.CurrentGraphPoint);
        Thread.sleep(210);
        view.draw(new Frame());
        assertEquals(4, view.CurrentGraphPoint);

        fix(51.5, 0, 8, 5, 0);
        // A second, identical fix is expected to turn the dot black.
        assertEquals(BLACK, (int) frame().circles.get("220,86"));
    }

    @Test
    public void pageTwoShowsAccuracyBearingTrafficLightChangeAndPosition() {
        start(true);
        tap(200, 60);
        // At 1 m/s = 2.237 mph, 4 m/s is 8.95 mph, which the view should show as "9.0".
        fix(51.1234567, -1.7654321, 4, 30, 90); // 4 m/s is 9 mph, a change of 9
        Frame frame = frame();
        // Accuracy 30 is expected orange, between the green at 10 and the red at 51 checked in
        // colourBands.
        assertEquals(Color.rgb(255, 128, 0), (int) frame.texts.get("30"));
        assertTrue(frame.texts.containsKey("Accuracy"));
        assertTrue(frame.texts.containsKey("90"));
        assertTrue(frame.texts.containsKey("9.0"));
        assertTrue(frame.texts.containsKey("D mph"));
        assertTrue(frame.texts.containsKey("51.1234567"));
        assertTrue(frame.texts.containsKey("-1.7654321"));
        assertEquals(RED, (int) frame.circles.get("205,135"));
    }

    @Test
    public void tapsSwitchUnitsAndPages() {
        start(true);
        tap(40, 60);
        assertEquals("kph", view.SpeedUnits);
        assertTrue(frame().texts.containsKey("kph"));
        tap(120, 60);
        assertEquals("km", view.DistUnits);
        assertTrue(frame().texts.containsKey("Kms"));
        tap(200, 60);
        assertEquals(2, view.PageNo);
        tap(200, 60);
        assertEquals(1, view.PageNo);

        // This tap should do nothing: had it toggled the units, the next tap would leave them at
        // kph rather than mph.
        tap(40, 20); // above the boxes, in the title bar's room
        tap(40, 60);
        assertEquals("mph", view.SpeedUnits);
    }

    @Test
    public void distanceAddsMovesFromTheAnchor() {
        start(true);
        fix(51.5, 0, 5, 5, 0);
        frame();
        assertEquals(0, view.totalDistance, 0);
        fix(51.501, 0, 5, 5, 0);
        frame();
        // The total should equal the distance from the recorded anchor to the new point, about
        // 0.111 km for 0.001 degrees of latitude.
        assertEquals(view.distanceKm(51.5, 0, 51.501, 0), view.totalDistance, 1e-12);
    }

    @Test
    public void distanceRules() {
        start(true);
        // A degree along a meridian is R * pi / 180 km.
        assertEquals(6371 * Math.PI / 180, view.distanceKm(0, 10, 1, 10), 1e-6);
        assertEquals(0, view.distanceKm(40, 20, 40, 20), 0);

        fix(51.5, 0, 5, 5, 0);
        frame();
        // 0.00005 degrees is about 5.6 m; this move and the zero-speed fix below are both expected
        // to leave the total at 0 and the anchor at 51.5.
        fix(51.50005, 0, 5, 5, 0); // about 6 m
        frame();
        fix(51.501, 0, 0, 5, 0); // standing still
        frame();
        assertEquals(0, view.totalDistance, 0);
        assertEquals(51.5, view.lastRecLat, 0);

        // 998.95 plus about 0.111 km from the anchor at 51.5 would give about 999.06; the test
        // expects the total back at 0 instead.
        view.totalDistance = 998.95;
        fix(51.501, 0, 5, 5, 0);
        frame();
        assertEquals(0, view.totalDistance, 0);
    }

    @Test
    public void colourBands() {
        start(true);
        double[][] speedBands = {{5, 255, 0, 0}, {20, 127, 127, 0}, {30, 0, 255, 0}, {50, 0, 127, 127}, {70, 0, 0, 255}};
        for (double[] band : speedBands) {
            // Each row holds a speed and the r, g, b expected on both the digit paint and the
            // speed line paint.
            view.SpeedColour(band[0]);
            assertEquals(Color.rgb((int) band[1], (int) band[2], (int) band[3]), view.textPaint2.getColor());
            assertEquals(view.textPaint2.getColor(), view.linePaintSpeed.getColor());
        }
        view.AccelColour(-2.9);
        assertEquals(GREEN, view.linePaint2.getColor());
        // At exactly -3 the expected change is orange on TrianglePaint, where -2.9 gave green on
        // linePaint2.
        view.AccelColour(-3);
        assertEquals(Color.rgb(255, 127, 0), view.TrianglePaint.getColor());
        view.AccelColour(6);
        assertEquals(RED, view.linePaint2.getColor());

        tap(200, 60);
        fix(51.5, 0, 0, 10, 0);
        // Both fixes are stationary, so only the accuracy text changes between the two frames.
        assertEquals(GREEN, (int) frame().texts.get("10"));
        fix(51.5, 0, 0, 51, 0);
        assertEquals(RED, (int) frame().texts.get("51"));
    }

    @Test
    public void trafficLightHoldsTheLargestChangeAndDecays() {
        start(true);
        tap(200, 60);
        fix(51.5, 0, 4, 5, 0);
        frame();
        fix(51.5, 0, 2, 5, 0); // a smaller change leaves the hold
        frame();
        // 4 m/s then 2 m/s is a change of +9 then about -4.5 mph; the smaller change should not
        // replace the held 9.
        assertEquals(9, view.speedChangeHold, 1e-9);

        // Setting the hold and TlightTime directly starts the decay without driving many fixes.
        view.speedChangeHold = 4;
        view.TlightTime = 1;
        // With the hold at 4 the light circle at 205,190 is expected orange, and after one more
        // frame the one at 205,245 is expected green.
        assertEquals(Color.rgb(255, 127, 0), (int) frame().circles.get("205,190"));
        frame();
        assertEquals(GREEN, (int) frame().circles.get("205,245"));
    }

    @Test
    public void speedGraphRescalesAsSpeedGrowsAndFromItsPeakOnWrap() {
        start(true);
        fix(51.5, 0, 20, 5, 0); // 45 mph
        frame();
        // 20 m/s is about 44.7 mph; the first frame gives scale 2 and the next one 3.
        assertEquals(2, view.SpeedGraphScale);
        Frame frame = frame();
        assertEquals(3, view.SpeedGraphScale);
        // Lines whose two y keys match are horizontal, so y 171 and y 138 are gridlines at scale
        // 3.
        assertTrue(frame.lines.containsKey("5,171,171"));
        assertTrue(frame.lines.containsKey("5,138,138"));

        // Clearing the history and planting a peak of 65 at index 100 makes that peak the one the
        // rescale after the wrap should use.
        Arrays.fill(view.SpeedGraphPoints, 0);
        view.SpeedGraphPoints[100] = 65;
        view.CurrentGraphPoint = 227;
        fix(51.5, 0, 0, 5, 0);
        frame();
        // From point 227 the next sample wraps the point to 1, and the test expects the scale to
        // become 4.
        assertEquals(1, view.CurrentGraphPoint);
        assertEquals(4, view.SpeedGraphScale);
    }
}
