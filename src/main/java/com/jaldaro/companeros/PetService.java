/*
 * Runs a foreground service that shows up to three draggable sprite characters as separate overlay
 * windows above other apps and animates them on the main thread. onStartCommand dispatches on the
 * intent action: START posts the notification, measures the usable screen rectangle and builds the
 * characters, while later commands pause, rebuild or hand a scene to the PetOverlay director. A 33
 * ms frame loop advances the director and each pet's PetMotion body, then pushes the result into
 * that pet's window position, size and drawing. Screen, unlock and configuration events recompute
 * visibility, density and bounds, and the loop runs only while the screen is interactive, unlocked
 * and not paused.
 */
package com.jaldaro.companeros;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;

public final class PetService extends Service {
    /**
     * Actions read by onStartCommand; START is the only one that can bring a stopped service up,
     * and the rest act only while it is running.
     */
    public static final String START = "portal.START";
    public static final String PAUSE = "portal.PAUSE";
    public static final String REFRESH = "portal.REFRESH";
    public static final String SCENE = "portal.SCENE";
    public static final String NEXT = "portal.NEXT";
    public static final String STOP = "portal.STOP";

    /**
     * Static so the values outlive a single instance and can be read elsewhere in the process;
     * onDestroy clears both.
     */
    static volatile boolean running;
    static volatile boolean paused;
    /**
     * Used both for startForeground and for the later notify calls, so each update replaces the
     * same notification.
     */
    static final int NOTIFICATION_ID = 41;

    /**
     * Frame ticks run on the main looper, as do the broadcast, touch and lifecycle callbacks
     * below, so the fields are read and written from that one thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final ArrayList<CompanionPet> characters = new ArrayList<>();
    WindowManager windowManager;
    /**
     * On API 30+ this is a window context for the overlay type on the default display; otherwise
     * it is the service itself. It supplies windowManager, density and the views' context.
     */
    Context displayContext;
    PetOverlay director;
    /**
     * Usable screen area in pixels (display minus system bars and cutouts). Pets are sized, placed
     * and clamped against it.
     */
    Rect workArea = new Rect();
    Bitmap logo;
    boolean receiverRegistered;
    /**
     * True only while the screen is on and the keyguard is not locked; refreshVisibility sets it.
     */
    boolean interactive;
    float density;
    /**
     * Uptime of the previous tick. refreshVisibility resets it so the first tick after a restart
     * does not measure a long gap.
     */
    long lastFrameTime;
    /**
     * Throttles the overlay permission check to once per second of ticks.
     */
    long lastOverlayCheck;
    /**
     * Set first in onDestroy so that a tick already dequeued returns without touching released
     * pets.
     */
    boolean destroyed;

