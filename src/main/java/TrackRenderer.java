/*
 * Renders a pseudo-3D racing road from a closed loop of cubic Hermite segments and moves a camera,
 * the player and dynamic objects along it. loadTrack fills per-point positions, tangents, widths
 * and flags from comma-separated text, buildSplines turns each neighbouring pair of points into
 * cubic coefficients, and resetCamera orients the camera. Each frame, advance moves the camera by
 * a curvature-corrected parameter step and moves the objects, and updateFrame wraps into the next
 * segment and recomputes the heading. paintRoad then walks forward in growing steps, drawing road
 * slices front to back under a shrinking clip, and paintBackground scrolls three parallax layers
 * by the heading above the road. Track positions are 16.16 fixed point whose integer part counts
 * segments from the current one; cameraOrigin and cameraRotation come from paintRoad, and
 * cameraVector is overwritten by most evaluations.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 3D track rendering engine: loads spline-based track segments, projects
 * pseudo-3D road geometry (perspective lines or filled trapezoids),
 * draws layered backgrounds with parallax, handles day/night color schemes,
 * and manages dynamic world objects projected along the camera.
 */
public class TrackRenderer {

    // ── Projection geometry ──────────────────────────────────────────────

    /** Screen y offset used by the perspective projection. */
    private static final int   HORIZON_Y          = 14;
    /** Vertical scale of the perspective projection. */
    private static final int   PROJ_SCALE         = 28;
    /** Depth at which road drawing stops. */
    private static final int   MAX_DEPTH          = 24576;
    /** Depth offset added before the perspective division. */
    private static final int   NEAR_PLANE         = 2048;
    public static final int    VIEW_DEPTH         = 1280;
    /** Distance from the camera to the player's position along the track. */
    private static final int   LOOKAHEAD_DISTANCE = 5000;

    /**
     * Drawing treats the Graphics origin as the view centre: clips and fills run from -halfWidth,
     * -halfHeight across viewWidth by viewHeight, and fillTrapezoid stops below halfHeight.
     */
    private final int viewWidth;
    private final int viewHeight;
    private int  halfWidth;
    private int  halfHeight;
    private final boolean colorMode;   // true = shaded colored road, false = plain lines
    private final boolean splitRoad;   // true = draw the verges as trapezoids

    /**
     * When true, drawBackground resets clearY and drawRoad draws the left verge as a trapezoid
     * rather than a rectangle; drawRoad sets it back to false at the end of every call.
     */
    public boolean needsRedraw;

    // ── Day / night mode ─────────────────────────────────────────────────
    private static final int MODE_DAY   = 0;
    private static final int MODE_NIGHT = 1;

    /** MODE_DAY or MODE_NIGHT. */
    public int timeOfDay = MODE_DAY;

    /**
     * Ground type: at night 0 weakens and limits steering in advance, and 1 cuts every object's
     * acceleration to 80 percent.
     */
    public int surfaceType   = 0;
    /**
     * Set by advance when this frame's sideways step hit the steering limit in either direction.
     */
    public boolean  steerLimited;

    // ── Camera state ─────────────────────────────────────────────────────

    /** Camera position within the current segment (16.16 fixed point). */
    private int trackPos;
    /** Current segment index along the spline. */
    private int segment;
    /** Number of completed laps. */
    public int lap;

    /** Player's lateral offset from track center. */
    public int lateralOffset;

    /** Cached evaluations */
    private int[] splinePos = new int[3];
    private int[] splineTangent = new int[3];

    /** Player's lateral velocity. */
    private int lateralSpeed;

    // ── Dynamic world objects ────────────────────────────────────────────
    private static final int CAMERA_DISTANCE = 5000;
    /**
     * Largest change of lateralOffset that steering may apply in one advance call; only 60 percent
     * of it at night on surface 0.
     */
    private static final int MAX_STEER = 2800;
    private int[] headingVector = new int[3];
    private int heading;  // Degrees 0..359 for parallax


    /**
     * Parallel per-object arrays sized by allocObjects. objectTrack holds absolute positions in
     * the lap-inclusive 16.16 units of getTotalPosition; objectLane is a lateral offset that,
     * shifted left by 6, matches the scale of lateralOffset.
     */
    private int[] objectTrack;
    private int[] objectLane;
    private int[] objectVelocity;
    private int[] objectAccel;
    private int[] objectScale;
    private int[] objectKind;

    // ── Spline data (road geometry) ──────────────────────────────────────

    private int[][] controlPoints = null;

    /**
     * Per-point tangents parallel to controlPoints; segment i runs from point i to point i+1 with
     * these as its end velocities.
     */
    private int[][] tangents = null;

    /**
     * Per-point road widths, already multiplied by 60 at load, and per-point flags whose low
     * nibble picks the left verge colour and next nibble the right (0 grass, 1 sand).
     */
    private int[] leftWidths;
    private int[] rightWidths;
    private char[] segmentFlags;

    /** 12 spline coefficients per segment, cached for fast evaluation. */
    private long[][] splineCoeffs;
    /**
     * Four knot values for the piecewise linear interpolateBlendA and interpolateBlendB.
     */
    private int[] blendA = new int[4];
    private int[] blendB = new int[4];

    // ── Background scene cache ───────────────────────────────────────────

    private static final int DEFAULT_LAYER = 0;

    private Random random = new Random();
    /** Parallax layer images: three for day, followed by three for night. */
    private Image[] backgroundLayers = null;

    // ── Row where the road reappears below a crest ───────────────────────
    public int edgeY;
    /**
     * With edgeY above, set by drawRoad from the first row per frame whose screen y moves back
     * down after a crest: that row's y, its camera depth and its track position relative to the
     * camera; edgeDepth stays -1 when no such row exists.
     */
    public int edgeDepth;
    public int edgeOffset;

    // ── Point where the road stops receding ──────────────────────────────
    public int horizonX;
    /**
     * With horizonX above, set by drawRoad at the first row whose camera depth stops growing:
     * lateral x and depth of the last receding row, height of the first non-receding one, and its
     * track offset from the first row; horizonZ is reset to 0 each frame.
     */
    public int horizonY;
    public int horizonZ;
    public int horizonDepth;

    // ── Reusable vectors (avoid per-frame allocation) ────────────────────
    private int[] currentTangent = new int[3];
    /**
     * Scratch vectors reused every frame; cameraVector in particular is overwritten by each
     * projection and evaluation call.
     */
    private int[] projectedTangent = new int[3];
    private int[] scratch = new int[3];
    private int[] pointBuffer = new int[3];
    private int[] cameraVector = new int[3];
    /** Camera world position for the current frame. */
    private int[] cameraOrigin = new int[3];
    private int[] cameraTangent = new int[3];
    /** R0-R3 = rotation (cos/sin), R4 = 1/|heading| (fixed-point). */
    private int[] cameraRotation = new int[5];

    // ── Road polygon edge coordinates (screen space) ─────────────────────
    int  screenY;
    /**
     * With screenY above, these hold the screen row and edge x values of the current and previous
     * road row; each road slice is the trapezoid between them. The inner x values lie outside the
     * outer ones by the curb width.
     */
    int  prevScreenY;
    int  leftOuterX;
    int  prevLeftOuterX;
    int  leftInnerX;
    int  prevLeftInnerX;
    int  rightOuterX;
    int  prevRightOuterX;
    int  rightInnerX;
    int  prevRightInnerX;
    /**
     * First and second derivative used for curvature in advance and drawRoad.
     */
    int[] derivative1 = new int[3];
    int[] derivative2 = new int[3];
    int  drawBottom;

