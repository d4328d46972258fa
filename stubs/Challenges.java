/**
 * Stand-in for the external challenge service the game asks for a pending challenge.
 */
public class Challenges {

    /** Returns the pending challenge id; -1 means none. The stand-in always has challenge 0. */
    static int pending() {
        return 0;
    }
}
