/*
 * Animates a short scripted scene in which up to three companions act alongside one vehicle-like
 * prop and a camera prop, with every pose derived from elapsed time alone. start checks which
 * companions are ready, copies their start positions, their sizes and the screen size, and picks
 * the mode. update then advances elapsed time and calls updateSprites, which resets each sprite,
 * lets one mode routine place them, and clamps the companions to the screen. Each mode routine is
 * a timeline of time windows in seconds, with lerp giving eased motion between fixed points.
 * Results are read from the public Sprite fields.
 */
package com.jaldaro.companeros;

public final class Scene {
  /**
   * Plain mutable pose record that the animation routines overwrite frame by frame; alpha starts
   * at 1, so a new sprite is fully opaque.
   */
  public static final class Sprite {
    public boolean active, adventure, mirrored, lit;
    public double x, y, width, height, angle, alpha = 1;
    public int frame;
    public String kind = "";
  }
  /**
   * Fixed three slots indexed by companion, lining up with the startX, startY, sizes and present
   * arrays.
   */
  public final Sprite[] sprites = {new Sprite(), new Sprite(), new Sprite()};
  public final Sprite vehicle = new Sprite(), camera = new Sprite();
  /**
   * roofJump picks between the two van endings in animateVan and is changed only by accepted
   * mode-3 starts.
   */
  public boolean active, roofJump;
  /**
   * Stays -1 until the first accepted start.
   */
  public int mode = -1;
  public double elapsed, screenWidth, screenHeight;
  /**
   * Copies of the caller's arrays taken in start, so every frame is derived from the same starting
   * data.
   */
  public final double[] startX = new double[3], startY = new double[3];
  public final double[] sizes = new double[3];
  public final boolean[] present = new boolean[3];
  /**
   * Counts accepted mode-3 starts; its parity sets roofJump.
   */
  private int vanStarts;

  /**
   * The upper bound is max(a, b), so an inverted range collapses to a: clamp(5, 0, -2) gives 0.
   * This keeps the screen clamps valid when a sprite is wider than the screen.
   */
  public static double clamp(double v, double a, double b) { return Math.max(a, Math.min(v, Math.max(a, b))); }
  /**
   * Level length in seconds: 28 for mode 6 and up, 48 for mode 3, 30 for mode 4, 25 for mode 5, 23
   * for mode 0, and 21 for every other value, including 1, 2 and negatives.
   */
  public static double levelDuration(int mode) { return mode >= 6 ? 28 : mode == 3 ? 48 : mode == 4 ? 30 : mode == 5 ? 25 : mode == 0 ? 23 : 21; }
  /**
   * Eases with 3x² − 2x³ after clamping to [0, 1]; 0.25 maps to 0.15625 and 0.5 to 0.5.
   */
  static double smoothstep(double v) { double x = clamp(v, 0, 1); return x * x * (3 - 2 * x); }
  /**
   * The routines subtract this from the screen height to stand a sprite on the bottom edge, so a
   * sprite of size 384 has its top 338 above that edge.
   */
  static double scaleHeight(double value) { return value * 338 / 384; }
  /**
   * Because smoothstep clamps p, progress below 0 stays at a and progress above 1 stays at b.
   * Callers can therefore pass raw time ratios such as t / 2 that keep growing after a step ends.
   */
  static double lerp(double a, double b, double p) { return a + (b - a) * smoothstep(p); }

  /**
   * Hides everything without touching elapsed, mode or roofJump; a later start sets those afresh.
   */
  public void reset() { active = false; vehicle.alpha = 0; camera.alpha = 0; for (Sprite s : sprites) s.active = false; }