    /**
     * y of the farthest road row in the latest drawRoad; drawBackground stacks its layers on it.
     */
    int  lastScreenY;
    int  spareIndex;
    int  depthScale = NEAR_PLANE;
    /**
     * Top of the painted road after drawRoad, since each drawn row lowers the clip bottom to its
     * own y; drawBackground clips the sky and layers to the area above it.
     */
    int  roadBottom;

    private int clearY = 0;

    // ── Constructor ──────────────────────────────────────────────────────

    public TrackRenderer(int viewWidth, int viewHeight, boolean colorMode, boolean splitRoad) {
        this.viewWidth  = viewWidth;
        this.viewHeight = viewHeight;
        // Half sizes set the centred coordinate frame used by all drawing.
        this.halfWidth  = viewWidth  >> 1;
        this.halfHeight = viewHeight >> 1;
        this.colorMode  = colorMode;
        this.splitRoad   = splitRoad;
    }

    // ── Camera control ───────────────────────────────────────────────────

    /** Place the camera at a given position and lateral offset on the track. */
    public void setPosition(int position, int lateral) {
        // Requires loadTrack to have run. Example with 10 segments and position 3000: trackPos
        // becomes -2000, one loop length (655360) is added with lap -1, then nine segments are
        // peeled off, leaving segment 9 and trackPos 63536.
        segment  = 0;
        lap = 0;
        trackPos    = position - LOOKAHEAD_DISTANCE;

        while (trackPos < 0)       { lap--;    trackPos += controlPoints.length * 0x10000; }
        while (trackPos > 65535)    { trackPos -= 0x10000; segment++; }

        // lateralOffset carries six more fraction bits than the caller's lateral value.
        lateralOffset = lateral << 6;
    }

    /** Allocate dynamic object arrays and spread the objects along the track. */
    public void allocObjects(int count) {
        objectTrack    = new int[count];
        objectLane    = new int[count];
        objectVelocity  = new int[count];
        objectAccel = new int[count];
        objectScale = new int[count];
        objectKind = new int[count];

        // Default spread: object i starts 20000 track units and 1000 lateral units beyond object
        // i-1, at rest.
        for (int i = 0; i < count; i++) {
            objectTrack[i]    = i * 20000;
            objectLane[i]    = i * 1000;
            objectVelocity[i]  = 0;
            objectAccel[i] = 0;
            objectScale[i] = 0;
            objectKind[i] = 0;
        }
    }

    /** Initialize a dynamic object with all physics + visual properties. */
    public void setObject(int i, int track, int lane, int vel, int accel, int kind, int scale) {
        objectTrack[i]    = track;
        objectLane[i]    = lane;
        objectVelocity[i]  = vel;
        objectAccel[i] = accel;
        objectScale[i] = scale;
        objectKind[i] = kind;
    }

    public void setObjectVelocity(int i, int vel) {
        objectVelocity[i] = vel;
    }

    public int getObjectVelocity(int i) {
        return objectVelocity[i];
    }

    public int getObjectScale(int i) {
        return objectScale[i];
    }

    public int getObjectKind(int i) {
        return objectKind[i];
    }

    // ── Spline preparation ───────────────────────────────────────────────

    /** Precompute spline coefficients and place camera at initial step. */
    public void buildSplines() {
        // Without a loaded track no coefficients are built.
        if (controlPoints != null) {
            int pieces = controlPoints.length;
            splineCoeffs = new long[pieces][12];
            // Closed loop: wrap point corners and tangents around.
            for (int i = 0; i < pieces; i++) {
                // The modulo links the last point back to point 0, so the track is a closed loop
                // with as many segments as points.
                computeSplineCoeffs(splineCoeffs[i],
                    controlPoints[i], tangents[i],
                    controlPoints[(i + 1) % pieces], tangents[(i + 1) % pieces]);
            }
        }
        resetCamera();
    }

    /** Assign background layer images. */
    public void setLayerImages(Image[] layers) { backgroundLayers = layers; }

    // ── Camera orient helper ─────────────────────────────────────────────

    public void resetCamera() {
        // Reseeding makes the random sequence start over identically after each reset.
        random.setSeed (0L);
        // Initial heading comes from the tangent at the camera point; updateFrame later replaces
        // it with the chord to the player's point.
        evalTangent(headingVector, trackPos);
        updateHeading(headingVector);

        // Cache spline point and tangent at the player's position.
        evalSpline(splinePos, trackPos + LOOKAHEAD_DISTANCE);
        evalTangent(splineTangent, trackPos + LOOKAHEAD_DISTANCE);

        // With roadBottom at halfHeight, the first background clip spans the whole view height.
        roadBottom = halfHeight;
    }

    // ── Main render entry ────────────────────────────────────────────────

    /** Advance the world by one frame: physics, curvature adjustment, object movement. */
    public void advance(int dt) {

        // Tangent length over the step scales the distance traveled.
        evalTangent(currentTangent, trackPos + LOOKAHEAD_DISTANCE);
        // projectedTangent becomes the sum of the tangents at this and the next step in x and z,
        // about twice their average; its y keeps the next step's own value and is not used below.
        evalTangent(projectedTangent, trackPos + LOOKAHEAD_DISTANCE + dt);
        projectedTangent[0] += currentTangent[0];
        projectedTangent[2] += currentTangent[2];

        evalTangent(derivative1, trackPos + LOOKAHEAD_DISTANCE);
        evalSecondDerivative(derivative2, trackPos + LOOKAHEAD_DISTANCE);
        // Signed turn at the player's point; the sign gives the turn direction.
        int curv = curvature(derivative1, derivative2);

        int lat = lateralOffset;
        // Clamping keeps the lateral term of the step scale bounded.
        if (lat < -70000) lat = -70000;
        if (lat > 70000) lat = 70000;

        // With no lateral offset the scale is 1024. Otherwise the step shrinks when lat*curv is
        // positive and grows when it is negative: a term of 50000 gives 204800000/250000 = 819.
        int scale = 204800000 / (200000 + (lat * curv >> 18));

        // Horizontal length of the summed tangent; dividing by it makes the parameter step shorter
        // where the spline moves fast, so the world distance per unit dt stays roughly constant.
        int speed = integerSqrt(
                      projectedTangent[0] * projectedTangent[0] +
                      projectedTangent[2] * projectedTangent[2]);

        // Accumulate distance traveled, adjusting by curvature ratio.
        int delta1 = dt * scale / speed;
        trackPos += delta1;

        // Curvature alone pushes the lateral offset each frame, in proportion to dt.
        lateralOffset += (curv >> 6) * dt >> 13;

        // Player steering, from lateralSpeed set by applyLateralForce and damped in updateFrame.
        int lateralVel = lateralSpeed * dt >> 12;

        // At night on surface 0 steering is weaker and limited further.
        int maxLat = MAX_STEER;
        // Night on surface 0: the limit drops to 1680 and the steering step to 90 percent.
        if (timeOfDay == MODE_NIGHT && surfaceType == 0) {
            maxLat = (maxLat * 6) / 10;
            lateralVel = (lateralVel * 9) / 10;
        }
        steerLimited = false;
        if (lateralVel > maxLat) {
            lateralVel = maxLat;
            steerLimited = true;
        }
        if (lateralVel < -maxLat) {
            lateralVel = -maxLat;
            steerLimited = true;
        }

        lateralOffset += lateralVel;

        // Dynamic objects: apply velocity, acceleration, friction.
        for (int i = 0; i < objectTrack.length; i++) {
            // allocObjects must run before advance. Position moves by the velocity from before
            // this frame's acceleration: a velocity of 10000 adds 50, then friction keeps 99.65
            // percent of the new velocity.
            objectTrack[i] += objectVelocity[i] / 200;

            // Acceleration is reduced on surface 1.
            int accelEff = objectAccel[i];
            if (surfaceType == 1) {
                accelEff = (accelEff * 8) / 10;
            }
            objectVelocity[i] += accelEff;

            // Friction.
            objectVelocity[i] = objectVelocity[i] * 9965 / 10000;
        }
    }

