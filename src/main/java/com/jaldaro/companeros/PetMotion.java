/*
 * Runs one pet's movement as a state machine over Behavior values inside a rectangle. updateBounds
 * must come first: it sets the limits and the sprite size and starts a fall. After that, each
 * updateMotion(dt) call advances time, moves the pet and switches behavior when an edge is reached
 * or a timer ends. The usual loop is walk, climb a side wall, hang, cross the top edge, fall,
 * land, recover and walk again. getFrame and isFacingLeft turn the current state into a sprite
 * frame and a facing. Random choices come from a seeded Random, so the same seed gives the same
 * sequence.
 */
package com.jaldaro.companeros;

import java.util.Random;

/**
 * Movement and animation state of one pet walking, climbing and falling
 * along the edges of the given bounds.
 */
public final class PetMotion {
    /**
     * FALL and CEILING are set with duration 0 and end on position, not on time.
     */
    public enum Behavior {
        WALK, IDLE, WAVE, CLIMB, HANG, CEILING, FALL, LAND, SIT, RECOVER, DRAG
    }

    /**
     * direction is +1 for right and -1 for left; climbSide is -1 for the left wall and +1 for the
     * right wall.
     */
    public int direction = 1;
    public int climbSide = 1;
    public float posX;
    public float posY;
    public float velocityX;
    public float velocityY;
    public float minX;
    public float minY;
    public float maxX;
    public float maxY;
    public float size;
    public float height;
    /**
     * Multiplies every speed, as well as gravity and terminal velocity.
     */
    public float speedScale;
    /**
     * stateTime counts seconds since the last setBehavior; timed states end once it reaches
     * stateDuration.
     */
    public float stateTime;
    public float stateDuration;

    public Behavior behavior = Behavior.FALL;
    private final Random random;

    public PetMotion(long seed, float speedScale) {
        random = new Random(seed);
        this.speedScale = speedScale;
    }

    public void updateBounds(float left, float top, float right, float bottom, float spriteSize) {
        minX = left;
        minY = top;
        maxX = right;
        maxY = bottom;
        size = spriteSize;
        // Height used for ground contact: 338 of every 384 sprite pixels.
        height = spriteSize * (384f - 46f) / 384f;
        // Pulls the pet back inside the new bounds, then drops it from there.
        posX = clamp(posX, minX, maxX - size);
        posY = clamp(posY, minY - height, maxY - height);
        startFall();
    }

    public void setBehavior(Behavior nextBehavior, float duration) {
        behavior = nextBehavior;
        stateTime = 0f;
        stateDuration = duration;
    }

    public int getFrame() {
        switch (behavior) {
            case WALK:
                // Cycles frames 0 to 3 at 8 per second. At stateTime 0.6 the value is 4, so frame
                // 0 shows.
                return (int) (stateTime * 8f) % 4;
            case WAVE:
                // Shows frame 5 for 0.2 s, then alternates frames 6 and 7 at 4 per second.
                if (stateTime < 0.20f) {
                    return 5;
                }
                return 6 + ((int) (stateTime * 4f) % 2);
            case CLIMB:
                return 8 + ((int) (stateTime * 5f) % 2);
            case HANG:
                return 10;
            case CEILING:
                // A 6-per-second cycle of frames 10, 8, 10, 9.
                int index = (int) (stateTime * 6f) % 4;
                if (index % 2 == 0) {
                    return 10;
                }
                return index == 1 ? 8 : 9;
            case FALL:
                return stateTime < 0.16f ? 15 : 11;
            case LAND:
                return 12;
            case SIT:
                return 13;
            case RECOVER:
                return 14;
            case DRAG:
                return 11;
            case IDLE:
            default:
                return 4;
        }
    }

    public boolean isFacingLeft() {
        if (behavior == Behavior.CEILING) {
            // In steps 2 and 3 of the same cycle the facing flips, so with direction > 0 the pet
            // faces right, then left.
            boolean opposite = (int) (stateTime * 6f) % 4 >= 2;
            return opposite != (direction > 0);
        }
        if (behavior == Behavior.CLIMB || behavior == Behavior.HANG) {
            return climbSide < 0;
        }
        return direction < 0;
    }

    public void startFall() {
        velocityX = 22f * direction * speedScale;
        velocityY = 0f;
        setBehavior(Behavior.FALL, 0f);
    }

