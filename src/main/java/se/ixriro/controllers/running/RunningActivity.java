/*
 * Runs the live workout screen for one run. It starts and binds a recording service, shows a start
 * dialog that in GPS modes waits for a position fix, and then shows elapsed or remaining time,
 * distance, pace and goal progress read from the service in updateUi. The "mode" intent extra
 * decides whether GPS is used and whether there is a time or distance goal; these settings reach
 * the service in onServiceConnected when the service is still in state 0. Lock, sprint and
 * route-panel modes swap the visible controls using shared animations. The service state is saved
 * across recreation, and the service is stopped only when the activity is finishing.
 */
package se.ixriro.controllers.running;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.text.NumberFormat;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.UnitSettings;
import se.ixriro.service.PlaybackControl;
import se.ixriro.service.StorageService;
import se.ixriro.views.TransitionDialog;
import se.ixriro.widgets.LockView;
import se.ixriro.widgets.NumberView;
import se.ixriro.widgets.StatisticsBarView;

/**
 * Acts as its own service connection and as the click listener for the pause, lock, info and
 * map-type buttons. Most state is package-visible, so the helper objects built in onCreate can
 * reach it through the activity reference they are given.
 */
public class RunningActivity extends MapActivity implements ServiceConnection, View.OnClickListener {

    /**
     * Ids passed to showDialog and matched in onCreateDialog. They must stay distinct; any other
     * id falls through to the superclass.
     */
    private static final int DIALOG_CONFIRM = 1;
    private static final int DIALOG_PAUSE = 3;
    private static final int DIALOG_GOAL_REACHED = 4;

    int savedMusicState = 0;
    private ViewGroup statsContainer;
    private ViewGroup controlsContainer;
    private LockSlider lockController;
    View routePanel;
    TransitionDialog runningDialog;
    /**
     * False until the run is under way, and cleared again when the goal is reached. It decides
     * which branch updateUi takes, and it is set to true when a saved state of 2 or 3 is restored.
     */
    boolean isRunning = false;
    Handler handler;

    /**
     * Created in onCreate. It is posted 100 ms after each onResume and removed in onPause, so it
     * is not pending while the activity is paused.
     */
    private Runnable updateTask;

    /**
     * Posted 30 s after onCreate. updateUi removes it once a GPS fix is reported, so it runs only
     * if no fix arrives within that time.
     */
    private Runnable timeoutTask;

    boolean musicEnabled = false;

    Uri workoutUri;

    /**
     * Holds the bound service as its PlaybackControl interface. It is null before
     * onServiceConnected and after onServiceDisconnected, which is why most uses check it first.
     */
    PlaybackControl storageService = null;

    /**
     * Parsed from the intent in onCreate. 0 is free, 1 treadmill, 2 time goal and 3 distance goal,
     * matching the switches in onCreate and startRun.
     */
    int mode;

    /**
     * These single Animation instances are shared by several views. Callers reset() them before
     * starting them again so that a reused instance starts from the beginning.
     */
    Animation showAnimation, hideAnimation;

    private Animation panelShowAnimation, panelHideAnimation;

    MusicManager musicController;

    private NumberFormat numberFormat;

    MapView mapView;

    private boolean panelExpanded = false;

    private PhoneStateReceiver phoneStateReceiver;

    /**
     * True for modes 0, 2 and 3. Map, location overlay, route panel and panel animations are
     * created only when it is true, so code that uses them is guarded by this flag or reached only
     * through GPS-only listeners.
     */
    private boolean usesGps = false;

    /**
     * A value of 0 means no distance goal. Otherwise it is the distance goal from the intent, and
     * updateUi divides the distance in km by it to get bar progress.
     */
    private float goalDistance = 0f;

    /**
     * A value of 0 means no time goal. Otherwise the time display counts down from goalMinutes *
     * 60 seconds.
     */
    private int goalMinutes = 0;

    MyLocationOverlay locationOverlay;