  /**
   * Returns false and changes nothing when the mode's required companion, or every companion, is
   * not ready. Each array must hold at least three entries.
   */
  public boolean start(int mode, double w, double h, double[] x, double[] y, double[] size, boolean[] ready) {
    // Running modes need one specific companion: mode 0 needs index 1, mode 1 needs index 0, and
    // mode 2 or any lower value needs index 2.
    if (mode < 3 && !ready[mode == 0 ? 1 : mode == 1 ? 0 : 2]) return false;
    boolean any = false;
    for (int i = 0; i < 3; i++) any |= ready[i];
    // Modes 3 and up need just one ready companion; animateUfo relies on this to find a camera
    // owner.
    if (!any) return false;
    screenWidth = w; screenHeight = h; this.mode = mode; elapsed = 0; active = true;
    // roofJump alternates only across accepted mode-3 starts. The first is false, the second true,
    // and so on.
    if (mode == 3) roofJump = (vanStarts++ % 2) == 1;
    // Element-wise copy of primitive values, so later changes to the caller's arrays do not move
    // the scene.
    for (int i = 0; i < 3; i++) { startX[i] = x[i]; startY[i] = y[i]; sizes[i] = size[i]; present[i] = ready[i]; }
    // Poses are computed at once, so the first frame already shows time zero.
    updateSprites(); return true;
  }

  /**
   * dt is clamped to [0, 0.05]: a 0.2 s stall advances the scene only 0.05 s, and a negative dt
   * changes nothing. The frame that reaches the level length is still computed before active
   * drops.
   */
  public void update(double dt) {
    if (!active) return;
    elapsed += clamp(dt, 0, .05); updateSprites();
    if (elapsed >= levelDuration(mode)) active = false;
  }

  /** True while the companion at the given index has faded out inside the van. */
  public boolean isHiddenInVan(int i) { return active && mode == 3 && present[i] && elapsed > 4 && sprites[i].alpha < .05; }

  /**
   * Rebuilds the whole pose from elapsed. The camera and vehicle start invisible, and each
   * companion returns to its start point with frame 4 and full alpha. The mode routine then
   * overrides whatever it animates.
   */
  public void updateSprites() {
    double t = elapsed; camera.kind = ""; camera.alpha = 0; camera.angle = 0; camera.active = true;
    vehicle.kind = ""; vehicle.alpha = 0; vehicle.angle = 0; vehicle.frame = 0; vehicle.mirrored = false; vehicle.active = true;
    for (int i = 0; i < 3; i++) { Sprite s = sprites[i]; s.active = present[i]; s.x = startX[i]; s.y = startY[i]; s.width = sizes[i]; s.height = sizes[i]; s.alpha = 1; s.adventure = false; s.lit = false; s.mirrored = false; s.angle = 0; s.frame = 4; }
    // Modes 0–2 are the running levels, 3 is the van, 4 the UFO and 5 the slide; every value from
    // 6 up goes to animateMonster.
    if (mode < 3) runningLevels(t); else if (mode == 3) animateVan(t); else if (mode == 4) animateUfo(t); else if (mode == 5) animateSlide(t); else animateMonster(t);
    // Runs after the mode routine. x stays in [0, screenWidth − width], so on an 800-wide screen a
    // 100-wide sprite keeps x in [0, 700]. y stays between −height and the standing line.
    for (int i = 0; i < 3; i++) { Sprite s = sprites[i]; s.x = clamp(s.x, 0, screenWidth - s.width); s.y = clamp(s.y, -s.height, screenHeight - scaleHeight(s.height)); s.alpha = clamp(s.alpha, 0, 1); }
    // keep the rotated vehicle's bounding box on screen
    if (mode < 3 && vehicle.alpha > 0) {
      // At 90° the box is height wide and width tall; at 0° it is the sprite itself. The centre is
      // clamped by half the box, then turned back into a top-left corner.
      double angle = vehicle.angle * Math.PI / 180, boundsW = Math.abs(vehicle.width * Math.cos(angle)) + Math.abs(vehicle.height * Math.sin(angle));
      double boundsH = Math.abs(vehicle.width * Math.sin(angle)) + Math.abs(vehicle.height * Math.cos(angle));
      double cx = clamp(vehicle.x + vehicle.width / 2, boundsW / 2, screenWidth - boundsW / 2);
      double cy = clamp(vehicle.y + vehicle.height / 2, boundsH / 2, screenHeight - boundsH / 2);
      vehicle.x = cx - vehicle.width / 2; vehicle.y = cy - vehicle.height / 2;
    }
  }