    /** Handle wrapping and compute the view direction for this frame. */
    public void updateFrame() {
        // Wrap position forward to the next segment when crossing unit boundary.
        if (trackPos >= 65536) {
            // Only one segment boundary is handled per call, so trackPos ends below 65536 only if
            // advance moved it by less than a full segment.
            trackPos -= 65536;
            if (controlPoints != null) {
                segment++;
                // Passing the last segment wraps to segment 0 and counts a lap, so
                // getTotalPosition keeps growing across laps.
                if (segment >= controlPoints.length) {
                    segment -= controlPoints.length;
                    lap++;
                }
            }
        }

        // Heading based on position difference.
        evalSpline(cameraVector, trackPos + LOOKAHEAD_DISTANCE);
        // The vector runs from the camera point to the player's point LOOKAHEAD_DISTANCE ahead: a
        // chord rather than the local tangent.
        headingVector[0] = cameraVector[0];
        headingVector[1] = cameraVector[1];
        headingVector[2] = cameraVector[2];

        evalSpline(cameraVector, trackPos);
        headingVector[0] -= cameraVector[0];
        headingVector[1] -= cameraVector[1];
        headingVector[2] -= cameraVector[2];

        // headingVector feeds drawRoad's rotation; the degree value scrolls the background layers.
        updateHeading(headingVector);

        // Damping of the lateral speed.
        lateralSpeed = (lateralSpeed * 90) / 100;
    }

    // ── Background painting ───────────────────────────────────────────────

    /** Draw sky, ground fill and the three-layer parallax backdrop. */
    public void paintBackground(Graphics g) {
        // Uses lastScreenY and roadBottom as left by the latest paintRoad call.
        drawBackground(g);
    }

    /** Draw the filled or line-projected road surface. */
    public void paintRoad(Graphics g) {
        // Sets cameraOrigin and cameraRotation, which computeCamera, projectObject, projectPoint
        // and drawObject then read.
        drawRoad(g);
    }

    // ── Player projection ────────────────────────────────────────────────

    /** Project the player's track position onto screen space. */
    public void computeCamera(int[] project) {
        // Position relative to the camera origin.
        evalSpline(cameraVector, trackPos + LOOKAHEAD_DISTANCE);
        cameraVector[0] -= cameraOrigin[0];
        cameraVector[1] -= cameraOrigin[1];
        cameraVector[2] -= cameraOrigin[2];

        // Transform into camera-local space and project at a fixed depth.
        applyRotation(cameraVector, cameraRotation);
        // Height is halved, and with depth fixed at 1500 only the player's lateral and vertical
        // placement vary between frames.
        cameraVector[1] = cameraVector[1] >> 1;
        cameraVector[2] = 1500;
        projectCamera(project, cameraVector);
    }

    // ── Scoring hooks ────────────────────────────────────────────────────

    /**
     * Returns how far the player is off the road:
     * -2 / -1 far / near past the left edge, 1 / 2 likewise on the right,
     * 0 on the road. Also clamps the lateral offset.
     */
    public int getOffsetState() {
        // Widths are interpolated at the player's point. Example: a width of 600 marks near from
        // below -9000 and far from below -12000, and clamps lateralOffset at -15000; the right
        // side mirrors this.
        int lw = getLeftWidthAt(trackPos + LOOKAHEAD_DISTANCE);
        int rw = getRightWidthAt(trackPos + LOOKAHEAD_DISTANCE);
        int state = 0;
        if (lateralOffset < -lw*15) {
            state = -1;
        }
        if (lateralOffset < -lw*20) {
            state = -2;
        }
        // Checks run in order, so the farther state overrides the nearer one; the clamp keeps the
        // player at most 25 widths off the road.
        if (lateralOffset < -lw*25) {
            lateralOffset = -lw*25;
        }
        if (lateralOffset > rw*15) {
            state = 1;
        }
        if (lateralOffset > rw*20) {
            state = 2;
        }
        if (lateralOffset > rw*25) {
            lateralOffset = rw*25;
        }
        return state;
    }

    /** Lateral speed scaled down by 80. */
    public int getLateralSpeed() { return lateralSpeed / 80; }

    /** Vertical component of the track tangent at the player's position. */
    public int getSlope() {
        evalTangent(cameraVector, trackPos + LOOKAHEAD_DISTANCE);
        return cameraVector[1];
    }

    /** Absolute position in 16.16 fixed-point. */
    public int getAbsolutePosition() { return (segment << 16) + trackPos + LOOKAHEAD_DISTANCE; }

    /**
     * Shift binds looser than addition, so the whole lap-and-segment count is shifted before
     * trackPos is added.
     */
    public int getTotalPosition() { return (lap * controlPoints.length + segment << 16) + trackPos + LOOKAHEAD_DISTANCE; }

    public int getObjectTrack(int i) {
        return objectTrack[i];
    }

    /** Distance of object i ahead of the camera. */
    public int getObjectDistance(int i) {
        // Measured from the camera point, not from the player's point, which lies
        // LOOKAHEAD_DISTANCE further on.
        return objectTrack[i] - ((lap * controlPoints.length + segment << 16) + trackPos);
    }

    /** Project object i into [project]. */
    public void projectObject(int i, int[] project) {
        // The object position is made relative to the current segment, and evalSpline wraps it
        // around the loop.
        evalSpline(cameraVector, objectTrack[i] - (lap * controlPoints.length + segment << 16));
        cameraVector[0] -= cameraOrigin[0];
        cameraVector[1] -= cameraOrigin[1];
        cameraVector[2] -= cameraOrigin[2];
        applyRotation(cameraVector, cameraRotation);

        // lateralOffset<<10 equals the caller's lateral value shifted by 16, the same fixed scale
        // as lane<<16, so the result is the object's offset from the player before shifting back.
        cameraVector[0] -= (lateralOffset << 10) - (objectLane[i] << 16);
        cameraVector[0] >>= 16;

        projectCamera(project, cameraVector);
        // Camera depth goes in the third slot.
        project[2] = cameraVector[2];
    }

    /**
     * Checks whether object [i] is close to the player: 1 when very close,
     * -1 when near, 0 otherwise.
     */
    public int checkCollision(int i) {
        // rel is the player's lead over a point 2000 units before the object, folded into one
        // loop; Java's % can return a negative value, hence the loop below.
        int rel = (getTotalPosition() - (getObjectTrack(i) - 2000)) % (controlPoints.length * 0x10000);
        while (rel < 0)      rel += controlPoints.length * 0x10000;
        int lane = objectLane[i] << 6;
        // Danger window: player between 2000 behind and 3000 ahead of the object, within 50000
        // laterally of lane<<6. Example: 1500 behind gives rel 500 and returns 1; 2000 ahead gives
        // rel 4000 and returns -1.
        if (rel > 0 && rel < 5000 && lateralOffset > lane - 50000 && lateralOffset < lane + 50000) {
            if (rel < 3000) {
                return 1;
            }
            return -1;
        } else {
            return 0;    // no danger
        }
    }

    /**
     * Project a track position with a lateral offset into [project].
     * @param pos position along the track
     * @param lateral lateral offset
     */
    public void projectPoint(int pos, int lateral, int[] project) {

        // Positions before the current segment get depth -10000 at the screen origin.
        pos -= segment << 16;
        if (pos < 0) {
            project[0] = 0;
            project[1] = 0;
            project[2] = -10000;
            return;
        }
        evalSpline(cameraVector, pos);
        cameraVector[0] -= cameraOrigin[0];
        cameraVector[1] -= cameraOrigin[1];
        cameraVector[2] -= cameraOrigin[2];
        applyRotation(cameraVector, cameraRotation);

        // lateral is on the same 16-bit-up scale as camera-space x.
        cameraVector[0] += -(lateralOffset << 10) + lateral;
        cameraVector[0] >>= 16;

        projectCamera(project, cameraVector);
        project[2] = cameraVector[2];
    }

