/*
 * Shows a scene's vehicle and camera sprites in two overlay windows and moves the service's
 * companion pets while the scene runs. The constructor loads six PNG assets into bitmapCache and
 * adds one hidden view per sprite, and release undoes both. onFrame drives everything: with no
 * active scene it ticks wanderTimer and starts one through chooseAction when the timer fires. With
 * an active scene it advances the scene, copies sprite positions onto pets, re-lays out the views
 * and resets the pets once the scene ends.
 */
package com.jaldaro.companeros;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.HashMap;

final class PetOverlay {
    final PetService service;
    final Scene world = new Scene();
    /**
     * Keyed by asset name, which onDraw matches against a sprite's kind.
     */
    final HashMap<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Index 0 draws world.vehicle and index 1 draws world.camera, with layoutParams at the same
     * index.
     */
    final SpriteView[] spriteViews = new SpriteView[2];
    final WindowManager.LayoutParams[] layoutParams = new WindowManager.LayoutParams[2];
    final ActionTimer wanderTimer = new ActionTimer();
    /**
     * Counts only views that addView accepted, so release and layoutViews never touch a view that
     * failed to attach.
     */
    int viewCount;

    PetOverlay(PetService service) throws Exception {
        this.service = service;
        String[] names = {"drone", "van", "ufo", "camera", "chupacabras", "alado"};
        for (String name : names) {
            // An IOException here leaves the constructor before any view is added.
            try (InputStream stream = service.getAssets().open(name + ".png")) {
                bitmapCache.put(name, BitmapFactory.decodeStream(stream));
            }
        }
        try {
            for (int i = 0; i < 2; i++) {
                SpriteView view = new SpriteView(i == 0 ? world.vehicle : world.camera);
                spriteViews[i] = view;
                // The 1x1 size is replaced by layoutViews, and the window can neither take focus
                // nor touches, so input reaches whatever lies underneath.
                WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                        1, 1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT);
                layoutParams[i] = p;
                p.gravity = Gravity.TOP | Gravity.LEFT;
                p.alpha = 0.7f;
                p.setTitle("Aventuras del Portal");
                // On API 30 and above, this keeps system bar insets from shifting the window, so
                // p.x and p.y stay absolute screen positions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    p.setFitInsetsTypes(0);
                }
                view.setVisibility(View.GONE);
                service.windowManager.addView(view, p);
                // Counted only after addView returns, so a failure leaves viewCount matching the
                // views actually attached.
                viewCount++;
            }
        } catch (RuntimeException e) {
            // Removes the views already added and recycles the bitmaps before the exception
            // propagates.
            release();
            throw e;
        }
    }

    void updatePositions() {
        // An active sprite at pet.index becomes the pet's state, and its work-area position is
        // shifted by workArea left and top into screen coordinates.
        for (PetService.CompanionPet pet : service.characters) {
            Scene.Sprite s = world.sprites[pet.index];
            pet.state = s.active ? s : null;
            if (pet.state != null) {
                pet.body.posX = (float) s.x + service.workArea.left;
                pet.body.posY = (float) s.y + service.workArea.top;
            }
            pet.updateLayout();
        }
        layoutViews();
    }

    /**
     * Only pets that currently hold a state are cleared, dropped into a fall and made fully
     * opaque; lastFrame -1 forces their next frame to redraw.
     */
    void resetPets() {
        world.reset();
        wanderTimer.reset();
        for (PetService.CompanionPet pet : service.characters) {
            if (pet.state != null) {
                pet.state = null;
                pet.lastFrame = -1;
                pet.body.startFall();
                pet.view.setAlpha(1f);
                pet.updateLayout();
            }
        }
        for (SpriteView view : spriteViews) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Safe to call twice, because viewCount and the cache are both emptied, so nothing is removed
     * or recycled again.
     */
    void release() {
        for (int i = 0; i < viewCount; i++) {
            try {
                service.windowManager.removeViewImmediate(spriteViews[i]);
            } catch (IllegalArgumentException ignored) {
            }
        }
        viewCount = 0;
        for (Bitmap b : bitmapCache.values()) {
            if (b != null) {
                b.recycle();
            }
        }
        bitmapCache.clear();
    }

    void layoutViews() {
        for (int i = 0; i < viewCount; i++) {
            SpriteView view = spriteViews[i];
            WindowManager.LayoutParams p = layoutParams[i];
            Scene.Sprite s = view.sprite;
            // Hides the window when no scene runs, the sprite is nearly transparent, has no kind,
            // or the service is not interactive.
            if (!world.active || s.alpha <= 0.01 || s.kind.isEmpty()
                    || !service.interactive) {
                view.setVisibility(View.GONE);
                continue;
            }
            // Bounding box of the sprite rotated by its angle
            double radians = Math.toRadians(s.angle);
            int width = (int) Math.ceil(Math.abs(s.width * Math.cos(radians))
                    + Math.abs(s.height * Math.sin(radians)));
            int height = (int) Math.ceil(Math.abs(s.width * Math.sin(radians))
                    + Math.abs(s.height * Math.cos(radians)));
            // The 4 adds 2 pixels per side; a 100x50 sprite at angle 0 gets a 104x54 window.
            p.width = Math.max(1, width + 4);
            p.height = Math.max(1, height + 4);
            // Centers the window on the sprite center, and p.width / 2 is integer division: with
            // s.x 10 and width 100, p.x is left + round(10 + 50 - 52), so left + 8.
            p.x = service.workArea.left + (int) Math.round(s.x + s.width / 2.0 - p.width / 2);
            p.y = service.workArea.top + (int) Math.round(s.y + s.height / 2.0 - p.height / 2);
            service.windowManager.updateViewLayout(view, p);
            view.setAlpha((float) s.alpha);
            view.setVisibility(View.VISIBLE);
            view.invalidate();
        }
    }

    void advance() {
        // Passing -1 for both lets the timer's rotation choose the slot and the scene keep its own
        // variant.
        chooseAction(-1, -1);
    }

    void chooseAction(int action, int variant) {
        // Pets are reset even when a dragged pet below stops the scene from starting.
        resetPets();
        double[] x = new double[3];
        double[] y = new double[3];
        // Defaults to 100 for any of the three indices with no pet, and ready stays false there.
        double[] size = {100, 100, 100};
        boolean[] ready = new boolean[3];
        for (PetService.CompanionPet pet : service.characters) {
            if (pet.dragging) {
                return;
            }
            ready[pet.index] = true;
            // Positions are converted from screen to work-area coordinates, the reverse of
            // updatePositions.
            x[pet.index] = pet.body.posX - service.workArea.left;
            y[pet.index] = pet.body.posY - service.workArea.top;
            size[pet.index] = pet.size;
        }
        // With no fixed action, each failed attempt takes the next slot, so all eight SLOT_ORDER
        // entries can be tried once; a fixed action gets one try.
        for (int attempt = 0; attempt < 8; attempt++) {
            int slot = action >= 0 ? action : wanderTimer.nextSlot();
            if (world.start(slot, service.workArea.width(), service.workArea.height(),
                    x, y, size, ready)) {
                // variant 1 sets roofJump, 0 clears it, and a negative value keeps the scene's
                // own choice.
                if (slot == 3 && variant >= 0) {
                    world.roofJump = variant == 1;
                    world.updateSprites();
                }
                break;
            }
            if (action >= 0) {
                break;
            }
        }
        // False when no attempt started a scene.
        if (world.active) {
            updatePositions();
        }
    }

    void onFrame(float delta) {
        if (!world.active) {
            boolean climbing = false;
            for (PetService.CompanionPet pet : service.characters) {
                PetMotion.Behavior b = pet.body.behavior;
                // Climbing is true if any pet hangs or is on the ceiling.
                climbing |= b == PetMotion.Behavior.HANG || b == PetMotion.Behavior.CEILING;
            }
            // The preference is read each frame and defaults to true; when it is false, tick is
            // skipped by the && so the cooldown does not count down.
            if (service.getSharedPreferences("portal", Context.MODE_PRIVATE).getBoolean("adventures", true)
                    && wanderTimer.tick(delta, climbing)) {
                advance();
            }
            return;
        }
        world.update(delta);
        updatePositions();
        // The scene may end inside update, in which case its final positions are applied before
        // pets are released.
        if (!world.active) {
            resetPets();
        }
    }

    void refreshVisibility() {
        // Hides every view at once; otherwise layoutViews decides per view, which also hides views
        // with nothing to show.
        if (!service.interactive) {
            for (SpriteView view : spriteViews) {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        } else {
            layoutViews();
        }
    }

    final class SpriteView extends View {
        /**
         * Draws one scene sprite, rotated about its center, in a window sized by layoutViews.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Scene.Sprite sprite;

        SpriteView(Scene.Sprite sprite) {
            super(service.displayContext);
            this.sprite = sprite;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Scene.Sprite s = sprite;
            Bitmap sheet = bitmapCache.get(s.kind);
            // A kind missing from the cache draws nothing.
            if (sheet == null) {
                return;
            }
            canvas.save();
            // Moves to the window center, rotates by the sprite angle, then shifts back half the
            // sprite size, so the sprite drawn from 0,0 turns about its own center.
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.rotate((float) s.angle);
            canvas.translate(-(float) s.width / 2, -(float) s.height / 2);
            // A null source draws the whole bitmap.
            Rect source = null;
            if ("chupacabras".equals(s.kind) || "alado".equals(s.kind)) {
                // 2x2 grid of square frames sized by the sheet width
                int frames = 2;
                int frameWidth = sheet.getWidth() / frames;
                // Frame 3 with a 256-wide sheet gives column 1 and row 1, so the source is 128,128
                // to 256,256.
                source = new Rect(s.frame % frames * frameWidth,
                        s.frame / frames * frameWidth,
                        (s.frame % frames + 1) * frameWidth,
                        (s.frame / frames + 1) * frameWidth);
            }
            canvas.drawBitmap(sheet, source,
                    new RectF(0, 0, (float) s.width, (float) s.height), paint);
            if ("van".equals(s.kind)) {
                if (service.logo != null) {
                    canvas.drawBitmap(service.logo, null,
                            new RectF((float) s.width * 0.470f,
                                    (float) s.height * 0.485f,
                                    (float) s.width * 0.570f,
                                    (float) s.height * 0.699f), paint);
                }
                for (PetService.CompanionPet pet : service.characters) {
                    // Used to index the three-entry arrays below, so it must be 0, 1 or 2.
                    int person = pet.index;
                    if (!world.isHiddenInVan(person)) {
                        continue;
                    }
                    Rect frame = new Rect(65, 197, 128, 266);
                    // Each pet hidden in the van gets its own spot given as a fraction of the van
                    // size; a van 200 wide places person 0 at x 106.
                    float drawX = (float) s.width
                            * new float[] {0.530f, 0.374f, 0.215f}[person];
                    float drawY = (float) s.height
                            * new float[] {0.280f, 0.264f, 0.255f}[person];
                    float drawWidth = (float) s.width
                            * new float[] {0.095f, 0.085f, 0.090f}[person];
                    float drawHeight = (float) s.height * 0.13f;
                    canvas.drawBitmap(pet.characterSheet, frame,
                            new RectF(drawX, drawY, drawX + drawWidth, drawY + drawHeight), paint);
                }
            }
            // Undoes the translations and rotation so later drawing on the canvas is unaffected.
            canvas.restore();
        }
    }
}
