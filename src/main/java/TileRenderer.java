/** A part of a SpriteAnimation; the animation only keeps an array of them.
 */
public final class TileRenderer {
}