    public int getSegmentCount() { return controlPoints.length; }

    // ── Private: heading ─────────────────────────────────────────────────

    private void updateHeading(int[] v) {
        headingVector[0] = v[0];
        headingVector[1] = v[1];
        headingVector[2] = v[2];
        // atan2Fixed gives 1/65536 turns, and scaling by 360 then shifting by 16 gives whole
        // degrees 0..359: 16384 becomes 90. Arguments are z then x.
        heading = atan2Fixed(headingVector[2], headingVector[0]) * 360 >> 16;
    }

    // ── Private: vector helpers ──────────────────────────────────────────

    private void halfDifference(int[] result, int[] from, int[] to) {
        // Arithmetic shift rounds toward negative infinity, so a difference of -3 gives -2.
        result[0] = to[0] - from[0] >> 1;
        result[1] = to[1] - from[1] >> 1;
        result[2] = to[2] - from[2] >> 1;
    }

    // ── Private: Hermite spline ─────────────────────────────────────────

    private void computeSplineCoeffs(long[] coef, int[] p0, int[] v0, int[] p1, int[] v1) {
        int i = 0, k = 0;
        while (i < 3) {
            // Hermite form a*u^3 + b*u^2 + c*u + d with a = 2p0 - 2p1 + v0 + v1, b = 3p1 - 3p0 -
            // 2v0 - v1, c = v0, d = p0, so u=0 gives p0 and u=1 gives p1. Each axis takes four
            // consecutive slots, x in 0-3, y in 4-7, z in 8-11, which is the layout evalSpline
            // reads.
            coef[k + 0] =  v1[i] - 2*p1[i] + v0[i] + 2*p0[i];
            coef[k + 1] = -v1[i] + 3*p1[i] - 2*v0[i] - 3*p0[i];
            coef[k + 2] =  v0[i];
            coef[k + 3] =  p0[i];
            i++;
            k += 4;
        }
    }

    /**
     * Same coefficients grouped by power instead of by axis (all a, then all b, c, d); the
     * evaluators read the long layout.
     */
    private void computeSplineCoeffs(int[] coef, int[] p0, int[] v0, int[] p1, int[] v1) {
        for (int i = 0; i < 3; i++) {
            coef[0 + i] =  v1[i] - 2*p1[i] + v0[i] + 2*p0[i];
            coef[3 + i] = -v1[i] + 3*p1[i] - 2*v0[i] - 3*p0[i];
            coef[6 + i] =  v0[i];
            coef[9 + i] =  p0[i];
        }
    }

    private void evalSpline(int[] out, int t) {
        // The integer part of t counts segments from the current one and wraps around the loop;
        // the while loop below wraps negative t backwards.
        int seg = t >> 16;
        if (controlPoints != null) {
            seg += segment;
            seg %= controlPoints.length;
            while (seg < 0)   seg += controlPoints.length;
        } else if (seg < 3) {
        } else {
            throw new IllegalArgumentException("Too large t-value (" + t + ")");
        }
        long[] coef = splineCoeffs[seg];

        // u is frac/65536. frac2 and frac3 both carry 32 fraction bits, so shifting by 32 yields
        // a*u^3 and b*u^2. Example: frac 32768 gives frac2 2^30 and frac3 2^29, so a/8, b/4 and
        // c/2 are added to d.
        long frac  = t & 0xFFFF;
        long frac2 = frac * frac;
        long frac3 = (frac * (frac2 >> 16));
        int k = 0, c = 0;
        while (k < 3) {
            out[k] = (int)(
                ((coef[c + 0]* frac3) >> 32)
              + ((coef[c + 1]* frac2) >> 32)
              + ((coef[c + 2]* frac)  >> 16)
              +  coef[c + 3]);
            k++;
            c += 4;
        }
    }

    /**
     * Derivative 3a*u^2 + 2b*u + c on the same fixed-point scale; its length is the parameter
     * speed that advance divides by.
     */
    private void evalTangent(int[] out, int t) {
        int seg = t >> 16;
        if (controlPoints != null) {
            seg += segment;
            seg %= controlPoints.length;
        } else if (seg < 3) {
        } else {
            throw new IllegalArgumentException("Too large t-value (" + t + ")");
        }
        long[] coef = splineCoeffs[seg];

        long frac  = t & 0xFFFF;
        int k = 0, c = 0;
        while (k < 3) {
            out[k] = (int)((
                (3L*coef[c + 0] * frac * frac >> 32)
              + (2L*coef[c + 1]* frac  >> 16)
              +  coef[c + 2]));
            k++;
            c += 4;
        }
    }

    /**
     * Second derivative 6a*u + 2b, linear within a segment.
     */
    private void evalSecondDerivative(int[] out, int t) {
        int seg = t >> 16;
        if (controlPoints != null) {
            seg += segment;
            seg %= controlPoints.length;
        } else if (seg < 3) {
        } else {
            throw new IllegalArgumentException("Too large t-value (" + t + ")");
        }
        long[] coef = splineCoeffs[seg];

        long frac  = t & 0xFFFF;
        int k = 0, c = 0;
        while (k < 3) {
            out[k] = (int)((
                ((6L*coef[c + 0])*frac   >> 16)
              + 2L*coef[c + 1]));
            k++;
            c += 4;
        }
    }

    /**
     * Signed horizontal cross product of the first and second derivatives, divided by the squared
     * horizontal speed with 16 bits dropped; drawRoad treats magnitudes of 80000 or more as sharp
     * bends. Throws ArithmeticException when that squared length is below 65536.
     */
    private int curvature(int[] d1, int[] d2) {
        return (d1[0]*d2[2] - d1[2]*d2[0]) / ((d1[0]*d1[0] + d1[2]*d1[2]) >> 16);
    }

    // ── Private: trajectory parameters ───────────────────────────────────

    public int getLeftWidthAt(int totalPos) {
        int idx0, idx1;
        int seg = totalPos >> 16;
        idx0 = seg;
        idx1 = seg + 1;
        // Both indices are relative to the current segment and wrap, so the last point blends into
        // point 0.
        if (controlPoints != null) {
            idx1 += segment;
            idx1 %= controlPoints.length;
            idx0 += segment;
            idx0 %= controlPoints.length;
        } else if (seg < 3) {
        } else {
            throw new IllegalArgumentException("Too large t-value (" + totalPos + ")");
        }

        int frac = totalPos & 0xFFFF;
        // Linear blend of this point's width and the next one's. The left weight uses 0xFFFF and
        // the right one 0x10000, so widths 600 and 1200 at frac 32768 give 899 here and 900 on the
        // right.
        return leftWidths[idx0] * (0xFFFF - frac) + leftWidths[idx1] * frac >> 16;
    }

    public int getRightWidthAt(int totalPos) {
        int idx0, idx1;
        int seg = totalPos >> 16;
        idx0 = seg;
        idx1 = seg + 1;
        if (controlPoints != null) {
            idx1 += segment;
            idx1 %= controlPoints.length;
            idx0 += segment;
            idx0 %= controlPoints.length;
        } else if (seg < 3) {
        } else {
            throw new IllegalArgumentException("Too large t-value (" + totalPos + ")");
        }

        int frac = totalPos & 0xFFFF;
        return rightWidths[idx0] * (0x10000 - frac) + rightWidths[idx1] * frac >> 16;
    }