    public void updateMotion(float dt) {
        // Dragging freezes the simulation, and stateTime does not advance either.
        if (behavior == Behavior.DRAG) {
            return;
        }
        // dt is capped at 50 ms so a long frame gap cannot jump through an edge; a negative dt
        // becomes 0.
        dt = clamp(dt, 0f, 0.05f);
        stateTime += dt;

        if (behavior == Behavior.WALK) {
            posX += 35f * direction * speedScale * dt;
            posY = maxY - height;
            if (posX <= minX || posX + size >= maxX) {
                climbSide = posX <= minX ? -1 : 1;
                posX = climbSide < 0 ? minX : maxX - size;
                // Time to climb to the top at 52·speedScale px/s, plus a 2 s margin, with a
                // minimum of 2 s. For 520 px at scale 1 that gives 12 s, so HANG normally starts
                // before the timeout.
                float seconds = Math.max(2f, (posY - minY) / (52f * speedScale) + 2f);
                setBehavior(Behavior.CLIMB, seconds);
            } else if (stateTime >= stateDuration) {
                // Six equal outcomes: wave, sit, hop, idle, or (2 in 6) turn around and walk
                // again.
                int choice = random.nextInt(6);
                if (choice == 0) {
                    setBehavior(Behavior.WAVE, 2.3f);
                } else if (choice == 1) {
                    setBehavior(Behavior.SIT, 3f + random.nextFloat() * 3f);
                } else if (choice == 2) {
                    startFall();
                    // A hop starts with upward speed -75·speedScale, and gravity in FALL brings
                    // the pet back down.
                    posY -= 2f * speedScale;
                    velocityX = 46f * direction * speedScale;
                    velocityY = -75f * speedScale;
                } else if (choice == 3) {
                    setBehavior(Behavior.IDLE, 1.7f);
                } else {
                    direction = -direction;
                    setBehavior(Behavior.WALK, 3f + random.nextFloat() * 6f);
                }
            }
        } else if (behavior == Behavior.CLIMB) {
            posX = climbSide < 0 ? minX : maxX - size;
            posY -= 52f * speedScale * dt;
            if (posY <= minY) {
                posY = minY;
                setBehavior(Behavior.HANG, 1.7f);
            } else if (stateTime >= stateDuration) {
                // On timeout the pet pushes off away from the wall it was climbing.
                direction = -climbSide;
                startFall();
                velocityX = 50f * direction * speedScale;
            }
        } else if (behavior == Behavior.HANG) {
            if (stateTime >= stateDuration) {
                direction = -climbSide;
                posX = clamp(posX, minX, maxX - size);
                setBehavior(Behavior.CEILING, 0f);
            }
        } else if (behavior == Behavior.CEILING) {
            posY = minY;
            // At least 26·speedScale, or fast enough to cross the free width in 14 s. With width
            // 1080 and size 200 that is 880/14, about 62.9 px/s.
            float ceilingSpeed = Math.max(26f * speedScale, (maxX - minX - size) / 14f);
            posX += direction * ceilingSpeed * dt;
            if (posX <= minX || posX + size >= maxX) {
                posX = clamp(posX, minX, maxX - size);
                direction = posX <= minX ? 1 : -1;
                startFall();
            }
        } else if (behavior == Behavior.FALL) {
            float gravity = 550f * speedScale;
            float terminalVelocity = 680f * speedScale;
            // Adds gravity but caps the downward speed at terminal velocity.
            velocityY = Math.min(terminalVelocity, velocityY + gravity * dt);
            posX += velocityX * dt;
            posY += velocityY * dt;
            // Side walls reflect the horizontal speed and turn the pet to face the way it now
            // moves.
            if (posX < minX) {
                posX = minX;
                velocityX = Math.abs(velocityX);
                direction = 1;
            }
            if (posX + size > maxX) {
                posX = maxX - size;
                velocityX = -Math.abs(velocityX);
                direction = -1;
            }
            // Lands only while moving down, so an upward hop from the floor is not caught at once.
            if (posY + height >= maxY && velocityY >= 0f) {
                posY = maxY - height;
                velocityX = 0f;
                velocityY = 0f;
                setBehavior(Behavior.LAND, 0.38f);
            }
        } else if (stateTime >= stateDuration) {
            if (behavior == Behavior.SIT || behavior == Behavior.LAND) {
                setBehavior(Behavior.RECOVER, 0.35f);
            } else {
                setBehavior(Behavior.WALK, 3f + random.nextFloat() * 6f);
            }
        }
    }

    public void startWave() {
        // Waving starts only from ground states; climbing, ceiling, falling and dragged pets
        // ignore it.
        if (behavior == Behavior.WALK || behavior == Behavior.IDLE || behavior == Behavior.SIT
                || behavior == Behavior.LAND || behavior == Behavior.RECOVER) {
            setBehavior(Behavior.WAVE, 2.3f);
        }
    }

    public static float clamp(float value, float lower, float upper) {
        // The inner max keeps the upper limit at or above the lower one, so an empty range pins to
        // lower. For example, clamp(5, 10, 3) gives 10.
        return Math.max(lower, Math.min(value, Math.max(lower, upper)));
    }
}