    /**
     * Triggers a visual update according to the state of this activity. Should be called at a steady interval.
     */
    final void updateUi() {

        // Before the run starts, only the start dialog held in runningDialog is updated. Its
        // confirm button is enabled either when a GPS fix is reported or, in treadmill mode, at
        // once.
        if(!isRunning){

            if(usesGps){

                boolean posAvailable;
                // hasGpsFix() is the value startRun reports as the GPS fix, so the run can be
                // confirmed only once it is true.
                if(storageService != null) posAvailable = storageService.hasGpsFix();
                else posAvailable = false;

                final TextView msgView = (TextView) runningDialog.findViewById(R.id.gps_info_label);
                if(msgView != null) msgView.setText(posAvailable ? R.string.starting_run : R.string.waiting_for_sat);
                // Enabled state, background and clickability all follow posAvailable, so the
                // button looks and behaves disabled until a fix arrives.
                final TextView confirmBtn = (TextView) runningDialog.findViewById(R.id.dialogButton1);
                if(confirmBtn != null){
                    confirmBtn.setEnabled(posAvailable);
                    confirmBtn.setBackgroundResource(posAvailable ? R.drawable.green_button_small : R.drawable.green_button_small_disabled);
                    confirmBtn.setClickable(posAvailable);
                    // If acquired position, remove timeout task from handler
                    if(posAvailable) handler.removeCallbacks(timeoutTask);
                }

            } else {

                // Treadmill mode needs no fix, so the label is shown and the button is enabled
                // without waiting.
                final TextView confirmBtn = (TextView) runningDialog.findViewById(R.id.dialogButton1);
                final TextView msgView = (TextView) runningDialog.findViewById(R.id.gps_info_label);
                msgView.setVisibility(View.VISIBLE);
                confirmBtn.setEnabled(true);
                confirmBtn.setBackgroundResource(R.drawable.green_button_small);

            }

        } else { // ============= RUNNING =============
            // Statistics are refreshed only while the service is bound and reports the goal as not
            // reached. If the service is null, neither branch runs and the display keeps its last
            // values.
            if (storageService != null && !storageService.isGoalReached()){

                final long elapsedMillis = storageService.getElapsed();

                // Integer division drops the milliseconds, so 65999 ms is shown as 65 s.
                long elapsedSeconds = elapsedMillis / 1000;

                if(usesGps){

                    // Truncates getDistance() / 1000 to two decimals instead of rounding, so 12345
                    // becomes 1234.5, then 1234, then 12.34 and the shown distance never runs
                    // ahead of the value.
                    float distanceKm = (float) (Math.floor(storageService.getDistance() / 10f) / 100.0d);

                    ((TextView) findViewById(R.id.stat_distance_number_2)).setText(numberFormat.format(distanceKm * UnitSettings.getInstance(this).getDistanceFactor()));

                    // Pace is divided by the unit factor to give minutes per displayed unit. For
                    // example, 5.5 with a factor of 1 is 5.5 min, which becomes 330 s and is shown
                    // as "05:30".
                    float minutesPerUnit = storageService.getPace() / UnitSettings.getInstance(this).getDistanceFactor();

                    // A value of 60 or more would need an hour field, so a fixed placeholder is
                    // shown instead.
                    if (minutesPerUnit >= 60f)
                        ((TextView) findViewById(R.id.stat_pace_number_2)).setText("--:--");
                    else
                        ((TextView) findViewById(R.id.stat_pace_number_2))
                                .setText(DateUtils
                                        .formatElapsedTime((long) (minutesPerUnit * 60f)));

                    // With a distance goal, the progress bar replaces the numeric distance. For
                    // example, 2.5 km toward a goal of 5 sets the bar to 0.5. The number and unit
                    // views become INVISIBLE rather than GONE, so the layout keeps their space.
                    if (goalDistance != 0f) {

                        final StatisticsBarView statsBar = (StatisticsBarView) findViewById(R.id.stats_bar);
                        statsBar.setVisibility(View.VISIBLE);
                        statsBar.setValue(distanceKm / goalDistance);
                        statsBar.setLabel(numberFormat.format(distanceKm * UnitSettings.getInstance(this).getDistanceFactor()) + getResources().getString(UnitSettings.getInstance(this).getDistanceUnitResId()));
                        findViewById(R.id.stat_distance_number_2).setVisibility(View.INVISIBLE);
                        findViewById(R.id.stat_distance_unit_2).setVisibility(View.INVISIBLE);

                    }

                }

                // With a time goal, the remaining time is shown and clamped at zero. For example,
                // a 30-minute goal with 600 s elapsed shows 1200 s, "20:00". Without a goal, the
                // elapsed time is shown.
                if (goalMinutes != 0)
                    ((TextView) findViewById(R.id.stat_time_number_2))
                            .setText(DateUtils.formatElapsedTime(Math.max(goalMinutes * 60 - elapsedSeconds, 0)));
                else
                    ((TextView) findViewById(R.id.stat_time_number_2))
                            .setText(DateUtils.formatElapsedTime(elapsedSeconds));
            } else if (storageService != null && storageService.isGoalReached()) {
                // Clearing isRunning sends the next ticks into the not-running branch, so the
                // goal dialog is not requested again on every update.
                showDialog(DIALOG_GOAL_REACHED);
                isRunning = false;
            }
        }


    }

