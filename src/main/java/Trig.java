/**
 * Sine and cosine of an angle in 1/64 degree (a full turn is 23040), scaled so that 1.0 is 64.
 */
public final class Trig {

    private Trig() {
    }

    public static int sin(int angle) {
        // 11520 is half a turn, so this converts to radians; sin(5760), a quarter turn, is 64, and
        // results run -64..64.
        return (int) Math.round(Math.sin(angle * Math.PI / 11520) * 64);
    }

    public static int cos(int angle) {
        return sin(angle + 5760);
    }
}
