/*
 * Checks how PetOverlay chooses scenes in a started service: explicit scenes against timer slots,
 * van variants, and the conditions that block or delay a scene, such as a held pet or one hanging
 * on the ceiling.
 */
package com.jaldaro.companeros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.CheckBox;

import org.junit.Test;

public class PetOverlayTest extends AppHost {
    @Test
    public void anExplicitSceneIsTriedOnceWhileTimerSlotsSkipToOneThatCanStart() {
        ((CheckBox) find("Bruno")).setChecked(false);
        startFromScreen();
        PetOverlay director = service.director;
        // With the second companion off, scene 0 cannot start; an explicit scene is tried once and
        // the timer cursor stays at 0.
        director.chooseAction(0, -1);
        assertFalse(director.world.active);
        assertEquals(0, director.wanderTimer.cursor);

        // In the slot order 6,7,3,5,4,0,1,2, cursor 5 points at scene 0, which cannot start, so
        // advance moves on to scene 1 and leaves the cursor at 7.
        director.wanderTimer.cursor = 5;
        director.advance();
        assertTrue(director.world.active);
        assertEquals(1, director.world.mode);
        assertEquals(7, director.wanderTimer.cursor);
    }

    @Test
    public void theVanVariantOverridesTheAlternation() {
        startFromScreen();
        Scene world = service.director.world;
        // Variant 1 forces the roof jump and variant 0 the other run; -1 alternates from the
        // previous choice.
        service.director.chooseAction(3, 1);
        assertTrue(world.roofJump);
        service.director.chooseAction(3, 1);
        assertTrue(world.roofJump);
        service.director.chooseAction(3, 0);
        assertFalse(world.roofJump);
        service.director.chooseAction(3, -1);
        boolean first = world.roofJump;
        service.director.chooseAction(3, -1);
        assertEquals(!first, world.roofJump);
    }

    @Test
    public void aHeldPetCancelsTheScene() {
        startFromScreen();
        PetService.CompanionPet pet = service.characters.get(2);
        touch(pet, MotionEvent.ACTION_DOWN, pet.body.posX + 5, pet.body.posY + 5);
        service.director.chooseAction(4, -1);
        assertFalse(service.director.world.active);
    }

    @Test
    public void aHangingOrCeilingPetDelaysTheNextAdventure() {
        startFromScreen();
        // Five seconds of frames with a pet on the ceiling start no scene; once that pet walks,
        // the next frame starts one.
        service.characters.get(1).body.setBehavior(PetMotion.Behavior.CEILING, 0);
        for (int i = 0; i < 10; i++) service.director.onFrame(0.5f);
        assertFalse(service.director.world.active);
        service.characters.get(1).body.setBehavior(PetMotion.Behavior.WALK, 9);
        service.director.onFrame(0.05f);
        assertTrue(service.director.world.active);
    }
}