    /**
     * Switches the sprint display on or off.
     */
    final void setSprintMode(boolean enabled){
        // Entering sprint mode fades out the info and lock buttons and makes them unclickable,
        // clears any pending animation on the pause button and the stat list, and fades in the
        // state bar. Leaving it reverses the button and state bar changes.
        if(enabled) {
            hideAnimation.reset();
            findViewById(R.id.info_buttons_container).startAnimation(hideAnimation);
            findViewById(R.id.info_buttons_container).setClickable(false);
            findViewById(R.id.lock_button_container).startAnimation(hideAnimation);
            findViewById(R.id.lock_button_container).setClickable(false);
            findViewById(R.id.pause_button_container).setAnimation(null);
            ((NumberView) findViewById(R.id.stat_time_number_2)).setAlternate(true);
            ((NumberView) findViewById(R.id.stat_time_number_2)).playTransition();
            findViewById(R.id.stat_list_2).setAnimation(null);
            findViewById(R.id.state_bar_container).startAnimation(showAnimation);
            // Records a page view for entering sprint mode. Leaving it records nothing.
            Ixriro.getTracker(this).trackPageView("/running/sprint");
        } else {
            showAnimation.reset();
            findViewById(R.id.info_buttons_container).startAnimation(showAnimation);
            findViewById(R.id.info_buttons_container).setClickable(true);
            findViewById(R.id.lock_button_container).startAnimation(showAnimation);
            findViewById(R.id.lock_button_container).setClickable(true);
            findViewById(R.id.state_bar_container).startAnimation(hideAnimation);
            ((NumberView) findViewById(R.id.stat_time_number_2)).playReverseTransition();
        }
    }

    /**
     * Only reachable in GPS mode: the info button listener is registered only then, and onKeyDown
     * calls it only when panelExpanded is true, which this method sets. In GPS mode the panel
     * animations and routePanel exist.
     */
    private void setPanelVisible(boolean visible){
        if(visible){
            panelExpanded = true;
            routePanel.setVisibility(View.VISIBLE);
            routePanel.setClickable(true);
            panelShowAnimation.reset();
            routePanel.startAnimation(panelShowAnimation);
        } else {
            // Unlike the show path, this path does not change the panel's visibility. It only
            // starts the hide animation and stops the panel from taking clicks.
            panelExpanded = false;
            panelHideAnimation.reset();
            routePanel.startAnimation(panelHideAnimation);
            routePanel.setClickable(false);
        }
    }

    /**
     * Initiates transition into running state.
     */
    final void resumeMusic(){

        // Brings the music controls back in every time. Playback starts only when the
        // "music_enabled" preference read in onCreate was true.
        musicController.animateControls(true);
        musicController.animateCheckbox(true);
        if(musicEnabled) musicController.startPlayback();

    }

