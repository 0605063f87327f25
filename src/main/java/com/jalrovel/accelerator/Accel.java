/*
 * Shows live GPS speed, distance travelled and rolling speed and speed-change graphs on a
 * full-screen custom view, with a second page for accuracy, bearing, a traffic-light indicator for
 * speed change, and coordinates. onCreate builds the view, asks for fine location permission and
 * creates a screen-bright wake lock. onResume acquires the lock and starts location updates;
 * onPause stops them and then releases the lock. onDraw reads the latest values through the
 * GPSInfo getters, samples them into circular graph buffers at most every 200 ms, and draws the
 * chosen page. It calls invalidate at its end, so it redraws continuously. Taps on the top row of
 * boxes switch speed units, distance units or page.
 */
package com.jalrovel.accelerator;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity owns the wake lock and the permission flow; all measuring and drawing happens in
 * the inner AccelView, which reaches the window manager, assets and system services through this
 * activity.
 */
public class Accel extends Activity {
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;

    private AccelView mAccelView;

    /**
     * Request code that ties requestPermissions calls to the matching case in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 128;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view is created and set before the permission check, so the screen exists while any
        // permission dialog is shown.
        mAccelView = new AccelView(this);
        setContentView(mAccelView);

        checkpermissions();

        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is only created here; acquiring and releasing it is left to the
        // onResume/onPause pair. The class name is used as its tag.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
    }

    @Override
    protected void onResume() {
        super.onResume();

        mWakeLock.acquire();	// keeps screen from blanking

        // startAccel needs the view's display and assets, which exist once onCreate has run, and
        // it registers for location only if permission is already granted.
        mAccelView.startAccel();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Location updates stop before the lock is released, so each acquire in onResume is
        // matched by exactly one release here.
        mAccelView.stopAccel();

        mWakeLock.release();	// restores sleep management
    }

    /**
     * Holds all measurement state and draws it. Layout coordinates are written for a 240 px wide
     * screen and pass through Scaled. The graph buffers are circular and are filled from onDraw
     * itself rather than from a timer.
     */
    class AccelView extends View {

        /**
         * Used only by startAccel to read the screen width that sets screenScale.
         */
        Display display = getWindowManager().getDefaultDisplay();

        Paint textPaint1 = new Paint();
        Paint textPaint2 = new Paint();
        Paint textPaint3 = new Paint();
        Paint linePaint1 = new Paint();
        Paint linePaint2 = new Paint();
        Paint linePaint3 = new Paint();
        Paint linePaintSpeed = new Paint();
        Paint TrianglePaint = new Paint();

        /**
         * Location listener registered in startAccel and removed in stopAccel; onDraw polls its
         * getters for latitude, longitude, speed, accuracy, bearing and change state.
         */
        GPSInfo mGPSInfo = new GPSInfo();

        String sSpeed;
        String sDist;
        String sAccel;
        double lastRecLat = 0;
        double lastRecLon = 0;
        double totalDistance = 0;
        double lastDistAdded = 0;
        String DistUnits = "miles";
        String SpeedUnits = "mph";
        /**
         * Current page, 1 or 2, cycled by the page box in CheckActionUP; onDraw draws nothing for
         * any other value.
         */
        int PageNo = 1;

        double newLat, newLon;
        long newTime;
        double mph;

        /**
         * Seven decimal places for latitude and longitude on page 2; df1 and df0 give one and zero
         * decimals for speed and distance.
         */
        DecimalFormat df7 = new DecimalFormat("#,###,###,##0.0000000");
        DecimalFormat df1 = new DecimalFormat("#,###,###,##0.0");
        DecimalFormat df0 = new DecimalFormat("#,###,###,##0");

        /**
         * time1 holds the current time and time2 a copy of CurrentSecond, the earliest time at
         * which the next graph sample may be taken.
         */
        long time1,time3,time2=0;
        long CurrentSecond=0;

        /**
         * Next slot to write in both graph buffers. It runs from 1 to iScreenWidth-1 and then
         * wraps back to 1, so slot 0 is never used.
         */
        int CurrentGraphPoint=1;
        /**
         * Only slots 1 to 227 are read or written, although the arrays hold 2000 entries.
         */
        double[] SpeedGraphPoints = new double[2000];

        double[] DeltaSpeedGraphPoints = new double[2000];

        /**
         * One more than the number of graph columns: slots 1 to 227 give 227 one-pixel bars.
         */
        int iScreenWidth=228;
        int iDir;
        double mphlast=0;
        double Accu;
        double newDist=0;
        double dAccel=0, v1=0, v2=0, t1=0, t2=0;
        double DisplayDist;

        //-- graph max scale = SpeedGraphScale*20 eg 3 = 60, 7 = 140, 10 = 200
        int SpeedGraphScale=1;
        /**
         * Pixels per speed unit. The graph top is SpeedGraphScale*20 and is always drawn 100 px
         * high; scale 1 gives 5 px per mph.
         */
        float SpeedGraphScaleMultiplier = 100f/(SpeedGraphScale*20f);

