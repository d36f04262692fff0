/*
 * Checks a new game and movement on the map. From the menu, 53 enters loading state 5, and one
 * frame later loading is done with stage 0 up, the hero on tile (4, 19), and the opening's
 * dialogue starting. The second test holds each of eight keys and checks the diagonal step it
 * makes. It also checks that the view centres on the hero, that marked cells stop movement, and
 * that 35 flips the minimap toggle.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Hashtable;

import org.junit.Test;

/** A new game, and walking on the map. */
public class WorldTest {

    @Test
    public void newGameLoadsStageZeroWithTheHeroAtItsStartAndRunsTheScript() throws Exception {
        Phone phone = Phone.menu();
        // keyPressed is called directly so the state can be read before any frame runs.
        phone.call(phone.screen, "keyPressed", 53);
        assertEquals(5, phone.num(phone.screen, "state"));
        phone.step(1);
        int[] offsets = (int[]) phone.get("Settings", "imageOffsets");
        short[][] rects = (short[][]) phone.get("Settings", "imageRects");
        // One frame is enough to finish loading. Progress ends at imageOffsets.length - 1 plus the
        // number of image rects.
        assertEquals(offsets.length - 1 + rects.length, phone.num(phone.screen, "loadProgress"));
        assertEquals(4, phone.num(phone.screen, "state"));
        assertEquals(0, phone.num("GameScreen", "stageIndex"));
        assertEquals(4 * 16 + 8, phone.heroState()[1]);
        assertEquals(19 * 16 + 8, phone.heroState()[2]);
        phone.stepTo("screenId", 7, 20);
        assertNotNull(((Hashtable) phone.get("GameScreen", "patrollerMap")).get("-10"));
    }

    @Test
    public void keysStepDiagonallyOccupiedCellsBlockAndTheViewFollows() throws Exception {
        Phone phone = Phone.newGame();
        phone.press(53);
        phone.stepTo("screenId", 0, 10);
        // Each row gives a key, then its x and y direction. Holding the key 3 frames and stepping
        // 1 more moves 12 pixels on each axis: key 50 moves x by +12 and y by -12.
        int[][] moves = {{50, 1, -1}, {52, -1, -1}, {54, 1, 1}, {56, -1, 1}, {-1, 1, -1}, {-3, -1, -1}, {-4, 1, 1}, {-2, -1, 1}};
        for (int[] move : moves) {
            int x = phone.heroState()[1];
            int y = phone.heroState()[2];
            phone.hold(move[0], 3);
            phone.step(1);
            assertArrayEquals("key " + move[0], new int[]{x + 12 * move[1], y + 12 * move[2]},
                    new int[]{phone.heroState()[1], phone.heroState()[2]});
        }
        Object view = phone.get(phone.screen, "mapView");
        assertEquals(phone.heroState()[1], phone.num(view, "viewX"));
        assertEquals(phone.heroState()[2], phone.num(view, "viewY"));

        int x = phone.heroState()[1];
        int y = phone.heroState()[2];
        // Key 50 steps up and to the right, so blocking the cells above, diagonal and beside on
        // that side leaves it nowhere to go. After 10 frames the hero is still on its own tile.
        phone.call("GameData", "setTile", x, y - 16, (byte) 1);
        phone.call("GameData", "setTile", x + 16, y - 16, (byte) 1);
        phone.call("GameData", "setTile", x + 16, y, (byte) 1);
        phone.hold(50, 10);
        assertArrayEquals(new int[]{x / 16, y / 16}, new int[]{phone.heroState()[1] / 16, phone.heroState()[2] / 16});

        // Each press of 35 negates minimapToggle: first -1, then 1.
        phone.press(35);
        assertEquals(-1, phone.num(phone.screen, "minimapToggle"));
        phone.press(35);
        assertEquals(1, phone.num(phone.screen, "minimapToggle"));
    }
}
