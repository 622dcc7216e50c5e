import javax.microedition.lcdui.Graphics;

/**
 * The animation player: plays one of its FrameSets through the
 * shared Painter. The clock counts the FrameSet's slots (milliseconds for timed sheets).
 */
public class Sprite {
    private FrameSet[] sets;
    private FrameSet set;
    private int time;
    /** Passes to play before isFinished; -1 loops, -2 follows its owner's clock and never ends. */
    private int loops = 1;

    /** An empty sprite; it gets its sheets from attachTo. */
    public Sprite() {
    }

    public Sprite(FrameSet set) {
        this.sets = new FrameSet[] { set };
        this.set = set;
    }

    /** Opens the sheet with its images queued for decoding. */
    public Sprite(int resId) {
        this(ImageBank.getSheet(resId));
    }

    /** One animation per sheet id. */
    public Sprite(int[] resIds) {
        this.sets = ImageBank.getSheets(resIds);
        // The first sheet is current; an empty id array fails here.
        this.set = sets[0];
    }

    /** Selects an animation; with keepTime clear the clock restarts. */
    public void setAnimation(int anim, int loops, boolean keepTime) {
        // anim must be below getAnimationCount().
        this.set = sets[anim];
        this.loops = loops;
        if (!keepTime) {
            time = 0;
        }
    }

    public void advance(int dt) {
        time += dt;
    }

    public boolean isFinished() {
        // Integer division: with loops 2 and a length of 500, the sprite ends at time 1000, not
        // 999. Loops of 0 or less never end.
        return loops > 0 && time / loops >= set.getTotalLength();
    }

    /** Sets the clock. */
    public void setFrame(int time) {
        this.time = time;
    }

    /** Sets the clock to the start of a part. */
    public void setFrameIndex(int part) {
        time = set.getPartOffset(part);
    }

    /** Length of the current animation's timeline. */
    public int getLength() {
        return set.getTotalLength();
    }

    /** Number of parts of the current animation. */
    public int getFrameCount() {
        return set.getPartCount();
    }

    public int getAnimationCount() {
        return sets.length;
    }

    public int getFrameWidth() {
        return set.getWidth();
    }

    public int getFrameHeight() {
        return set.getHeight();
    }

    /** Makes target play this sprite's animation and loop mode; its clock is kept. */
    public void attachTo(Sprite target) {
        // The target shares these arrays and keeps its own clock, so it may start mid-animation.
        target.sets = sets;
        target.set = set;
        target.loops = loops;
    }

    /** Drops the sheets; they stay in ImageBank's cache. */
    public void release() {
        // After this, draw does nothing, but getLength and the size and part calls need a sheet
        // again.
        sets = null;
        set = null;
    }

    /** Draws the current animation at the clock; an empty sprite draws nothing. */
    public void draw(int x, int y) {
        if (set != null) {
            set.renderPart(x, y, time);
        }
    }

    public void draw(Graphics g, int x, int y) {
        // draw(x, y) goes through the shared Painter, so the Painter is bound to g first.
        Canvas.getPainter().setGraphics(g);
        draw(x, y);
    }
}
