/*
 * Runs a lap-based racing game screen as a state machine on the integer gameState: a difficulty
 * menu, a briefing slide, setup screens, the race itself, a rolling results tally and the end
 * messages. updateGame advances the timers and, in the race states 1000, 1010 and 1020, calls
 * updateRace once for each 20 ms of accumulated time. paintScreen draws whatever gameState
 * selects, while keyPressed and keyReleased change state or set the held-key flags that updateRace
 * reads. Track geometry, the opponents and the projection live in the TrackRenderer built by
 * create(), which must run before reset(), update or paint. Sprite sheets are rebuilt in memory as
 * PNG streams from packed resources, and the highest unlocked difficulty is kept in a record
 * store.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends TextFormatter {
   /**
    * Frames from /track.sum, indexed directly by the drawing code: 0..20 car poses, 23..36 object
    * sizes, 37..47 effect and finish frames, and 53..57 roadside marker sizes.
    */
   private Image[] trackImages;
   /**
    * Frames from /statusbar.sum: start lights (0, 1), gauge and damage bars (2..5), digits and
    * colon (6..17), position numbers (18..37), lap banners (38, 39), the position label (40), stat
    * markers (41, 42) and panel corners (43..46).
    */
   private Image[] statusImages;
   private Image[] horizonImages;
   /**
    * One player plus 19 opponents fill the 20 grid slots, so OBSTACLE_COUNT is always CAR_COUNT -
    * 1 and equals the number of track objects allocated in create().
    */
   private static final int CAR_COUNT = 20;
   private static final int OBSTACLE_COUNT = 19;
   public int screenWidth = 176;
   public int screenHeight = 208;
   /**
    * Computed once from the initial 176 x 208 size (88, 104); race drawing translates the origin
    * here, so car, HUD and clip coordinates are relative to the screen centre.
    */
   private int centerX = this.screenWidth >> 1;
   private int centerY = this.screenHeight >> 1;
   /**
    * Screen state: 10 difficulty menu, 20 briefing, 30..32 setup, 40 results, 50/55/60/80 end
    * messages, 70 done, and 1000 racing, 1010 coasting after the finish, 1020 coasting after a
    * wreck.
    */
   private int gameState = 10;
   /**
    * State applied by updateGame once transitionDelay counts down to zero.
    */
   private int pendingState = 0;
   /**
    * Counts 20 ms race steps from 0; ticks 0..300 are the countdown, so driving starts six seconds
    * in.
    */
   private int raceTick = 0;
   /**
    * Race clock in milliseconds, raised by FRAME on each step until lap 3; drawScore shows it and
    * doFinalCalculations turns it into the time bonus.
    */
   private int raceTime;
   private int weather = 0;
   private int difficulty = 0;
   private int unlockedLevel = 0;
   private int carPage = 0;
   private int surfaceType = 0;
   private int damage = 0;
   /**
    * Full-scale speed for the gauge; 26 * speed / maxSpeed gives its width in pixels.
    */
   private int maxSpeed = 10000;
   private Image profileImage;
   private Image weather1Image;
   private Image weather2Image;
   private Image wreckImage;
   private Image finishedImage;
   private Image winnerImage;
   private int shakeX = 0;
   private int shakeY = 0;
   private Random shakeRandom = new Random();
   /**
    * Steps spent at speed above 500 with the car off the road on a side whose segment edge flag is
    * 1; drawCar shows an alternating frame beside the car while they are positive.
    */
   private int leftEdgeTicks = 0;
   private int rightEdgeTicks = 0;
   private TrackRenderer track;
   private int position = 0;
   private int finalTime = 0;
   private String finalTimeText = null;
   /**
    * Placeholder results; doFinalCalculations replaces each of these before state 40 can be
    * reached.
    */
   private int timeBonus = 65343;
   private int positionBonus = 1500;
   private int damagePenalty = 1200;
   private int weatherBonus = 0;
   private int difficultyBonus = 2000;
   private int score = 0;
   /**
    * Opponent index ignored by collision checks until hitCooldown runs out, so one contact costs
    * damage once instead of every step.
    */
   private int lastHitObstacle = -1;
   private int hitCooldown = 0;
   private boolean unlockedNew = false;
   private int idleTicks = 0;
   private boolean raceActive;
   /**
    * Kept apart from shakeRandom, which is reseeded every step and would otherwise make these
    * draws repeat.
    */
   private Random random = new Random();
   // held keys: 1, up (2), 3, left (4), 5, right (6), 7, down (8), 9
   private boolean key1Pressed;
   private boolean upPressed;
   private boolean key3Pressed;
   private boolean leftPressed;
   private boolean key5Pressed;
   private boolean rightPressed;
   private boolean key7Pressed;
   private boolean downPressed;
   private boolean key9Pressed;
   /**
    * While true, update calls loadImagesWithProgress and paintScreen shows only the percentage.
    */
   private boolean loading = false;
   private int loadProgress;
   /**
    * Steps left before updateRumble may switch the vibration off again.
    */
   int rumbleTicks = 0;
   int speed = 0;
   /**
    * Speed gained per step while accelerating; braking removes four times this, and surfaceType 1
    * scales it to 32.
    */
   int acceleration = 40;
   /**
    * Makes reset() read the record store only the first time it runs.
    */
   private boolean settingsPending = true;
   int lastLap = 0;
   private int fpsFrames = 0;
   private int paintCount = 0;
   private int fps = 0;
   /**
    * Steps of continued acceleration after the throttle keys are released; set to 20 (0.4 s) while
    * any of them is held.
    */
   int accelHold = 0;
   /**
    * Output buffers reused on every frame for TrackRenderer's camera and projection results.
    */
   private int[] carPos = new int[2];
   private int[] objectPos = new int[3];
   private int[] markerPos = new int[3];
   private int textX = this.centerX;
   /**
    * 176 - 20 = 156 wide and 208 - 89 = 119 tall; the panel sits at (10, 47), with the right and
    * bottom edges derived from these sizes.
    */
   private int panelWidth = this.screenWidth - 10 - 10;
   private int panelHeight = this.screenHeight - 47 - 42;
   /**
    * One row per car page, four stats each in 1..3, drawn as filled markers in state 32.
    */
   private int[][] carStats = {{3, 1, 1, 1}, {2, 2, 2, 2}, {1, 3, 2, 3}};
   /**
    * Menu animation clock in ms, wrapped at 15000; that is six 2500 ms briefing cycles and 150
    * scan-line steps, so the wrap causes no visible jump.
    */
   private int animTime = 0;
   private int extraTicks = 0;
   private int setupChoice = 0;
   /**
    * -1 means no transition; a positive value is ms left before pendingState takes effect, and
    * keyPressed ignores input until then.
    */
   private int transitionDelay = -1;
   private int resultsTime = 0;
   /**
    * Race step of the last lap change, or -1; the lap banner and the finish timing count from it.
    */
   private int lapChangeTick = -1;
   private int wreckTick = -1;
   public static int currentScore = 0;
   public static long sectorTime1;
   public static long sectorTime2;
   public static long sectorTime3;
   public static long sectorTime4;
   public static long sectorTime5;
   public static long sectorTime6;
   public static long sectorTime7;
   public static long sectorTime8;
   public static long sectorTime9;
   public static long sectorTime10;
   public static long sectorTime11;
   public static long sectorTime12;
   public static long sectorTime13;
   public static long sectorTime14;
   public static long sectorTime15;
   public static long sectorTime16;
   public static long sectorTime17;
   public static long sectorTime18;
   public static long sectorTime19;
   public static long sectorTime20;
   private static final int FRAME = 20;
   /**
    * Milliseconds not yet consumed by updateRace steps.
    */
   private int tickAccumulator;
   private boolean startMusic = true;
   private boolean isPaused = false;
   /**
    * Chunk type words for writeChunk, written as the four type bytes of each chunk and covered by
    * its CRC.
    */
   private int IHDR = 1229472850;
   private int PLTE = 1347179589;
   private int tRNS = 1951551059;
   private int IDAT = 1229209940;
   private int IEND = 1229278788;
   /**
    * Shared 13-byte header chunk body: loadPNG overwrites the first eight bytes with width and
    * height for each image, and the last five stay fixed for all images.
    */
   private byte[] headerDefault = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
   /**
    * Built lazily on the first loadPNG call and kept for every later sheet.
    */
   private int[] crcTable;
   private byte[] dstData;
   /**
    * Write cursor into dstData, advanced by writeChunk.
    */
   private int currentDstDataSize;

   /**
    * Loads the same resources as loadImages, but sets a percentage after each one and forces a
    * repaint with serviceRepaints, so loadingScreenDraw shows progress before the next load
    * blocks. The packed track sheet gets the largest share (20 to 60). update calls this while
    * loading is set, and one call finishes all loading.
    */
   private void loadImagesWithProgress() {
      try {
         this.loadProgress = 0;
         this.horizonImages = this.loadPNG("/horizon.sum");
         this.loadProgress = 15;
         this.repaint();
         this.serviceRepaints();
         this.profileImage = Image.createImage("/profile.png");
         this.loadProgress = 20;
         this.repaint();
         this.serviceRepaints();
         this.trackImages = this.loadPNG("/track.sum");
         this.loadProgress = 60;
         this.repaint();
         this.serviceRepaints();
         this.statusImages = this.loadPNG("/statusbar.sum");
         this.loadProgress = 75;
         this.repaint();
         this.serviceRepaints();
         this.weather1Image = Image.createImage("/weather1.png");
         this.loadProgress = 80;
         this.repaint();
         this.serviceRepaints();
         this.weather2Image = Image.createImage("/weather2.png");
         this.loadProgress = 85;
         this.repaint();
         this.serviceRepaints();
         this.wreckImage = Image.createImage("/wreck.png");
         this.loadProgress = 90;
         this.repaint();
         this.serviceRepaints();
         this.finishedImage = Image.createImage("/finished.png");
         this.loadProgress = 95;
         this.repaint();
         this.serviceRepaints();
         this.winnerImage = Image.createImage("/winner.png");
         this.loadProgress = 100;
         this.track.setLayerImages(this.horizonImages);
      } catch (Exception e) {
      }

      // Runs even after a load threw: every image after the failing one stays null, and loading is
      // cleared so the next update goes to updateGame. Audio is silenced and the race counters
      // zeroed so the following state starts at tick zero.
      this.loading = false;
      Audio.stopEffects();
      Audio.stopMusic();
      Audio.setEngineLevel(0);
      this.raceTick = 0;
      this.animTime = 0;
      this.transitionDelay = -1;
   }

   /**
    * Loads every sheet and image in order with no progress display; an exception stops at the
    * failing resource and leaves the rest null, while loadPNG failures return null without
    * throwing.
    */
   private void loadImages() {
      try {
         this.horizonImages = this.loadPNG("/horizon.sum");
         this.profileImage = Image.createImage("/profile.png");
         this.trackImages = this.loadPNG("/track.sum");
         this.statusImages = this.loadPNG("/statusbar.sum");
         this.weather1Image = Image.createImage("/weather1.png");
         this.weather2Image = Image.createImage("/weather2.png");
         this.wreckImage = Image.createImage("/wreck.png");
         this.finishedImage = Image.createImage("/finished.png");
         this.winnerImage = Image.createImage("/winner.png");
         this.track.setLayerImages(this.horizonImages);
      } catch (Exception e) {
      }

      this.loading = false;
   }

   /**
    * Text is centred on (88, 104), the centre of the 176 x 208 screen.
    */
   private void loadingScreenDraw(Graphics g) {
      this.drawPlayAreaBackground(g, null);
      g.setColor(255, 255, 255);
      g.drawString(GameMIDlet.getTextAt(33) + " " + this.loadProgress + "%", 88, 104, Graphics.HCENTER | Graphics.VCENTER);
   }

   /**
    * The order matters: the track must be loaded before its splines are built, and 19 objects must
    * exist before startTheGame fills indexes 0..18 with setObject.
    */
   public void create(Object o) throws Exception {
      super.create(o);
      this.track = new TrackRenderer(this.screenWidth, this.screenHeight, true, false);
      this.track.loadTrack("mugello.track");
      this.track.buildSplines();
      this.track.allocObjects(OBSTACLE_COUNT);
      this.loadImages();
   }

   /**
    * Switching on restarts a 10-call hold; switching off only takes effect once that count reaches
    * zero, so each contact or rumble vibrates for at least ten calls.
    */
   public void updateRumble(boolean on) {
      if (on) {
         Audio.setVibration(on);
         this.rumbleTicks = 10;
      } else if (this.rumbleTicks == 0) {
         Audio.setVibration(on);
      }

      if (this.rumbleTicks > 0) {
         this.rumbleTicks--;
      }

   }

   public int getScore() {
      return this.score;
   }

   /**
    * Levels are the difficulties: one more than the highest unlocked one are available.
    */
   public int getLevelCount() {
      return this.unlockedLevel + 1;
   }

   /**
    * The difficulty menu opens on this difficulty; reset() leaves it as it is.
    */
   public void setLevel(int level) {
      this.difficulty = level;
   }

   public void touchPressed(int x, int y) {
   }

   /**
    * The unlocked level is the first byte of record 1; a store created empty, or any store error,
    * yields 0.
    */
   private void loadState() {
      try {
         RecordStore rs = RecordStore.openRecordStore("Settings", true);
         if (rs.getNumRecords() > 0) {
            this.unlockedLevel = rs.getRecord(1)[0];
         } else {
            this.unlockedLevel = 0;
         }
         rs.closeRecordStore();
      } catch (RecordStoreException e) {
         this.unlockedLevel = 0;
         e.printStackTrace();
      }

   }

   private void saveState() {
      try {
         RecordStore rs = RecordStore.openRecordStore("Settings", true);
         // unlockedLevel only ranges over 0..2, so one byte holds it.
         byte[] data = new byte[]{(byte)this.unlockedLevel};
         // A new store has no records, so the first save adds record 1 and later saves overwrite
         // it in place.
         if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, 1);
         } else {
            rs.setRecord(1, data, 0, 1);
         }
         rs.closeRecordStore();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

   }

   /**
    * Returns to the difficulty menu with the race stopped and all timers cleared; difficulty and
    * unlockedLevel carry over, and the record store is read only on the first call.
    */
   public void reset() {
      if (this.settingsPending) {
         this.loadState();
         this.settingsPending = false;
      }

      this.idleTicks = 0;
      this.speed = 0;
      this.gameState = 10;
      this.startMusic = true;
      this.raceActive = false;
      GameFlags.raceRunning = false;
      this.tickAccumulator = 0;
      this.raceTick = 0;
      this.animTime = 0;
      this.transitionDelay = -1;
      this.resultsTime = 0;
      this.extraTicks = 0;
      this.track.resetCamera();
      super.reset();
   }

   /**
    * Sets up a race: copies weather and surface to the renderer, clears held keys so a key held in
    * the menu does not accelerate at the start, puts the player on its grid slot and the opponents
    * on the others, then enters state 1000.
    */
   private void startTheGame() {
      Audio.stopMusic();
      this.speed = 0;
      this.track.needsRedraw = true;
      this.track.timeOfDay = this.weather;
      this.track.surfaceType = this.surfaceType;
      this.raceTick = 0;
      this.lastHitObstacle = -1;
      this.key1Pressed = false;
      this.upPressed = false;
      this.key3Pressed = false;
      this.leftPressed = false;
      this.key5Pressed = false;
      this.rightPressed = false;
      this.key7Pressed = false;
      this.downPressed = false;
      this.key9Pressed = false;
      // Difficulty 0, 1 and 2 start the player 6th, 12th and 18th of 20.
      if (this.difficulty == 0) {
         this.position = 6;
      } else if (this.difficulty == 1) {
         this.position = 12;
      } else if (this.difficulty == 2) {
         this.position = 18;
      }

      this.damage = 0;
      this.raceTime = 0;
      this.lastLap = 0;
      this.lapChangeTick = -1;
      this.wreckTick = -1;
      int opponent = 0;

      // the player takes the grid slot of the starting position, the opponents the others
      for(int i = 0; i < CAR_COUNT; ++i) {
         // Two cars per row, 10000 apart, with the right-hand car 1000 further back; for example
         // slot 5 (position 6) gives along -26000 and lane 1000, and slot 0 gives -5000 and -1000.
         int along = -5000 - i / 2 * 10000 - i % 2 * 1000;
         int lane = i % 2 * 2000 - 1000;
         // The last setObject argument is a 0/1 value mixed from the opponent index: opponents
         // 0..5 get 0, 1, 0, 0, 1, 1.
         if (i != this.position - 1) {
            // Opponents fill the 19 other slots in order, so no opponent takes the player's slot.
            // Their velocity falls 7 per slot, from 300 at the front to 167 at the back.
            this.track.setObject(opponent, along, lane, 0, 300 - i * 7, i % 2, (opponent % 2 + opponent % 3 + opponent % 5) % 2);
            ++opponent;
         } else {
            this.track.setPosition(along, lane);
         }
      }

      // The camera is reset after the player position is set so it starts behind the grid slot.
      this.track.resetCamera();
      this.raceActive = true;
      GameFlags.raceRunning = true;
      this.gameState = 1000;
      this.isPaused = false;
   }

   /**
    * Ends the race. With damage below 100 it computes the score parts and enters state 1010; at
    * 100 it records the wreck step and enters state 1020, leaving the results untouched.
    */
   private void doFinalCalculations() {
      this.finalTime = this.raceTime;
      if (this.damage < 100) {
         Audio.playFinish();
         this.gameState = 1010;
         // Time bonus is 10,800,000,000 / time in ms; a 3-minute race (180000) gives 60000, and
         // faster races give more.
         this.timeBonus = (int)(10800000000L / this.finalTime);
         this.difficultyBonus = this.difficulty * 10000;
         // Position bonus counts cars beaten: 3rd place gives (20 - 3) * 500 = 8500, and 20th
         // gives 0.
         this.positionBonus = (CAR_COUNT - this.position) * 500;
         this.damagePenalty = -200 * this.damage;
         if (this.weather == 0) {
            this.weatherBonus = 0;
         }

         if (this.weather == 1) {
            this.weatherBonus = 10000;
         }

         if (this.finalTime < 0) {
            this.finalTime = 0;
         }

         // Formats m:ss:mmm, padding seconds to two digits and milliseconds to three; 83456 gives
         // "1:23:456" and 61005 gives "1:01:005".
         if (this.finalTime == 0) {
            this.finalTimeText = "0:00:000";
         } else {
            String m = "" + this.finalTime / 60000;
            String s = "" + this.finalTime % 60000 / 1000;
            if (s.length() < 2) {
               s = "0" + s;
            }

            String ms = "" + this.finalTime % 1000;
            if (ms.length() < 2) {
               ms = "0" + ms;
            }

            if (ms.length() < 3) {
               ms = "0" + ms;
            }

            this.finalTimeText = m + ":" + s + ":" + ms;
         }

         // The damage penalty is negative, so the parts simply add; for example 60000 + 8500 -
         // 2000 (damage 10) + 10000 (weather 1) + 10000 (difficulty 1) = 86500.
         this.score = this.timeBonus + this.positionBonus + this.damagePenalty + this.weatherBonus + this.difficultyBonus;
      } else {
         this.wreckTick = this.raceTick;
         this.gameState = 1020;
      }

   }

   /**
    * One 20 ms step: tracks laps and end-of-race timing, then after the countdown applies
    * throttle, brake, steering, off-road drag, collisions and movement, updates the renderer and
    * sound, and recounts the race position.
    */
   private void updateRace() {
      // Every 50 steps (one second of race time) fps takes the number of paints seen in that span.
      if (this.fpsFrames == 50) {
         this.fps = this.paintCount;
         this.fpsFrames = 0;
         this.paintCount = 0;
      }

      ++this.fpsFrames;
      // Compared against lastLap, which is updated further down, so this fires once on the step
      // the renderer's lap count rises; only laps 1 and 2 play the lap sound.
      if (this.track.lap > this.lastLap) {
         this.lapChangeTick = this.raceTick;
         if (this.track.lap >= 1 && this.track.lap < 3) {
            Audio.playLap();
         }
      }

      // Lap 3 is the finish: the first step there ends the race, and 200 steps (4 s) after the lap
      // change a clean finish moves on to the results.
      if (this.track.lap == 3) {
         if (this.gameState == 1000) {
            this.doFinalCalculations();
         }

         if (this.raceTick - this.lapChangeTick >= 200 && this.gameState == 1010) {
            this.gameState = 40;
         }
      }

      // A wreck stays on the coasting view for 100 steps (2 s) before the wreck message.
      if (this.gameState == 1020 && this.wreckTick != -1 && this.raceTick - this.wreckTick >= 100) {
         this.gameState = 80;
      }

      this.lastLap = this.track.lap;
      boolean rumble = false;
      this.shakeX = 0;
      this.shakeY = 0;
      int accel = this.acceleration;
      // Surface type 1 scales acceleration by 8/10: 40 becomes 32, so braking also drops from 160
      // to 128.
      if (this.surfaceType == 1) {
         accel = accel * 8 / 10;
      }

      // the first 300 ticks are the start countdown
      if (this.raceTick > 300) {
         if (this.accelHold > 0) {
            --this.accelHold;
         }

         if (this.gameState == 1000) {
            // Any throttle key (1, up, 3), or the 20-step hold after releasing one, accelerates;
            // otherwise the car slows by one accel per step.
            if (!this.key1Pressed && !this.upPressed && !this.key3Pressed && this.accelHold <= 0) {
               this.speed -= accel;
            } else {
               this.speed += accel;
               if (this.key1Pressed || this.upPressed || this.key3Pressed) {
                  this.accelHold = 20;
               }
            }

            // Braking is applied on top of the throttle result, so holding both still slows the
            // car by three accel per step.
            if (this.key7Pressed || this.downPressed || this.key9Pressed) {
               this.speed -= accel * 4;
            }

            if (this.speed < 0) {
               this.speed = 0;
            }

            // Key 1 and left steer with +200 and take priority; key 3 and right steer with -200
            // only when neither left key is held.
            if (!this.key1Pressed && !this.leftPressed) {
               if (this.key3Pressed || this.rightPressed) {
                  this.track.applyLateralForce(-200);
               }
            } else {
               this.track.applyLateralForce(200);
            }
         } else if (this.gameState == 1010 || this.gameState == 1020) {
            this.speed -= accel * 4;
            if (this.speed < 0) {
               this.speed = 0;
            }
         }

         // 0.3% drag every step; with 40 gained per step, speed levels off near 13,300, above the
         // gauge's full scale of 10000.
         this.speed = this.speed * 997 / 1000;
         // Off-road state: ±1 costs 0.7% per step and ±2 costs 1.5%, on top of the normal drag.
         int side = this.track.getOffsetState();
         if (side != 0) {
            if (side != -1 && side != 1) {
               if (side == -2 || side == 2) {
                  this.speed = this.speed * 985 / 1000;
               }
            } else {
               this.speed = this.speed * 993 / 1000;
            }

            // Rumbles on speed/400 of every 25 steps; at speed 4000 that is 10 steps in 25, and
            // from 10000 upward it is continuous.
            if (this.raceTick % 25 < this.speed / 400) {
               rumble = true;
            }

            // Seeded from the track position / 500, so the shake offset holds still until the car
            // has moved 500 more units, then jumps to a new value.
            this.shakeRandom.setSeed(this.track.getTotalPosition() / 500);
            this.shakeRandom.nextInt();
            // Maps the full int range onto -1, 0 or 1 (2 only when the draw is exactly
            // Integer.MIN_VALUE), giving a one-pixel jitter.
            this.shakeX = (int)(this.shakeRandom.nextInt() * 2L / Integer.MIN_VALUE);
            this.shakeY = (int)(this.shakeRandom.nextInt() * 2L / Integer.MIN_VALUE);
         }

         // The low four bits give the left edge flag and the remaining bits the right edge flag;
         // only the value 1 triggers the edge counters.
         char flags = this.track.getSegmentFlags(1000);
         int leftEdge = flags & 15;
         int rightEdge = flags >> 4;
         if (this.speed > 500) {
            // The left counter rises only when the left flag is 1 and side is negative or 2; the
            // right counter mirrors this with positive side or -2. Either condition failing resets
            // that counter.
            if (side >= 0 && side != 2 || leftEdge != 1) {
               this.leftEdgeTicks = 0;
            } else {
               ++this.leftEdgeTicks;
            }

            if (side <= 0 && side != -2 || rightEdge != 1) {
               this.rightEdgeTicks = 0;
            } else {
               ++this.rightEdgeTicks;
            }
         } else {
            this.leftEdgeTicks = 0;
            this.rightEdgeTicks = 0;
         }

         // When the 20-step cooldown expires, the last obstacle can be hit again.
         if (this.hitCooldown > 0) {
            --this.hitCooldown;
            if (this.hitCooldown == 0) {
               this.lastHitObstacle = -1;
            }
         }

         // Each opponent except the one just hit is tested; every contact in the same step still
         // applies, but damage counts only while the state is 1000.
         for(int i = 0; i < OBSTACLE_COUNT; ++i) {
            if (this.lastHitObstacle != i) {
               int hit = this.track.checkCollision(i);
               if (hit != 0) {
                  this.lastHitObstacle = i;
                  this.hitCooldown = 20;
                  int damageTaken = 0;
                  // A negative result moves the player forward by 15000 plus an eighth of the
                  // opponent's velocity, costs 3 + difficulty damage and 10% speed, and quarters
                  // the opponent's velocity.
                  if (hit < 0) {
                     damageTaken = 3 + this.difficulty;
                     this.speed = this.speed * 9 / 10;
                     this.track.advance(15000 + this.track.getObjectVelocity(i) / 8);
                     this.track.setObjectVelocity(i, this.track.getObjectVelocity(i) / 4);

                     // Only opponents after i are checked, so an earlier opponent of the same kind
                     // keeps its velocity.
                     for(int j = i + 1; j < OBSTACLE_COUNT; ++j) {
                        if (this.track.getObjectKind(j) == this.track.getObjectKind(i)) {
                           this.track.setObjectVelocity(j, this.track.getObjectVelocity(j) / 4);
                        }
                     }
                  } else if (hit > 0) {
                     // A positive result costs 10 + 2 × difficulty damage, halves speed, and caps
                     // it at the opponent's velocity / 15.
                     damageTaken = 10 + this.difficulty * 2;
                     this.speed /= 2;
                     int limit = this.track.getObjectVelocity(i) / 15;

                     if (this.speed > limit) {
                        this.speed = limit;
                     }
                  }

                  // Damage counts only in state 1000, so contacts while coasting after the finish
                  // are free.
                  if (damageTaken > 0 && this.gameState == 1000) {
                     Audio.playCrash();
                     this.damage += damageTaken;
                     // Damage is capped at 100 and the race ends immediately, so the state becomes
                     // 1020 and later contacts in this loop add nothing.
                     if (this.damage >= 100) {
                        this.damage = 100;
                        this.doFinalCalculations();
                     }

                     rumble = true;
                  }
               }
            }
         }

         // Movement uses the speed left after drag, off-road loss and contacts in this same step.
         this.track.advance(this.speed);
         // The first moving step adds -19..19 ms (Java % keeps the sign), so finish times differ
         // slightly between races.
         if (this.raceTime == 0) {
            this.raceTime += this.random.nextInt() % 20;
         }

         // The clock stops at the finish even though coasting steps continue.
         if (this.track.lap < 3) {
            this.raceTime += FRAME;
         }
      }

      this.track.updateFrame();
      this.updateRumble(rumble);
      // One countdown sound every 50 steps (each second) for five seconds, then the start sound at
      // step 300.
      if (this.raceTick == 50 || this.raceTick == 100 || this.raceTick == 150 || this.raceTick == 200 || this.raceTick == 250) {
         Audio.playCountdown();
      }

      if (this.raceTick == 300) {
         Audio.playStart();
      }

      // Engine level is speed / 90, capped at 100, which is reached at speed 9000.
      int sound = this.speed / 90;
      if (sound > 100) {
         sound = 100;
      }

      Audio.setEngineLevel(sound);
      long playerTrack = this.track.getTotalPosition();
      // Only recounted while racing, so the finishing place shown in the results stays fixed.
      if (this.gameState == 1000) {
         this.position = 1;

         // Position is 1 plus the number of the 19 opponents whose track position is ahead of
         // the player's. It is frozen once the race state leaves 1000.
         for(int i = 0; i < OBSTACLE_COUNT; ++i) {
            if (playerTrack < this.track.getObjectTrack(i)) {
               ++this.position;
            }
         }
      }

      ++this.raceTick;
   }

   /**
    * Splits the text on '#' and draws each piece lineHeight below the previous one; "A#B" draws A
    * at y and B at y + lineHeight. A trailing '#' adds no empty line, and any drawing exception
    * ends the remaining lines silently.
    */
   private void drawWrappedText(Graphics g, String s, int x, int y, int anchor, int lineHeight) {
      int currentPosition = 0;
      int stringLength = s.length();
      int currentLine = 0;

      try {
         do {
            int breakPos = s.indexOf("#", currentPosition);
            if (breakPos == -1) {
               breakPos = stringLength;
            }

            g.drawSubstring(s, currentPosition, breakPos - currentPosition, x, y + currentLine * lineHeight, anchor);
            ++currentLine;
            currentPosition = breakPos + 1;
         } while(currentPosition < stringLength);
      } catch (Exception skip) {
      }

   }

   private void drawEmptyOverlay(Graphics g) {
   }

   /**
    * Draws the car sprite at the camera position plus the shake offset, then the effect frames
    * around it that depend on weather, race time and the edge counters.
    */
   private void drawCar(Graphics g) {
      this.track.computeCamera(this.carPos);
      int x = this.carPos[0] + this.shakeX;
      int y = this.carPos[1] + this.shakeY;
      int base = 3;
      int lateral = this.track.getLateralSpeed();
      if (lateral > 20) {
         lateral = 20;
      }

      if (lateral < -20) {
         lateral = -20;
      }

      int slope = this.track.getSlope();
      int yVar = -slope / 1500 + 1;
      if (yVar < 0) {
         yVar = 0;
      }

      if (yVar > 2) {
         yVar = 2;
      }

      // The column runs 0..6 with lateral speed (-20 gives 0, 0 gives 3, 20 gives 6). The row 0..2
      // comes from the slope (1500 gives 0, 0 gives 1, -1500 or less gives 2). Together they pick
      // one of 21 car frames.
      int idx = base + base * lateral / 20 + yVar * 7;
      // Opens the clip to the whole screen in centre-origin coordinates, since object drawing may
      // have narrowed it.
      g.setClip(-this.centerX, -this.centerY, this.screenWidth, this.screenHeight);
      g.drawImage(this.trackImages[idx], x, y, Graphics.HCENTER | Graphics.VCENTER);
      // With weather 1 and speed above 200, frames 39..41 cycle every 200 ms of race time at both
      // sides of the car.
      if (this.weather == 1 && this.speed > 200) {
         int r = this.raceTime % 600 / 200;
         g.drawImage(this.trackImages[39 + r], x - 10, y + 5, Graphics.HCENTER | Graphics.VCENTER);
         g.drawImage(this.trackImages[39 + r], x + 10, y + 5, Graphics.HCENTER | Graphics.VCENTER);
      }

      // During the first 400 ms of race time, frames 37 and 38 are drawn beside the car (37 for
      // 0..199 ms, then 38).
      int boost = this.raceTime / 200;
      if (boost < 2 && this.raceTime > 0) {
         g.drawImage(this.trackImages[37 + boost], x - 7, y + 5, Graphics.HCENTER | Graphics.VCENTER);
         g.drawImage(this.trackImages[37 + boost], x + 7, y + 5, Graphics.HCENTER | Graphics.VCENTER);
      }

      // The edge frame alternates between 42 and 43 every 5 steps while the counter runs.
      if (this.leftEdgeTicks > 0) {
         g.drawImage(this.trackImages[42 + (this.leftEdgeTicks / 5 & 1)], x - 9, y + 6, Graphics.HCENTER | Graphics.VCENTER);
      }

      if (this.rightEdgeTicks > 0) {
         g.drawImage(this.trackImages[42 + (this.rightEdgeTicks / 5 & 1)], x + 9, y + 6, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   /**
    * Draws each opponent between 1000 and 50000 units ahead, choosing a sprite size from its
    * projected depth, pinning it to the horizon point when it is beyond horizonDepth and clipping
    * it against the renderer's edge line.
    */
   private void drawObstacles(Graphics g) {
      for(int i = 0; i < OBSTACLE_COUNT; ++i) {
         // Adding three lap lengths before the modulo turns a negative gap into one in [0, lap),
         // so an opponent just behind maps to nearly a full lap ahead and is skipped.
         long distance = (this.track.getObjectDistance(i) + this.track.getSegmentCount() * 65536 * 3) % (this.track.getSegmentCount() * 65536);
         if (distance > 1000L && distance < 50000L) {
            this.track.projectObject(i, this.objectPos);
            int x = this.objectPos[0];
            int y = this.objectPos[1];
            int z = this.objectPos[2];
            // Past horizonDepth the projection is replaced by the horizon point, so distant
            // opponents collect there.
            if (this.track.horizonZ != 0 && this.track.horizonDepth < distance) {
               x = this.track.horizonX;
               y = this.track.horizonY;
               z = this.track.horizonZ;
            }

            if (z > 0) {
               // Past edgeOffset the clip stops at edgeY; an object nearer than edgeDepth that
               // projects above edgeY is pushed down onto it.
               if (this.track.edgeDepth != -1 && this.track.edgeOffset < distance) {
                  g.setClip(-this.centerX, -this.centerY, this.screenWidth, this.track.edgeY + this.centerY);
                  if (this.track.edgeDepth > z && y < this.track.edgeY) {
                     y = this.track.edgeY;
                  }
               } else {
                  g.setClip(-this.centerX, -this.centerY, this.screenWidth, this.screenHeight);
               }

               // The size frame steps every 2200 depth units and is clamped to 0..5; depth 5000
               // gives (5400 / 2200) = 2, frame 25.
               int skip = (z + 400) / 2200;
               if (skip < 0) {
                  skip = 0;
               }

               if (skip >= 6) {
                  skip = 5;
               }

               // Scale 1 objects use the second set of six frames, 31..36.
               if (this.track.getObjectScale(i) == 1) {
                  skip += 8;
               }

               g.drawImage(this.trackImages[23 + skip], x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
         }
      }

   }

   /**
    * Twelve roadside markers, one every 120000 units and alternating sides, drawn while 1000 to
    * 30000 units ahead with the same horizon and edge handling as opponents.
    */
   private void drawRoadMarkers(Graphics g) {
      for(int i = 0; i < 12; ++i) {
         int pos = i * 120000;
         // The absolute position is not wrapped, so markers appear only where the absolute
         // position is below their fixed places.
         long d = pos - this.track.getAbsolutePosition();
         if (d > 1000L && d < 30000L) {
            // Even markers get -250000000 and odd ones +250000000 as their lateral offset, putting
            // them on opposite sides.
            int lateral = (i % 2 * 2 - 1) * 250000000;
            this.track.projectPoint(pos, lateral, this.markerPos);
            int x = this.markerPos[0];
            int y = this.markerPos[1];
            int z = this.markerPos[2];
            if (this.track.horizonZ != 0 && this.track.horizonDepth < d) {
               y = this.track.horizonY;
            }

            if (z > 0) {
               if (this.track.edgeDepth != -1 && this.track.edgeOffset < d) {
                  g.setClip(-this.centerX, -this.centerY, this.screenWidth, this.track.edgeY + this.centerY);
                  if (this.track.edgeDepth > z && y < this.track.edgeY) {
                     y = this.track.edgeY;
                  }
               } else {
                  g.setClip(-this.centerX, -this.centerY, this.screenWidth, this.screenHeight);
               }

               // Same depth steps as for opponents, but clamped to 0..4 for frames 53..57.
               int skip = (z + 400) / 2200;
               if (skip < 0) {
                  skip = 0;
               }

               if (skip >= 5) {
                  skip = 4;
               }

               g.drawImage(this.trackImages[53 + skip], x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
         }
      }

   }

   /**
    * Draws one track object per grid slot, 1000 ahead of the car slots used by startTheGame and
    * shifted by one track length (segment count × 65536), the same length drawObstacles wraps by.
    */
   private void drawStartingGrid(Graphics g) {
      g.setClip(-this.centerX, -this.centerY, this.screenWidth, this.screenHeight);

      for(int i = 0; i < CAR_COUNT; ++i) {
         int x = -4000 - i / 2 * 10000 - i % 2 * 1000;
         x += this.track.getSegmentCount() << 16;
         int dist = i % 2 * 2000 - 1000;
         this.track.drawObject(g, x, dist);
      }

   }

   /**
    * Fills the screen red, draws the grey panel and its border, and scrolls dark lines down the
    * panel; a non-null title is centred at the top.
    */
   private void drawPlayAreaBackground(Graphics g, String currentTitle) {
      g.setColor(191, 0, 0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(47, 47, 47);
      g.fillRect(10, 47, this.panelWidth, this.panelHeight);
      g.setColor(127, 127, 127);
      g.drawRect(10, 47, this.panelWidth, this.panelHeight);
      // The line offset advances one pixel every 100 ms and repeats every 6.
      int sm = this.animTime / 100 % 6;
      g.setColor(63, 63, 63);

      // scrolling scan lines inside the panel
      for(int yy = 48 + sm; yy < 47 + this.panelHeight; yy += 6) {
         g.drawLine(11, yy, 10 + this.panelWidth - 1, yy);
      }

      if (currentTitle != null) {
         g.setColor(255, 255, 255);
         g.drawString(currentTitle, this.textX, 50, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * Corner frames 43..46 are anchored to the four panel corners, so they follow panelWidth and
    * panelHeight.
    */
   private void drawPlayAreaCorners(Graphics g) {
      g.drawImage(this.statusImages[43], 10, 47, Graphics.TOP | Graphics.LEFT);
      g.drawImage(this.statusImages[44], 10 + this.panelWidth + 1, 47, Graphics.TOP | Graphics.RIGHT);
      g.drawImage(this.statusImages[45], 10, 47 + this.panelHeight + 1, Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(this.statusImages[46], 10 + this.panelWidth + 1, 47 + this.panelHeight + 1, Graphics.BOTTOM | Graphics.RIGHT);
   }

   /**
    * Row y sits at 50 + (font height + heightPlus) * y, so with a 12 px font and spacing 7, row 2
    * is at 88; the last flag draws gray instead of white, which the difficulty menu uses for
    * locked levels.
    */
   private void drawTitledMenuItem(Graphics g, int y, String text, int heightPlus, boolean selected, boolean title) {
      int titleHeight = g.getFont().getHeight();
      int rowY = 50 + (titleHeight + heightPlus) * y;
      // row -1111 is the bottom line of the panel
      if (y == -1111) {
         // With a 12 px font this is 208 - 42 - 12 - 1 = 153, just above the panel's bottom edge.
         rowY = this.screenHeight - 42 - titleHeight - 1;
      }

      if (selected) {
         g.setColor(15, 15, 15);
         g.fillRect(11, rowY - 1, this.panelWidth - 1, titleHeight + 2);
         // While a transition is pending, a frame around the selected text shows for 100 ms of
         // every 200, so a 400 ms delay flashes it twice.
         if (this.transitionDelay > -1 && this.transitionDelay % 200 < 100) {
            g.setColor(127, 127, 127);
            int textWidth = g.getFont().stringWidth(text);
            g.drawRect(this.textX - textWidth / 2 - 2, rowY - 2, textWidth + 5, titleHeight + 3);
         }
      }

      if (title) {
         g.setColor(95, 95, 95);
      } else {
         g.setColor(255, 255, 255);
      }

      this.drawWrappedText(g, text, this.textX, rowY, Graphics.TOP | Graphics.HCENTER, titleHeight);
   }

   /**
    * Uses plain font-height rows with no extra spacing; the left text starts at x 13 and the right
    * text ends at x 162, both inside the panel.
    */
   private void drawRowText(Graphics g, int y, String lText, String rText) {
      int lineHeight = g.getFont().getHeight();
      int lastY = 50 + lineHeight * y;
      if (y == -1111) {
         lastY = this.screenHeight - 42 - lineHeight - 1;
      }

      g.setColor(255, 255, 255);
      if (lText != null) {
         g.drawString(lText, 13, lastY, Graphics.TOP | Graphics.LEFT);
      }

      if (rText != null) {
         g.drawString(rText, this.screenWidth - 10 - 4, lastY, Graphics.TOP | Graphics.RIGHT);
      }

   }

   /**
    * Rows use the font height only; a count of 3 or more fills every marker and leaves the
    * empty-marker loop with nothing to draw.
    */
   private void drawInfoCircles(Graphics g, int y, int filled) {
      int titleHeight = g.getFont().getHeight();
      int lastY = 50 + titleHeight * y;
      if (y == -1111) {
         lastY = this.screenHeight - 42 - titleHeight - 1;
      }

      int i;
      // Three markers, right-aligned 6 px apart. Filled markers use frame 42 and the rest frame 41.
      for(i = 0; i < filled; ++i) {
         g.drawImage(this.statusImages[42], this.screenWidth - 10 - 4 - i * 6, lastY + 3, Graphics.TOP | Graphics.RIGHT);
      }

      for(; i < 3; ++i) {
         g.drawImage(this.statusImages[41], this.screenWidth - 10 - 4 - i * 6, lastY + 3, Graphics.TOP | Graphics.RIGHT);
      }

   }

   /**
    * Maps '1'..'9' to frames 6..14, '0' to 15 and ':' to 17.
    */
   private void drawNumber(Graphics g, int x, int y, char c) {
      Image img = null;
      if (c >= '1' && c <= '9') {
         img = this.statusImages[6 + (c - '1')];
      }

      if (c == '0') {
         img = this.statusImages[15];
      }

      if (c == ':') {
         img = this.statusImages[17];
      }

      g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws the race clock as m:ss:mmm (or mm:ss:mmm) in digit images under the position label,
    * advancing 7 px per digit and 5 px per colon; 83456 ms draws 1:23:456.
    */
   private void drawScore(Graphics g, int score) {
      int startAtX = -this.centerX + 2;
      int startAtY = -this.centerY + 2 + this.statusImages[40].getHeight() + 5;
      if (score < 0) {
         score = 0;
      }

      int minutes = score / 60000;
      int seconds = score % 60000 / 1000;
      int milliseconds = score % 1000;
      // Times of 100 minutes or more show 99:59:999.
      if (minutes > 99) {
         minutes = 99;
         seconds = 59;
         milliseconds = 999;
      }

      // A tens-of-minutes digit appears only from 10 minutes on, shifting the rest right by 7 px.
      if (minutes > 9) {
         this.drawNumber(g, startAtX, startAtY, (char)('0' + minutes / 10));
         startAtX += 7;
      }

      this.drawNumber(g, startAtX, startAtY, (char)('0' + minutes % 10));
      startAtX += 7;
      this.drawNumber(g, startAtX, startAtY, ':');
      startAtX += 5;
      this.drawNumber(g, startAtX, startAtY, (char)('0' + seconds / 10));
      startAtX += 7;
      this.drawNumber(g, startAtX, startAtY, (char)('0' + seconds % 10));
      startAtX += 7;
      this.drawNumber(g, startAtX, startAtY, ':');
      startAtX += 5;
      this.drawNumber(g, startAtX, startAtY, (char)('0' + milliseconds / 100));
      startAtX += 7;
      this.drawNumber(g, startAtX, startAtY, (char)('0' + milliseconds / 10 % 10));
      startAtX += 7;
      this.drawNumber(g, startAtX, startAtY, (char)('0' + milliseconds % 10));
      startAtX += 7;
   }

   /**
    * Draws the screen for the current state; nothing is drawn while paused, and only the
    * percentage while loading.
    */
   public synchronized void paintScreen(Graphics g) {
      if (!this.isPaused) {
         if (this.loading) {
            this.loadingScreenDraw(g);
         } else {
            ++this.paintCount;
            int height = g.getFont().getHeight();
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            int menuPosition = 1;
            int itemSpacing = 7;
            int messageRow = 5;
            int imageY = 57;
            int resultsRow = 2;
            int flagX = 10;
            int explicitIndex = 2;
            int startingRow = 2;
            switch(this.gameState) {
            case 10:
               this.drawPlayAreaBackground(g, null);
               this.drawTitledMenuItem(g, menuPosition, GameMIDlet.getTextAt(0), itemSpacing, this.difficulty == 0, false);
               this.drawTitledMenuItem(g, menuPosition + 1, GameMIDlet.getTextAt(1), itemSpacing, this.difficulty == 1, this.unlockedLevel < 1);
               this.drawTitledMenuItem(g, menuPosition + 2, GameMIDlet.getTextAt(2), itemSpacing, this.difficulty == 2, this.unlockedLevel < 2);
               g.setColor(163, 0, 0);
               int footerY = this.screenHeight - 42 - height - 3;
               g.fillRect(11, footerY, this.panelWidth - 1, this.screenHeight - 42 - footerY);
               this.drawTitledMenuItem(g, -1111, "Brightwave", 0, false, false);
               this.drawPlayAreaCorners(g);
               break;
            // Briefing: the profile and weather pictures sit one screen width apart and slide
            // across each 2500 ms cycle.
            case 20:
               this.drawPlayAreaBackground(g, GameMIDlet.getTextAt(3));
               this.drawPlayAreaCorners(g);
               int xOffset = 0;
               // Each cycle holds for 2000 ms, then slides one screen width over 500 ms; at dt
               // 2250 the offset is 88 px.
               int dt = this.animTime % 2500;
               int page = this.animTime / 2500 % 2;
               // slide between the profile page and the weather page
               if (dt > 2000) {
                  xOffset = (dt - 2000) * this.screenWidth / 500;
                  if (xOffset > this.screenWidth) {
                     xOffset = this.screenWidth;
                  }
               }

               // Page 0 moves from the profile at x 0 to the weather at +width; page 1 starts on
               // the weather and moves to the profile redrawn at +2 × width, so the loop returns
               // to its start without a jump.
               xOffset += page * this.screenWidth;
               g.translate(-xOffset, 0);
               // Set after the translation, so adding xOffset keeps the clip over the panel on
               // screen.
               g.setClip(11 + xOffset, 48, this.panelWidth - 2, this.panelHeight - 2);
               if (page == 1) {
                  g.translate(this.screenWidth * 2, 0);
               }

               g.drawImage(this.profileImage, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
               this.drawTitledMenuItem(g, -1111, GameMIDlet.getTextAt(4), 0, false, false);
               if (page == 1) {
                  g.translate(-this.screenWidth * 2, 0);
               }

               g.translate(this.screenWidth, 0);
               if (this.weather == 0) {
                  g.drawImage(this.weather1Image, this.centerX, this.centerY + 5, Graphics.HCENTER | Graphics.VCENTER);
               } else if (this.weather == 1) {
                  g.drawImage(this.weather2Image, this.centerX, this.centerY + 5, Graphics.HCENTER | Graphics.VCENTER);
               }

               g.translate(-this.screenWidth, 0);
               g.translate(xOffset, 0);
               break;
            case 30:
               this.drawPlayAreaBackground(g, GameMIDlet.getTextAt(5));
               this.drawTitledMenuItem(g, explicitIndex, GameMIDlet.getTextAt(12), 7, this.setupChoice == 0, false);
               this.drawTitledMenuItem(g, explicitIndex + 1, GameMIDlet.getTextAt(13), 7, this.setupChoice == 1, false);
               this.drawTitledMenuItem(g, -1111, GameMIDlet.getTextAt(17), 0, this.setupChoice == 2, false);
               this.drawPlayAreaCorners(g);
               break;
            case 31:
               this.drawPlayAreaBackground(g, GameMIDlet.getTextAt(5));
               this.drawPlayAreaCorners(g);
               this.drawTitledMenuItem(g, explicitIndex, GameMIDlet.getTextAt(14), 7, this.surfaceType == 0, false);
               this.drawTitledMenuItem(g, explicitIndex + 1, GameMIDlet.getTextAt(15), 7, this.surfaceType == 1, false);
               break;
            case 32:
               this.drawPlayAreaBackground(g, GameMIDlet.getTextAt(5));
               this.drawPlayAreaCorners(g);
               // Difficulty 1 shows two stats and difficulty 2 all four; difficulty 0 never
               // reaches this screen because it skips setup.
               if (this.difficulty == 1) {
                  this.drawRowText(g, explicitIndex + 1, GameMIDlet.getTextAt(6), null);
                  this.drawInfoCircles(g, explicitIndex + 1, this.carStats[this.carPage][0]);
                  this.drawRowText(g, explicitIndex + 2, GameMIDlet.getTextAt(9), null);
                  this.drawInfoCircles(g, explicitIndex + 2, this.carStats[this.carPage][3]);
               } else if (this.difficulty == 2) {
                  this.drawRowText(g, startingRow, GameMIDlet.getTextAt(6), null);
                  this.drawInfoCircles(g, startingRow, this.carStats[this.carPage][0]);
                  this.drawRowText(g, startingRow + 1, GameMIDlet.getTextAt(7), null);
                  this.drawInfoCircles(g, startingRow + 1, this.carStats[this.carPage][1]);
                  this.drawRowText(g, startingRow + 2, GameMIDlet.getTextAt(8), null);
                  this.drawInfoCircles(g, startingRow + 2, this.carStats[this.carPage][2]);
                  this.drawRowText(g, startingRow + 3, GameMIDlet.getTextAt(9), null);
                  this.drawInfoCircles(g, startingRow + 3, this.carStats[this.carPage][3]);
               }

               // Arrows appear only towards existing pages, so page 1 shows "  ... >" and page 3
               // "< ...  ".
               String carLabel = this.carPage == 0 ? "  " : "< ";
               carLabel = carLabel + GameMIDlet.getTextAt(16) + " " + (this.carPage + 1);
               if (this.carPage == 2) {
                  carLabel = carLabel + "  ";
               } else {
                  carLabel = carLabel + " >";
               }

               this.drawTitledMenuItem(g, -1111, carLabel, 0, true, false);
               break;
            // Results: labels are drawn 10 px higher, then each value row rolls down by one row
            // height, in 200 ms stages starting 2000 ms in.
            case 40:
               this.drawPlayAreaBackground(g, GameMIDlet.getTextAt(18));
               this.drawPlayAreaCorners(g);
               g.translate(0, -10);
               this.drawRowText(g, resultsRow + 0, GameMIDlet.getTextAt(19), null);
               this.drawRowText(g, resultsRow + 1, GameMIDlet.getTextAt(20), null);
               this.drawRowText(g, resultsRow + 2, GameMIDlet.getTextAt(21), null);
               this.drawRowText(g, resultsRow + 3, GameMIDlet.getTextAt(22), null);
               this.drawRowText(g, resultsRow + 4, GameMIDlet.getTextAt(24), null);
               g.translate(0, 10);
               this.drawRowText(g, -1111, GameMIDlet.getTextAt(23), null);
               g.translate(0, -10);
               // each result value rolls in from above, one row after another
               int yOffset = 0;
               if (this.resultsTime > 2000) {
                  if (this.resultsTime < 2200) {
                     yOffset = (this.resultsTime - 2000) * height / 200;
                  } else {
                     yOffset = height;
                  }
               }

               // Each block is clipped to one row; as yOffset grows to a full row, the raw value
               // drawn at that row slides out below and the bonus drawn one row up slides in.
               g.translate(0, yOffset);
               g.setClip(0, 50 + height * (resultsRow + 0) - yOffset, this.screenWidth, height);
               this.drawRowText(g, resultsRow + 0, null, "" + this.finalTimeText);
               this.drawRowText(g, resultsRow - 1, null, "" + this.timeBonus);
               g.translate(0, -yOffset);
               yOffset = 0;
               if (this.resultsTime > 2200) {
                  if (this.resultsTime < 2400) {
                     yOffset = (this.resultsTime - 2000 - 200) * height / 200;
                  } else {
                     yOffset = height;
                  }
               }

               g.translate(0, yOffset);
               g.setClip(0, 50 + height * (resultsRow + 1) - yOffset, this.screenWidth, height);
               this.drawRowText(g, resultsRow + 1, null, "" + this.position);
               this.drawRowText(g, resultsRow + 0, null, "+" + this.positionBonus);
               g.translate(0, -yOffset);
               yOffset = 0;
               if (this.resultsTime > 2400) {
                  if (this.resultsTime < 2600) {
                     yOffset = (this.resultsTime - 2000 - 400) * height / 200;
                  } else {
                     yOffset = height;
                  }
               }

               g.translate(0, yOffset);
               g.setClip(0, 50 + height * (resultsRow + 2) - yOffset, this.screenWidth, height);
               this.drawRowText(g, resultsRow + 2, null, "" + this.damage);
               this.drawRowText(g, resultsRow + 1, null, "" + this.damagePenalty);
               g.translate(0, -yOffset);
               yOffset = 0;
               if (this.resultsTime > 2600) {
                  if (this.resultsTime < 2800) {
                     yOffset = (this.resultsTime - 2000 - 600) * height / 200;
                  } else {
                     yOffset = height;
                  }
               }

               g.translate(0, yOffset);
               g.setClip(0, 50 + height * (resultsRow + 3) - yOffset, this.screenWidth, height);
               // Only the bonus is drawn here, one row above the clipped window, so the row stays
               // empty until it rolls in.
               this.drawRowText(g, resultsRow + 2, null, "+" + this.weatherBonus);
               g.translate(0, -yOffset);
               yOffset = 0;
               if (this.resultsTime > 2800) {
                  if (this.resultsTime < 3000) {
                     yOffset = (this.resultsTime - 2000 - 800) * height / 200;
                  } else {
                     yOffset = height;
                  }
               }

               g.translate(0, yOffset);
               g.setClip(0, 50 + height * (resultsRow + 4) - yOffset, this.screenWidth, height);
               this.drawRowText(g, resultsRow + 3, null, "+" + this.difficultyBonus);
               g.translate(0, -yOffset);
               g.translate(0, 10);
               yOffset = 0;
               if (this.resultsTime > 3000) {
                  if (this.resultsTime < 3200) {
                     yOffset = (this.resultsTime - 2000 - 1000) * height / 200;
                  } else {
                     yOffset = height;
                  }
               }

               // The score starts one row above its bottom-line clip and lands on the bottom line
               // once yOffset reaches the row height, 3200 ms in.
               g.translate(0, yOffset - height);
               g.setClip(0, this.screenHeight - 42 - height - 1 - yOffset + height, this.screenWidth, height);
               this.drawRowText(g, -1111, null, "" + this.score);
               g.translate(0, -yOffset + height);
               g.setClip(0, 0, this.screenWidth, this.screenHeight);
               break;
            case 50:
               this.drawPlayAreaBackground(g, null);
               this.drawPlayAreaCorners(g);
               this.drawTitledMenuItem(g, messageRow, GameMIDlet.getTextAt(25), 0, false, false);
               if (this.unlockedNew) {
                  this.drawTitledMenuItem(g, messageRow + 1, GameMIDlet.getTextAt(28), 1, false, false);
               }

               g.drawImage(this.winnerImage, this.centerX, imageY, Graphics.TOP | Graphics.HCENTER);
               break;
            case 55:
               this.drawPlayAreaBackground(g, null);
               this.drawPlayAreaCorners(g);
               this.drawTitledMenuItem(g, menuPosition, GameMIDlet.getTextAt(31), 0, false, false);
               break;
            case 60:
               this.drawPlayAreaBackground(g, null);
               this.drawPlayAreaCorners(g);
               // Racing at the highest unlocked level below 2 shows text 27 one row higher; every
               // other case shows text 34.
               if (this.difficulty == this.unlockedLevel && this.difficulty < 2) {
                  this.drawTitledMenuItem(g, messageRow - 1, GameMIDlet.getTextAt(27), 0, false, false);
               } else {
                  this.drawTitledMenuItem(g, messageRow, GameMIDlet.getTextAt(34), 0, false, false);
               }

               g.drawImage(this.finishedImage, this.centerX, imageY, Graphics.TOP | Graphics.HCENTER);
               break;
            case 80:
               this.drawPlayAreaBackground(g, null);
               this.drawPlayAreaCorners(g);
               this.drawTitledMenuItem(g, messageRow, GameMIDlet.getTextAt(29), 0, false, false);
               g.drawImage(this.wreckImage, this.centerX, imageY, Graphics.TOP | Graphics.HCENTER);
               break;
            // Draw order is the layering: road, grid, markers, opponents, then the car on top,
            // with the HUD after that.
            case 1000:
            case 1010:
            case 1020:
               g.translate(this.centerX, this.centerY);
               this.track.paintBackground(g);
               this.track.paintRoad(g);
               this.drawStartingGrid(g);
               this.drawRoadMarkers(g);
               this.drawObstacles(g);
               this.drawCar(g);
               int lightsY = -15;
               // start lights during the countdown
               if (this.raceTick < 400) {
                  // The light frame stays for 400 steps; one lamp is added every 50 steps, at x
                  // 20, 10, 0, -10 and -20, and the lamps vanish at step 300 while the frame
                  // remains for two more seconds.
                  g.drawImage(this.statusImages[0], 0, lightsY, Graphics.HCENTER | Graphics.VCENTER);
                  if (this.raceTick < 300) {
                     for(int j = 0; j < this.raceTick / 50; ++j) {
                        g.drawImage(this.statusImages[1], 20 - j * 10, lightsY, Graphics.HCENTER | Graphics.VCENTER);
                     }
                  }
               }

               this.drawScore(g, this.raceTime);
               int margin = 3;
               int top = 3;
               // Gauge width in pixels; speed 5000 gives 13 of 26, and anything from 10000 up
               // fills it.
               int w = 26 * this.speed / this.maxSpeed;
               if (w > 26) {
                  w = 26;
               }

               int gaugeX = this.centerX - margin - this.statusImages[4].getWidth();
               int gaugeY = -this.centerY + top + 1;
               g.drawImage(this.statusImages[4], gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT);
               g.setClip(gaugeX, gaugeY, w, 20);
               g.drawImage(this.statusImages[5], gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT);
               g.setClip(-this.centerX, -this.centerY, this.screenWidth, this.screenHeight);
               int clipH = this.statusImages[2].getHeight();
               // The fill frame is clipped to the part below damageH, so it shrinks from the top
               // as damage rises; with a 40 px frame, damage 50 hides the top 19 px.
               int damageH = this.damage * (clipH - 2) / 100;
               int barX = this.centerX - margin - this.statusImages[2].getWidth();
               int barY = gaugeY + this.statusImages[4].getHeight() + 4;
               g.drawImage(this.statusImages[2], barX, barY, Graphics.TOP | Graphics.LEFT);
               g.setClip(barX + 1, barY + damageH + 1, 3, clipH - 2 - damageH);
               g.drawImage(this.statusImages[3], barX, barY, Graphics.TOP | Graphics.LEFT);
               g.setClip(-this.centerX, -this.centerY, this.screenWidth, this.screenHeight);
               g.drawImage(this.statusImages[40], -this.centerX + margin, -this.centerY + top, Graphics.TOP | Graphics.LEFT);
               // Positions 1..20 map to frames 18..37.
               g.drawImage(this.statusImages[18 + this.position - 1], -this.centerX + margin + this.statusImages[40].getWidth(), -this.centerY + top, Graphics.TOP | Graphics.LEFT);
               int lapX = 2;
               // The banner drops in over 20 steps, holds, then rises away between 170 and 190
               // steps after the lap change; at 10 steps it is half down.
               if (this.track.lap > 0 && this.track.lap < 3) {
                  int since = this.raceTick - this.lapChangeTick;
                  if (since < 190) {
                     int fullH = this.statusImages[38].getHeight() + top;
                     int h = fullH;
                     if (since < 20) {
                        h = since * fullH / 20;
                     }

                     if (since > 170) {
                        h = (190 - since) * fullH / 20;
                     }

                     g.drawImage(this.statusImages[38 + this.track.lap - 1], lapX, -this.centerY + h, Graphics.BOTTOM | Graphics.HCENTER);
                  }
               }

               // For 200 steps after the finish, frames 45..47 cycle every 10 steps.
               if (this.track.lap == 3) {
                  int sinceFinish = this.raceTick - this.lapChangeTick;
                  if (sinceFinish < 200) {
                     int idx = sinceFinish / 10 % 3;
                     g.drawImage(this.trackImages[45 + idx], flagX, -this.centerY + 5, Graphics.TOP | Graphics.HCENTER);
                  }
               }
               break;
            default:
               break;
            }

         }
      }
   }

   public void init() {
   }

   /**
    * Work goes either to loading or to the game, never both in one call, and nothing runs while
    * paused.
    */
   public void update(int deltaTime, int time) {
      if (!this.isPaused) {
         if (this.loading) {
            this.loadImagesWithProgress();
         } else {
            this.updateGame(deltaTime, time);
         }

      }
   }

   /**
    * Starts the menu music once per startMusic request, advances the menu clock and any pending
    * transition, then runs race steps or the results clock depending on the state.
    */
   public synchronized void updateGame(int deltaTime, int time) {
      if (this.startMusic) {
         Audio.playMenuMusic();
         this.startMusic = false;
      }

      this.animTime += deltaTime;
      this.animTime %= 15000;
      // Counts down in ms; reaching zero applies pendingState and returns transitionDelay to -1,
      // which unblocks keyPressed.
      if (this.transitionDelay > 0) {
         this.transitionDelay -= deltaTime;
         if (this.transitionDelay <= 0) {
            this.transitionDelay = -1;
            this.gameState = this.pendingState;
         }
      }

      // Outside active racing, rumble is fed "off" every update so any vibration ends after its
      // ten-call hold.
      if (this.gameState != 1000) {
         this.updateRumble(false);
      }

      switch(this.gameState) {
      case 40:
         this.resultsTime += deltaTime;
         break;
      case 1000:
      case 1010:
      case 1020:
         // Leftover time carries to the next update; the strict > means a remainder of exactly 20
         // waits for the next call.
         this.tickAccumulator += deltaTime;

         // the race runs in fixed 20 ms steps
         while(this.tickAccumulator > FRAME) {
            this.updateRace();
            this.tickAccumulator -= FRAME;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Menu keys move selections and change state; in state 1000 they set held-key flags, and in the
    * coasting states any key clears them.
    */
   public void keyPressed(int code, int gameAction) {
      // Ignored while a transition delay is running, so the flashing confirmation always finishes.
      if (this.transitionDelay == -1) {
         switch(this.gameState) {
         // Up moves to a lower difficulty and down to a higher one, but never past unlockedLevel;
         // fire opens the briefing.
         case 10:
            if (code == KEY_NUM2 || gameAction == UP) {
               if (this.difficulty > 0) {
                  --this.difficulty;
                  Audio.playSelect();
               }
            } else if (code != KEY_NUM8 && gameAction != DOWN) {
               if (gameAction == FIRE) {
                  this.gameState = 20;
                  // Difficulty 0 always gets weather 0; higher difficulties pick 0 or 1 from the
                  // low bit of a random int.
                  if (this.difficulty > 0 && (this.random.nextInt() & 1) == 0) {
                     this.weather = 1;
                  } else {
                     this.weather = 0;
                  }

                  // Starting the briefing clock at 1000 makes the first slide begin after one
                  // second.
                  this.animTime = 1000;
                  Audio.playConfirm();
               }
            } else if (this.difficulty < this.unlockedLevel) {
               ++this.difficulty;
               Audio.playSelect();
            }
            break;
         case 20:
            // The conditions reduce to gameAction == FIRE. Difficulty 0 skips the setup screens and
            // starts straight away.
            if (code != KEY_NUM2 && gameAction != UP && code != KEY_NUM8 && gameAction != DOWN && gameAction == FIRE) {
               if (this.difficulty == 0) {
                  this.startTheGame();
               } else {
                  this.gameState = 30;
                  this.surfaceType = 0;
                  this.carPage = 0;
               }

               Audio.playConfirm();
            }
            break;
         // Up and down move over the three setup rows; fire opens the surface screen (31), the car
         // screen (32) or starts the race.
         case 30:
            if (code != KEY_NUM2 && gameAction != UP) {
               if (code == KEY_NUM8 || gameAction == DOWN) {
                  if (this.setupChoice < 2) {
                     ++this.setupChoice;
                     Audio.playSelect();
                  }
               } else if (gameAction == FIRE) {
                  if (this.setupChoice == 0) {
                     this.gameState = 31;
                  } else if (this.setupChoice == 1) {
                     this.gameState = 32;
                  } else {
                     this.startTheGame();
                  }

                  Audio.playConfirm();
               }
            } else if (this.setupChoice > 0) {
               --this.setupChoice;
               Audio.playSelect();
            }
            break;
         // Up and down pick surface 0 or 1; fire schedules a return to state 30 after 400 ms.
         case 31:
            if (code != KEY_NUM2 && gameAction != UP) {
               if (code == KEY_NUM8 || gameAction == DOWN) {
                  if (this.surfaceType < 1) {
                     ++this.surfaceType;
                     Audio.playSelect();
                  }
               } else if (gameAction == FIRE) {
                  this.transitionDelay = 400;
                  this.pendingState = 30;
                  Audio.playApply();
               }
            } else if (this.surfaceType > 0) {
               --this.surfaceType;
               Audio.playSelect();
            }
            break;
         // Left and right page through the three cars, and fire returns to setup after 400 ms; up
         // and down do nothing here.
         case 32:
            if (code != KEY_NUM2 && gameAction != UP) {
               if (code == KEY_NUM4 || gameAction == LEFT) {
                  if (this.carPage > 0) {
                     --this.carPage;
                     Audio.playSelect();
                  }
               } else if (code == KEY_NUM6 || gameAction == RIGHT) {
                  if (this.carPage < 2) {
                     ++this.carPage;
                     Audio.playSelect();
                  }
               } else if (gameAction == FIRE) {
                  this.transitionDelay = 400;
                  this.pendingState = 30;
                  Audio.playApply();
               }
            }
            break;
         // First place goes to the winner screen, any other place to the finished screen.
         case 40:
            if (code != KEY_NUM2 && gameAction != UP && code != KEY_NUM8 && gameAction != DOWN && gameAction == FIRE) {
               if (this.position == 1) {
                  this.gameState = 50;
                  // Only a win at the highest unlocked level unlocks the next one, up to 2, and
                  // saves it at once.
                  if (this.difficulty == this.unlockedLevel && this.unlockedLevel < 2) {
                     ++this.unlockedLevel;
                     this.unlockedNew = true;
                     this.saveState();
                  } else {
                     this.unlockedNew = false;
                  }

                  Audio.playWin();
                  break;
               }

               this.gameState = 60;
               Audio.playConfirm();
            }
            break;
         // A win at difficulty 2 shows one more message (state 55) before the finished state 70.
         case 50:
            if (code != KEY_NUM2 && gameAction != UP && code != KEY_NUM8 && gameAction != DOWN && gameAction == FIRE) {
               if (this.difficulty == 2) {
                  this.gameState = 55;
               } else {
                  this.gameState = 70;
                  this.raceActive = false;
                  GameFlags.raceRunning = false;
               }

               Audio.playConfirm();
            }
            break;
         case 55:
            if (code != KEY_NUM2 && gameAction != UP && code != KEY_NUM8 && gameAction != DOWN && gameAction == FIRE) {
               this.gameState = 70;
               this.raceActive = false;
               GameFlags.raceRunning = false;
               Audio.playConfirm();
            }
            break;
         case 60:
            if (code != KEY_NUM2 && gameAction != UP && code != KEY_NUM8 && gameAction != DOWN && gameAction == FIRE) {
               this.gameState = 70;
               this.raceActive = false;
               GameFlags.raceRunning = false;
               Audio.playConfirm();
            }
            break;
         // After a wreck, fire returns straight to the difficulty menu and restarts the menu
         // music.
         case 80:
            if (code != KEY_NUM2 && gameAction != UP && code != KEY_NUM8 && gameAction != DOWN && gameAction == FIRE) {
               this.gameState = 10;
               this.startMusic = true;
               Audio.playConfirm();
            }
            break;
         // Each press sets exactly one flag; updateRace reads them on its next step.
         case 1000:
            if (code == KEY_NUM2 || gameAction == UP) {
               this.upPressed = true;
            } else if (code == KEY_NUM8 || gameAction == DOWN) {
               this.downPressed = true;
            } else if (code == KEY_NUM4 || gameAction == LEFT) {
               this.leftPressed = true;
            } else if (code == KEY_NUM6 || gameAction == RIGHT) {
               this.rightPressed = true;
            } else if (code == KEY_NUM1) {
               this.key1Pressed = true;
            } else if (code == KEY_NUM3) {
               this.key3Pressed = true;
            } else if (code == KEY_NUM7) {
               this.key7Pressed = true;
            } else if (code == KEY_NUM9) {
               this.key9Pressed = true;
            }
            break;
         // Any key in the coasting states clears every held flag, since keyReleased acts only in
         // state 1000.
         case 1010:
         case 1020:
            this.key1Pressed = false;
            this.upPressed = false;
            this.key3Pressed = false;
            this.leftPressed = false;
            this.key5Pressed = false;
            this.rightPressed = false;
            this.key7Pressed = false;
            this.downPressed = false;
            this.key9Pressed = false;
            break;
         default:
            break;
         }
      }

   }

   /**
    * Only state 1000 tracks releases; flags left set elsewhere are cleared by startTheGame,
    * userResume or the coasting-state key handler.
    */
   public void keyReleased(int code, int gameAction) {
      switch(this.gameState) {
      case 1000:
         if (code == KEY_NUM2 || gameAction == UP) {
            this.upPressed = false;
         } else if (code == KEY_NUM8 || gameAction == DOWN) {
            this.downPressed = false;
         } else if (code == KEY_NUM4 || gameAction == LEFT) {
            this.leftPressed = false;
         } else if (code == KEY_NUM6 || gameAction == RIGHT) {
            this.rightPressed = false;
         } else if (code == KEY_NUM1) {
            this.key1Pressed = false;
         } else if (code == KEY_NUM3) {
            this.key3Pressed = false;
         } else if (code == KEY_NUM7) {
            this.key7Pressed = false;
         } else if (code == KEY_NUM9) {
            this.key9Pressed = false;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Silences music, effects, engine sound and vibration when the game is paused.
    */
   public synchronized void userPause() {
      super.userPause();
      Audio.stopMusic();
      Audio.stopEffects();
      Audio.setEngineLevel(-1);
      Audio.setVibration(false);
   }

   /**
    * Clears all held keys, because releases during the pause never reach keyReleased, and forces a
    * road redraw; menu music resumes only in states 10 to 32.
    */
   public void userResume() {
      this.isPaused = false;
      super.userResume();
      this.track.needsRedraw = true;
      this.key1Pressed = false;
      this.upPressed = false;
      this.key3Pressed = false;
      this.leftPressed = false;
      this.key5Pressed = false;
      this.rightPressed = false;
      this.key7Pressed = false;
      this.downPressed = false;
      this.key9Pressed = false;
      if (this.gameState >= 10 && this.gameState <= 32) {
         Audio.playMenuMusic();
      }

   }

   public void userShow() {
      super.userShow();
   }

   public boolean isRaceActive() {
      return this.raceActive;
   }

   /**
    * True once the end message (state 50, 55 or 60) has been confirmed and the game has stopped
    * the race.
    */
   public boolean isFinished() {
      return this.gameState == 70;
   }

   /**
    * Builds the 256-entry table for a reflected CRC: each entry is its byte value shifted right
    * eight times, xored with the fixed polynomial whenever the low bit was set.
    */
   private void buildCrcTable() {
      this.crcTable = new int[256];

      for(int n = 0; n < 256; ++n) {
         int c = n;

         for(int k = 0; k < 8; ++k) {
            if ((c & 1) == 1) {
               c = -306674912 ^ c >>> 1;
            } else {
               c >>>= 1;
            }
         }

         this.crcTable[n] = c;
      }

   }

   /**
    * Table-driven CRC over len bytes from start: begins with all bits set, folds in one byte per
    * table lookup and inverts at the end; a len of 0 gives 0.
    */
   private int crc32(byte[] buf, int start, int len) {
      int crc = -1;

      for(int k = start; len-- > 0; crc = this.crcTable[(crc ^ buf[k++]) & 255] ^ crc >>> 8) {
      }

      return ~crc;
   }

   // Rebuilds PNG images from a packed file holding a shared palette, shared transparency and per-image pixel data.
   private Image[] loadPNG(String filename) {
      try {
         if (this.crcTable == null) {
            this.buildCrcTable();
         }

         // Packed layout: palette length and bytes, transparency length and bytes, an image count,
         // then per image a width, height, data length and data bytes.
         DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(filename));
         short paletteSize = dis.readShort();
         byte[] paletteChunkData = new byte[paletteSize];

         for(int i = 0; i < paletteSize; ++i) {
            paletteChunkData[i] = dis.readByte();
         }

         short transparencySize = dis.readShort();
         byte[] transparencyChunkData = new byte[transparencySize];

         for(int i = 0; i < transparencySize; ++i) {
            transparencyChunkData[i] = dis.readByte();
         }

         // Count, height and data length are read unsigned (up to 255, 255 and 65535); width and
         // the two table lengths are read as signed shorts.
         int numberOfImages = dis.readByte() & 255;
         Image[] atlas = new Image[numberOfImages];

         for(int i = 0; i < numberOfImages; ++i) {
            short width = dis.readShort();
            int height = dis.readByte() & 255;
            int dataSize = dis.readShort() & 0xFFFF;
            // Sized exactly, since the whole array goes to createImage: 8 leading bytes plus the
            // 25-byte header chunk give 33, each chunk adds 12 bytes of length, type and CRC to
            // its data, and the empty end chunk is 12.
            this.dstData = new byte[33 + (8 + paletteSize + 4) + (8 + transparencySize + 4) + (8 + dataSize + 4) + 12];
            this.currentDstDataSize = 8;
            // Two fixed 4-byte words start every stream; the cursor was set to 8 to follow them.
            this.writeInt(this.dstData, 0, -1991225785);
            this.writeInt(this.dstData, 4, 218765834);
            // The shared header is overwritten per image, which is fine because writeChunk copies
            // its bytes into dstData before the next image changes them.
            this.writeInt(this.headerDefault, 0, width);
            this.writeInt(this.headerDefault, 4, height);
            this.writeChunk(this.IHDR, this.headerDefault);
            this.writeChunk(this.PLTE, paletteChunkData);
            this.writeChunk(this.tRNS, transparencyChunkData);
            byte[] imgArr = new byte[dataSize];

            for(int j = 0; j < dataSize; ++j) {
               imgArr[j] = dis.readByte();
            }

            this.writeChunk(this.IDAT, imgArr);
            this.writeChunk(this.IEND, null);
            atlas[i] = Image.createImage(this.dstData, 0, this.dstData.length);
         }

         dis.close();
         return atlas;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Appends one chunk at the cursor: 4-byte length, 4-byte type, the data, then a CRC over type
    * and data only; null data writes an empty chunk.
    */
   private void writeChunk(int type, byte[] bytes) {
      int length = 0;
      if (bytes != null) {
         length = bytes.length;
      }

      this.writeInt(this.dstData, this.currentDstDataSize, length);
      this.currentDstDataSize += 4;
      int crcStartLoc = this.currentDstDataSize;
      this.writeInt(this.dstData, this.currentDstDataSize, type);
      this.currentDstDataSize += 4;

      for(int i = 0; i < length; ++i) {
         this.dstData[this.currentDstDataSize++] = bytes[i];
      }

      // Starts at the type word, so the length field is left out of the CRC.
      int crc = this.crc32(this.dstData, crcStartLoc, length + 4);
      this.writeInt(this.dstData, this.currentDstDataSize, crc);
      this.currentDstDataSize += 4;
   }

   /**
    * Stores n big-endian in four bytes; the unsigned shift keeps sign bits from spreading, so 300
    * becomes 00 00 01 2C and -1 becomes FF FF FF FF.
    */
   private void writeInt(byte[] data, int position, int n) {
      int j = n & 255;
      data[position + 3] = (byte)j;
      n >>>= 8;
      j = n & 255;
      data[position + 2] = (byte)j;
      n >>>= 8;
      j = n & 255;
      data[position + 1] = (byte)j;
      n >>>= 8;
      data[position] = (byte)n;
   }
}
