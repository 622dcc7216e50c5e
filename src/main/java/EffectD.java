/**
 * Layer of tag 3. No shipped screen has one, so nothing builds
 * it.
 */
public final class EffectD {
    /**
     * Package-private with no constructor, so whatever fills it must set the field directly.
     */
    Cell[] cells;
}