  /**
   * Shared timeline for modes 0–2: everyone walks to a fixed spot in the first 2 s, then performs,
   * and the last 2 s are a celebration.
   */
  void runningLevels(double t) {
    // Spots are fractions of the screen width for companions 0, 1 and 2. Mode 0 places them left
    // to right; the other running modes put companion 2 in the middle and companion 1 on the
    // right.
    double leaderSpot = .14, powerSpot = .46, minionSpot = .79;
    if (mode != 0) { leaderSpot = .20; powerSpot = .81; minionSpot = .50; }
    // Progress t / 2 reaches 1 at t = 2, and lerp holds the spot from then on.
    placeRunner(0, leaderSpot, t / 2, t); placeRunner(1, powerSpot, t / 2, t); placeRunner(2, minionSpot, t / 2, t);
    Sprite leader = sprites[0], power = sprites[1], minion = sprites[2]; double leaderW = sizes[0], powerW = sizes[1], minionW = sizes[2];
    // From 2 s on, the performance runs. In mode 1, companion 2 walks to a point 0.47 of companion
    // 0's width past its left edge, waits there during 4–6 s and walks back by 8 s. Meanwhile
    // companion 1 walks from 0.81 of the width to just left of companion 0 and back between 2 and
    // 11 s. In any other non-zero mode, a drone makes two side-to-side sweeps under one arc over
    // 2–18 s, and it is shown only when companion 1 is present.
    if (t >= 2) {
      // Adventure poses come first; the branches below set adventure back to false on any
      // companion they take over.
      animateCompanion(0, t); animateCompanion(1, t); animateCompanion(2, t);
      // Mode 0: companion 2 hops during 5–9 s, companions 1 and 2 then swap frames 6 and 7 four
      // times a second, and from 16 s companion 1 walks to 0.69 of the width. The drone fades in
      // over 0.5 s from 2 s and fades out before 21.5 s. Without companion 2 it makes one
      // side-to-side swing under one arc. Otherwise it flies above companion 2 and hovers until 12
      // s, then spins p·430° while dropping to the ground by 14 s. It then settles near 70° with a
      // damped bounce.
      if (mode == 0) { if (t >= 5 && t < 9) { minion.adventure = false; minion.frame = 11; minion.y -= Math.abs(Math.sin((t - 5) * Math.PI * 1.5)) * minionW * .22; minion.x += Math.sin((t - 5) * 4) * minionW * .08; } if (t >= 12 && t < 16) { power.adventure = false; power.frame = 6 + ((int) (t * 4) % 2); } if (t >= 14 && t < 17) { minion.adventure = false; minion.frame = 6 + ((int) (t * 4) % 2); } if (t >= 16) { leader.adventure = false; leader.frame = 6 + ((int) (t * 4) % 2); power.adventure = false; power.x = lerp(power.x, screenWidth * .69 - powerW / 2, (t - 16) / 3); power.frame = t < 19 ? ((int) (t * 8) % 4) : 13; power.y -= t < 19 ? 0 : Math.abs(Math.sin(t * 3)) * powerW * .025; } if (t < 21.5) { vehicle.kind = "drone"; vehicle.width = Math.min(screenWidth * .18, powerW * .85); vehicle.height = vehicle.width * 85 / 192; double duty = t - 2, launchX = screenWidth * .79 - vehicle.width / 2, launchY = Math.max(5, screenHeight - scaleHeight(minionW) - minionW * .18), droneTop = screenHeight - vehicle.height - 3; vehicle.alpha = clamp(duty * 2, 0, 1) * clamp((21.5 - t) * 2, 0, 1); if (!present[2]) { double cargo = clamp(duty / 19.5, 0, 1), hangX = screenWidth * .46 - vehicle.width / 2; vehicle.x = hangX + Math.sin(cargo * Math.PI * 2) * screenWidth * .28; vehicle.y = screenHeight - scaleHeight(powerW) - Math.sin(cargo * Math.PI) * Math.min(screenHeight * .45, powerW * 2); vehicle.angle = Math.cos(t) * 8; } else if (t < 5) { double start = screenWidth * .46 - vehicle.width / 2, p = (t - 2) / 3; vehicle.x = lerp(start, launchX, p); vehicle.y = lerp(screenHeight - scaleHeight(powerW), launchY, p); vehicle.angle = Math.sin(t * 4) * 8; } else if (t < 12) { double p = t - 5; vehicle.x = launchX + Math.sin(p * 4) * minionW * .16; vehicle.y = launchY + Math.sin(p * 5) * minionW * .07; vehicle.angle = Math.sin(t * 7) * 13; } else if (t < 14) { double p = (t - 12) / 2; vehicle.x = lerp(launchX, screenWidth * .69 - vehicle.width / 2, p) + Math.sin(p * Math.PI * 6) * minionW * .09 * (1 - p); vehicle.y = lerp(launchY, droneTop, p); vehicle.angle = p * 430; } else { double p = t - 14; vehicle.x = screenWidth * .69 - vehicle.width / 2; vehicle.y = droneTop - Math.abs(Math.sin(p * 7)) * Math.exp(-p * 2) * minionW * .16; vehicle.angle = 70 + Math.sin(p * 9) * Math.exp(-p * 3) * 20; } } }
      else if (mode == 1) { if (t < 8) { minion.adventure = false; double parked = screenWidth * .5 - minionW / 2, leaderTrunk = leader.x + leaderW * .47, hangX = t < 4 ? lerp(parked, leaderTrunk, (t - 2) / 2) : t < 6 ? leaderTrunk : lerp(leaderTrunk, parked, (t - 6) / 2); minion.x = hangX; minion.frame = (t >= 4 && t < 6) ? 13 : ((int) (t * 8) % 4); minion.mirrored = t < 6; minion.y -= (t >= 4 && t < 6) ? Math.abs(Math.sin(t * 4)) * minionW * .025 : 0; } power.adventure = false; double boxX = screenWidth * .81 - powerW / 2, boxTarget = clamp(leader.x - .18 * powerW, 0, screenWidth - powerW); if (t < 5) { power.x = lerp(boxX, boxTarget, (t - 2) / 3); power.frame = (int) (t * 8) % 4; power.mirrored = true; } else if (t < 7) { power.x = boxTarget; power.frame = 13; power.y -= Math.abs(Math.sin(t * 4)) * powerW * .025; } else if (t < 11) { power.x = lerp(boxTarget, boxX, (t - 7) / 4); power.frame = (int) (t * 8) % 4; } else { power.x = boxX + Math.sin((t - 11) * 1.4) * powerW * .08; power.frame = 6 + ((int) (t * 4) % 2); } }
      else if (t < 18) { vehicle.kind = "drone"; vehicle.width = Math.min(screenWidth * .18, powerW * .80); vehicle.height = vehicle.width * 85 / 192; double orbit = (t - 2) / 16, orbitPhase = clamp(orbit, 0, 1); vehicle.x = screenWidth * .65 - vehicle.width / 2 + Math.sin(orbitPhase * Math.PI * 4) * screenWidth * .18; vehicle.y = screenHeight - scaleHeight(powerW) - Math.sin(orbitPhase * Math.PI) * Math.min(screenHeight * .36, powerW * 1.8); vehicle.angle = Math.cos(t * 2) * 7; vehicle.alpha = present[1] ? clamp((t - 2) * 2, 0, 1) * clamp((18 - t) * 2, 0, 1) : 0; }
      // The camera prop stands beside companion 0, at 0.64 of its width, and is dropped in mode 0
      // from 16 s. In mode 1 with companion 1 present, it first arcs over 2–5 s from near 0.81 of
      // the width to that spot.
      if (present[0] && !(mode == 0 && t >= 16)) { camera.kind = "camera"; camera.height = camera.width = leaderW * .64; camera.x = leader.x - leaderW * .08; camera.y = screenHeight - camera.height; camera.alpha = clamp((t - 2) * 2, 0, 1); if (mode == 1 && present[1] && t < 5) { camera.x = lerp(screenWidth * .81 - leaderW * .20, camera.x, (t - 2) / 3); camera.y -= Math.sin(clamp((t - 2) / 3, 0, 1) * Math.PI) * leaderW * .10; } camera.x = clamp(camera.x, 0, screenWidth - camera.width); }
      // In the last 2 s, the camera fades and the companions alternate frames 6 and 7. Adding i
      // before truncating flips the parity, so neighbours show opposite frames. In mode 0, which
      // lasts 23 s, the camera alpha is halved at 22 s.
      if (t >= levelDuration(mode) - 2) { camera.alpha *= clamp((levelDuration(mode) - t) / 2, 0, 1); for (int i = 0; i < 3; i++) { Sprite s = sprites[i]; s.adventure = false; s.frame = 6 + ((int) (t * 4 + i) % 2); s.y -= Math.abs(Math.sin(t * 3 + i)) * sizes[i] * .025; } }
    }
  }

