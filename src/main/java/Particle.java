/**
 * The particle record, one slot of a ParticleEmitter.
 */
public final class Particle {
    boolean alive;
    int age;
    int life;
    Sprite sprite;
    int x;
    int y;
    int accelX;
    int accelY;
    int minBound;
    int maxBound;
    int speed;
    int accel;
    int dirX;
    int dirY;

    /** A slot brought to life starts again at age 0. */
    void setAlive(boolean alive) {
        this.alive = alive;
        if (alive) {
            // Reviving restarts the age count; killing leaves the age as it was.
            age = 0;
        }
    }
}