        double speedChangeLast=0.0;
        /**
         * Largest recent absolute speed change. It rises at once on a bigger change and then
         * decays through TlightTime, and it picks the traffic-light colour on page 2.
         */
        double speedChangeHold;
        double newSpeedChange=0;
        /**
         * Countdown for the hold. It drops by 2 per graph sample, and when it reaches zero the
         * hold drops by one.
         */
        int TlightTime=0;
        /**
         * Value from GetchangeLoc, drawn as a red (0), green (1) or black (2) dot beside the GPS
         * label.
         */
        int gpsChange=0;

        float screenScale;
        int screenX, screenY, startX, startY;

        float x1, y1, x2, y2, x3, y3;

        int start=1, end=5;
        /**
         * Extra vertical offset added to every y coordinate before scaling, so the whole layout
         * moves down together.
         */
        int iAddForBar=0;

        public AccelView(Context context)
        {
            super(context);
        }


        /**
         * Reads the screen width, loads the digital font from assets, registers for GPS fixes and
         * sets up all paints. It runs on every resume, so paints and graph contents are rebuilt
         * each time.
         */
        public void startAccel() {
            Point screenPoint = new Point();
            display.getSize(screenPoint);
            screenX = screenPoint.x;
            iScreenWidth=228;
            // Scale factor from the 240 px design width; a 1080 px wide screen gives 4.5, so
            // Scaled(50) is 225.
            screenScale = screenX / 240.0f;

            Typeface mTypeFace = Typeface.createFromAsset(getAssets(), "digifaceregular.ttf");

            //Setup GPS details
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Without either location permission, no updates are requested and the paints keep
            // their default settings.
            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            {
                // Minimum time and distance of zero ask for every GPS fix the provider produces.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mGPSInfo);

                //Setup paints
                textPaint1.setARGB(255, 255, 255, 255);
                // Text sizes and stroke widths go through Scaled, so screenScale must be set
                // first, as it is above; before that it is 0 and Scaled returns 0.
                textPaint1.setTextSize(Scaled(18));
                textPaint1.setTextAlign(Paint.Align.CENTER);

                textPaint2.setARGB(255, 0, 255, 255);
                textPaint2.setTypeface(mTypeFace);
                textPaint2.setTextSize(Scaled(50));
                textPaint2.setTextAlign(Paint.Align.RIGHT);

                textPaint3.setARGB(255, 255, 0, 0);
                textPaint3.setTextSize(Scaled(18));
                textPaint3.setTextAlign(Paint.Align.LEFT);

                linePaint1.setARGB(255, 255, 255, 0);
                linePaint1.setStrokeWidth(Scaled(2));
                linePaint1.setStyle(Paint.Style.STROKE);

                linePaint2.setARGB(255, 255, 125, 0);
                linePaint2.setStrokeWidth(Scaled(2));

                linePaintSpeed.setStrokeWidth(Scaled(2));

                linePaint3.setARGB(255, 255, 0, 0);
                linePaint3.setStyle(Paint.Style.FILL);

                TrianglePaint.setStyle(Paint.Style.FILL_AND_STROKE);

                //zero off graph
                for (int i=1;i<2000;i++)
                {
                    // Clears the graph slots the drawing code reads; CurrentGraphPoint is left
                    // where it was.
                    DeltaSpeedGraphPoints[i]=0;
                    SpeedGraphPoints[i]=0;
                }

                //API 35 fix = extra 30 to leave title bar clear
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {iAddForBar=30;}
            }
        }


        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // Only the release of a touch is acted on; the coordinates are truncated to whole
            // pixels for the box tests.
            int eventAction = event.getAction();
            int X = (int) event.getX();
            int Y = (int) event.getY();

            if (eventAction == MotionEvent.ACTION_UP) {
                CheckActionUP(X, Y);
                invalidate();
            }
            // Returning true for every event, including ACTION_DOWN, keeps this view receiving the
            // rest of the gesture, so ACTION_UP arrives.
            return true;
        }

        /**
         * Hit-tests the three 60 px high boxes along the top row, using the same scaled rectangles
         * onDraw uses for the speed, distance and page boxes. The caller invalidates afterwards so
         * the new state shows at once.
         */
        public void CheckActionUP(int X, int Y)
        {
            // Bounds are exclusive, so a tap exactly on a box border does nothing.
            if ((X > Scaled(5)) && (X < Scaled(82)) && (Y > Scaled(5 + iAddForBar)) && (Y < Scaled(65 + iAddForBar)))
            {
                if (SpeedUnits == "mph"){SpeedUnits="kph";} else SpeedUnits="mph";
            }

            if ((X > Scaled(90)) && (X < Scaled(167)) && (Y > Scaled(5 + iAddForBar)) && (Y < Scaled(65 + iAddForBar)))
            {
                if (DistUnits == "miles"){DistUnits="km";} else DistUnits="miles";
            }

            if ((X > Scaled(175)) && (X < Scaled(235)) && (Y > Scaled(5 + iAddForBar)) && (Y < Scaled(65 + iAddForBar)))
            {
                // Pages cycle 1, 2, 1; any value above 2 falls back to 1.
                PageNo+=1;
                if (PageNo>2) PageNo=1;
            }

        }


