/**
 * Runs a fixed pool of Particle objects that are reused rather than created. update moves the
 * emitter clock forward, ages particles and kills them, then spawns new ones into free slots. All
 * free slots fill at once when interval is 0; otherwise the count spawned depends on elapsed time.
 * spawn sets each particle's sprite, position, life, speed, acceleration and direction. render
 * derives each position from its age: speed changes under acceleration until it reaches a bound,
 * then holds there. particles, particleCount and frames must be set before update.
 */
public final class ParticleEmitter
{
    Particle[] particles;
    Sprite[] frames;
    private int originX;
    private int originY;
    private int spreadX;
    private int spreadY;
    int particleCount;
    int limit;
    private int elapsed;
    int interval;
    private int lastEmit;
    /**
     * Decides whether spawn reuses the lowest-indexed dead slot or the highest-indexed one.
     */
    boolean forward = true;
    boolean randomFrame = true;
    boolean stopped;
    boolean fixedLife;
    private int frameIndex;
    boolean interpolate = true;
    /**
     * Integer.MIN_VALUE means stepped emission has not started, so the next stepped spawn begins
     * at startAngle.
     */
    private int angle = Integer.MIN_VALUE;
    int angleStep;
    int minLife;
    int maxLife;
    int minSpeed;
    int maxSpeed;
    int minBound;
    int maxBound;
    int minSpin;
    int maxSpin;
    int startAngle;
    int endAngle;
    int accelX;
    int accelY;

    public ParticleEmitter(final int originX, final int originY, final int spreadX, final int spreadY) {
        this.originX = originX;
        this.originY = originY;
        this.spreadX = spreadX;
        this.spreadY = spreadY;
    }

    public ParticleEmitter() {
    }

    public final void update(final int elapsed, final int offsetX, final int offsetY) {
        // An elapsed value of 0 restarts the emitter, clearing every particle and counter.
        if (elapsed == 0) {
            this.reset();
        }
        else {
            final int step;
            // The step is measured from the last stored time; going from 100 to 160 ages every
            // live particle by 60.
            if ((step = elapsed - this.elapsed) > 0) {
                this.elapsed += step;
                // number of free particle slots
                int free = this.particleCount;
                int i = this.particleCount;
                while (--i >= 0) {
                    final Particle particle = this.particles[i];
                    if (particle.alive) {
                        particle.age += step;
                        if (particle.age >= particle.life) {
                            particle.setAlive(false);
                        }
                        // A particle that expires on this call still counts as taken, so its slot
                        // is only refilled on a later update.
                        --free;
                    }
                }
                // A limit of 0 means no limit; otherwise spawning stops once the clock reaches the
                // limit, while live particles keep aging.
                if (this.limit == 0 || this.elapsed < this.limit) {
                    if (this.interval == 0) {
                        while (--free >= 0) {
                            this.spawn(offsetX, offsetY);
                        }
                    }
                    else {
                        // If the clock has gone back below the last emission time, the interval is
                        // counted from 0 again.
                        if (this.lastEmit > this.elapsed) {
                            this.lastEmit = 0;
                        }
                        final int sinceEmit;
                        if ((sinceEmit = this.elapsed - this.lastEmit) >= this.interval) {
                            int due;
                            // With interval 50, lastEmit 100 and elapsed 260, 160/50 gives 3
                            // spawns, capped at the number of free slots.
                            if ((due = sinceEmit / this.interval) > free) {
                                due = free;
                            }
                            while (--due >= 0) {
                                this.spawn(offsetX, offsetY);
                            }
                            // The leftover 10 of the 160 is dropped because lastEmit jumps to the
                            // current time.
                            this.lastEmit = this.elapsed;
                        }
                    }
                }
            }
        }
        // The new time is stored even when the step is not positive, so a backward jump moves the
        // baseline without aging any particle.
        this.elapsed = elapsed;
    }

    final void reset() {
        int i = this.particleCount;
        while (--i >= 0) {
            this.particles[i].setAlive(false);
        }
        this.frameIndex = 0;
        this.angle = Integer.MIN_VALUE;
        this.elapsed = 0;
    }

