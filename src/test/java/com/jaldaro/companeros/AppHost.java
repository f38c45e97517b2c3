package com.jaldaro.companeros;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part in the tests: overlay and notification permissions granted, MainActivity
 * launched, and the intents it sends delivered to PetService.
 */
@RunWith(RobolectricTestRunner.class)
abstract class AppHost {
    MainActivity activity;
    ServiceController<PetService> controller;
    PetService service;

    @Before
    public void launch() {
        PetService.running = false;
        PetService.paused = false;
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        if (controller != null) controller.destroy();
    }

    /** The next intent the screen sent to the service, or null. */
    Intent sent() {
        idle();
        return shadowOf(activity).getNextStartedService();
    }

    /** Delivers an intent to PetService as Android does: create once, then onStartCommand. */
    void deliver(Intent intent) {
        if (controller == null) controller = Robolectric.buildService(PetService.class, intent).create();
        service = controller.withIntent(intent).startCommand(0, 1).get();
        idle();
    }

    /** Clicks "Iniciar compañeros" and delivers the START it sends. */
    void startFromScreen() {
        activity.startButton.performClick();
        deliver(sent());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, and so the service's 33 ms frame loop, for the given time. */
    static void run(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    static void touch(PetService.CompanionPet pet, int action, float x, float y) {
        pet.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The overlay windows shown now. */
    List<View> windows() {
        List<View> views = new ArrayList<>(
                ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews());
        views.removeIf(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type
                != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        return views;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The view on the screen that shows the given text, or null. */
    View find(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