    /**
     * Locking hides all three button containers and the music controls and makes the buttons
     * unclickable. It switches the time view to its non-alternate transition and marks the pace
     * and distance views as checked. Those four stat views must implement Checkable, or the casts
     * throw. Unlocking undoes each step and hides the lock slider again.
     */
    final void setLockMode(boolean enabled){
        if(enabled) {
            showAnimation.reset();
            hideAnimation.reset();
            findViewById(R.id.info_buttons_container).startAnimation(hideAnimation);
            findViewById(R.id.info_buttons_container).setClickable(false);
            findViewById(R.id.lock_button_container).startAnimation(hideAnimation);
            findViewById(R.id.lock_button_container).setClickable(false);
            findViewById(R.id.pause_button_container).startAnimation(hideAnimation);
            findViewById(R.id.pause_button_container).setClickable(false);
            musicController.animateControls(false);
            musicController.animateCheckbox(false);
            ((NumberView) findViewById(R.id.stat_time_number_2)).setAlternate(false);
            ((NumberView) findViewById(R.id.stat_time_number_2)).playTransition();
            ((Checkable) findViewById(R.id.stat_pace_number_2)).setChecked(true);
            ((Checkable) findViewById(R.id.stat_pace_unit_2)).setChecked(true);
            ((Checkable) findViewById(R.id.stat_distance_number_2)).setChecked(true);
            ((Checkable) findViewById(R.id.stat_distance_unit_2)).setChecked(true);
            // Clears any running animation on the state bar so that a sprint-mode fade does not
            // continue while locked.
            findViewById(R.id.state_bar_container).setAnimation(null);
            findViewById(R.id.stat_list_2).startAnimation(showAnimation);
            ((StatisticsBarView) findViewById(R.id.stats_bar)).playTransition();
            lockController.setLockVisible(true);
            Ixriro.getTracker(this).trackPageView("/running/lock");
        } else {
            hideAnimation.reset();
            showAnimation.reset();
            findViewById(R.id.info_buttons_container).startAnimation(showAnimation);
            findViewById(R.id.info_buttons_container).setClickable(true);
            findViewById(R.id.lock_button_container).startAnimation(showAnimation);
            findViewById(R.id.lock_button_container).setClickable(true);
            findViewById(R.id.pause_button_container).startAnimation(showAnimation);
            findViewById(R.id.pause_button_container).setClickable(true);
            musicController.animateControls(true);
            musicController.animateCheckbox(true);
            ((NumberView) findViewById(R.id.stat_time_number_2)).playReverseTransition();
            ((Checkable) findViewById(R.id.stat_pace_number_2)).setChecked(false);
            ((Checkable) findViewById(R.id.stat_pace_unit_2)).setChecked(false);
            ((Checkable) findViewById(R.id.stat_distance_number_2)).setChecked(false);
            ((Checkable) findViewById(R.id.stat_distance_unit_2)).setChecked(false);
            findViewById(R.id.stat_list_2).startAnimation(hideAnimation);
            ((StatisticsBarView) findViewById(R.id.stats_bar)).playReverseTransition();
            lockController.setLockVisible(false);
        }
    }

    /**
     * Reports the run settings and starts the run in the storage service.
     */
    final void startRun(){
        // Needs a bound service, since storageService is used without a null check. It records the
        // music setting and the current fix state as custom variables in slots 1 and 2.
        Ixriro.getTracker(this).setCustomVar(1, "Music", musicEnabled ? "on" : "off", 2);
        Ixriro.getTracker(this).setCustomVar(2, "GpsFix", String.valueOf(storageService.hasGpsFix()), 2);
        // Maps the mode to a page name. An unknown mode leaves it empty, so the page view is
        // "/running/".
        String modeName = "";
        switch (mode) {
        case 0:
            modeName = "free";
            break;
        case 1:
            modeName = "treadmill";
            break;
        case 2:
            modeName = "time";
            break;
        case 3:
            modeName = "distance";
            break;
        default:
            break;
        }
        Ixriro.getTracker(this).trackPageView("/running/" + modeName);
        // The workout URI returned by createRun is kept in workoutUri before the run is started.
        workoutUri = storageService.createRun(mode);
        // createRun comes before start, so the service has a run to record into when it starts.
        storageService.start();
        resumeMusic();
    }

    /**
     * Stops the run in the storage service and the music.
     */
    final void stopRun(){
        // The service is stopped only if it is bound, but music playback is stopped in every case.
        if(storageService != null) storageService.stop();
        musicController.stopPlayback();
    }

