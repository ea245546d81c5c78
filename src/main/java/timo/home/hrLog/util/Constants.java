package timo.home.hrLog.util;

public class Constants {

    /**
     * ARGB notification colours; HRService uses index 5 while idle and index 2 while logging.
     */
    public static final int[] colours = {
            0xFFF44336, 0xFFFF9800, 0xFF4CAF50, 0xFF2196F3, 0xFF9C27B0, 0xFF607D8B
    };
}