  /**
   * distance is raw progress that lerp clamps, and the spot is clamped so the sprite fits on
   * screen. Frames 0–3 cycle eight times a second, and the sprite is mirrored only while it is
   * still walking toward a spot on its left.
   */
  void placeRunner(int i, double spotFraction, double distance, double t) { Sprite s = sprites[i]; double center = clamp(screenWidth * spotFraction - sizes[i] / 2, 0, screenWidth - sizes[i]); s.x = lerp(startX[i], center, distance); s.y = lerp(startY[i], screenHeight - scaleHeight(sizes[i]), distance); s.frame = (int) (t * 8) % 4; s.mirrored = startX[i] > center && distance < 1; }
  /**
   * This shows the sprite in its adventure pose, with a per-companion kind. Callers set adventure
   * back to false when they show an ordinary frame instead.
   */
  void animateCompanion(int i, double t) { Sprite s = sprites[i]; s.adventure = true; s.frame = (int) (3 * t + i) % 2; s.mirrored = false; s.kind = i == 0 ? "bruno-camera" : i == 1 ? "dario-pilot" : "elias-laptop"; s.y -= Math.abs(Math.sin(t * 2.5 + i)) * sizes[i] * 0.008; }
  /**
   * Mode 7 flies; every other mode from 6 up walks. The monster's size is the largest companion
   * size times 1.45 (flying) or 1.12 (walking), capped at 0.38 of the width and 0.48 of the
   * height. It fades in over 0.8 s and out over the 1.5 s before 28 s. Flying, it enters high,
   * hovers, lands during 10–13 s, rests until 20 s, then leaves right on an arc. Walking, it
   * bounds in over 6 s, stands until 18 s, then leaps off to the right. Companions stand at
   * quarter points and face the monster.
   */
  void animateMonster(double t) { boolean fly = mode == 7; double monsterSize = Math.min(Math.min(screenWidth * .38, screenHeight * .48), Math.max(sizes[0], Math.max(sizes[1], sizes[2])) * (fly ? 1.45 : 1.12)), bodyLeft = screenWidth * .55 - monsterSize / 2; vehicle.kind = fly ? "alado" : "chupacabras"; vehicle.width = vehicle.height = monsterSize; vehicle.angle = 0; vehicle.mirrored = false; vehicle.alpha = clamp(t / .8, 0, 1) * clamp((28 - t) / 1.5, 0, 1); double rest = screenHeight - monsterSize * .96, airY = screenHeight * .12; if (fly) { if (t < 5) { vehicle.x = lerp(-monsterSize, bodyLeft, t / 5); vehicle.y = airY + Math.sin(t * 3) * monsterSize * .035; vehicle.frame = (int) (t * 5) % 2; } else if (t < 10) { vehicle.x = bodyLeft + Math.sin(t) * monsterSize * .18; vehicle.y = airY + Math.sin(t * 3) * monsterSize * .06; vehicle.frame = (int) (t * 5) % 2; } else if (t < 13) { vehicle.x = bodyLeft; vehicle.y = lerp(airY, rest, (t - 10) / 3); vehicle.frame = t < 12 ? ((int) (t * 5) % 2) : 3; } else if (t < 20) { vehicle.x = bodyLeft; vehicle.y = rest; vehicle.frame = 2; vehicle.angle = Math.sin(t * 2) * 2; } else { double p = (t - 20) / 8; vehicle.x = lerp(bodyLeft, screenWidth + monsterSize, p); vehicle.y = lerp(rest, screenHeight * .10, p) - Math.sin(p * Math.PI) * screenHeight * .17; vehicle.frame = (int) (t * 5) % 2; } } else { if (t < 6) { vehicle.x = lerp(-monsterSize, bodyLeft, t / 6); vehicle.y = rest - Math.abs(Math.sin(t * 3)) * monsterSize * .15; vehicle.frame = (int) (t * 5) % 2; } else if (t < 9) { vehicle.x = bodyLeft; vehicle.y = rest; vehicle.frame = 3; } else if (t < 18) { vehicle.x = bodyLeft; vehicle.y = rest; vehicle.frame = 2; vehicle.angle = Math.sin(t * 2) * 2; } else { double p = t - 18; vehicle.x = lerp(bodyLeft, screenWidth + monsterSize, p / 10); vehicle.y = rest - Math.abs(Math.sin(p * 3)) * monsterSize * .35; vehicle.frame = Math.sin(p * 3) > .7 ? 0 : 3; } } for (int i = 0; i < 3; i++) if (present[i]) { Sprite s = sprites[i]; placeRunner(i, (i + 1) / 4.0, t / 2, t); if (t >= 2) { if ((i == 0 && t < 10) || (i == 2 && t >= 4 && t < 10)) animateCompanion(i, t); else if (i == 1 && !fly && t < 9) s.frame = 13; else s.frame = 6 + ((int) (t * 3 + i) % 2); s.mirrored = vehicle.x + monsterSize / 2 < s.x + s.width / 2; } } if (present[0] && t >= 2 && t < 10) { camera.kind = "camera"; camera.height = camera.width = sizes[0] * .64; camera.x = clamp(sprites[0].x - sizes[0] * .08, 0, screenWidth - camera.width); camera.y = screenHeight - camera.height; camera.alpha = clamp(t - 2, 0, 1) * clamp(10 - t, 0, 1); } }
  /**
   * Even companions start at the left edge and odd ones at the right. They walk there in 3 s,
   * climb to the top over 4 s, pause lit, cross the top over 12 s, pause again, then fall over 3 s
   * with y = foot·p², so half the time covers a quarter of the drop. While crossing, a = (p·6 + i)
   * mod 4 gives frame 8 at 1, frame 9 at 3 and frame 10 on even values, and the sprite flips
   * facing every half cycle.
   */
  void animateSlide(double t) { for (int i = 0; i < 3; i++) { if (!present[i]) continue; Sprite s = sprites[i]; double size = sizes[i], foot = screenHeight - scaleHeight(size), left = 0, right = screenWidth - size, startSide = i % 2 == 0 ? left : right, topSide = i % 2 == 0 ? right : left; if (t < 3) { s.x = lerp(startX[i], startSide, t / 3); s.y = lerp(startY[i], foot, t / 3); s.frame = (int) (t * 8) % 4; s.mirrored = i % 2 == 0; } else if (t < 7) { s.x = startSide; s.y = lerp(foot, 0, (t - 3) / 4); s.frame = 8 + ((int) (t * 5) % 2); s.mirrored = i % 2 == 0; } else if (t < 8) { s.x = startSide; s.y = 0; s.frame = 10; s.lit = true; } else if (t < 20) { double p = t - 8; s.x = lerp(startSide, topSide, p / 12); s.y = 0; s.lit = true; int a = (int) (p * 6 + i) % 4; s.frame = a % 2 != 0 ? (a == 1 ? 8 : 9) : 10; s.mirrored = (a >= 2) != (i % 2 == 0); } else if (t < 21) { s.x = topSide; s.y = 0; s.frame = 10; s.lit = true; } else { double p = clamp((t - 21) / 3, 0, 1); s.x = lerp(topSide, clamp((i + 1) * screenWidth / 4 - size / 2, 0, screenWidth - size), p); s.y = foot * p * p; s.frame = p < .9 ? 11 : (p < 1 ? 12 : 4); s.mirrored = i % 2 == 0; } } }
  /**
   * Moves the van centre (cx, cy) along a rounded rectangle near the screen edges. The companion
   * loop reads cx and cy, so it must run after the path is computed.
   */
  void animateVan(double t) {
    // Width is the largest companion size times 2.3, capped at 0.44 of the screen width and 0.60
    // of the screen height; height keeps the 359/768 ratio.
    double w = Math.min(Math.min(screenWidth * .44, screenHeight * .60), Math.max(sizes[0], Math.max(sizes[1], sizes[2])) * 2.3), h = w * 359 / 768, halfH = h / 2;
    // The path lies halfH + 3 inside the left, top, right and bottom edges, and segment is the
    // corner radius, at most 0.6·w and a third of either span. For a 1200 × 700 screen with sizes
    // of 100: w = 230, halfH ≈ 53.8, upper ≈ 56.8, right ≈ 1143.2, bottom ≈ 643.2 and segment =
    // 138.
    double upper = halfH + 3, right = screenWidth - halfH - 3, bottom = screenHeight - halfH - 3, segment = Math.min(w * .60, Math.min((right - upper) / 3, (bottom - upper) / 3));
    // tunnelLeft equals upper + segment, so it also serves as the y of both top corner centres. cx
    // and cy default to right and bottom, which the straight stretches keep when they set only one
    // coordinate.
    double tunnelLeft = upper + segment, tunnelRight = right - segment, parkingX = clamp(screenWidth * .42, tunnelLeft, tunnelRight), cx = right, cy = bottom;
    // The angle keeps the 0 from updateSprites until the first corner. Each corner turns it a
    // further −90°, reaching −360° by 35 s.
    vehicle.kind = "van"; vehicle.width = w; vehicle.height = h; vehicle.alpha = 1;
    // drive in, loop around the screen edges once, then leave to the right
    if (t < 3) cx = lerp(-w / 2, parkingX, t / 3); else if (t < 7) cx = parkingX; else if (t < 11) cx = lerp(parkingX, tunnelRight, (t - 7) / 4); else if (t < 13) { double a = lerp(90, 0, (t - 11) / 2), r = a * Math.PI / 180; cx = tunnelRight + Math.cos(r) * segment; cy = bottom - segment + segment * Math.sin(r); vehicle.angle = a - 90; } else if (t < 18) { cy = lerp(bottom - segment, tunnelLeft, (t - 13) / 5); vehicle.angle = -90; } else if (t < 20) { double a = lerp(0, -90, (t - 18) / 2), r = a * Math.PI / 180; cx = tunnelRight + Math.cos(r) * segment; cy = tunnelLeft + segment * Math.sin(r); vehicle.angle = a - 90; } else if (t < 26) { cx = lerp(tunnelRight, tunnelLeft, (t - 20) / 6); cy = upper; vehicle.angle = -180; } else if (t < 28) { double a = lerp(-90, -180, (t - 26) / 2), r = a * Math.PI / 180; cx = tunnelLeft + Math.cos(r) * segment; cy = tunnelLeft + segment * Math.sin(r); vehicle.angle = a - 90; } else if (t < 33) { cx = upper; cy = lerp(tunnelLeft, bottom - segment, (t - 28) / 5); vehicle.angle = -270; } else if (t < 35) { double a = lerp(-180, -270, (t - 33) / 2), r = a * Math.PI / 180; cx = tunnelLeft + Math.cos(r) * segment; cy = bottom - segment + segment * Math.sin(r); vehicle.angle = a - 90; } else if (t < 39) { cx = lerp(tunnelLeft, parkingX, (t - 35) / 4); vehicle.angle = -360; } else if (t < 43) { vehicle.angle = -360; cx = parkingX; } else { cx = lerp(parkingX, screenWidth + w, (t - 43) / 5); vehicle.angle = -360; vehicle.alpha = clamp((48 - t) / 2, 0, 1); }
    // The centre is kept 2 inside each edge, using the rotated box, only between 3 and 43 s; at
    // −90° that box is h wide and w tall. Outside that window the drive-in and the exit can start
    // and end off screen.
    if (t >= 3 && t <= 43) { double a = vehicle.angle * Math.PI / 180; double boundsW = Math.abs(Math.cos(a) * w) + Math.abs(Math.sin(a) * h), boundsH = Math.abs(Math.sin(a) * w) + Math.abs(Math.cos(a) * h); cx = clamp(cx, boundsW / 2 + 2, screenWidth - boundsW / 2 - 2); cy = clamp(cy, boundsH / 2 + 2, screenHeight - boundsH / 2 - 2); }
    // Companions hidden in the van copy this clamped centre until descendTime.
    vehicle.x = cx - w / 2; vehicle.y = cy - halfH;
    // Companions walk to their own slot, then walk into the van one after another, 0.6 s apart,
    // and fade out there. They reappear at descendTime, which is 23 + 0.45·i when roofJump is set
    // and 39 + 0.45·i otherwise. With roofJump set they drop from where the van is on its top
    // stretch; with descendTime 23 that is lerp at (23 − 20) / 6 = 0.5, the midpoint between
    // tunnelRight and tunnelLeft.
    for (int i = 0; i < 3; i++) if (present[i]) { Sprite s = sprites[i]; double size = sizes[i], slotX = clamp((.28 * i + .15) * screenWidth - size / 2, 0, screenWidth - size), foot = screenHeight - scaleHeight(size), descendTime = (roofJump ? 23 : 39) + .45 * i; if (t < 3) { s.x = lerp(startX[i], slotX, t / 3); s.y = lerp(startY[i], foot, t / 3); s.frame = (int) (t * 8) % 4; s.mirrored = startX[i] > slotX; } else if (t < 7) { double leave = clamp((t - 3 - i * .6) / 1.5, 0, 1); s.x = lerp(slotX, parkingX - .15 * size, leave); s.y = foot - Math.sin(leave * Math.PI) * size * .23; s.frame = (int) (t * 8) % 4; s.alpha = 1 - smoothstep((leave - .7) / .3); } else if (t < descendTime) { s.x = cx - size / 2; s.y = cy - size / 2; s.alpha = 0; } else { double landing = clamp((t - descendTime) / (roofJump ? 3.4 : 2), 0, 1), fx = roofJump ? lerp(tunnelRight, tunnelLeft, (descendTime - 20) / 6) - size / 2 : parkingX - .15 * size, fy = roofJump ? upper + .25 * h : foot; s.x = lerp(fx, slotX, landing); s.y = roofJump ? fy + (foot - fy) * landing * landing : foot - Math.sin(landing * Math.PI) * size * .16; s.frame = landing < .88 ? 11 : (landing < 1 ? 12 : 6 + ((int) (t * 4) % 2)); s.alpha = 1; s.mirrored = slotX < fx; } }
  }
  /**
   * The UFO's width is the largest companion size times 1.9, capped at 0.42 of the screen width.
   * It hovers near 0.13 of the height, swaying ±0.07 of the width until 26 s, then leaves right
   * over 4 s. It is invisible before 8 s, fades in by 10 s and fades out between 28 and 30 s.
   * Companion 1 uses frames 8 and 9 before 8 s, companions 0 and 2 mostly keep adventure poses
   * except during 10–13 s, and every present companion faces the UFO. The camera goes to the first
   * present companion in order 0, 1, 2.
   */
  void animateUfo(double t) { double w = Math.min(screenWidth * .42, Math.max(sizes[0], Math.max(sizes[1], sizes[2])) * 1.90); vehicle.kind = "ufo"; vehicle.width = w; vehicle.height = w * 106 / 192; vehicle.x = t < 26 ? screenWidth * .5 - w / 2 + Math.sin(t * .8) * screenWidth * .07 : lerp(screenWidth * .5 - w / 2, screenWidth + w, (t - 26) / 4); vehicle.y = screenHeight * .13 + Math.sin(t * 2) * w * .025; vehicle.angle = Math.sin(t * 2) * 3; vehicle.alpha = t < 8 ? 0 : clamp(t < 26 ? (t - 8) / 2 : (30 - t) / 2, 0, 1); for (int i = 0; i < 3; i++) if (present[i]) { Sprite s = sprites[i]; double size = sizes[i]; placeRunner(i, (i + 1) / 4.0, t / 2, t); if (t >= 2) { if ((i == 0 && !(t >= 10 && t < 13) && t < 27) || (i == 2 && !(t >= 10 && t < 13) && t < 25)) animateCompanion(i, t); else { s.frame = 6 + ((int) (t * 4 + i) % 2); s.y -= Math.abs(Math.sin(t * 2 + i)) * size * .018; } s.mirrored = vehicle.x + vehicle.width / 2 < s.x + size / 2; if (i == 1 && t < 8) { s.frame = 8 + ((int) (t * 3) % 2); s.x += Math.sin(t) * size * .07; } } } if (t >= 2 && t < 28) { int owner = present[0] ? 0 : (present[1] ? 1 : 2); double size = sizes[owner]; camera.kind = "camera"; camera.height = camera.width = size * .64; camera.x = clamp(sprites[owner].x - size * .08, 0, screenWidth - camera.width); camera.y = screenHeight - camera.height; camera.alpha = clamp(t - 2, 0, 1) * clamp(28 - t, 0, 1); } }
}
