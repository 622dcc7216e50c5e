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
    boolean forward = true;
    boolean randomFrame = true;
    boolean stopped;
    boolean fixedLife;
    private int frameIndex;
    boolean interpolate = true;
    private int angle = Integer.MIN_VALUE;
    int angleStep;
    int minLife;
    int maxLife;
    int minSpeed;
    int maxSpeed;
    int minSpeedX;
    int minSpeedY;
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

    /**
     * A zero time restarts the emitter. Otherwise only forward time ages and spawns particles; if
     * time goes backwards, the emitter simply adopts the new time with no aging.
     */
    public final void update(final int elapsed, final int n, final int n2) {
        if (elapsed == 0) {
            this.reset();
        }
        else {
            final int n3;
            if ((n3 = elapsed - this.elapsed) > 0) {
                this.elapsed += n3;
                // number of free particle slots
                int n4 = this.particleCount;
                int particleCount = this.particleCount;
                while (--particleCount >= 0) {
                    final Particle particle = this.particles[particleCount];
                    if (particle.alive) {
                        particle.age += n3;
                        if (particle.age >= particle.life) {
                            particle.setAlive(false);
                        }
                        --n4;
                    }
                }
                // A limit of zero means the emitter never stops spawning. Otherwise spawning stops
                // once the elapsed time reaches the limit.
                if (this.limit == 0 || this.elapsed < this.limit) {
                    if (this.interval == 0) {
                        // With no interval, every free slot is filled on each update.
                        int n5 = n4;
                        while (--n5 >= 0) {
                            this.spawn(n, n2);
                        }
                    }
                    else {
                        // The clock went backwards since the last emission, so the interval is
                        // measured again from zero.
                        if (this.lastEmit > this.elapsed) {
                            this.lastEmit = 0;
                        }
                        final int n6;
                        if ((n6 = this.elapsed - this.lastEmit) >= this.interval) {
                            int n7;
                            // The number of due emissions is capped by the free slots. For
                            // example, 250 ms with an interval of 100 gives 2. The leftover 50 ms
                            // is dropped because lastEmit jumps to the current time.
                            if ((n7 = n6 / this.interval) > n4) {
                                n7 = n4;
                            }
                            int n8 = n7;
                            while (--n8 >= 0) {
                                this.spawn(n, n2);
                            }
                            this.lastEmit = this.elapsed;
                        }
                    }
                }
            }
        }
        this.elapsed = elapsed;
    }

    final void reset() {
        int particleCount = this.particleCount;
        while (--particleCount >= 0) {
            this.particles[particleCount].setAlive(false);
        }
        this.frameIndex = 0;
        this.angle = Integer.MIN_VALUE;
        this.elapsed = 0;
    }

    private void spawn(final int n, final int n2) {
        // The forward flag only chooses which end the scan for a dead slot starts from. If no slot
        // is free, nothing is spawned.
        Particle particle = null;
        if (this.forward) {
            for (int i = 0; i < this.particleCount; ++i) {
                final Particle particle2 = this.particles[i];
                if (!particle2.alive) {
                    particle = this.particles[i];
                    break;
                }
            }
        }
        else {
            int j = this.particleCount;
            while (--j >= 0) {
                final Particle particle3 = this.particles[j];
                if (!particle3.alive) {
                    particle = this.particles[j];
                    break;
                }
            }
        }
        if (particle == null) {
            return;
        }
        int n3;
        if (this.randomFrame) {
            n3 = RandomUtil.randomBelow(this.frames.length);
        }
        else {
            n3 = this.frameIndex;
            ++this.frameIndex;
            // Sequential frame choice cycles through the frames and wraps back to frame 0.
            this.frameIndex %= this.frames.length;
        }
        final Sprite sprite;
        particle.sprite = (sprite = this.frames[n3]);
        final int n4 = this.originX + RandomUtil.randomBelow(this.spreadX) + n;
        final int n5 = this.originY + RandomUtil.randomBelow(this.spreadY) + n2;
        particle.x = n4;
        particle.y = n5;
        if (this.fixedLife) {
            // A fixed life makes the particle last exactly one pass through its sprite's frames.
            particle.life = sprite.getLength();
        }
        else {
            particle.life = this.minLife + RandomUtil.randomBelow(this.maxLife - this.minLife);
        }
        particle.accelX = this.accelX;
        particle.accelY = this.accelY;
        particle.minBound = this.minSpeedX;
        particle.maxBound = this.minSpeedY;
        int minSpeed;
        if (this.maxSpeed != this.minSpeed) {
            minSpeed = this.minSpeed + RandomUtil.randomBelow(this.maxSpeed - this.minSpeed);
        }
        else {
            minSpeed = this.minSpeed;
        }
        // The speed is clamped to the bounds copied from minSpeedX and minSpeedY. render later
        // uses these bounds as the limits that acceleration drives toward.
        particle.speed = Math.min(particle.maxBound, Math.max(particle.minBound, minSpeed));
        int minSpin;
        if (this.maxSpin != this.minSpin) {
            minSpin = this.minSpin + RandomUtil.randomBelow(this.maxSpin - this.minSpin);
        }
        else {
            minSpin = this.minSpin;
        }
        particle.accel = minSpin;
        final int n6 = this.startAngle;
        int n7;
        if (this.endAngle != n6) {
            if (this.interpolate) {
                n7 = n6 + RandomUtil.randomBelow(this.endAngle - this.startAngle);
            }
            else {
                // step through the angle range, wrapping at both ends
                if (this.angle == Integer.MIN_VALUE) {
                    this.angle = this.startAngle;
                }
                n7 = this.angle;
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
            n7 = n6;
        }
        // degrees to a 16-bit fixed-point turn fraction
        final int n8 = (n7 << 16) / 360;
        particle.dirX = RandomUtil.cos(n8);
        // The sine is negated so that positive angles point up on a y-down screen.
        particle.dirY = -RandomUtil.sin(n8);
        particle.setAlive(true);
    }

    public final void render(final int n, final int n2) {
        for (int i = 0; i < this.particleCount; ++i) {
            final Particle particle = this.particles[i];
            if (particle.alive) {
                // The square of the age is scaled down by 1024. It drives both acceleration terms
                // below.
                final int n3 = particle.age * particle.age >> 10;
                // time at which the speed reaches its bound
                int n4 = 0;
                int n5 = 0;
                if (particle.accel != 0) {
                    if (particle.accel > 0) {
                        n5 = particle.maxBound;
                    }
                    else if (particle.accel < 0) {
                        n5 = particle.minBound;
                    }
                    // For example, with speed 10, bound 30 and accel 5, this gives (20 << 10) / 5
                    // = 4096.
                    n4 = (n5 - particle.speed << 10) / particle.accel;
                }
                int n6;
                // With no spin acceleration, the distance grows linearly with age.
                if (n4 == 0) {
                    n6 = particle.age * particle.speed >> 10;
                }
                else if (particle.age < n4) {
                    // The shift of 11 instead of 10 halves the term, giving speed*t + accel*t^2/2.
                    n6 = (particle.age * particle.speed >> 10) + (particle.accel * n3 >> 11);
                }
                else {
                    // Once the bound is reached, the distance is the accelerated distance up to
                    // that time, then linear at the bound speed.
                    n6 = (n4 * particle.speed >> 10) + (particle.accel * (n4 * n4 >> 10) >> 11) + ((particle.age - n4) * n5 >> 10);
                }
                final int n7 = particle.x + (particle.dirX * n6 >> 15) + (particle.accelX * n3 >> 11);
                final int n8 = particle.y + (particle.dirY * n6 >> 15) + (particle.accelY * n3 >> 11);
                // The frame advances in proportion to the particle's age over its life. This
                // relies on life being nonzero.
                particle.sprite.setFrame(particle.age * particle.sprite.getLength() / particle.life);
                particle.sprite.draw(n7 + n, n8 + n2);
            }
        }
    }
}
