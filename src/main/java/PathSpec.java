/**
 * Effects entry of kind 1; it carries no data.
 */
public final class PathSpec {
}
