public final class Source
{
    final int kind;
    final Object value;

    /**
     * kind tells readers which type value holds.
     */
    private Source(int kind, Object value)
    {
        this.kind = kind;
        this.value = value;
    }

    // wrapper around EnemySpec; kind = 0
    public Source(EnemySpec spec)
    {
        this(0, spec);
    }

    // wrapper around PathSpec; kind = 1
    public Source(PathSpec spec)
    {
        this(1, spec);
    }
}
