/**
 * Layer of tag 0. No shipped screen has one, so nothing builds
 * it.
 */
public final class EffectB {
    /**
     * Package-private with no constructor, so whatever fills it must set the field directly.
     */
    CellSpec[] row;
}
