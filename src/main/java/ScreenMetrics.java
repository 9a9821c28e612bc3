/**
 * Marks the canvas that holds the screen size; nothing is called through it.
 */
public interface ScreenMetrics {
}