    public char getSegmentFlags(int totalPos) {
        int idx0;
        int seg = totalPos >> 16;
        if (controlPoints != null) {
            idx0 = seg;
            idx0 += segment;
            idx0 %= controlPoints.length;
        } else if (seg < 3) {
            idx0 = seg;
        } else {
            throw new IllegalArgumentException("Too large t-value (" + totalPos + ")");
        }

        // Flags are not interpolated; the whole segment uses the value of its starting point.
        return segmentFlags[idx0];
    }

    /**
     * The knot index is the integer part and must be below 3 so that idx+1 stays within the four
     * entries; the result stays 16 bits up, since the weights sum to 65536.
     */
    public int interpolateBlendA(int totalPos) {
        int idx = totalPos >> 16;

        if (idx < 3) {
        } else {
            throw new IllegalArgumentException("Too large t-value (" + totalPos + ")");
        }

        totalPos &= 0xFFFF;
        return blendA[idx] * (0x10000 - totalPos) + blendA[idx+1] * totalPos;
    }

    public int interpolateBlendB(int totalPos) {
        int idx = totalPos >> 16;

        if (idx < 3) {
        } else {
            throw new IllegalArgumentException("Too large t-value (" + totalPos + ")");
        }

        totalPos &= 0xFFFF;
        return blendB[idx] * (0x10000 - totalPos) + blendB[idx+1] * totalPos;
    }

    public int getNoOffset(int totalPos) {
        return 0;
    }

    /** Apply impulse force to the player's lateral velocity. */
    public void applyLateralForce(int force) {
        // A positive force drives lateralSpeed negative. Clamping keeps it within ±5000, which
        // advance turns into a step of lateralSpeed*dt>>12.
        lateralSpeed -= force;
        if (lateralSpeed > 5000) lateralSpeed = 5000;
        if (lateralSpeed < -5000) lateralSpeed = -5000;
    }

    private void buildRotation(int[] v, int[] rot) {
        int x = v[0], z = v[2];
        int horizLength = integerSqrt(x*x + z*z);
        // Rows (z,-x) and (x,z) rotate the horizontal heading onto the depth axis; both still
        // carry the heading's length, which rot[4] = 65536/length cancels. A zero horizontal
        // heading divides by zero.
        rot[0] = z;  rot[1] = -x;
        rot[2] = x;  rot[3] =  z;
        rot[4] = 65536 / horizLength;
    }

    private void applyRotation(int[] v, int[] rot) {
        // Only x and z rotate; height passes through unchanged.
        int rx = (rot[0] * v[0] + rot[1] * v[2]);   // m00*v.x + m01*v.z
        int rz = (rot[2] * v[0] + rot[3] * v[2]);   // m10*v.x + m11*v.z
        // The lateral result stays 16 bits up, and callers shift it down by 16, while depth is
        // shifted down by 15, giving twice the rotated distance.
        v[0] = rx * rot[4];
        v[2] = (rz * rot[4]) >> 15;
    }

    private void projectCamera(int[] out, int[] pt) {
        // Perspective divide by depth plus NEAR_PLANE. Example: x 100, y 0, depth 0 gives sx
        // 16562/2048 = 8 and sy 28*(-8000)/2048 = -109, so out[1] lands at 123.
        int sx = (21200 * (pt[0]) >> 7) / (pt[2] + NEAR_PLANE);
        int sy = PROJ_SCALE * ((pt[1]) * 4- 8000) / (pt[2] + NEAR_PLANE);
        out[0] = sx;
        out[1] = HORIZON_Y - sy;
    }

    /**
     * Horizontal part of projectCamera in 64-bit arithmetic, so the product does not overflow int.
     */
    private int projectX(long worldX, int depth) {
        return (int)((21200L * worldX >> 7) / (depth + NEAR_PLANE));
    }

    // ── Private: background painting ─────────────────────────────────────

    private void drawBackground(Graphics g) {
        // Parallax layout: layer 0 scrolls with the heading, layer 1 at 2×, layer 2 at 3×.
        if (needsRedraw) {
            clearY = -viewHeight;
        }

        // Night images follow the three day images.
        int off = 0;
        // Night uses images 3..5 instead of 0..2, so night needs a six-entry array.
        if (timeOfDay == MODE_NIGHT) {
            off = 3;
        }
        if (backgroundLayers != null) {
            int wbg0 = backgroundLayers[0+off].getWidth();
            int hbg0 = backgroundLayers[0+off].getHeight();
            int wbg1 = backgroundLayers[1+off].getWidth();
            int hbg1 = backgroundLayers[1+off].getHeight();
            int wbg2 = backgroundLayers[2+off].getWidth();
            int hbg2 = backgroundLayers[2+off].getHeight();

            // Horizontal scroll: ratio heading angle to image width; start shifted left by one full width.
            int xb0 = (heading * wbg0) / 360;
            // Each offset ends in [-width, 0). Example with 120-pixel layers at heading 90: layer
            // 0 gives 30 - 120 = -90, layer 1 gives 180 % 120 - 120 = -60, layer 2 gives 270 % 120
            // - 120 = -90.
            xb0 %= wbg0;
            xb0 -= wbg0;
            if (xb0 < -wbg0) xb0 += wbg0;

            int xb1 = 2*(heading * wbg1) / 360;
            xb1 %= wbg1;
            xb1 -= wbg1;
            if (xb1 < -wbg1) xb1 += wbg1;

            int xb2 = 3*(heading * wbg2) / 360;
            xb2 %= wbg2;
            xb2 -= wbg2;
            if (xb2 < -wbg2) xb2 += wbg2;

            // Y positions: layers stacked above the last road row.
            int yb0 = lastScreenY-hbg0-hbg1-hbg2 + 6;
            // Layer 2's bottom sits on the farthest road row, layer 1 overlaps its top by 6
            // pixels, and layer 0 ends exactly where layer 1 begins.
            int yb1 = lastScreenY-hbg1-hbg2 + 6;
            int yb2 = lastScreenY-hbg2;

            // Clip to the area above the road so the layers never cover it.
            g.setClip(-(viewWidth >> 1), -halfHeight, viewWidth, roadBottom+halfHeight);

            long tic1, tic2, tic3, tic4, tic5;
            tic1 = System.currentTimeMillis();
            // Tiles start at most one width left of the view's left edge and repeat until past the
            // right edge.
            for (int xb = -halfWidth + xb0; xb < halfWidth; xb += wbg0) {
                g.drawImage(backgroundLayers[0+off], xb, yb0, Graphics.TOP | Graphics.LEFT);
            }
            tic2 = System.currentTimeMillis();
            for (int xb = -halfWidth + xb1; xb < halfWidth; xb += wbg1) {
                g.drawImage(backgroundLayers[1+off], xb, yb1, Graphics.TOP | Graphics.LEFT);
            }
            tic3 = System.currentTimeMillis();
            for (int xb = -halfWidth + xb2; xb < halfWidth; xb += wbg2) {
                g.drawImage(backgroundLayers[2+off], xb, yb2, Graphics.TOP | Graphics.LEFT);
            }
            tic4 = System.currentTimeMillis();

            // Sky colour fills any gap between the view top and layer 0.
            if (yb0 > -halfHeight) {
                if (timeOfDay == MODE_DAY) {
                    g.setColor(60, 207, 231);
                } else {
                    g.setColor(16, 41, 82);
                }
                g.fillRect(-halfWidth, -halfHeight, viewWidth, yb0+halfHeight);
            }
            tic5 = System.currentTimeMillis();
            // Drawing times per layer, in milliseconds, add up in GameCanvas counters.
            GameCanvas.layer0Time += tic2 - tic1;
            GameCanvas.layer1Time += tic3 - tic2;
            GameCanvas.layer2Time += tic4 - tic3;
            GameCanvas.skyFillTime += tic5 - tic4;
        } else {
            // No layer images: solid sky fill.
            g.setClip(-halfWidth, -halfHeight, viewWidth, roadBottom+halfHeight);
            g.setColor(60, 207, 231);
            // Without layers, the sky reaches down to the farthest road row.
            g.fillRect(-halfWidth, -halfHeight, viewWidth, lastScreenY+halfHeight);
        }

        g.setClip(-halfWidth, -halfHeight, viewWidth, viewHeight);
        // In line mode the ground below the road's top is white, behind the black road lines.
        if (!colorMode) {
            g.setGrayScale(255);
            g.fillRect(-halfWidth, roadBottom, viewWidth, viewHeight-roadBottom);
        }
    }