    @Override
    protected boolean isRouteDisplayed() {
        // Required by MapActivity. No route is drawn by this screen.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Pauses recording before opening the pause dialog, so the run is already paused while the
        // dialog is shown.
        case R.id.pause_button_container:
            storageService.pause();
            showDialog(DIALOG_PAUSE);
            break;
        case R.id.info_buttons_container:
            setPanelVisible(true);
            break;
        case R.id.hybrid_button_container:
            // Hybrid and standard buttons swap visibility each time, so only the button for the
            // other map type is shown.
            mapView.setSatellite(true);
            findViewById(R.id.hybrid_button_container).setVisibility(View.INVISIBLE);
            findViewById(R.id.standard_button_container).setVisibility(View.VISIBLE);
            break;
        case R.id.standard_button_container:
            mapView.setSatellite(false);
            findViewById(R.id.hybrid_button_container).setVisibility(View.VISIBLE);
            findViewById(R.id.standard_button_container).setVisibility(View.INVISIBLE);
            break;
        case R.id.lock_button_container:
            setLockMode(true);
            break;
        }
        // Refreshes the display at once after any handled click instead of waiting for the next
        // update.
        updateUi();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Ixriro", "[RunningActivity] onCreate()");

        setContentView(R.layout.running);
        // Sets a 32-bit window pixel format for the window's drawing.
        getWindow().setFormat(PixelFormat.RGBA_8888);

        statsContainer = (ViewGroup) findViewById(R.id.main_stats);
        controlsContainer = (ViewGroup) findViewById(R.id.buttons_container);

        // Formats with exactly two decimals and at least one integer digit, in the default locale.
        // For example, 0 becomes "0.00" and 12.3 becomes "12.30".
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMinimumIntegerDigits(1);

        ((TextView) findViewById(R.id.stat_distance_number_2)).setText(numberFormat.format(0));
        ((TextView) findViewById(R.id.stat_distance_unit_2)).setText(UnitSettings.getInstance(this).getDistanceUnitResId());
        ((TextView) findViewById(R.id.stat_pace_number_2)).setText(numberFormat.format(0));
        ((TextView) findViewById(R.id.stat_pace_unit_2)).setText(UnitSettings.getInstance(this).getPaceUnitResId());
        ((TextView) findViewById(R.id.stat_time_number_2)).setText(DateUtils.formatElapsedTime(0));

        // Both fades last 500 ms, whatever duration the animation resources define.
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
        showAnimation.setDuration(500);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
        hideAnimation.setDuration(500);

        findViewById(R.id.pause_button_container).setOnClickListener(this);
        findViewById(R.id.lock_button_container).setOnClickListener(this);
        lockController = new LockSlider((LockView) findViewById(R.id.ArrowSlinger), this, new RunningCallback(this));

        handler = new Handler();
        updateTask = new TickRunnable(this);
        timeoutTask = new ShowViewRunnable(this);
        // Starts the 30 s GPS timeout that updateUi cancels once a fix is reported.
        handler.postDelayed(timeoutTask, 30000L);

        SharedPreferences settings = getSharedPreferences("ixriro", MODE_PRIVATE);
        musicEnabled = settings.getBoolean("music_enabled", false);

        // The "mode" extra must be a decimal integer string, or Integer.valueOf throws. Modes
        // outside 0 to 3 leave usesGps false and set no goal.
        mode = Integer.valueOf(getIntent().getStringExtra("mode"));
        switch (mode) {
        case 0: // free
            usesGps = true; break;
        case 1: // treadmill
            usesGps = false; break;
        case 2: // time
            usesGps = true;
            // The goal "value" is read as an int for time and as a float for distance, so the
            // caller must put the extra with the matching type.
            goalMinutes = getIntent().getIntExtra("value", 0);
            Log.d("Ixriro", "TIME");
            break;
        case 3: // distance
            usesGps = true;
            goalDistance = getIntent().getFloatExtra("value", 0f);
            Log.d("Ixriro", "DISTANCE");
            break;
        }

        // The service is started explicitly, and then bound with flags 0, meaning without
        // auto-create. The explicit start keeps the service running across activity recreation,
        // and onDestroy stops it only when finishing. Both calls use the application context, and
        // unbindService in onDestroy uses the same context.
        getApplicationContext().startService(
                new Intent(RunningActivity.this, StorageService.class));

        getApplicationContext().bindService(
                new Intent(RunningActivity.this, StorageService.class),
                RunningActivity.this, 0);

