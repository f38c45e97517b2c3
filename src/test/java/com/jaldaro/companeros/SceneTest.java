/*
 * Tests drive Scene through one helper that starts it on an 800 by 600 area with three fixed
 * companion positions and sizes. They then step it with update and read its fields: mode, active,
 * roofJump, elapsed, sprites and vehicle. The checks cover which companions each mode needs, roof
 * jump alternation, scene length and sprite bounds, hiding in the van, facing direction, and
 * clamp.
 */
package com.jaldaro.companeros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SceneTest {
    /**
     * Index i of X, Y and SIZE describes companion i, and every start gets the same values.
     */
    static final double[] X = {10, 200, 400};
    static final double[] Y = {-50, -50, -50};
    static final double[] SIZE = {100, 110, 120};

    /**
     * present marks which companions are available, one flag per index.
     */
    static boolean start(Scene scene, int mode, boolean... present) {
        return scene.start(mode, 800, 600, X, Y, SIZE, present);
    }

    @Test
    public void droneLevelsNeedTheirOwnCompanionAndOthersAnyOne() {
        Scene scene = new Scene();
        // Holds the only companion index each of modes 0 to 2 needs: mode 0 needs index 1, mode 1
        // index 0, mode 2 index 2.
        int[] needed = {1, 0, 2};
        for (int mode = 0; mode < 3; mode++) {
            boolean[] present = {true, true, true};
            present[needed[mode]] = false;
            assertFalse(start(scene, mode, present));
            // A refused start leaves mode at the last accepted one, which is -1 on a fresh Scene.
            assertEquals(mode - 1, scene.mode);
            present = new boolean[3];
            present[needed[mode]] = true;
            assertTrue(start(scene, mode, present));
        }
        // Modes 3 to 7 accept any present companion, and only the present ones become active.
        for (int mode = 3; mode < 8; mode++) {
            assertFalse(start(scene, mode, false, false, false));
            assertEquals(mode - 1, scene.mode);
            assertTrue(start(scene, mode, false, true, false));
            assertTrue(scene.sprites[1].active);
            assertFalse(scene.sprites[0].active);
        }
    }

    @Test
    public void vanStartsAlternateTheRoofJump() {
        Scene scene = new Scene();
        assertTrue(start(scene, 3, true, true, true));
        assertFalse(scene.roofJump);
        // The flag flips on each accepted mode 3 start, and a mode 4 start or a refused start in
        // between does not flip it.
        start(scene, 4, true, true, true);
        assertFalse(start(scene, 3, false, false, false));
        assertTrue(start(scene, 3, true, true, true));
        assertTrue(scene.roofJump);
        assertTrue(start(scene, 3, true, true, true));
        assertFalse(scene.roofJump);
    }

    @Test
    public void eachSceneLastsItsDurationInStepsOfAtMostFiftyMilliseconds() {
        // Lengths in seconds: 23 s at 0.05 s per step gives 460 steps, within one.
        double[] durations = {23, 21, 21, 48, 30, 25, 28, 28};
        for (int mode = 0; mode < 8; mode++) {
            Scene scene = new Scene();
            start(scene, mode, true, true, true);
            // A negative delta leaves the clock at zero.
            scene.update(-1);
            assertEquals(0, scene.elapsed, 0);
            int steps = 0;
            while (scene.active) {
                // Each call asks for one second, yet the step counts hold only if every update
                // advances at most 0.05 s.
                scene.update(1);
                steps++;
            }
            assertEquals("mode " + mode, durations[mode] / 0.05, steps, 1);
            for (Scene.Sprite s : scene.sprites) {
                assertTrue(s.x >= 0 && s.x <= 800 - s.width);
                // A sprite of height 100 may go down to y = 600 - 100 * 338 / 384, about 511.98.
                assertTrue(s.y >= -s.height && s.y <= 600 - s.height * 338 / 384 + 1e-9);
            }
        }
    }

    @Test
    public void petsAreHiddenInTheVanOnlyWhileFadedOutThere() {
        Scene scene = new Scene();
        start(scene, 3, true, false, true);
        // 80 steps take 4 s, and 40 more reach 6 s, when the pets are inside.
        for (int i = 0; i < 80; i++) scene.update(0.05);
        assertFalse(scene.isHiddenInVan(0));
        for (int i = 0; i < 40; i++) scene.update(0.05);
        assertTrue(scene.isHiddenInVan(0));
        assertTrue(scene.isHiddenInVan(2));
        assertFalse(scene.isHiddenInVan(1));
        // Without the roof jump they walk out at 39 s.
        for (int i = 0; i < 700; i++) scene.update(0.05);
        assertEquals(41.0, scene.elapsed, 0.01);
        assertFalse(scene.isHiddenInVan(0));
        assertEquals(1, scene.sprites[0].alpha, 0);

        // reset keeps the mode but deactivates the scene and its sprites and fades out the
        // vehicle.
        scene.reset();
        assertFalse(scene.active);
        assertEquals(0, scene.vehicle.alpha, 0);
        assertFalse(scene.sprites[2].active);
        assertEquals(3, scene.mode);
        assertFalse(scene.isHiddenInVan(2));

        start(scene, 4, true, true, true);
        for (int i = 0; i < 120; i++) scene.update(0.05);
        // In mode 4, an alpha of zero alone does not count as hidden.
        scene.sprites[0].alpha = 0;
        assertFalse(scene.isHiddenInVan(0));
    }

    @Test
    public void runnersFaceTheWayTheyWalkAndTheDroneLeavesFromThePilot() {
        Scene scene = new Scene();
        start(scene, 5, true, true, true);
        scene.update(0.05);
        // Index 0 walks to the left edge, index 1 to the right one.
        assertTrue(scene.sprites[0].mirrored);
        assertFalse(scene.sprites[1].mirrored);

        start(scene, 0, true, true, true);
        for (int i = 0; i < 41; i++) scene.update(0.05);
        // The pilot, index 1, stands centred at 0.46 of the width.
        assertEquals(800 * .46, scene.vehicle.x + scene.vehicle.width / 2, 1);
    }

    @Test
    public void clampCollapsesToTheLowerBound() {
        // When the upper bound is below the lower one, the lower bound wins.
        assertEquals(0, Scene.clamp(-5, 0, -20), 0);
        assertEquals(7, Scene.clamp(9, 0, 7), 0);
    }
}