    // ── Dynamic object rendering ─────────────────────────────────────────

    public void drawObject(Graphics g, int pos, int width) {
        // pos is made relative to the current segment; only objects between the camera and 50000
        // units ahead are drawn.
        pos -= segment << 16;

        if (pos < trackPos) return;
        if (pos > trackPos + 50000) return;

        evalSpline(cameraVector, pos);
        cameraVector[0] -= cameraOrigin[0];
        cameraVector[1] -= cameraOrigin[1];
        cameraVector[2] -= cameraOrigin[2];
        applyRotation(cameraVector, cameraRotation);

        // Camera-space x is dropped to world scale minus the player's offset, matching crX in
        // drawRoad.
        cameraVector[0] = (cameraVector[0] >> 16) - (lateralOffset >> 6);

        screenY = HORIZON_Y - PROJ_SCALE*((cameraVector[1]) * 4- 8000) / (cameraVector[2] + NEAR_PLANE);
        // width is the object's lateral centre; the line spans 457 units either side of it.
        int leftX =  projectX(cameraVector[0] + width - 457, cameraVector[2]);
        int rightX = projectX(cameraVector[0] + width + 457, cameraVector[2]);
        if (colorMode) {
            // Grey level of the line depends on its depth.
            int nearZ = 0;
            int farZ = 50000;
            int depth = cameraVector[2];
            int fogNear = 318;
            int fogFar = 63;
            // Hyperbolic depth fade: t runs from 318 at depth 0 down to 63 at depth 50000 (16 bits
            // up) and is clamped to that range.
            long t = 65536L * ((-nearZ + farZ) * fogNear * fogFar) * (-fogNear + fogFar)
                    / (((long) ((-fogNear + fogFar) * depth) + (nearZ * fogNear - farZ * fogFar)) * (fogNear - fogFar));
            if (t < fogFar << 16) t = fogFar << 16;
            if (t > fogNear << 16) t = fogNear << 16;
            long tt = t - (fogFar << 16);
            // Maps the fade to a grey level, about 254 close up and 14 at the far limit.
            int clt = (int)(15L * (16776960L - tt) + 255L * tt >> 24);
            g.setColor(clt, clt, clt);
            g.drawLine(leftX, screenY, rightX, screenY);
        }
    }

    // ── Private: road rendering ───────────────────────────────────────────

