/*
 * Runs PetService end to end under Robolectric with native graphics: START from the screen, then
 * intents, touches, broadcasts and configuration changes, with the main looper advanced to play
 * the frame loop. Checks the foreground notification and its actions, the overlay windows (one per
 * companion plus the director's two sprite windows), dragging and tapping, every scene mode from
 * start to end, the automatic adventure timer, screen-off and unlock, rescaling, and the checks
 * that stop the service or keep it from starting.
 */
package com.jaldaro.companeros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.EnumSet;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetServiceTest extends AppHost {
    /**
     * An explicit intent to PetService with the given action, for delivery through
     * AppHost.deliver.
     */
    Intent intent(String action) {
        return new Intent(activity, PetService.class).setAction(action);
    }

    @Test
    public void startShowsTheNotificationAndOneWindowPerSelectedPet() throws Exception {
        ((CheckBox) find("Bruno")).setChecked(false);
        startFromScreen();
        assertTrue(PetService.running);
        // The service runs in the foreground under NOTIFICATION_ID, and the manifest must declare
        // the special-use foreground type.
        assertEquals(PetService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        int declaredType = activity.getPackageManager()
                .getServiceInfo(new ComponentName(activity, PetService.class), 0).getForegroundServiceType();
        assertTrue((declaredType & ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE) != 0);
        assertEquals(2, service.characters.size());
        // With the second companion off, the second pet keeps index 2, so the index follows the
        // checkbox position rather than the list position.
        assertEquals(2, service.characters.get(1).index);
        // Two pet windows and the director's two scene sprite windows.
        assertEquals(4, windows().size());
        assertNotNull(service.director);
        // The work area spans the full display width.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels,
                service.workArea.width());
        assertEquals(View.VISIBLE, service.characters.get(0).view.getVisibility());
        // The screen's toast is the last one: the service showed no error.
        assertEquals("Compañeros iniciados. Puedes ir a tu pantalla de inicio.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void petsMoveOnTheirOwnThroughTheirPoses() {
        ((CheckBox) find("Aventuras automáticas")).setChecked(false);
        startFromScreen();
        PetService.CompanionPet pet = service.characters.get(0);
        EnumSet<PetMotion.Behavior> seen = EnumSet.noneOf(PetMotion.Behavior.class);
        int startY = pet.layoutParams.y;
        // Adventures are off, so only the pets' own motion is seen; 1200 steps of 0.05 s give a
        // minute to pass through falling, walking, climbing, hanging and the ceiling.
        for (int i = 0; i < 1200; i++) {
            run(0.05);
            seen.add(pet.body.behavior);
        }
        assertNotEquals(startY, pet.layoutParams.y);
        assertTrue(seen.toString(), seen.containsAll(EnumSet.of(PetMotion.Behavior.FALL,
                PetMotion.Behavior.LAND, PetMotion.Behavior.WALK, PetMotion.Behavior.CLIMB,
                PetMotion.Behavior.HANG, PetMotion.Behavior.CEILING)));
    }

    @Test
    public void dragMovesAPetWithinTheWorkAreaReleaseDropsItAndATapWaves() {
        ((CheckBox) find("Aventuras automáticas")).setChecked(false);
        startFromScreen();
        PetService.CompanionPet pet = service.characters.get(0);
        run(3);
        float x = pet.body.posX + 10;
        float y = pet.body.posY + 10;
        touch(pet, MotionEvent.ACTION_DOWN, x, y);
        // The move goes far past the right edge, so x is clamped to the work-area right minus the
        // size; y follows the finger up 100 from a grab 10 below posY, giving y - 110.
        touch(pet, MotionEvent.ACTION_MOVE, x + 5000, y - 100);
        assertEquals(PetMotion.Behavior.DRAG, pet.body.behavior);
        assertEquals(service.workArea.right - pet.body.size, pet.body.posX, 0.01f);
        assertEquals(y - 110, pet.body.posY, 0.01f);
        // While still held, a second of frames leaves the pet in place; release drops it into
        // FALL.
        run(1);
        assertEquals(y - 110, pet.body.posY, 0.01f);
        touch(pet, MotionEvent.ACTION_UP, x + 5000, y - 100);
        assertEquals(PetMotion.Behavior.FALL, pet.body.behavior);

        run(2);
        // After two seconds of falling, a down and up with no move counts as a tap and makes the
        // pet wave.
        touch(pet, MotionEvent.ACTION_DOWN, pet.body.posX + 10, pet.body.posY + 10);
        touch(pet, MotionEvent.ACTION_UP, pet.body.posX + 10, pet.body.posY + 10);
        assertEquals(PetMotion.Behavior.WAVE, pet.body.behavior);
    }

    @Test
    public void aTouchDuringASceneEndsIt() {
        startFromScreen();
        deliver(intent(PetService.SCENE).putExtra("scene", 4));
        run(3);
        PetService.CompanionPet pet = service.characters.get(1);
        // Three seconds into scene 4, the second pet's state is the scene's second sprite.
        assertSame(service.director.world.sprites[1], pet.state);
        // Touching that pet ends the scene, clears its state and hides the first sprite window.
        touch(pet, MotionEvent.ACTION_DOWN, pet.body.posX + 10, pet.body.posY + 10);
        assertFalse(service.director.world.active);
        assertNull(pet.state);
        assertEquals(View.GONE, service.director.spriteViews[0].getVisibility());
    }

    @Test
    public void pauseAndStopFromTheNotification() {
        startFromScreen();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Activos · arrastra a tus personajes",
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pausar", shown.actions[0].title.toString());
        assertEquals("Detener", shown.actions[1].title.toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // The notification actions hold the intents delivered here; pause replaces the
        // notification in place with a continue action, and frames then leave the pets still.
        deliver(shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        assertTrue(PetService.paused);
        Notification paused = shadowOf(service.getSystemService(NotificationManager.class))
                .getNotification(PetService.NOTIFICATION_ID);
        assertEquals("En pausa · toca para abrir controles",
                paused.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Continuar", paused.actions[0].title.toString());
        float y = service.characters.get(0).body.posY;
        run(1);
        assertEquals(y, service.characters.get(0).body.posY, 0f);

        // Continue resumes, and 0.2 s of frames moves the pet again.
        deliver(shadowOf(paused.actions[0].actionIntent).getSavedIntent());
        assertFalse(PetService.paused);
        run(0.2);
        assertNotEquals(y, service.characters.get(0).body.posY, 0f);

        // Stop makes the service stop itself, and destroying it clears running and removes every
        // overlay window; the controller is nulled so AppHost's stop does not destroy it a second
        // time.
        deliver(shadowOf(paused.actions[1].actionIntent).getSavedIntent());
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        controller = null;
        assertFalse(PetService.running);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void vanRoofJumpHidesThePetsInTheVanAndEndsWithThePetsOnTheirOwn() {
        startFromScreen();
        find("Guagua: salto desde el techo").performClick();
        deliver(sent());
        Scene world = service.director.world;
        assertEquals(3, world.mode);
        assertTrue(world.roofJump);
        // Ten seconds into scene 3 with the roof jump, every pet rides in the van with its own
        // window gone.
        run(10);
        PetOverlay.SpriteView van = service.director.spriteViews[0];
        assertEquals("van", van.sprite.kind);
        assertEquals(View.VISIBLE, van.getVisibility());
        for (PetService.CompanionPet pet : service.characters) {
            assertTrue(world.isHiddenInVan(pet.index));
            assertEquals(View.GONE, pet.view.getVisibility());
        }
        // Drawn in their seats instead: Tomás's red in seat 0 of the orange van.
        Bitmap picture = Bitmap.createBitmap(van.getLayoutParams().width,
                van.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        van.draw(new Canvas(picture));
        assertEquals(Color.rgb(220, 60, 60), picture.getPixel(
                (int) (2 + van.sprite.width * .5775), (int) (2 + van.sprite.height * .345)));
        assertEquals(Color.rgb(240, 150, 40), picture.getPixel(4, 4));
        // At 26 s in total the pets have already been dropped; 23 more seconds end the scene,
        // clear the pet state and hide the van window.
        run(16);
        // Dropped from the roof at 23 s, they are out of the van and drawn again.
        assertFalse(world.isHiddenInVan(0));
        assertEquals(View.VISIBLE, service.characters.get(0).view.getVisibility());
        run(23);
        assertFalse(world.active);
        assertNull(service.characters.get(0).state);
        assertEquals(View.VISIBLE, service.characters.get(0).view.getVisibility());
        assertEquals(View.GONE, service.director.spriteViews[0].getVisibility());
    }

    @Test
    public void everySceneShowsItsSpritesAndPetsFollowTheSceneStates() {
        startFromScreen();
        // Expected sprite kind per mode; an empty string means no scene sprite should appear in
        // window 0.
        String[] kinds = {"drone", "", "drone", "van", "ufo", "", "chupacabras", "alado"};
        for (int mode : new int[] {0, 1, 2, 3, 4, 5, 6, 7}) {
            deliver(intent(PetService.SCENE).putExtra("scene", mode));
            Scene world = service.director.world;
            assertEquals(mode, world.mode);
            boolean spriteShown = false, cameraShown = false, adventure = false, lit = false;
            // Each scene runs in 0.5 s steps until it ends on its own, noting what was ever seen:
            // sprite window 0, window 1, an adventure state on a pet in its alternate pose, and a
            // lit state on a pet pinned to the top of the work area.
            while (world.active) {
                run(0.5);
                spriteShown |= service.director.spriteViews[0].getVisibility() == View.VISIBLE;
                cameraShown |= service.director.spriteViews[1].getVisibility() == View.VISIBLE;
                for (PetService.CompanionPet pet : service.characters) {
                    adventure |= pet.state != null && pet.state.adventure && pet.lastAlt;
                    lit |= pet.state != null && pet.state.lit
                            && pet.layoutParams.y == service.workArea.top;
                }
            }
            assertEquals("mode " + mode, !kinds[mode].isEmpty(), spriteShown);
            // Window 1 and adventure poses appear in every mode but 3 and 5, and only mode 5
            // lights a pet at the top.
            assertEquals("mode " + mode, mode != 5 && mode != 3, cameraShown);
            assertEquals("mode " + mode, mode != 5 && mode != 3, adventure);
            assertEquals("mode " + mode, mode == 5, lit);
            assertNull(service.characters.get(0).state);
        }
    }

    @Test
    public void nextPlaysTheTimersNextSlot() {
        startFromScreen();
        // NEXT plays the timer's slots in order, so the first two calls give modes 6 and 7.
        deliver(intent(PetService.NEXT));
        assertEquals(6, service.director.world.mode);
        deliver(intent(PetService.NEXT));
        assertEquals(7, service.director.world.mode);
    }

    @Test
    public void automaticAdventuresStartOnlyWithTheSwitchOn() {
        startFromScreen();
        // The first automatic fire comes at 3 s: not yet at 2.5 s, but started by 3.2 s with the
        // first slot, mode 6.
        run(2.5);
        assertFalse(service.director.world.active);
        run(0.7);
        assertTrue(service.director.world.active);
        assertEquals(6, service.director.world.mode);
        assertEquals(View.VISIBLE, service.director.spriteViews[0].getVisibility());

        ((CheckBox) find("Aventuras automáticas")).setChecked(false);
        // With the switch off and resetPets called, 30 s of frames start no scene.
        service.director.resetPets();
        run(30);
        assertFalse(service.director.world.active);
    }

    @Test
    public void screenOffHidesThePetsAndUnlockShowsThemAgain() {
        startFromScreen();
        PetService.CompanionPet pet = service.characters.get(0);
        PowerManager power = service.getSystemService(PowerManager.class);
        // Screen off with the device not interactive hides the pets and freezes both motion and
        // scenes.
        shadowOf(power).setIsInteractive(false);
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(View.GONE, pet.view.getVisibility());
        float y = pet.body.posY;
        run(5);
        assertEquals(y, pet.body.posY, 0f);
        assertFalse(service.director.world.active);

        ShadowKeyguardManager keyguard = shadowOf(service.getSystemService(KeyguardManager.class));
        shadowOf(power).setIsInteractive(true);
        // Screen on with the keyguard locked keeps the pets hidden; USER_PRESENT with the keyguard
        // unlocked shows them and restarts motion.
        keyguard.setKeyguardLocked(true);
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(View.GONE, pet.view.getVisibility());
        keyguard.setKeyguardLocked(false);
        service.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertEquals(View.VISIBLE, pet.view.getVisibility());
        run(0.5);
        assertNotEquals(y, pet.body.posY, 0f);
    }

    @Test
    public void aConfigurationChangeMeasuresTheWorkAreaAndRescalesThePets() {
        startFromScreen();
        PetService.CompanionPet pet = service.characters.get(2);
        float size = pet.size;
        // 640 dp at xhdpi is 1280 px wide; the pet size doubles, the ground moves to the new
        // bottom, and the pet falls toward it.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-xhdpi");
        service.onConfigurationChanged(service.getResources().getConfiguration());
        assertEquals(1280, service.workArea.width());
        assertEquals(size * 2, pet.size, 0.01f);
        assertEquals(service.workArea.bottom, pet.body.maxY, 0f);
        assertEquals(PetMotion.Behavior.FALL, pet.body.behavior);
    }

    @Test
    public void revokingTheOverlayPermissionStopsTheService() {
        startFromScreen();
        // After 1.5 s the service is still running; 1.1 s after the permission is withdrawn it has
        // stopped itself.
        run(1.5);
        assertFalse(shadowOf(service).isStoppedBySelf());
        ShadowSettings.setCanDrawOverlays(false);
        run(1.1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void onlyStartWithTheOverlayPermissionAndAPetBringsTheServiceUp() {
        // A first delivery that is not START stops the service at once, without it ever running.
        deliver(intent(PetService.NEXT));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(PetService.running);

        // START without the overlay permission builds no director.
        ShadowSettings.setCanDrawOverlays(false);
        deliver(intent(PetService.START));
        assertFalse(PetService.running);
        assertNull(service.director);

        ShadowSettings.setCanDrawOverlays(true);
        // With all three pet prefs off, START builds no pets, no director and no windows.
        for (int i = 0; i < 3; i++) activity.prefs.edit().putBoolean("pet" + i, false).commit();
        deliver(intent(PetService.START));
        assertTrue(service.characters.isEmpty());
        assertNull(service.director);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void refreshKeepsThePauseAndStartUnpausesBothRebuildingTheWindows() {
        startFromScreen();
        deliver(intent(PetService.PAUSE));
        // REFRESH rebuilds the pets at the stored size, 1.25 times the size-1 pets, and keeps the
        // pause; START afterwards unpauses, with three pet windows plus two sprite windows both
        // times.
        activity.prefs.edit().putInt("size", 2).commit();
        PetService.CompanionPet before = service.characters.get(0);
        deliver(intent(PetService.REFRESH));
        assertTrue(PetService.paused);
        assertNotSame(before, service.characters.get(0));
        assertEquals(before.size * 1.25f, service.characters.get(0).size, 0.01f);
        assertEquals(5, windows().size());

        deliver(intent(PetService.START));
        assertFalse(PetService.paused);
        assertEquals(5, windows().size());
    }
}
