/** 8.8 fixed-point helpers: positions are pixels << 8, angles are degrees << 8 (92160 is 360
 *  degrees), and sin and cos give 256 for 1.
 */
public final class FixedPoint {
    /**
     * Converts 8.8 values to whole pixels and gives sine and cosine in 8.8; the private
     * constructor blocks instances.
     */
    private FixedPoint() {}

    public static int toInt(int value) {
        return value >> 8;
    }

    public static int sin(int angle) {
        // Adding 0.5 before floor rounds to nearest: 7680 is 30 degrees, and sin 0.5 gives 128.
        return (int) Math.floor(Math.sin(Math.toRadians(angle / 256.0)) * 256 + 0.5);
    }

    public static int cos(int angle) {
        return (int) Math.floor(Math.cos(Math.toRadians(angle / 256.0)) * 256 + 0.5);
    }
}