    private void drawRoad(Graphics g) {
        // Rows start 2048 track units apart, and after the fourth row the gap grows 30 percent per
        // row, so far rows cover more track.
        int tileSize = 2048;
        g.setGrayScale(0);
        // Rows start at trackPos rounded down to a multiple of 2048, so row boundaries stay fixed
        // on the track while the camera moves; tileIdx, the parity of that multiple, keeps the
        // curb stripes anchored too.
        int tilePhase = trackPos % tileSize;
        int tileIdx = trackPos / tileSize & 1;
        int deltaBase = trackPos - tilePhase;

        // Camera origin and rotation for this frame; the rotation follows headingVector from
        // updateFrame.
        evalSpline(cameraOrigin, trackPos);
        evalTangent(cameraTangent, trackPos);
        buildRotation(headingVector, cameraRotation);
        // Any first depth counts as receding.
        int prevDepth = -Integer.MAX_VALUE;
        drawBottom = viewHeight;
        int clipLeft = -halfWidth;
        int clipRight = halfWidth;
        int clipTop = -halfHeight;
        int clipBottom = viewHeight;
        // Nonzero once the road stops receding: -1 / 1 selects the left / right verge colour.
        int hiddenSide = 0;
        // -1 means no crest row found yet this frame.
        edgeDepth = -1;
        int prevTrackPos = 0;
        int pointX = 0;
        int fogNearZ = 0;
        int fogFarZ = 50000;
        if (timeOfDay == MODE_NIGHT) {
            fogFarZ = 30000;
        }
        int fogNear = 318;
        int fogFar = 63;
        int fogStep = fogFar - fogNear;
        // Precomputed terms of the same hyperbolic fade as drawObject, giving level 318 at depth 0
        // and 63 at fogFarZ, which night shortens to 30000.
        long dp0 = (-fogNearZ + fogFarZ) * fogNear * fogFar;
        long dqp1 = fogNearZ * fogNear - fogFarZ * fogFar;
        long frac2 = -dp0 * fogStep;
        boolean running = true;
        horizonZ = 0;
        char leftColor = 0;
        char rightColor = 0;
        int d0 = deltaBase;
        int depth = 0;
        int row = 0;
        while (running) {
            // clipBottom shrinks to each drawn row, so farther rows only paint above nearer ones
            // and a hill hides the road behind it.
            g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            evalSpline(cameraVector, d0);
            cameraVector[0] -= cameraOrigin[0];
            cameraVector[1] -= cameraOrigin[1];
            cameraVector[2] -= cameraOrigin[2];
            applyRotation(cameraVector, cameraRotation);

            int gw = cameraVector[1];

            // Receding row: keep its lateral position and depth.
            if (cameraVector[2] > prevDepth) {
                pointX = cameraVector[0];
                depth = cameraVector[2];
            } else {
                // The road turns back toward the camera: record the horizon once, then fix x at
                // zero and push depth forward by the step so rows keep advancing. hiddenSide is -1
                // when the point lies right of centre, picking the left verge colour, and 1
                // otherwise.
                if (hiddenSide == 0) {
                    horizonDepth = d0 - deltaBase;
                    horizonX = pointX;
                    horizonY = gw;
                    horizonZ = depth;
                }
                hiddenSide = cameraVector[0] > 0 ? -1 : 1;
                pointX = 0;
                depth += tileSize;
                cameraVector[2] = depth;
            }
            // Road centre in world units relative to the player, whose lateralOffset carries six
            // extra bits.
            int crX = (pointX >> 16) - (lateralOffset >> 6);
            int lw = getLeftWidthAt(d0);
            int rw = getRightWidthAt(d0);
            cameraVector[0] = crX;
            screenY = HORIZON_Y - PROJ_SCALE*((cameraVector[1]) * 4- 8000) / (cameraVector[2] + NEAR_PLANE);

            // Edge x values are recomputed only while the road recedes; after that they keep their
            // last values.
            if (hiddenSide == 0) {
                int leftHalf = lw >> 2;
                int rightHalf = rw >> 2;
                int z = cameraVector[2] + NEAR_PLANE;
                // Example: depth+NEAR_PLANE 4096 gives a 12-pixel curb and, with crX 0 and width
                // 2400, leftOuterX = -600*21200/524288 = -24.
                int curbWidth = 50515 / z;
                int scale = z * 128;
                leftOuterX = (crX - leftHalf) * 21200 / scale;
                leftInnerX = leftOuterX - curbWidth;
                rightOuterX = (crX + rightHalf) * 21200 / scale;
                rightInnerX = rightOuterX + curbWidth;
            }

            // First row where the road comes down again below a crest.
            if (screenY > prevScreenY && row > 0 && edgeDepth == -1) {
                // Stores the previous row, the crest itself, with its depth and its track offset
                // from the camera; edgeDepth at -1 limits this to once per frame.
                edgeY = prevScreenY;
                edgeDepth = prevDepth;
                edgeOffset = prevTrackPos - trackPos;
            }

            evalTangent(derivative1, d0);
            evalSecondDerivative(derivative2, d0);
            int k = curvature(derivative1, derivative2);
            // Curvature of 80000 or more stripes the left curb, and -80000 or less the right one.
            boolean strongCurv = Math.abs(k) >= 80000;
            boolean rightPunct = k >= 80000;
            boolean leftPunct = k <= -80000;

            char surfaces = getSegmentFlags(d0);
            char leftColorPrev = leftColor;
            char rightColorPrev = rightColor;
            // The previous row's flags stay available for the verge colour once the road stops
            // receding.
            leftColor = (char)(surfaces & 0xf);
            rightColor = (char)(surfaces >> 4 & 0xf);

            // Rows at or below an earlier drawn row are hidden and skipped; row 0 only seeds the
            // previous edges.
            if (screenY < clipBottom) {
                if (row > 0) {
                    if (colorMode) {
                        // fog is 255 at the camera and 0 at the fade distance, so each colour
                        // takes its second value close up and its first value far away: day grass
                        // green runs from about 254 near to 99 far.
                        int level = (int)(frac2 / ((depth * fogStep + dqp1) * fogStep));
                        if (level < fogFar) level = fogFar;
                        if (level > fogNear) level = fogNear;
                        int fog = level - fogFar;
                        int clear = 255 - fog;
                        int grassR, grassG, grassB;
                        int sandR, sandG, sandB;
                        int roadR, roadG, roadB;
                        int light, dark;
                        if (timeOfDay == MODE_DAY) {
                            grassR = 0;
                            grassG = 100 * clear + 255 * fog >> 8;
                            grassB = 0;
                            sandR = grassG;
                            sandG = 80 * clear + 215 * fog >> 8;
                            sandB = 60 * clear + 191 * fog >> 8;
                            roadR = 15 * clear + 95 * fog >> 8;
                            roadG = roadR;
                            roadB = roadR;
                            light = 15 * clear + 255 * fog >> 8;
                            dark = 0;
                        } else {
                            grassR = 0;
                            grassG = 100 * clear + 200 * fog >> 8;
                            grassB = grassG >> 1;
                            sandR = grassG;
                            sandG = 80 * clear + 215 * fog >> 8;
                            sandB = grassG;
                            roadB = 31 * clear + 127 * fog >> 8;
                            roadG = roadB * 7 >> 3;
                            roadR = roadB * 7 >> 3;
                            light = 31 * clear + 255 * fog >> 8;
                            dark = 0;
                        }

                        // Curbs are striped on sharp bends.
                        int leftCurbR, leftCurbG, leftCurbB;
                        if (rightPunct) {
                            // Stripes alternate red and yellow by row parity; without a sharp bend
                            // the curb is plain grey at the light level.
                            if ((row + tileIdx & 1) == 0) {
                                leftCurbR = light;
                                leftCurbG = dark;
                                leftCurbB = dark;
                            } else {
                                leftCurbR = light;
                                leftCurbG = light;
                                leftCurbB = dark;
                            }
                        } else {
                            leftCurbR = light;
                            leftCurbG = light;
                            leftCurbB = light;
                        }
                        int rightCurbR, rightCurbG, rightCurbB;
                        if (leftPunct) {
                            if ((row + tileIdx & 1) == 0) {
                                rightCurbR = light;
                                rightCurbG = dark;
                                rightCurbB = dark;
                            } else {
                                rightCurbR = light;
                                rightCurbG = light;
                                rightCurbB = dark;
                            }
                        } else {
                            rightCurbR = light;
                            rightCurbG = light;
                            rightCurbB = light;
                        }

                        if (hiddenSide != 0) {
                            char side = 0;
                            if (hiddenSide == -1) {
                                side = leftColorPrev;
                            } else if (hiddenSide == 1) {
                                side = rightColorPrev;
                            }
                            // Flags other than 0 or 1 keep whatever colour was set last.
                            if (side == 0) {
                                g.setColor(grassR, grassG, grassB);
                            } else if (side == 1) {
                                g.setColor(sandR, sandG, sandB);
                            }
                            g.fillRect(-halfWidth, screenY, viewWidth, prevScreenY - screenY);
                        } else {
                            // Rectangle verges reach to the wider of the two rows' edges, and the
                            // road and curb trapezoids drawn next cover the rest.
                            int leftVergeEdge = leftInnerX > prevLeftInnerX ? leftInnerX : prevLeftInnerX;
                            int rightVergeEdge = rightInnerX < prevRightInnerX ? rightInnerX : prevRightInnerX;
                            if (leftColor == 0) {
                                g.setColor(grassR, grassG, grassB);
                            } else if (leftColor == 1) {
                                g.setColor(sandR, sandG, sandB);
                            }
                            if (!splitRoad && !needsRedraw) {
                                g.fillRect(-halfWidth, screenY, leftVergeEdge + halfWidth, prevScreenY - screenY);
                            } else {
                                fillTrapezoid(g, -halfWidth, leftInnerX - 1, screenY, -halfWidth, prevLeftInnerX - 1, prevScreenY, false);
                            }
                            if (rightColor == 0) {
                                g.setColor(grassR, grassG, grassB);
                            } else if (rightColor == 1) {
                                g.setColor(sandR, sandG, sandB);
                            }
                            if (splitRoad) {
                                fillTrapezoid(g, rightInnerX + 1, halfWidth, screenY, prevRightInnerX + 1, halfWidth, prevScreenY, false);
                            } else {
                                g.fillRect(rightVergeEdge, screenY, halfWidth - rightVergeEdge, prevScreenY - screenY);
                            }
                            g.setColor(roadR, roadG, roadB);
                            // Absolute loop positions of this and the previous row; if the
                            // previous one is larger, the start of the loop lies between them and
                            // the slice is drawn in the light colour.
                            int ii = (d0 + (segment << 16)) % (controlPoints.length << 16);
                            int jj = (prevTrackPos + (segment << 16)) % (controlPoints.length << 16);
                            // The row crossing the start of the track is drawn light.
                            if (ii >= 0 && jj > ii) {
                                g.setColor(light, light, light);
                            }
                            // Road surface first, then the curbs over the bands between inner and
                            // outer edges.
                            fillTrapezoid(g, leftOuterX, rightOuterX, screenY, prevLeftOuterX, prevRightOuterX, prevScreenY, false);
                            g.setColor(leftCurbR, leftCurbG, leftCurbB);
                            fillTrapezoid(g, leftInnerX, leftOuterX, screenY, prevLeftInnerX, prevLeftOuterX, prevScreenY, false);
                            g.setColor(rightCurbR, rightCurbG, rightCurbB);
                            fillTrapezoid(g, rightOuterX, rightInnerX, screenY, prevRightOuterX, prevRightInnerX, prevScreenY, false);
                        }
                    } else if (cameraVector[2] > 0) {
                        // Line mode draws one black line per row across the road.
                        g.setGrayScale(0);
                        g.drawLine(leftOuterX, screenY, rightOuterX, screenY);
                    }
                    clipBottom = screenY;
                }
            }
            prevScreenY = screenY;
            prevLeftOuterX = leftOuterX;
            prevLeftInnerX = leftInnerX;
            prevRightOuterX = rightOuterX;
            prevRightInnerX = rightInnerX;
            if (row > 3) {
                tileSize = tileSize * 13 / 10;
            }
            prevDepth = depth;
            lastScreenY = screenY;
            prevTrackPos = d0;
            // Stops after the first row beyond MAX_DEPTH; when the road is not receding, depth
            // still grows by the step each row, so the loop ends.
            if (depth > MAX_DEPTH) running = false;
            d0 += tileSize;
            row++;
        }
        // roadBottom becomes the topmost drawn row, for drawBackground.
        roadBottom = clipBottom;
        needsRedraw = false;
    }