        /**
         * Sets the speed text paint and the speed bar paint to one colour chosen from mph. It is
         * solid red below 10, fades from red to green between 10 and 30, and fades from green to
         * blue between 30 and 70. At 70 and above it is solid blue.
         */
        void SpeedColour(double mSpeed) {
            double r = 255, g = 0, b = 0;

            if (mSpeed < 10) {
                r = 255;
                g = 0;
                b = 0;
            }
            if ((mSpeed >= 10) && (mSpeed < 30)) {
                // Linear fade over 20 mph; 20 mph gives r = 255*10/20 = 127 and g = 127.
                r = 255 * ((20 - (mSpeed - 10)) / 20);
                g = 255 * ((mSpeed - 10) / 20);
                b = 0;
            }

            if (mSpeed == 30) {
                r = 0;
                g = 255;
                b = 0;
            }

            if ((mSpeed > 30) && (mSpeed < 70)) {
                r = 0;
                // Linear fade over 40 mph; 50 mph gives g = 255*20/40 = 127 and b = 127.
                g = 255 * ((40 - (mSpeed - 30)) / 40);
                b = 255 * ((mSpeed - 30) / 40);
            }

            if (mSpeed >= 70) {
                r = 0;
                g = 0;
                b = 255;
            }

            // textPaint2 is shared with the distance and other numbers, so callers set it again
            // before drawing them.
            textPaint2.setARGB(255, (int) r, (int) g, (int) b);
            linePaintSpeed.setARGB(255, (int) r, (int) g, (int) b);
        }

        /**
         * Picks green below 3, orange below 6 and red otherwise, by magnitude, so a drop of 7 is
         * red just like a rise of 7. These are the same thresholds the traffic lights use.
         */
        void AccelColour(double dAccel) {
            double r = 255, g = 0, b = 0;
            dAccel=Math.abs(dAccel);

            if (dAccel < 3) {
                r = 0;
                g = 255;
                b = 0;
            } else {
                if (dAccel < 6) {
                    r = 255;
                    g = 127;
                    b = 0;
                }
                else
                {
                    r = 255;
                    g = 0;
                    b = 0;
                }
            }

            // Bars and their triangles share this colour; onDraw resets linePaint2 to orange after
            // the acceleration graph.
            linePaint2.setARGB(255, (int) r, (int) g, (int) b);
            TrianglePaint.setARGB(255, (int) r, (int) g, (int) b);
        }

        /**
         * Great-circle distance in km by the haversine formula, with 57.2957795 degrees per radian
         * and an earth radius of 6371 km.
         */
        public double distanceKm(double lat1, double lon1, double lat2, double lon2) {
            double R = 6371; // km
            // Half the latitude and longitude differences in radians, as the haversine terms need.
            double dLat = ((lat2 - lat1) / 57.2957795) / 2;
            double dLon = ((lon2 - lon1) / 57.2957795) / 2;
            double a = Math.sin(dLat) * Math.sin(dLat) +
                    Math.sin(dLon) * Math.sin(dLon) * Math.cos(lat1 / 57.2957795) * Math.cos(lat2 / 57.2957795);
            // The caller counts only moves above 0.01 here, that is 10 m.
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            double d = R * c;

            // Rounding can push a past 1 and give NaN; zero then means no distance is added.
            if (Double.isNaN(d)) {
                d = 0;
            }
            return d;
        }

