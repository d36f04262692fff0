/**
 * A character on the map that the game updates and draws: Enemy and Patroller.
 */
public interface Actor {
}