    final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fired for screen off, screen on and user present, so pets hide on lock and reappear
            // after unlock.
            refreshVisibility();
        }
    };

    // Animation tick, rescheduled every 33 ms while the companions are visible and not paused.
    final Runnable frameLoop = new Runnable() {
        @Override public void run() {
            if (destroyed || !running || !interactive || paused) return;
            long now = SystemClock.uptimeMillis();
            // Elapsed seconds, capped at 0.05 so a late tick cannot make a large jump: a 33 ms gap
            // gives 0.033, while a 400 ms stall still gives 0.05.
            float seconds = Math.min(.05f, (now - lastFrameTime) / 1_000f);
            lastFrameTime = now;
            // Stop once the overlay permission has been revoked.
            if (now - lastOverlayCheck >= 1_000) {
                lastOverlayCheck = now;
                // The overlay permission can be revoked while the service runs, so it is checked
                // again here at most once a second.
                if (!Settings.canDrawOverlays(PetService.this)) {
                    stopSelf();
                    return;
                }
            }
            try {
                // The director runs first, then each pet. A pet that is being dragged or has a
                // scene state skips physics, but it is still laid out so that drag or scene
                // changes reach its window.
                if (director != null) director.onFrame(seconds);
                for (CompanionPet pet : characters) {
                    if (!pet.dragging && pet.state == null) pet.body.updateMotion(seconds);
                    pet.updateLayout();
                }
            } catch (RuntimeException error) {
                stopSelf();
                return;
            }
            // Self-rescheduling. refreshVisibility removes pending ticks before it posts, so only
            // one chain is active.
            handler.postDelayed(this, 33);
        }
    };

    /**
     * Rebuilds everything from preferences. Existing windows are released first, so repeated START
     * or REFRESH never stacks windows. Pets "pet0".."pet2" default to enabled. Each size is 104 dp
     * times the user scale times a per-character reference, capped at 45% of the shorter work-area
     * side. Example: density 2.75 and size preference 1 give 286 px; index 0 gives 286 × 0.8900524
     * ≈ 254.6 px, well under the 486 px cap for a 1080-wide area.
     */
    void reloadCharacters() throws Exception {
        if (director != null) { director.release(); director = null; }
        for (CompanionPet pet : characters) pet.release();
        characters.clear();
        SharedPreferences prefs = getSharedPreferences("portal", MODE_PRIVATE);
        String[] assets = {"tomas", "oskar", "dario"};
        float[] references = {0.8900524f, 0.93193716f, 1f};
        // Out-of-range stored values clamp, e.g. 7 becomes index 2 (1.25) and -1 becomes index 0
        // (0.8).
        int scaleIndex = Math.max(0, Math.min(2, prefs.getInt("size", 1)));
        float userScale = new float[]{.8f, 1f, 1.25f}[scaleIndex];
        for (int index = 0; index < 3; index++) {
            if (!prefs.getBoolean("pet" + index, true)) continue;
            float baseSize = 104f * density * userScale;
            float size = Math.min(baseSize * references[index],
                    Math.min(workArea.width(), workArea.height()) * .45f);
            // Each index gets a distinct seed: 37, 218 and 399.
            CompanionPet pet = new CompanionPet(index, assets[index], size, 37 + index * 181);
            characters.add(pet);
            pet.body.updateBounds(workArea.left, workArea.top, workArea.right, workArea.bottom, size);
            // Lanes sit at the quarter points of the width, and each pet is centred on its lane
            // and then clamped. Example: area 0..1080, index 1, size 254 gives lane 540 and posX
            // 413.
            float lane = workArea.left + workArea.width() * (index + 1) / 4f;
            pet.body.posX = PetMotion.clamp(lane - size / 2f,
                    workArea.left, workArea.right - size);
            // Starts with 70% of its body height above the top edge of the work area.
            pet.body.posY = workArea.top - pet.body.height * .7f;
            pet.attach();
        }
        // When every pet is disabled the service stops and no director is created.
        if (characters.isEmpty()) {
            stopSelf();
            return;
        }
        // Created only after characters is filled.
        director = new PetOverlay(this);
    }

    /**
     * Looks up a platform dimension by name and returns 0 when the resource does not exist.
     */
    int getSystemDimension(String name) {
        int resource = getResources().getIdentifier(name, "dimen", "android");
        return resource == 0 ? 0 : getResources().getDimensionPixelSize(resource);
    }

    /**
     * On API 30+ this takes the current window bounds minus system bar and cutout insets, ignoring
     * visibility so hidden bars still count. Older releases use the real display size minus the
     * status and navigation bar heights, with left and right at 0. Example: 1080×2400 with 63 px
     * and 126 px bars gives (0, 63, 1080, 2274).
     */
    void updateWorkArea() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            workArea.set(bounds.left + insets.left, bounds.top + insets.top,
                    bounds.right - insets.right, bounds.bottom - insets.bottom);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            int top = getSystemDimension("status_bar_height");
            int bottom = getSystemDimension("navigation_bar_height");
            workArea.set(0, top, metrics.widthPixels, metrics.heightPixels - bottom);
        }
    }

    /**
     * The three PendingIntents use distinct request codes, so they do not replace one another. The
     * text and the pause label depend on paused, so this is rebuilt after every command.
     */
    Notification buildNotification() {
        PendingIntent open = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pause = PendingIntent.getService(this, 2,
                new Intent(this, PetService.class).setAction(PAUSE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 3,
                new Intent(this, PetService.class).setAction(STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "companions")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Compañeros del Portal")
                .setContentText(paused ? "En pausa · toca para abrir controles"
                        : "Activos · arrastra a tus personajes")
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(new Notification.Action.Builder(null, paused ? "Continuar" : "Pausar", pause).build())
                .addAction(new Notification.Action.Builder(null, "Detener", stop).build())
                .build();
    }

    /**
     * interactive requires the screen on and unlocked. A pet stays visible only then, and only if
     * it has no scene state or that state's alpha exceeds 0.01. A pet that is held when the screen
     * goes off is dropped into a fall.
     */
    void refreshVisibility() {
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        interactive = power.isInteractive() && !keyguard.isKeyguardLocked();
        for (CompanionPet pet : characters) {
            pet.view.setVisibility(interactive && (pet.state == null || pet.state.alpha > .01)
                    ? View.VISIBLE : View.GONE);
            if (!interactive && pet.dragging) {
                pet.dragging = false;
                pet.body.startFall();
            }
        }
        if (director != null) director.refreshVisibility();
        // Removing before posting keeps a single loop. lastFrameTime is reset so the first tick
        // sees a small interval.
        handler.removeCallbacks(frameLoop);
        lastFrameTime = SystemClock.uptimeMillis();
        if (running && interactive && !paused && !destroyed) handler.post(frameLoop);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!running) return;
        if (director != null) director.resetPets();
        updateWorkArea();
        density = displayContext.getResources().getDisplayMetrics().density;
        for (CompanionPet pet : characters) {
            pet.body.speedScale = density;
            float size = Math.min(pet.sizeInDp * density,
                    Math.min(workArea.width(), workArea.height()) * .45f);
            pet.body.updateBounds(workArea.left, workArea.top, workArea.right, workArea.bottom, size);
            // Copies body.size back so the drawing scale matches the motion bounds.
            pet.size = pet.body.size;
            pet.updateLayout();
        }
        refreshVisibility();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        displayContext = this;
        logo = BitmapFactory.decodeResource(getResources(), R.drawable.portal_logo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
            displayContext = createDisplayContext(display)
                    .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
        }
        windowManager = (WindowManager) displayContext.getSystemService(WINDOW_SERVICE);
        density = displayContext.getResources().getDisplayMetrics().density;
        NotificationChannel channel = new NotificationChannel("companions", "Compañeros en pantalla",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Pausa y cierre de los personajes del Portal");
        channel.setShowBadge(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // From API 33 a runtime receiver must declare whether it is exported; these system screen
        // broadcasts still arrive when it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenReceiver, filter);
        }
        receiverRegistered = true;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        running = false;
        paused = false;
        handler.removeCallbacksAndMessages(null);
        if (receiverRegistered) unregisterReceiver(screenReceiver);
        if (director != null) director.release();
        if (logo != null) logo.recycle();
        for (CompanionPet pet : characters) pet.release();
        characters.clear();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? STOP : intent.getAction();
        if (STOP.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            if (!running) {
                if (!START.equals(action)) {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                paused = false;
                // API 34 requires a foreground service type at start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NOTIFICATION_ID, buildNotification(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                } else {
                    startForeground(NOTIFICATION_ID, buildNotification());
                }
                // Set before reloadCharacters, because refreshVisibility and the frame loop run
                // only while running is true.
                running = true;
                updateWorkArea();
                reloadCharacters();
                // intent cannot be null here, since a null intent was mapped to STOP. A "scene"
                // extra (defaulting to 3, with "variant" defaulting to -1) is handed to the new
                // director.
                if (intent.hasExtra("scene") && director != null)
                    director.chooseAction(intent.getIntExtra("scene", 3),
                            intent.getIntExtra("variant", -1));
            } else if (SCENE.equals(action)) {
                paused = false;
                if (director != null)
                    director.chooseAction(intent.getIntExtra("scene", 3),
                            intent.getIntExtra("variant", -1));
            } else if (NEXT.equals(action)) {
                paused = false;
                if (director != null) director.advance();
            } else if (PAUSE.equals(action)) paused = !paused;
            else if (REFRESH.equals(action) || START.equals(action)) {
                // START on a running service unpauses and rebuilds, while REFRESH rebuilds and
                // keeps the pause state.
                if (START.equals(action)) paused = false;
                updateWorkArea();
                reloadCharacters();
            }
            refreshVisibility();
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
        } catch (Exception error) {
            Toast.makeText(this, "No se pudieron mostrar los compañeros. Revisa el permiso para aparecer encima.", Toast.LENGTH_LONG).show();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * One character and its overlay window. It holds the decoded images, the crop rectangles, the
     * PetMotion body and the touch handling. Its frame, flip and alpha come from the body, or from
     * state while a scene drives it.
     */
    final class CompanionPet {
        final int index;
        /**
         * A 768×384 image holding two 384-pixel frames, drawn instead of the pose sheet while
         * state.adventure is set.
         */
        final Bitmap adventureImage;
        final CompanionView view;
        final WindowManager.LayoutParams layoutParams;
        final PetMotion body;
        final Bitmap characterSheet;
        /**
         * Per-frame opaque bounds. adventureTrimmedRects are local to each 384 cell;
         * adventureRects are the same rectangles in image coordinates, with the second shifted by
         * 384.
         */
        final Rect[] adventureTrimmedRects = new Rect[2];
        final Rect[] adventureRects = new Rect[2];
        /**
         * For the 16 poses. spriteRects are in sheet coordinates for drawing; trimmedRects are
         * local to each 192 cell for window sizing.
         */
        final Rect[] spriteRects = new Rect[16];
        final Rect[] trimmedRects = new Rect[16];
        float size;
        /**
         * Size in dp, kept so that onConfigurationChanged can rebuild the pixel size for a new
         * density.
         */
        final float sizeInDp;
        Scene.Sprite state;
        boolean attached;
        boolean dragging;
        boolean moved;
        float touchDownX;
        float touchDownY;
        float grabOffsetX;
        float grabOffsetY;
        /**
         * Values last drawn, compared in updateLayout so the view is invalidated only on a change.
         */
        int lastFrame = -1;
        boolean lastFlip;
        boolean lastAlt;

        CompanionPet(int index, String assetName, float size, int seed) throws Exception {
            this.index = index;
            String[] adventureAssets = {"tomas-camera", "oskar-pilot", "dario-laptop"};
            AssetManager assets = getAssets();
            try (InputStream input = assets.open(adventureAssets[index] + ".png")) {
                adventureImage = BitmapFactory.decodeStream(input);
            }
            // The exact size is required, because the scans below index fixed 384-pixel cells.
            if (adventureImage == null || adventureImage.getWidth() != 768 || adventureImage.getHeight() != 384)
                throw new IllegalStateException("Invalid adventure image");
            // Opaque bounds of the two 384px adventure frames.
            for (int frame = 0; frame < 2; frame++) {
                // Bounds start inverted and grow around every pixel with alpha above 20.
                int left = 384, top = 384, right = 0, bottom = 0;
                for (int y = 0; y < 384; y++) for (int x = 0; x < 384; x++)
                    if (Color.alpha(adventureImage.getPixel(frame * 384 + x, y)) > 20) {
                        left = Math.min(left, x); top = Math.min(top, y);
                        right = Math.max(right, x + 1); bottom = Math.max(bottom, y + 1);
                    }
                adventureTrimmedRects[frame] = new Rect(left, top, right, bottom);
                adventureRects[frame] = new Rect(left + frame * 384, top,
                        right + frame * 384, bottom);
            }
            this.size = size;
            sizeInDp = size / density;
            body = new PetMotion(seed, density);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at half resolution, so the check below expects the halved 768×768 result, a
            // 4×4 grid of 192-pixel cells.
            options.inSampleSize = 2;
            try (InputStream input = assets.open(assetName + ".png")) {
                characterSheet = BitmapFactory.decodeStream(input, null, options);
            }
            if (characterSheet == null || characterSheet.getWidth() != 768 || characterSheet.getHeight() != 768)
                throw new IllegalStateException("Invalid character image");
            // The whole sheet is read into one array once and then scanned from that array.
            int[] pixels = new int[768 * 768];
            characterSheet.getPixels(pixels, 0, 768, 0, 0, 768, 768);
            // Crop each pose of the 4x4 sheet to its opaque pixels plus a one-pixel margin.
            for (int frame = 0; frame < 16; frame++) {
                int cellX = frame % 4 * 192;
                int cellY = frame / 4 * 192;
                int left = 192, top = 192, right = 0, bottom = 0;
                for (int y = 0; y < 192; y++) for (int x = 0; x < 192; x++)
                    if (Color.alpha(pixels[(cellY + y) * 768 + cellX + x]) > 20) {
                        left = Math.min(left, x); top = Math.min(top, y);
                        right = Math.max(right, x + 1); bottom = Math.max(bottom, y + 1);
                    }
                // A fully transparent pose leaves right at 0 and left at 192, which stops
                // construction.
                if (right <= left) throw new IllegalStateException("Empty character pose");
                // Example: opaque columns 30..150 become 29..151; the margin is clamped so it
                // stays inside 0..192.
                left = Math.max(0, left - 1); top = Math.max(0, top - 1);
                right = Math.min(192, right + 1); bottom = Math.min(192, bottom + 1);
                trimmedRects[frame] = new Rect(left, top, right, bottom);
                spriteRects[frame] = new Rect(cellX + left, cellY + top,
                        cellX + right, cellY + bottom);
            }
            view = new CompanionView();
            view.setContentDescription("Personaje del Portal: "
                    + assetName + ". Toca para saludar o arrastra para mover.");
            // Starts at 1×1, and updateLayout sets the real size. The window never takes focus,
            // touches outside it pass to windows behind, and it may be positioned partly off
            // screen.
            layoutParams = new WindowManager.LayoutParams(1, 1,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setTitle("Compañero del Portal");
            // Turns off inset fitting so that x and y stay absolute screen coordinates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) layoutParams.setFitInsetsTypes(0);
            view.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (director != null) director.resetPets();
                    dragging = true;
                    moved = false;
                    touchDownX = event.getRawX();
                    touchDownY = event.getRawY();
                    // The grab offset keeps the touched point of the sprite under the finger while
                    // dragging.
                    grabOffsetX = touchDownX - body.posX;
                    grabOffsetY = touchDownY - body.posY;
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragging) {
                    // Treat the touch as a drag once it travels more than 8dp.
                    if (Math.abs(event.getRawX() - touchDownX)
                            + Math.abs(event.getRawY() - touchDownY) > 8f * density) {
                        // Once set, moved stays true for the gesture. The threshold is a Manhattan
                        // distance, e.g. 24 px at density 3.
                        moved = true;
                    }
                    if (moved) {
                        body.setBehavior(PetMotion.Behavior.DRAG, 0f);
                        body.posX = PetMotion.clamp(event.getRawX() - grabOffsetX,
                                workArea.left, workArea.right - body.size);
                        // The top edge may rise 15% of the size above the work area, and the
                        // bottom stays within it.
                        body.posY = PetMotion.clamp(event.getRawY() - grabOffsetY,
                                workArea.top - body.size * .15f, workArea.bottom - body.height);
                        updateLayout();
                    }
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // On release, a drag turns into a fall. A touch that never moved counts as a
                    // tap: it starts a wave and reports a click.
                    if (dragging) {
                        dragging = false;
                        if (moved) body.startFall();
                        else {
                            body.startWave();
                            v.performClick();
                        }
                        updateLayout();
                    }
                    return true;
                }
                // Every other event is consumed as well.
                return true;
            });
        }

        /**
         * Laid out before addView so the window is added at its real size. It stays INVISIBLE
         * until refreshVisibility shows it.
         */
        void attach() {
            updateLayout();
            view.setVisibility(View.INVISIBLE);
            windowManager.addView(view, layoutParams);
            attached = true;
        }

        /**
         * Positions the window over the cropped pose. scale is size divided by the cell size, and
         * the window is offset so the crop sits where the full cell at posX/posY would be.
         * Example: size 254.6 and crop 40..152 give a scale of 1.326, a width of 149 and offsetX
         * 53; when flipped the offset is measured from the right, (192 − 152) × 1.326 ≈ 53.
         */
        void updateLayout() {
            int frame = state == null ? body.getFrame() : state.frame;
            boolean alternate = state != null && state.adventure;
            boolean flipped = state == null ? body.isFacingLeft() : state.mirrored;
            Rect bounds = alternate ? adventureTrimmedRects[frame] : trimmedRects[frame];
            float sourceSize = alternate ? 384f : 192f;
            float scale = size / sourceSize;
            view.setVisibility(interactive && (state == null || state.alpha > .01)
                    ? View.VISIBLE : View.GONE);
            view.setAlpha(state == null ? 1f : (float) state.alpha);
            float offsetX = (flipped ? sourceSize - bounds.right : bounds.left) * scale;
            float offsetY = bounds.top * scale;
            int width = Math.max(1, Math.round(bounds.width() * scale));
            int height = Math.max(1, Math.round(bounds.height() * scale));
            float targetX = body.posX + offsetX;
            float targetY = body.posY + offsetY;
            // Climbing and hanging pets stick to a side edge; hanging, ceiling and lit poses to the top edge.
            if (state == null && (body.behavior == PetMotion.Behavior.CLIMB
                    || body.behavior == PetMotion.Behavior.HANG)) {
                // Pins the window to the chosen side and writes posX back, so motion continues
                // from the pinned spot.
                targetX = body.climbSide < 0 ? workArea.left : workArea.right - width;
                body.posX = targetX - offsetX;
            }
            if (state == null && (body.behavior == PetMotion.Behavior.HANG
                    || body.behavior == PetMotion.Behavior.CEILING)) {
                targetY = workArea.top;
                body.posY = targetY - offsetY;
            } else if (state != null && state.lit) {
                targetY = workArea.top;
                body.posY = targetY - offsetY;
            }
            // Compares rounded values, so updateViewLayout is called only when the window actually
            // moves or resizes.
            boolean changed = layoutParams.x != Math.round(targetX) || layoutParams.y != Math.round(targetY)
                    || layoutParams.width != width || layoutParams.height != height;
            layoutParams.x = Math.round(targetX);
            layoutParams.y = Math.round(targetY);
            layoutParams.width = width;
            layoutParams.height = height;
            if (attached && changed) windowManager.updateViewLayout(view, layoutParams);
            if (lastFrame != frame || lastFlip != flipped || lastAlt != alternate || changed) {
                lastFrame = frame;
                lastFlip = flipped;
                lastAlt = alternate;
                view.invalidate();
            }
        }

        void release() {
            if (attached) {
                // An IllegalArgumentException here is ignored. Both bitmaps are recycled, so the
                // pet cannot be drawn again after release.
                try { windowManager.removeViewImmediate(view); }
                catch (IllegalArgumentException ignored) {}
                attached = false;
            }
            characterSheet.recycle();
            adventureImage.recycle();
        }

        /**
         * Draws the current crop stretched over the whole window, mirrored horizontally by a
         * translate followed by scale(-1, 1).
         */
        final class CompanionView extends View {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            CompanionView() {
                // Uses displayContext, so the view belongs to the overlay window context.
                super(displayContext);
                setWillNotDraw(false);
            }

            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                int frame = state == null ? body.getFrame() : state.frame;
                boolean alternate = state != null && state.adventure;
                canvas.save();
                boolean flipped = state == null ? body.isFacingLeft() : state.mirrored;
                if (flipped) {
                    canvas.translate(getWidth(), 0);
                    canvas.scale(-1, 1);
                }
                // The alternate image is drawn from adventureRects, which are in image
                // coordinates; poses are drawn from spriteRects.
                canvas.drawBitmap(alternate ? adventureImage : characterSheet,
                        alternate ? adventureRects[frame] : spriteRects[frame],
                        new Rect(0, 0, getWidth(), getHeight()), paint);
                canvas.restore();
            }

            @Override public boolean performClick() {
                // Returns true so the tap is reported as handled.
                super.performClick();
                return true;
            }
        }
    }
}