        /**
         * Each call polls GPS, may take a graph sample, and draws the selected page. It ends with
         * invalidate, so it runs again on the next frame; samples are therefore tied to frame
         * timing and the 200 ms gate below.
         */
        @Override
        protected void onDraw(Canvas canvas)
        {
            newLat= mGPSInfo.GetGPSLat();
            newLon= mGPSInfo.GetGPSLon();
            newTime = System.currentTimeMillis();
            // Scales the reported speed by 3.6 and then divides by 1.6; the *100 and /100 cancel.
            // A reading of 10 gives 22.5.
            mph = mGPSInfo.GetSpeed()*100/1.6*3.6/100;

            //Auto Rescale Speedometer graph
            if (mph>(SpeedGraphScale*20))
            {
                // The scale grows by one step per frame while speed is above the top, so 65 mph
                // takes frames from scale 1 up to 4 (top 80).
                SpeedGraphScale+=1;
                SpeedGraphScaleMultiplier=100f/(SpeedGraphScale*20f);
            }

            //***** Calculate Distance travelled
            Accu = mGPSInfo.GetAccuracy();
            // Measures from the last recorded point, not from the previous frame, so slow drift
            // accumulates until it exceeds 10 m.
            newDist = distanceKm(lastRecLat, lastRecLon, newLat, newLon);
            if ((newDist > 0.01) && (mph>0))
            {
                // The first accepted fix only seeds the reference point, because starting from 0,0
                // would add the distance from the origin.
                if (lastRecLat != 0)
                {
                    totalDistance = totalDistance + newDist;
                    lastDistAdded = newDist;
                }

                // The reference point moves only when a move is counted, which keeps distances
                // below 10 m from being lost across frames.
                lastRecLat = newLat;
                lastRecLon = newLon;
            }

            //Reset if overflow
            if (totalDistance > 999) totalDistance = 0;

            //Record the current bearing
            iDir=(int) mGPSInfo.GetBearing();

            //Update graph data every 200 mS
            time1=newTime;
            time2=CurrentSecond;
            // CurrentSecond is set 100 ms ahead below and this test adds another 100, so samples
            // are at least 200 ms apart.
            if (time1>time2+100)
            {
                // The GPS dot colour is refreshed only at sample time, not on every frame.
                gpsChange=mGPSInfo.GetchangeLoc();

                //Let the traffic light hold decay
                if ((speedChangeHold>0) & (TlightTime>0))
                {
                    // Decay example: a hold of 5 with TlightTime 5 ticks 5, 3, 1, -1, then the
                    // hold becomes 4 with TlightTime 4, so larger holds last longer per step.
                    TlightTime-=2;
                    if (TlightTime<=0)
                    {
                        speedChangeHold-=1;
                        TlightTime=(int)speedChangeHold;
                    }
                }

                time3=time1-time2;
                // After this, the speed goes into slot CurrentGraphPoint and its change is taken
                // against the previous slot; slot 1 compares with slot iScreenWidth-1 (227), the
                // last slot of the pass before.
                CurrentSecond=time1+100;

                //Add current speed to graph data
                SpeedGraphPoints[CurrentGraphPoint]=mph;

                //Add acceleration to acceleration graph data
                if (CurrentGraphPoint!=1) newSpeedChange=SpeedGraphPoints[CurrentGraphPoint]-SpeedGraphPoints[CurrentGraphPoint-1];
                    else newSpeedChange=SpeedGraphPoints[CurrentGraphPoint]-SpeedGraphPoints[iScreenWidth-1];

                //Capture new acceleration
                if (newSpeedChange!=speedChangeLast)
                {
                    speedChangeLast=newSpeedChange;
                    // The hold only ever jumps upward here; it falls only through the decay above.
                    if (Math.abs(newSpeedChange)>speedChangeHold)
                    {
                        speedChangeHold=Math.abs(speedChangeLast);
                        TlightTime=(int)speedChangeHold;
                    }
                }

                //Limit dSpeed display
                if (speedChangeLast>6) {speedChangeLast=6;}
                // Clamping to ±6 keeps bars inside the 100 px acceleration box at 10 px per unit.
                // speedChangeLast keeps the clamped value for the next comparison.
                if (speedChangeLast<-6) {speedChangeLast=-6;}

                // The clamped change is stored in the same slot index as the speed sample, so both
                // graphs stay aligned.
                DeltaSpeedGraphPoints[CurrentGraphPoint]=speedChangeLast;
                CurrentGraphPoint+=1;

                // After slot 227 is written, the buffer wraps and the speed scale is fitted to the
                // pass just completed.
                if (CurrentGraphPoint>iScreenWidth-1)
                {
                    CurrentGraphPoint=1;

                    //Auto Rescale Speedometer graph
                    int iMaxSpeed=0;
                    for (int i=1;i<iScreenWidth;i++)
                    {
                        // Speeds are truncated to whole numbers, so 59.9 counts as 59.
                        if (SpeedGraphPoints[i]>iMaxSpeed) iMaxSpeed=(int)SpeedGraphPoints[i];
                    }

                    //Rescale graph
                    SpeedGraphScale=(iMaxSpeed/20)+1;
                    // Fits the top to the highest sample: a 45 mph peak gives scale 45/20+1 = 3
                    // and a top of 60, which can shrink the scale as well as grow it.
                    SpeedGraphScaleMultiplier=100f/(SpeedGraphScale*20f);

                    //Auto Rescale DeltaSpeed graph
                    iMaxSpeed=0;
                    for (int i=1;i<iScreenWidth;i++)
                    {
                        if (Math.abs(DeltaSpeedGraphPoints[i])>Math.abs(iMaxSpeed)) iMaxSpeed=(int)DeltaSpeedGraphPoints[i];
                    }
                }
            }

            //Page Checkup
            if (PageNo==1)
            {
                //Draw Page No to Screen .........................................
                startX=Scaled(175); startY=Scaled(5+iAddForBar);
                // Page box at top right, shared in layout with page 2 and with the page hit test.
                canvas.drawRect(startX,startY, startX+Scaled(60), startY+Scaled(60), linePaint1);
                canvas.drawText("Page", startX+Scaled(30), startY+Scaled(15), textPaint1);
                canvas.drawText(PageNo+"/2", startX+Scaled(30), startY+Scaled(37), textPaint1);

                //draw text and gps circle
                textPaint1.setTextSize(Scaled(12));
                canvas.drawText("GPS", startX+Scaled(25), startY+Scaled(55), textPaint1);
                textPaint1.setTextSize(Scaled(18));
                // Any other value leaves the dot with the last colour set on linePaint3.
                switch (gpsChange)
                {
                    case 0 : linePaint3.setARGB(255, 255, 0, 0); break;
                    case 1 : linePaint3.setARGB(255, 0, 255, 0); break;
                    case 2 : linePaint3.setARGB(255, 0, 0, 0); break;
                }
                canvas.drawCircle(startX+Scaled(45), startY+Scaled(51),Scaled(5),linePaint3);

                canvas.drawLine(startX, startY+Scaled(42), startX+Scaled(60), startY+Scaled(42),linePaint1);

                //Draw Speed Box to Screen .........................................
                sSpeed = df0.format(mph);
                startX=Scaled(5); startY=Scaled(5+iAddForBar);
                canvas.drawRect(startX,startY, startX+Scaled(77), startY+Scaled(60), linePaint1);
                // Sets textPaint2 and the bar colour for the current speed before the speed number
                // is drawn with it.
                SpeedColour(mph);

                if (SpeedUnits=="kph")
                {
                    //draw kph to screen ......
                    double kph=mph*1.609344;
                    // Below 10 one decimal is shown; 9.46 shows 9.5 while 12.3 shows 12.
                    if (kph<10)
                        sSpeed = df1.format(kph);//0.0
                    else
                        sSpeed = df0.format(kph);
                    canvas.drawText("kph", startX+Scaled(40), startY+Scaled(15), textPaint1);
                }
                else
                {
                    //draw mph to screen ......
                    if (mph<10)
                        sSpeed = df1.format(mph);//0.0
                    else
                        sSpeed = df0.format(mph);
                    canvas.drawText("mph", startX+Scaled(40), startY+Scaled(15), textPaint1);
                }
                canvas.drawText(sSpeed, startX+Scaled(76), startY+Scaled(57), textPaint2);
                textPaint1.setTextAlign(Paint.Align.CENTER);

                //Draw Total Dist to Screen .........................................
                startX=Scaled(90); startY=Scaled(5+iAddForBar);
                canvas.drawRect(startX,startY, startX+Scaled(77), startY+Scaled(60), linePaint1);
                if (DistUnits=="miles")
                {
                    //draw miles to screen ......
                    canvas.drawText("Miles", startX+Scaled(39), startY+Scaled(15), textPaint1);
                    // totalDistance is kept in km and converted only for display.
                    DisplayDist=(totalDistance*0.621371192);
                }
                else
                {
                    //draw kms to screen ......
                    canvas.drawText("Kms", startX+Scaled(39), startY+Scaled(15), textPaint1);
                    DisplayDist=totalDistance;
                }

                //Display total distance
                if (totalDistance<20)
                    sDist = df1.format(DisplayDist);//0.0
                else
                    sDist = df0.format(DisplayDist);

                // Distance is always drawn in red, overriding the speed colour set by SpeedColour.
                textPaint2.setARGB(255,255,0,0);
                canvas.drawText(sDist, startX+Scaled(76), startY+Scaled(57), textPaint2);

                //Draw Speed Graph
                startX=Scaled(5); startY=Scaled(73+iAddForBar);

                //-- draw graph horizontal scale lines
                if (SpeedGraphScale>1)
                {
                    // Scale lines are drawn thinner and darker, and the paint is put back to width
                    // 2 and orange afterwards.
                    linePaint2.setARGB(255, 200,100,0);
                    linePaint2.setStrokeWidth(Scaled(1));
                    for (int s=1;s<SpeedGraphScale;s++)
                    {
                        // One line for each 20 mph step below the top. Integer division gives
                        // y=174-(s*100/scale), e.g. 141 and 108 for scale 3, plus iAddForBar.
                        canvas.drawLine(Scaled(5), Scaled(174+iAddForBar-((s*100)/SpeedGraphScale)),Scaled(iScreenWidth+5), Scaled(174+iAddForBar-((s*100)/SpeedGraphScale)),linePaint2);
                    }
                    linePaint2.setARGB(255, 255, 125, 0);
                    linePaint2.setStrokeWidth(Scaled(2));
                }

                // Newer samples, slots 1 to CurrentGraphPoint-1, go on the right; slot
                // CurrentGraphPoint-1 lands at x = iScreenWidth+4 = 232.
                for (int i=1;i<CurrentGraphPoint;i++)
                {
                    SpeedColour(SpeedGraphPoints[i]);
                    // The baseline is 174+iAddForBar and the bar height is speed*multiplier, so the top of
                    // the scale is always 100 px up. Example: scale 3 (top 60) and 45 mph give
                    // 174-75 = 99.
                    canvas.drawLine(Scaled(iScreenWidth+5-CurrentGraphPoint+i),Scaled(174+iAddForBar),Scaled(iScreenWidth+5-CurrentGraphPoint+i),Scaled((int)(174+iAddForBar-(SpeedGraphPoints[i]*SpeedGraphScaleMultiplier))),linePaintSpeed);
                }

                // Older samples from the previous pass, slots CurrentGraphPoint to 227, start at
                // the left edge: slot CurrentGraphPoint lands at x = 5.
                for (int i=CurrentGraphPoint;i<iScreenWidth;i++)
                {
                    SpeedColour(SpeedGraphPoints[i]);
                    canvas.drawLine(Scaled(i+5-CurrentGraphPoint),Scaled(174+iAddForBar),Scaled(i+5-CurrentGraphPoint),Scaled((int)(174+iAddForBar-(SpeedGraphPoints[i]*SpeedGraphScaleMultiplier))),linePaintSpeed);
                }

                //-- draw graph scale
                if (SpeedUnits=="kph")
                    canvas.drawText("Speed ["+ df1.format((SpeedGraphScale*20)*1.609344) +"]", startX+Scaled(5), startY+Scaled(16), textPaint3);

                else
                    canvas.drawText("Speed ["+ (SpeedGraphScale*20) +"]", startX+Scaled(5), startY+Scaled(16), textPaint3);

                // The frame is drawn after the bars so its border stays on top of them.
                canvas.drawRect(startX, startY, startX+Scaled(230), startY+Scaled(100), linePaint1);


                //Draw Delta/Acceleration Graph
                startX=Scaled(5); startY=Scaled(181+iAddForBar);

                // Same oldest-first layout as the speed graph, left part first.
                for (int i=CurrentGraphPoint;i<iScreenWidth;i++)
                {
                    dAccel=DeltaSpeedGraphPoints[i];
                    AccelColour(dAccel);
                    // The baseline is 234/235 (+iAddForBar) and each unit of change is 10 px. The +/-6 clamp
                    // therefore limits bars to 60 px.
                    canvas.drawLine(Scaled(i+5-CurrentGraphPoint),Scaled(234+iAddForBar),Scaled(i+5-CurrentGraphPoint),Scaled((int)(float)(235+iAddForBar-(dAccel*10))),linePaint2);

                    //Draw Triangle to rub out
                    x1=Scaled(i+5-CurrentGraphPoint -3); y1=Scaled(234+iAddForBar);
                    x2=Scaled(i+5-CurrentGraphPoint);    y2=Scaled((int)(float)(235+iAddForBar-(dAccel*10)));
                    x3=Scaled(i+5-CurrentGraphPoint +3); y3=Scaled(234+iAddForBar);

                    //Create the path for the triangle
                    Path path = new Path();
                    // Small filled triangle, 6 px wide at the baseline with its tip at the bar
                    // end, drawn in the bar colour over each bar.
                    path.setFillType(Path.FillType.EVEN_ODD);
                    path.moveTo(x1, y1);
                    path.lineTo(x2, y2);
                    path.lineTo(x3, y3);
                    path.lineTo(x1, y1);
                    path.close();

                    //Draw the path to the canvas
                    canvas.drawPath(path, TrianglePaint);
                }

                // Newer samples on the right, as in the speed graph.
                for (int i=1;i<CurrentGraphPoint;i++)
                {
                    dAccel=DeltaSpeedGraphPoints[i];
                    AccelColour(dAccel);
                    canvas.drawLine(Scaled(iScreenWidth+5-CurrentGraphPoint+i),Scaled(234+iAddForBar),Scaled(iScreenWidth+5-CurrentGraphPoint+i),Scaled((int)(float)(235+iAddForBar-(dAccel*10))),linePaint2);

                    //Draw Triangle to rub out
                    x1=Scaled(iScreenWidth+5-CurrentGraphPoint+i -3); y1=Scaled(234+iAddForBar);
                    x2=Scaled(iScreenWidth+5-CurrentGraphPoint+i);    y2=Scaled((int)(float)(235+iAddForBar-(dAccel*10)));
                    x3=Scaled(iScreenWidth+5-CurrentGraphPoint+i +3); y3=Scaled(234+iAddForBar);

                    //Create the path for the triangle
                    Path path = new Path();
                    path.setFillType(Path.FillType.EVEN_ODD);
                    path.moveTo(x1, y1);
                    path.lineTo(x2, y2);
                    path.lineTo(x3, y3);
                    path.lineTo(x1, y1);
                    path.close();

                    //Draw the path to the canvas
                    canvas.drawPath(path, TrianglePaint);
                }

                // Restores the default orange after AccelColour changed it per bar.
                linePaint2.setARGB(255, 255, 125, 0);
                canvas.drawText("Acceleration", startX+Scaled(5), startY+Scaled(16), textPaint3);

                // Thin zero line across the acceleration graph at the baseline, then back to the
                // width of 2 the bars use.
                linePaint2.setStrokeWidth(Scaled(1));
                canvas.drawLine(Scaled(5), Scaled(234+iAddForBar),Scaled(iScreenWidth+5), Scaled(234+iAddForBar),linePaint2);
                linePaint2.setStrokeWidth(Scaled(2));

                canvas.drawRect(startX, startY, startX+Scaled(230), startY+Scaled(100), linePaint1);
            }
            ///PAGE2 ==========================================================================================================
            else
            if (PageNo==2)
            {
                //Draw Page No to Screen .........................................
                startX=Scaled(175); startY=Scaled(5+iAddForBar);
                // Page 2 repeats the page box, GPS dot, speed box and distance box of page 1 at
                // the same positions, so taps act the same on both pages.
                canvas.drawRect(startX,startY, startX+Scaled(60), startY+Scaled(60), linePaint1);
                canvas.drawText("Page", startX+Scaled(30), startY+Scaled(15), textPaint1);
                canvas.drawText(PageNo+"/2", startX+Scaled(30), startY+Scaled(37), textPaint1);

                //draw text and gps circle
                textPaint1.setTextSize(Scaled(12));
                canvas.drawText("GPS", startX+Scaled(25), startY+Scaled(55), textPaint1);
                textPaint1.setTextSize(Scaled(18));
                switch (gpsChange)
                {
                    case 0 : linePaint3.setARGB(255, 255, 0, 0); break;
                    case 1 : linePaint3.setARGB(255, 0, 255, 0); break;
                    case 2 : linePaint3.setARGB(255, 0, 0, 0); break;
                }
                canvas.drawCircle(startX+Scaled(45), startY+Scaled(51),Scaled(5),linePaint3);

                canvas.drawLine(startX, startY+Scaled(42), startX+Scaled(60), startY+Scaled(42),linePaint1);

                //Draw speed
                startX=Scaled(5); startY=Scaled(5+iAddForBar);
                canvas.drawRect(startX, startY, startX+Scaled(77), startY+Scaled(60), linePaint1);

                // Sets textPaint2 to the speed colour before the speed number is drawn.
                SpeedColour(mph);

                if (SpeedUnits=="kph")
                {
                    //draw kph to screen ......
                    double kph=mph*1.609344;
                    if (kph<10)
                        sSpeed = df1.format(kph);//0.0
                    else
                        sSpeed = df0.format(kph);
                    canvas.drawText("kph", startX+Scaled(40), startY+Scaled(15), textPaint1);
                }
                else
                {
                    //draw mph to screen ......
                    if (mph<10)
                        sSpeed = df1.format(mph);//0.0
                    else
                        sSpeed = df0.format(mph);
                    canvas.drawText("mph", startX+Scaled(40), startY+Scaled(15), textPaint1);
                }
                canvas.drawText(sSpeed, startX+Scaled(76), startY+Scaled(57), textPaint2);

                //Draw Accuracy
                if (Accu<11)
                {textPaint2.setARGB(255,0,255,0);}
                else
                if (Accu<51)
                {textPaint2.setARGB(255,255,128,0);}
                else
                {textPaint2.setARGB(255,255,0,0);}

                // Accuracy is coloured by its value: green below 11, orange below 51, red at 51 or
                // more.
                String sAccuracy = df0.format(Accu);
                startX=Scaled(5); startY=Scaled(145+iAddForBar);
                canvas.drawRect(startX, startY, startX+Scaled(77), startY+Scaled(60), linePaint1);
                canvas.drawText(sAccuracy, startX+Scaled(76), startY+Scaled(57), textPaint2);
                canvas.drawText("Accuracy", startX+Scaled(39), startY+Scaled(15), textPaint1);
                textPaint1.setTextAlign(Paint.Align.CENTER);

                //Draw Total Dist to Screen .........................................
                startX=Scaled(90); startY=Scaled(5+iAddForBar);
                canvas.drawRect(startX,startY, startX+Scaled(77), startY+Scaled(60), linePaint1);
                if (DistUnits=="miles")
                {
                    //draw miles to screen ......
                    canvas.drawText("Miles", startX+Scaled(39), startY+Scaled(15), textPaint1);
                    DisplayDist=(totalDistance*0.621371192);
                }
                else
                {
                    //draw kms to screen ......
                    canvas.drawText("Kms", startX+Scaled(39), startY+Scaled(15), textPaint1);
                    DisplayDist=totalDistance;
                }

                if (totalDistance<20)
                    sDist = df1.format(DisplayDist);//0.0
                else
                    sDist = df0.format(DisplayDist);

                // Distance, bearing and speed change all use this red, since textPaint2 is not
                // changed again on this page.
                textPaint2.setARGB(255,255,0,0);
                canvas.drawText(sDist, startX+Scaled(76), startY+Scaled(57), textPaint2);

                //Draw Bearing as number
                String sBearing = df0.format(mGPSInfo.GetBearing());
                // Bearing box below the distance box, showing the bearing as a whole number.
                startX=Scaled(90); startY=Scaled(75+iAddForBar);
                canvas.drawRect(startX, startY, startX+Scaled(77), startY+Scaled(60), linePaint1);
                canvas.drawText(sBearing, startX+Scaled(76), startY+Scaled(57), textPaint2);
                canvas.drawText("Bearing", startX+Scaled(40), startY+Scaled(15), textPaint1);

                //Draw Bearing as Circle/Pointer
                startX=Scaled(7); startY=Scaled(70+iAddForBar);
                // Compass ring of radius 35 scaled; the pointer below is built around its centre.
                canvas.drawCircle(startX+Scaled(35), startY+Scaled(35),Scaled(35),linePaint1);

                // Pointer tip at radius 35 along iDir; bearing 0 puts it 35 px straight above the
                // centre.
                x1=startX+Scaled(35)-(float)(Scaled(35)*Math.sin(iDir/57.2957795));
                y1=startY+Scaled(35)-(float)(Scaled(35)*Math.cos(iDir/57.2957795));

                // Two base points 5 px from the centre at right angles to the tip, shared by both
                // halves of the needle.
                x2=startX+Scaled(35)-(float)(Scaled(5)*Math.sin((iDir+90)/57.2957795));
                y2=startY+Scaled(35)-(float)(Scaled(5)*Math.cos((iDir+90)/57.2957795));

                x3=startX+Scaled(35)-(float)(Scaled(5)*Math.sin((iDir-90)/57.2957795));
                y3=startY+Scaled(35)-(float)(Scaled(5)*Math.cos((iDir-90)/57.2957795));

                // The red half points along iDir; TrianglePaint is changed here and reset by
                // AccelColour on page 1.
                TrianglePaint.setARGB(255,255,0,0);
                //Draw the path of the triangle
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                path.moveTo(x1, y1);
                path.lineTo(x2, y2);
                path.lineTo(x3, y3);
                path.lineTo(x1, y1);
                path.close();

                //Draw the path to the canvas
                canvas.drawPath(path, TrianglePaint);

                // The grey half mirrors the tip through the centre and reuses the same base
                // points.
                x1=startX+Scaled(35)+(float)(Scaled(35)*Math.sin(iDir/57.2957795));
                y1=startY+Scaled(35)+(float)(Scaled(35)*Math.cos(iDir/57.2957795));
                TrianglePaint.setARGB(255,170,170,170);
                Path path2 = new Path();
                path2.setFillType(Path.FillType.EVEN_ODD);
                path2.moveTo(x1, y1);
                path2.lineTo(x2, y2);
                path2.lineTo(x3, y3);
                path2.lineTo(x1, y1);
                path2.close();

                //Draw the path to the canvas
                canvas.drawPath(path2, TrianglePaint);

                //---------------------------------------
                //Draw Traffic lights
                startX=Scaled(175); startY=Scaled(70+iAddForBar);

                // Only one light is lit, picked by the held change with the same 3 and 6
                // thresholds as AccelColour: green at the bottom, yellow in the middle, red at the
                // top.
                if (Math.abs(speedChangeHold)<3)
                {
                    //GREEN
                    linePaint3.setARGB(255, 0, 255, 0);
                    canvas.drawCircle(startX+Scaled(30), startY+Scaled(145),Scaled(25),linePaint3);
                }
                else
                if (Math.abs(speedChangeHold)<6)
                {
                    //YELLOW
                    linePaint3.setARGB(255, 255, 127, 0);
                    canvas.drawCircle(startX+Scaled(30), startY+Scaled(90),Scaled(25),linePaint3);
                }
                else
                {
                    //RED
                    linePaint3.setARGB(255, 255, 0, 0);
                    canvas.drawCircle(startX+Scaled(30), startY+Scaled(35),Scaled(25),linePaint3);
                }


                // Frame for the light column, drawn after the light.
                canvas.drawRect(startX,startY+Scaled(5), startX+Scaled(60), startY+Scaled(175), linePaint1);

                //Draw dSpeed
                startX=Scaled(90); startY=Scaled(145+iAddForBar);
                canvas.drawRect(startX, startY, startX+Scaled(77), startY+Scaled(60), linePaint1);
                canvas.drawText("D mph", startX+Scaled(39), startY+Scaled(15), textPaint1);
                // Shows the raw change between the last two samples, before the ±6 clamp applied
                // to speedChangeLast.
                canvas.drawText(df1.format(newSpeedChange), startX+Scaled(76), startY+Scaled(57), textPaint2);

                //Draw GPS coords
                canvas.drawText("Lat", Scaled(10), Scaled(224+iAddForBar), textPaint3);
                canvas.drawText("Lon", Scaled(10), Scaled(243+iAddForBar), textPaint3);
                // Coordinates are read at the start of this frame, not at sample time.
                canvas.drawText(df7.format(newLat), Scaled(50), Scaled(225+iAddForBar), textPaint3);
                canvas.drawText(df7.format(newLon), Scaled(50), Scaled(243+iAddForBar), textPaint3);
                // Resets the label paint to white after page 2 drawing.
                textPaint1.setARGB(255, 255, 255, 255);

            }

            //Move to next bit
            invalidate();
        }

