/**
 * Pairs a value with an int tag fixed by the constructor used: 0 for EffectB, 1 EffectA, 2
 * MapLayer, 3 EffectD, 4 EffectC, so readers can switch on tag before casting value.
 */
public final class TaggedValue
{
    final int tag;
    final Object value;

    private TaggedValue(final int tag, final Object value) {
        this.tag = tag;
        this.value = value;
    }

    public TaggedValue(final EffectB effectB) {
        this(0, effectB);
    }

    public TaggedValue(final EffectA effectA) {
        this(1, effectA);
    }

    public TaggedValue(final MapLayer mapLayer) {
        this(2, mapLayer);
    }

    public TaggedValue(final EffectD effectD) {
        this(3, effectD);
    }

    public TaggedValue(final EffectC effectC) {
        this(4, effectC);
    }
}
