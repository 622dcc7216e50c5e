/**
 * Load context of one level: passed to the readers and to
 * Cell.attach/update. It carries no state of its own.
 */
public final class Stage {
}
