/**
 * Effects entry of kind 0; it carries no data.
 */
public final class EnemySpec {
}
