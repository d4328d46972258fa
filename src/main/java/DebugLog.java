/**
 * Debug output to the console.
 */
public final class DebugLog {

    private DebugLog() {
    }

    /** Prints one debug line. */
    static void print(String text) {
        // Writes one line per call to standard output. A null text prints as "null".
        System.out.println(text);
    }
}
