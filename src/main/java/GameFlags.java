/**
 * Flags shared across the game. raceRunning is true while a race is active.
 */
public class GameFlags {
    public static boolean raceRunning;
}
