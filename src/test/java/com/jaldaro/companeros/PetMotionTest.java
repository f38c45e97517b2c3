/*
 * Exercises PetMotion's state machine directly, without Android. A pet of size 100 is placed with
 * updateBounds and then stepped by updateMotion in 0.05 s frames while its behaviors change on
 * their own. Covers the climb, hang, ceiling, fall, land and recover loop, wall handling during
 * falls, which behaviors may wave, and clamping of bounds and frame times.
 */
package com.jaldaro.companeros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaldaro.companeros.PetMotion.Behavior;

import org.junit.Test;

public class PetMotionTest {
    /** A pet of size 100 in a 400 × 600 area, on the ground line. */
    static PetMotion pet(Behavior behavior, float duration) {
        PetMotion pet = new PetMotion(7, 1f);
        pet.updateBounds(0, 0, 400, 600, 100);
        pet.posY = pet.maxY - pet.height;
        pet.setBehavior(behavior, duration);
        return pet;
    }

    static void stepWhile(PetMotion pet, Behavior behavior) {
        // Capped at 2000 steps, or 100 s of motion, so a behavior that never ends cannot hang the
        // test.
        for (int i = 0; i < 2000 && pet.behavior == behavior; i++) pet.updateMotion(0.05f);
    }

    @Test
    public void aWalkToTheEdgeClimbsHangsCrossesTheCeilingAndFalls() {
        PetMotion pet = pet(Behavior.WALK, 100);
        // The right limit is 400 - 100 = 300, and one walking step from 299 crosses it, so the pet
        // is clamped to 300 and starts climbing the right wall (climbSide 1) on frame 8.
        pet.posX = 299;
        pet.updateMotion(0.05f);
        assertEquals(Behavior.CLIMB, pet.behavior);
        assertEquals(1, pet.climbSide);
        assertEquals(300, pet.posX, 0f);
        assertEquals(8, pet.getFrame());
        stepWhile(pet, Behavior.CLIMB);
        assertEquals(Behavior.HANG, pet.behavior);
        assertEquals(0, pet.posY, 0f);
        stepWhile(pet, Behavior.HANG);
        assertEquals(Behavior.CEILING, pet.behavior);
        // On the ceiling the pet heads left (direction -1) while isFacingLeft stays false; at x 0
        // it falls and turns back to direction 1.
        assertEquals(-1, pet.direction);
        assertFalse(pet.isFacingLeft());
        stepWhile(pet, Behavior.CEILING);
        assertEquals(Behavior.FALL, pet.behavior);
        assertEquals(0, pet.posX, 0f);
        assertEquals(1, pet.direction);
        stepWhile(pet, Behavior.FALL);
        assertEquals(Behavior.LAND, pet.behavior);
        assertEquals(pet.maxY - pet.height, pet.posY, 0f);
        stepWhile(pet, Behavior.LAND);
        assertEquals(Behavior.RECOVER, pet.behavior);
        stepWhile(pet, Behavior.RECOVER);
        assertEquals(Behavior.WALK, pet.behavior);
    }

    @Test
    public void aClimbThatTimesOutJumpsAwayFromTheWall() {
        PetMotion pet = pet(Behavior.CLIMB, 0.1f);
        pet.climbSide = -1;
        stepWhile(pet, Behavior.CLIMB);
        assertEquals(Behavior.FALL, pet.behavior);
        assertEquals(0, pet.posX, 0f);
        // A timed-out climb on the left wall (climbSide -1) pushes off to the right at 50 px/s.
        assertEquals(50, pet.velocityX, 0f);
    }

    @Test
    public void fallsTurnInwardAtWallsAndAHopLandsOnlyAfterItsApex() {
        PetMotion pet = pet(Behavior.WALK, 0);
        pet.posY = 100;
        // A fall started at x 380, past the 300 limit, is clamped to 300 and turned inward with a
        // negative velocityX.
        pet.posX = 380;
        pet.startFall();
        pet.updateMotion(0.05f);
        assertEquals(300, pet.posX, 0f);
        assertEquals(-1, pet.direction);
        assertTrue(pet.velocityX < 0);

        pet.posY = pet.maxY - pet.height;
        // An upward hop from the ground stays FALL on its first step and lands only after coming
        // back down, with its horizontal speed zeroed.
        pet.velocityY = -75;
        pet.updateMotion(0.05f);
        assertEquals(Behavior.FALL, pet.behavior);
        stepWhile(pet, Behavior.FALL);
        assertEquals(Behavior.LAND, pet.behavior);
        assertEquals(0, pet.velocityX, 0f);
    }

    @Test
    public void onlyAPetOnTheGroundWaves() {
        for (Behavior behavior : Behavior.values()) {
            PetMotion pet = pet(behavior, 5);
            pet.startWave();
            // Ground behaviors, WAVE itself included, switch to WAVE; every other behavior ignores
            // startWave.
            boolean ground = behavior == Behavior.WALK || behavior == Behavior.IDLE
                    || behavior == Behavior.SIT || behavior == Behavior.LAND
                    || behavior == Behavior.RECOVER || behavior == Behavior.WAVE;
            assertEquals(behavior.name(), ground ? Behavior.WAVE : behavior, pet.behavior);
        }
    }

    @Test
    public void boundsClampThePetAndLongOrNegativeStepsAreCapped() {
        // When the bounds are given crossed, clamp returns 10.
        assertEquals(10, PetMotion.clamp(5, 10, 0), 0f);
        PetMotion pet = pet(Behavior.WALK, 100);
        // Shrinking the bounds back pulls posX to 300 and drops the pet into FALL.
        pet.posX = 900;
        pet.updateBounds(0, 0, 400, 600, 100);
        assertEquals(300, pet.posX, 0f);
        assertEquals(Behavior.FALL, pet.behavior);

        pet.setBehavior(Behavior.IDLE, 5);
        // A 10 s step advances stateTime by only 0.05 s, and a negative step advances nothing.
        pet.updateMotion(10f);
        assertEquals(0.05f, pet.stateTime, 1e-6f);
        pet.updateMotion(-1f);
        assertEquals(0.05f, pet.stateTime, 1e-6f);
        // While dragged, a step neither moves posY nor raises stateTime above zero.
        pet.setBehavior(Behavior.DRAG, 0);
        float y = pet.posY;
        pet.updateMotion(0.05f);
        assertEquals(y, pet.posY, 0f);
        assertFalse(pet.stateTime > 0);
    }
}