    private void spawn(final int offsetX, final int offsetY) {
        Particle particle = null;
        if (this.forward) {
            for (int i = 0; i < this.particleCount; ++i) {
                if (!this.particles[i].alive) {
                    particle = this.particles[i];
                    break;
                }
            }
        }
        else {
            int j = this.particleCount;
            while (--j >= 0) {
                if (!this.particles[j].alive) {
                    particle = this.particles[j];
                    break;
                }
            }
        }
        // When every slot is alive the spawn is skipped without any effect.
        if (particle == null) {
            return;
        }
        int frame;
        if (this.randomFrame) {
            frame = RandomUtil.randomBelow(this.frames.length);
        }
        else {
            // In sequential mode the frames cycle 0, 1, …, wrapping back to 0 after the last
            // frame.
            frame = this.frameIndex;
            ++this.frameIndex;
            this.frameIndex %= this.frames.length;
        }
        final Sprite sprite;
        particle.sprite = (sprite = this.frames[frame]);
        particle.x = this.originX + RandomUtil.randomBelow(this.spreadX) + offsetX;
        particle.y = this.originY + RandomUtil.randomBelow(this.spreadY) + offsetY;
        if (this.fixedLife) {
            // With fixedLife, a particle lives exactly as long as its sprite animation, so render
            // plays the animation once.
            particle.life = sprite.getLength();
        }
        else {
            particle.life = this.minLife + RandomUtil.randomBelow(this.maxLife - this.minLife);
        }
        particle.accelX = this.accelX;
        particle.accelY = this.accelY;
        particle.minBound = this.minBound;
        particle.maxBound = this.maxBound;
        int speed;
        if (this.maxSpeed != this.minSpeed) {
            speed = this.minSpeed + RandomUtil.randomBelow(this.maxSpeed - this.minSpeed);
        }
        else {
            speed = this.minSpeed;
        }
        // The speed is clamped to the bounds copied from the emitter. render later
        // uses these bounds as the limits that acceleration drives toward.
        particle.speed = Math.min(particle.maxBound, Math.max(particle.minBound, speed));
        int spin;
        if (this.maxSpin != this.minSpin) {
            spin = this.minSpin + RandomUtil.randomBelow(this.maxSpin - this.minSpin);
        }
        else {
            spin = this.minSpin;
        }
        particle.accel = spin;
        int degrees;
        if (this.endAngle != this.startAngle) {
            if (this.interpolate) {
                degrees = this.startAngle + RandomUtil.randomBelow(this.endAngle - this.startAngle);
            }
            else {
                // step through the angle range, wrapping at both ends
                if (this.angle == Integer.MIN_VALUE) {
                    this.angle = this.startAngle;
                }
                // With start 0, end 90 and step 30, the angles are 0, 30, 60, 90, then 120 exceeds
                // 90 and wraps to 0; a negative step that drops below start wraps to end instead.
                degrees = this.angle;
                this.angle += this.angleStep;
                if (this.angle < this.startAngle) {
                    this.angle = this.endAngle;
                }
                else if (this.angle > this.endAngle) {
                    this.angle = this.startAngle;
                }
            }
        }
        else {
            degrees = this.startAngle;
        }
        // degrees to a 16-bit fixed-point turn fraction
        final int turn = (degrees << 16) / 360;
        particle.dirX = RandomUtil.cos(turn);
        // The sine is negated because screen y grows downward, so positive angles point up.
        particle.dirY = -RandomUtil.sin(turn);
        particle.setAlive(true);
    }

    public final void render(final int offsetX, final int offsetY) {
        for (int i = 0; i < this.particleCount; ++i) {
            final Particle particle = this.particles[i];
            if (particle.alive) {
                // Age squared is scaled down by 2^10; the later shift by 11 halves it as well,
                // giving the half-acceleration-times-time-squared term.
                final int ageSquared = particle.age * particle.age >> 10;
                // time at which the speed reaches its bound
                int boundTime = 0;
                int bound = 0;
                // spawn clamps speed into the bounds, so the sign of bound minus speed matches the
                // sign of accel and boundTime is never negative. boundTime is 0 with no
                // acceleration or with speed already at the bound.
                if (particle.accel != 0) {
                    if (particle.accel > 0) {
                        bound = particle.maxBound;
                    }
                    else if (particle.accel < 0) {
                        bound = particle.minBound;
                    }
                    boundTime = (bound - particle.speed << 10) / particle.accel;
                }
                int distance;
                if (boundTime == 0) {
                    distance = particle.age * particle.speed >> 10;
                }
                else if (particle.age < boundTime) {
                    // With speed 100, accel 50 and maxBound 200, boundTime is 2048. At age 1024
                    // the distance is 100 plus 50·1024>>11 = 25, so 125.
                    distance = (particle.age * particle.speed >> 10) + (particle.accel * ageSquared >> 11);
                }
                else {
                    // Past the bound, the distance reached at boundTime is extended at the bound
                    // speed for the remaining age.
                    distance = (boundTime * particle.speed >> 10) + (particle.accel * (boundTime * boundTime >> 10) >> 11) + ((particle.age - boundTime) * bound >> 10);
                }
                // The direction is scaled by 2^15 here, and the emitter-wide acceleration adds a
                // drift that grows with age squared.
                final int x = particle.x + (particle.dirX * distance >> 15) + (particle.accelX * ageSquared >> 11);
                final int y = particle.y + (particle.dirY * distance >> 15) + (particle.accelY * ageSquared >> 11);
                // The animation frame advances in proportion to age over life, so the whole
                // animation spans the particle's life.
                particle.sprite.setFrame(particle.age * particle.sprite.getLength() / particle.life);
                particle.sprite.draw(x + offsetX, y + offsetY);
            }
        }
    }
}
