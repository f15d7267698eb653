/**
 * Holds no state; getCount always returns the fixed count 8.
 */
public class Defaults {
    public Defaults() {
    }

    public int getCount() {
        return 8;
    }
}
