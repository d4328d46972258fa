/**
 * Type of the unused GameCanvas field activeHandler; it has no members.
 */
public class GameHandler {
}
