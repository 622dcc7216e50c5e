/**
 * Layer of tag 1. No shipped screen has one, so nothing builds
 * it.
 */
public final class EffectA {
    /**
     * Package-private with no constructor, so whatever fills it must set the field directly.
     */
    int[] count;
}