        if(usesGps){

            routePanel = findViewById(R.id.route_panel);
            routePanel.setVisibility(View.GONE);
            mapView = (MapView) findViewById(R.id.mapView);

            mapView.setSatellite(false);
            // Removes any existing overlays, so the location overlay is the only one on the map.
            mapView.getOverlays().clear();
            locationOverlay = new MyLocationOverlay(this, mapView);
            locationOverlay.enableMyLocation();
            // The given runnable runs once the overlay gets its first location fix.
            locationOverlay.runOnFirstFix(new MapCenterRunnable(this));
            mapView.getOverlays().add(locationOverlay);
            mapView.getController().setZoom(16);

            panelShowAnimation = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom);
            panelShowAnimation.setDuration(500);
            panelHideAnimation = AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_bottom);
            panelHideAnimation.setDuration(500);

            panelHideAnimation.setAnimationListener(new HideViewOnEndListener(this));

            findViewById(R.id.info_buttons_container).setOnClickListener(this);
            findViewById(R.id.hybrid_button_container).setOnClickListener(this);
            findViewById(R.id.standard_button_container).setOnClickListener(this);
        } else {
            // Treadmill mode has no map or position, so the route panel, info button and pace and
            // distance views are removed from the layout. Only time is shown.
            findViewById(R.id.route_panel).setVisibility(View.GONE);
            findViewById(R.id.info_buttons_container).setVisibility(View.GONE);
            findViewById(R.id.stat_pace_number_2).setVisibility(View.GONE);
            findViewById(R.id.stat_pace_unit_2).setVisibility(View.GONE);
            findViewById(R.id.stat_distance_number_2).setVisibility(View.GONE);
            findViewById(R.id.stat_distance_unit_2).setVisibility(View.GONE);
        }

        ((CheckBox) findViewById(R.id.pause_music_checkbox)).setOnCheckedChangeListener(new AutoCheckListener(this));

        musicController = new MusicManager(this, statsContainer);
        musicController.setHasTracks(musicEnabled);
        SharedPreferences pref = getSharedPreferences("ixriro", MODE_PRIVATE);
        // If no sprint song has been chosen, an android.resource URI to a raw resource in this
        // package is used.
        musicController.setSprintSongUri(pref.getString("music_sprintsong_uri", "android.resource://" + getPackageName() + "/" + R.raw.bensprside));

        phoneStateReceiver = new PhoneStateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        // Listens for phone state broadcasts while the activity exists. onDestroy unregisters the
        // receiver.
        registerReceiver(phoneStateReceiver, filter);

        // Restores from the service state saved in onSaveInstanceState. That key is missing if the
        // service was not bound at save time, and getInt then returns 0. State 0 only logs. State
        // 2 marks the run as running and resumes music. State 3 marks it running and reopens the
        // pause dialog.
        if (savedInstanceState != null) {
            final int serviceState = savedInstanceState.getInt("storageServiceState");

            if (serviceState == 0) {
                Log.d("Ixriro", "[RunningActivity] has state INITIALIZED");

            } else if (serviceState == 2) {
                Log.d("Ixriro", "[RunningActivity] has state STARTED");
                resumeMusic();
                isRunning = true;
            } else if (serviceState == 3) {
                Log.d("Ixriro", "[RunningActivity] has state PAUSED");
                isRunning = true;
                showDialog(DIALOG_PAUSE);
            }

        } else {

            Log.d("Ixriro", "[RunningActivity] has NO STATE");

            // showDialog calls onCreateDialog synchronously the first time, which sets
            // runningDialog. That is why the next line can look up views in the new dialog.
            showDialog(DIALOG_CONFIRM);
            new DrawableLoadTask(this, (ImageView) runningDialog.findViewById(R.id.info_image)).execute(R.drawable.dialog_roundroute, R.drawable.no_route_available);

        }

        // If setting the background resource throws, the state bar is left with no background
        // instead.
        try {
            findViewById(R.id.state_bar_container).setBackgroundResource(R.drawable.state_bar);
        } catch (Exception e) {
            findViewById(R.id.state_bar_container).setBackgroundDrawable(null);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Each managed dialog is created once per id and assigned to runningDialog. runningDialog
        // therefore refers to the most recently created dialog, which may not be the one currently
        // shown.
        if (id == DIALOG_CONFIRM) {

            TransitionDialog td = new TransitionDialog(this);
            dialog = td;
            td.setContentView(R.layout.dialog_transition);
            td.setOnButtonClickListener(new ConfirmClickListener(RunningActivity.this));
            td.findViewById(R.id.help_button_container).setOnClickListener(new GpsInfoClickListener(this));
            td.setOnCancelListener(new CancelFinishListener(this));
            runningDialog = td;

        } else if (id == DIALOG_PAUSE) {

            final TransitionDialog td = new TransitionDialog(this);
            dialog = td;
            td.setContentView(R.layout.dialog_stop);
            td.setOnButtonClickListener(new StopPlaybackClickListener(this));
            td.setOnCancelListener(new ResetCancelledListener(this));
            td.setOnDismissListener(new FinishIfNotCancelledListener(this));
            runningDialog = td;

        } else if (id == DIALOG_GOAL_REACHED){

            TransitionDialog td = new TransitionDialog(this);
            dialog = td;
            // The goal dialog has only a dismiss listener and no button or cancel handling.
            td.setContentView(R.layout.dialog_playback_failed);
            td.setOnDismissListener(new FinishOnDismissListener(this));
            runningDialog = td;

        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // locationOverlay exists only in GPS mode, hence the usesGps guard.
        if(usesGps) locationOverlay.disableMyLocation();

        // Unbinds only if the service is connected. Any exception is logged so teardown can
        // continue.
        if(storageService != null) try {
            getApplicationContext().unbindService(this);
        } catch (Exception e) {
            Log.e("Ixriro", e.getMessage());
        }

        // The service is stopped only when the activity is really finishing. On a configuration
        // change it keeps running and is bound again by the new instance.
        if(isFinishing()) getApplicationContext().stopService(new Intent(this, StorageService.class));

        ((CheckBox) findViewById(R.id.pause_music_checkbox)).setOnCheckedChangeListener(null);
        musicController.animateControls(false);
        musicController.animateCheckbox(false);
        musicController.release();
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered.
        // That exception is ignored so the rest of teardown is not interrupted.
        try {
            unregisterReceiver(phoneStateReceiver);
        } catch (IllegalArgumentException e){

        }
        Log.d("Ixriro", "[RunningActivity] onDestroy()");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so it never reaches the default handling that would finish the
        // activity. It only collapses an expanded route panel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(panelExpanded){
                setPanelVisible(false);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(updateTask);
        Log.d("Ixriro", "[RunningActivity] onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts the update task 100 ms after resuming. onPause removes it again.
        handler.postDelayed(updateTask, 100);
        Log.d("Ixriro", "[RunningActivity] onResume()");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        Log.d("Ixriro", "[RunningActivity] isFinishing() " + isFinishing());
        if (storageService != null) {
            Log.d("Ixriro", "[RunningActivity] onSaveInstanceState() " + storageService.getState());
            // Saves the service's numeric state, which onCreate reads back. If the service is not
            // bound, nothing is saved.
            outState.putInt("storageServiceState", storageService.getState());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        // The binder returned by the service must implement PlaybackControl, or this cast throws.
        storageService = (PlaybackControl) service;
        Log.d("Ixriro", "[RunningActivity] onServiceConnected()");
        // Initialisation happens only when the service is still in state 0. A service that
        // survived recreation keeps its existing run settings.
        if(storageService.getState() == 0){

            Bundle args = new Bundle();
            if(usesGps) args.putBoolean("positioning", true);
            // The goal is sent as a float in both modes. A 30-minute time goal becomes 30.0, and a
            // distance goal is passed as given in the intent.
            if(mode == 3) args.putFloat("goal", goalDistance);
            else if(mode == 2) args.putFloat("goal", goalMinutes);
            SharedPreferences sp = getSharedPreferences("ixriro", MODE_PRIVATE);
            // Audio feedback settings are added only when enabled. The interval defaults to 1000
            // if none has been stored.
            if(sp.getBoolean("audiofeedback_enabled", false)){
                args.putString("audiofeedback_distance_mode", sp.getString("audiofeedback_mode", null));
                args.putInt("audiofeedback_value", sp.getInt("audiofeedback_value", 1000));
            }
            storageService.initialize(args);

        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the reference stops updateUi and the other null-checked paths from calling the
        // lost service.
        storageService = null;
        Log.d("Ixriro", "[RunningActivity] onServiceDisconnected()");
    }

}
