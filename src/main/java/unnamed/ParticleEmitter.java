/*
 * Animates a screenful of particles in one of two styles, storing each field in its own row of a
 * seven-row short table. Type 0 draws falling line streaks; at a random height each streak
 * vanishes and leaves an expanding elliptical ring. Type 1 draws drifting filled squares. update
 * moves particles and wraps them around the GameConfig screen size, while paint draws them and
 * also ages and prunes the rings, so rings advance only when paint is called. Speeds are baseSpeed
 * plus a random spread and are rerolled whenever speed, spread or particle count changes. Once
 * expireTime passes, update clears GameConfig.pendingEmitter instead of animating.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ParticleEmitter {
    private int emitterType;
    private int baseSpeed;
    private int spreadPercent;
    public int speedX;
    public int color;
    /**
     * For type 0 this is the vertical length of each streak. For type 1 it is the square size, and
     * multiplied by baseSpeed it gives the frame count after which a square's drift is rerolled.
     */
    private int offsetY;
    private int particleCount;
    /**
     * Caps how many rings exist at once; a streak that reaches its splash point waits while the
     * list is full.
     */
    private int maxActive;
    /**
     * Frames each ring lives; since a ring widens one pixel per paint, this is also its final
     * width.
     */
    private int maxAge;
    public int expireTime;
    // type 0: [x, y, endX, endY, speed, countdown, drawn(1)]; type 1: [x, y, size, variant, speed, age, driftX]
    private short[][] particleData;
    /**
     * Rings, each a short[6] of [x, y, cameraX at spawn, cameraY at spawn, lifetime, age].
     */
    private Vector activeParticles;
    /**
     * Shared by all emitters and seeded once from the game clock.
     */
    private static final Random random = new Random(GameUtil.now());

    public ParticleEmitter(int type, int offsetY, int count, int baseSpeed, int spread, int speedX, int color, int maxAge, int maxActive, int expire) {
        activeParticles = new Vector();
        emitterType     = type;
        this.baseSpeed  = baseSpeed;
        spreadPercent   = spread;
        this.speedX     = speedX;
        this.color      = color;
        this.offsetY    = offsetY;
        particleCount   = count;
        this.maxActive  = maxActive;
        this.maxAge     = maxAge;
        expireTime      = expire;
        // Both types use all seven rows. initParticles runs last because resetParticle reads
        // speedX and offsetY, and GameConfig.width and height must be above zero since
        // Random.nextInt rejects other bounds.
        particleData    = new short[7][count];
        initParticles(0, count);
    }

    /**
     * Keys 0 to 8 map to fields; keys 4, 5, 7 and 8 assign directly with no clamping or side
     * effects, and any other key is ignored.
     */
    public final void setParameter(int key, int value) {
        switch (key) {
            case 0: setOffsetY(value); break;
            case 1: setParticleCount(value); break;
            case 2: setBaseSpeed(value); break;
            case 3: setSpreadPercent(value); break;
            case 4: speedX = value; break;
            case 5: color = value; break;
            case 6: setMaxAge(value); break;
            case 7: maxActive = value; break;
            case 8: expireTime = value; break;
        }
    }

    public final void setMaxAge(int value) {
        if (value < 0) value = 0;
        maxAge = value;
        // Rerolls every streak countdown and drops live rings so none keep the old lifetime.
        clearParticles();
    }

    public final void setOffsetY(int value) {
        if (value < 0) value = 0;
        // Applies as particles respawn; existing streaks keep their old length and squares their
        // old size.
        offsetY = value;
    }

    public final void setBaseSpeed(int value) {
        if (value < 0) value = 0;
        baseSpeed = value;
        refreshVelocities();
    }

    public final void setSpreadPercent(int value) {
        if (value < 0) value = 0;
        spreadPercent = value;
        refreshVelocities();
    }

    public final void setParticleCount(int value) {
        if (value < 0) value = 0;
        // Growing pads each row and initializes only the new tail, though initParticles then
        // rerolls speeds for all particles and clears rings. Shrinking truncates, so going from 10
        // to 4 keeps particles 0 to 3.
        if (value > particleCount) {
            for (int i = 0; i < particleData.length; i++) {
                short[] grown = new short[value];
                System.arraycopy(particleData[i], 0, grown, 0, particleData[i].length);
                particleData[i] = grown;
            }
            int prev = particleCount;
            particleCount = value;
            initParticles(prev, value);
        } else {
            for (int i = 0; i < particleData.length; i++) {
                short[] grown = new short[value];
                System.arraycopy(particleData[i], 0, grown, 0, value);
                particleData[i] = grown;
            }
            particleCount = value;
        }
    }

    public final void paint(Graphics g) {
        switch (emitterType) {
            case 0: // line streaks
                g.setColor(color);
                for (int i = 0; i < particleCount; i++)
                    if (particleData[6][i] == 1)
                        g.drawLine(particleData[0][i], particleData[1][i], particleData[2][i], particleData[3][i]);

                // Each paint ages every ring by one. A ring with lifetime 5 is drawn at ages 2, 3
                // and 4 and dropped when its age reaches 5.
                int sz = activeParticles.size();
                Vector keep = new Vector();
                for (int i = 0; i < sz; i++) {
                    short[] p = (short[])activeParticles.elementAt(i);
                    if (++p[5] < p[4]) {
                        keep.addElement(p);
                        // Adding the spawn camera and subtracting the current one keeps a ring
                        // fixed in the world as the camera moves. Width is the age and height is
                        // half of it.
                        if (p[5] >= 2)
                            g.drawArc(p[0] + p[2] - GameWorld.cameraX, p[1] + p[3] - GameWorld.cameraY, p[5], p[5] / 2, 0, 360);
                    }
                }
                activeParticles = keep;
                return;
            case 1: // filled squares
                g.setColor(color);
                for (int i = 0; i < particleCount; i++)
                    g.fillRect(particleData[0][i], particleData[1][i], particleData[2][i], particleData[2][i]);
                break;
        }
    }

    public final void update() {
        if (expireTime != -1 && KeyInput.now() > expireTime) { GameConfig.pendingEmitter = null; return; }

        switch (emitterType) {
            case 0:
                for (int i = 0; i < particleCount; i++) {
                    boolean respawn = false;

                    // advance position
                    particleData[0][i] += speedX;
                    particleData[1][i] += particleData[4][i];

                    // trail endpoint
                    particleData[2][i] += speedX;
                    // Moving the end by the same step keeps the streak a constant segment of
                    // speedX by offsetY.
                    particleData[3][i] += particleData[4][i];

                    // fall timer
                    particleData[5][i] -= particleData[4][i];

                    // The countdown falls by the distance moved each frame, so a streak splashes
                    // after falling about the distance rolled at respawn. While the ring list is
                    // full, this check repeats every frame.
                    if (particleData[5][i] <= 0 && activeParticles.size() < maxActive) {
                        // The particle stays hidden but keeps moving until it wraps past an edge,
                        // which turns the flag back on.
                        particleData[6][i] = 0;
                        short[] burst = new short[6];
                        burst[0] = particleData[2][i];
                        burst[1] = particleData[3][i];
                        burst[2] = (short)GameWorld.cameraX;
                        burst[3] = (short)GameWorld.cameraY;
                        burst[4] = (short)maxAge;
                        burst[5] = 0;
                        activeParticles.addElement(burst);
                        respawn = true;
                    }

                    // wrap + respawn
                    if (particleData[1][i] > GameConfig.height) {
                        // Subtracting the full height carries leftover motion over: y 330 on a
                        // 320-high screen becomes 10.
                        particleData[1][i] -= GameConfig.height;
                        particleData[6][i] = 1;
                        respawn = true;
                    } else if (speedX >= 0 && particleData[0][i] > GameConfig.width) {
                        particleData[0][i] -= GameConfig.width;
                        particleData[6][i] = 1;
                        respawn = true;
                    } else if (speedX < 0 && particleData[0][i] < 0) {
                        particleData[0][i] += GameConfig.width;
                        particleData[6][i] = 1;
                        respawn = true;
                    }

                    if (respawn) {
                        // Rebuilds the streak from its new start and rolls a countdown within the
                        // distance left to the bottom. An end at y 100 on a 320 screen gives 0 to
                        // 219. An end at or below the bottom gets Short.MAX_VALUE, putting the
                        // splash off as far as a short allows.
                        particleData[2][i] = (short)(particleData[0][i] + speedX);
                        particleData[3][i] = (short)(particleData[1][i] + offsetY);
                        if (GameConfig.height - particleData[3][i] > 0)
                            particleData[5][i] = (short)random.nextInt(GameConfig.height - particleData[3][i]);
                        else
                            particleData[5][i] = Short.MAX_VALUE;
                    }
                }
                return;
            case 1:
                for (int i = 0; i < particleCount; i++) {
                    boolean respawn = false;

                    // Age counts frames since the last drift roll; once it passes offsetY times
                    // baseSpeed, randomizeVelocity picks a new variant and resets age to 0.
                    particleData[5][i]++;
                    if (particleData[5][i] > offsetY * baseSpeed)
                        randomizeVelocity(i);

                    // advance
                    particleData[0][i] += particleData[6][i];
                    particleData[1][i] += particleData[4][i];

                    // wrap + respawn
                    if (particleData[1][i] > GameConfig.height) {
                        particleData[1][i] -= GameConfig.height;
                        respawn = true;
                    } else if (particleData[6][i] >= 0 && particleData[0][i] > GameConfig.width) {
                        particleData[0][i] -= GameConfig.width;
                        respawn = true;
                    } else if (particleData[6][i] < 0 && particleData[0][i] < 0) {
                        particleData[0][i] += GameConfig.width;
                        respawn = true;
                    }

                    // Wrapping keeps the position but gives the square a new size and drift.
                    if (respawn) respawnParticle(i);
                }
                return;
        }
    }

    private void initParticles(int from, int to) {
        for (int i = from; i < to; i++) resetParticle(i);
        refreshVelocities();
    }

    private void resetParticle(int i) {
        switch (emitterType) {
            case 0:
                // Streaks start at random screen points with the drawn flag on; clearParticles,
                // reached through refreshVelocities, sets their countdowns afterwards.
                particleData[0][i] = (short)random.nextInt(GameConfig.width);
                particleData[1][i] = (short)random.nextInt(GameConfig.height);
                particleData[2][i] = (short)(particleData[0][i] + speedX);
                particleData[3][i] = (short)(particleData[1][i] + offsetY);
                particleData[6][i] = 1;
                return;
            case 1:
                // Squares get only a position here; size, variant and drift come from
                // respawnParticle inside refreshVelocities.
                particleData[0][i] = (short)random.nextInt(GameConfig.width);
                particleData[1][i] = (short)random.nextInt(GameConfig.height);
                return;
        }
    }

    private void respawnParticle(int i) {
        particleData[2][i] = (random.nextInt(2) == 0) ? (short)offsetY : (short)(offsetY / 2);
        randomizeVelocity(i);
    }

    private void randomizeVelocity(int i) {
        // Variant 0 keeps speedX, 1 moves one step away from zero and 2 one step toward it. With
        // speedX 2 this gives 2, 3 or 1; with speedX -2 it gives -2, -3 or -1.
        particleData[3][i] = (short)random.nextInt(3);
        particleData[5][i] = 0;
        switch (particleData[3][i]) {
            case 0: particleData[6][i] = (short)speedX; return;
            case 1: particleData[6][i] = (short)(speedX >= 0 ? speedX + 1 : speedX - 1); return;
            case 2: particleData[6][i] = (short)(speedX >= 0 ? speedX - 1 : speedX + 1); return;
        }
    }

    private void refreshVelocities() {
        switch (emitterType) {
            case 0:
                // Speed is baseSpeed plus 0 to baseSpeed times spread over 100. Base 4 with spread
                // 50 gives 4, 5 or 6, and base 0 always gives 0.
                for (int i = 0; i < particleCount; i++)
                    particleData[4][i] = (short)(baseSpeed + random.nextInt(baseSpeed * spreadPercent / 100 + 1));
                break;
            case 1:
                for (int i = 0; i < particleCount; i++) {
                    particleData[4][i] = (short)(baseSpeed + random.nextInt(baseSpeed * spreadPercent / 100 + 1));
                    respawnParticle(i);
                }
                break;
        }
        clearParticles();
    }

    private void clearParticles() {
        switch (emitterType) {
            case 0:
                for (int i = 0; i < particleCount; i++) {
                    if (GameConfig.height - particleData[3][i] > 0)
                        particleData[5][i] = (short)random.nextInt(GameConfig.height - particleData[3][i]);
                    else
                        particleData[5][i] = Short.MAX_VALUE;
                }
                activeParticles.removeAllElements();
                return;
            case 1:
                // Only type 0 adds rings, so for squares clearing the list is all there is to do.
                activeParticles.removeAllElements();
                return;
        }
    }
}