    /** Fills a trapezoid between rows topY and bottomY in two-pixel-high strips. */
    private void fillTrapezoid(Graphics g, int topLeft, int topRight, int topY, int bottomLeft, int bottomRight, int bottomY, boolean cCurves) {
        // Edges step once per 2-pixel strip by a Bresenham error term, with deltas doubled because
        // each strip covers two rows and errors starting at half the height. Example: top-left 0,
        // bottom-left -4 and height 8 move the left edge one pixel per strip: 0, -1, -2, -3.
        int deltaLeft = bottomLeft - topLeft << 1;
        int deltaRight = bottomRight - topRight << 1;
        int height = bottomY - topY;
        int errorLeft = height >> 1;
        int errorRight = height >> 1;
        int cntLeft = topLeft;
        int cntRight = topRight;
        // A zero or negative height draws nothing.
        for (int y = topY; y < bottomY; y += 2) {
            // Stops at the bottom of the centred view.
            if (y > halfHeight)
                return;
            g.fillRect(cntLeft, y, cntRight - cntLeft + 1, 2);

            for (errorLeft += deltaLeft; errorLeft > height; errorLeft -= height)
                cntLeft++;
            for (; errorLeft < 0; errorLeft += height)
                cntLeft--;

            for (errorRight += deltaRight; errorRight > height; errorRight -= height)
                cntRight++;
            for (; errorRight < 0; errorRight += height)
                cntRight--;
        }
    }

    /**
     * Integer square root: small values by summing odd numbers,
     * larger ones digit by digit in base 4.
     */
    public static int integerSqrt(int l) {
        // Negative input takes the small path and returns -1.
        if (l < 200) return sqrtSmall(l);
        if (l < 0x40000000) return sqrtMid(l);
        return (int)sqrtLong(l);
    }

    /** Sqrt of small values via additive method. */
    private static int sqrtSmall(int l) {
        // Counts odd numbers 1, 3, 5, ... until their running sum passes l: 10 gives sums 1, 4, 9,
        // 16 and returns 3.
        int k = -1, i = 1, sum = 0;
        while (sum <= l) {
            sum += i;
            i += 2;
            k++;
        }
        return k;
    }

    /** Sqrt of values below 2^30, digit by digit. */
    private static int sqrtMid(int l) {
        int i = 0;
        // Bit-by-bit root: step walks even powers of two down from 2^28, and the result is the
        // floor of the root.
        for (int step = 0x10000000; step != 0; step >>= 2) {
            int sum = i + step;
            i >>= 1;
            if (sum <= l) {
                l -= sum;
                i += step;
            }
        }
        return i;
    }

    /** Sqrt of large values using 64-bit arithmetic. */
    private static long sqrtLong(long l) {
        long i = 0;
        // Same method in 64 bits, for values from 2^30 up to Integer.MAX_VALUE.
        for (long step = 0x1000000000000000L; step != 0; step >>= 2) {
            long sum = i + step;
            i >>= 1;
            if (sum <= l) {
                l -= sum;
                i += step;
            }
        }
        return i;
    }

    /** Integer atan2 approximation; returns the angle in 1/65536 turns. */
    public static int atan2Fixed(int y, int x) {
        // Angles here are 32-bit turns, so 2^29 is an eighth of a turn.
        long eighthTurn = 536870912L;
        long threeEighthsTurn = 1610612736L;

        long absY = Math.abs(y);
        long angle;
        if (x >= 0) {
            // Right half, linear in (x-|y|)/(x+|y|): y=0 gives 0, and x=0 with y>0 gives a quarter
            // turn, 16384 after the shift. Both arguments zero divides by zero.
            angle = eighthTurn - (eighthTurn * (((x - absY) << 32) / (x + absY)) >> 32);
        } else {
            // Left half, the same approximation around three eighths of a turn, so x<0 with y=0
            // gives half a turn.
            angle = threeEighthsTurn - (eighthTurn * (((x + absY) << 32) / (absY - x)) >> 32);
        }
        // Negative y mirrors the angle; the final add and mask fold it into 0..65535.
        if (y < 0) angle = -angle;

        // Convert to [0, 0x10000)
        return (int)((angle >> 16) + 0x10000L) & 0xFFFF;
    }

    public void loadTrack(String filename) {
        // Reads the whole resource in 1000-char chunks; a read error ends the loop like end of
        // stream, keeping the text read so far.
        InputStreamReader fin = new InputStreamReader(getClass().getResourceAsStream(filename));
        char[] cbuf = new char[1000];
        StringBuffer text = new StringBuffer();
        int len;
        do {
            len = 0;
            try {
                len = fin.read(cbuf, 0, 1000);
                if (len >= 0) {
                    text.append(cbuf, 0, len);
                }
            } catch (IOException e) {
            }
        } while (len > 0);
        try {
            fin.close();
        } catch (IOException e) {
        }

        String trackText = text.toString();

        Vector v = new Vector();
        String line;
        int begin = 0, end;
        do {
            int nl = 1;
            // Splits on \n; a \r found before it is taken as a \r\n pair and both chars are
            // skipped. Empty lines are dropped.
            end = trackText.indexOf('\n', begin);
            int cr = trackText.indexOf('\r', begin);
            if (cr != -1 && cr < end) {
                end = cr;
                nl++;
            }

            if (end == -1) {
                line = trackText.substring(begin);
                if (line.length() > 0) {
                    v.addElement(line);
                }
            } else if (end > begin) {
                line = trackText.substring(begin, end);
                v.addElement(line);
            }
            begin = end + nl;
        } while (end != -1);

        int n = v.size();
        controlPoints = new int[n][];
        tangents = new int[n][];
        leftWidths = new int[n];
        rightWidths = new int[n];
        segmentFlags = new char[n];

        int[] commaIdx = new int[8];
        int[] values = new int[9];
        for (int i = 0; i < n; i++) {
            controlPoints[i] = new int[3];
            tangents[i] = new int[3];
            line = (String)v.elementAt(i);
            // Each line needs nine comma-separated integers with no spaces: x, y, z of the point,
            // x, y, z of the tangent, left and right width, and flags. For point and tangent alike
            // the second value is negated into z and the third becomes height; widths are
            // multiplied by 60.
            commaIdx[0] = line.indexOf(',');
            for (int c = 1; c < 8; c++) {
                commaIdx[c] = line.indexOf(',', commaIdx[c - 1] + 1);
            }
            int idx = 0;
            int np;
            for (np = 0; np < 8; np++) {
                // A line with fewer than eight commas or a non-integer field throws an unchecked
                // exception.
                values[np] = Integer.parseInt(line.substring(idx, commaIdx[np]));
                idx = commaIdx[np] + 1;
            }
            values[np] = Integer.parseInt(line.substring(idx));
            controlPoints[i][0] = values[0];
            controlPoints[i][2] = -values[1];
            controlPoints[i][1] = values[2];
            tangents[i][0] = values[3];
            tangents[i][2] = -values[4];
            tangents[i][1] = values[5];
            leftWidths[i] = values[6]*60;
            rightWidths[i] = values[7]*60;
            segmentFlags[i] = (char)values[8];
        }
    }
}