        /**
         * Maps a coordinate on the 240 px design screen to real pixels, truncating toward zero; it
         * returns 0 until startAccel sets screenScale.
         */
        public int Scaled(int iPixelValue)
        {
            return (int)(iPixelValue * screenScale);
        }

        /**
         * Unregisters the listener registered in startAccel, so no fixes arrive while paused.
         */
        public void stopAccel() {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mGPSInfo);
        }
    }

    /**
     * Builds the list of location permissions not yet granted and asks for them, first with an
     * explanation dialog if the system says one should be shown. It does nothing when the
     * permission is already granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkpermissions()
    {
        List<String> listPermissionsNeeded = new ArrayList<>();
        List<String> listPermissionsRationale = new ArrayList<>();

        // A false return means a rationale is due, so a readable name is added for the dialog
        // text.
        if (!addPermission(listPermissionsNeeded, Manifest.permission.ACCESS_FINE_LOCATION)){listPermissionsRationale.add("GPS");};

        if (listPermissionsNeeded.size() > 0)
        {
            if (listPermissionsRationale.size() > 0)
            {
                // Joins the rationale names with commas after the first, giving, for example, "You
                // need to grant access to GPS".
                StringBuilder sb = new StringBuilder("You need to grant access to " + listPermissionsRationale.get(0));
                for (int i = 1; i < listPermissionsRationale.size(); i++)
                    sb.append(", ").append(listPermissionsRationale.get(i));

                // Need Rationale
                showMessageOKCancel(sb.toString(),
                        new DialogInterface.OnClickListener()
                        {
                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            // The request is made only when OK is pressed; Cancel closes the
                            // dialog and no request is made.
                            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                            }
                        });
                return;
            }
            // Without a rationale, the system permission prompt is shown directly.
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }

    /**
     * Adds a permission to the list when it is not granted. It returns false only when it is
     * missing and a rationale should be shown, and true in every other case.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    /**
     * Handles only this activity's request code and passes others to the superclass; a denial just
     * shows a toast, and nothing is retried.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // Fine location starts as granted and is overwritten by any returned result, so an
                // empty result array, as when the request is interrupted, shows no toast.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);

                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // Check for ACCESS_FINE_LOCATION
                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // Permission Denied
                    Toast.makeText(this, "Some Permission is Denied", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Simple two-button dialog: OK runs the given listener, and Cancel has no listener, so it just
     * closes.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
}
