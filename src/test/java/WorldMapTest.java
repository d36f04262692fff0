/*
 * Checks the world map reached with -7. In stage 0, -7 leaves the hero on the map. With stageCount
 * 3 the selection starts at 2 and wraps at both ends. The first opening must wait for the hint and
 * have it dismissed, and with teleports locked -6 does not leave the map. The second test opens
 * all seven entries and teleports into each one, checking the hero lands in bounds on a cell
 * marked -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world map. */
public class WorldMapTest {

    @Test
    public void theMapOffersTheOpenStagesHintsOnceAndGoesBack() throws Exception {
        Phone first = Phone.newGame();
        first.press(53);
        first.stepTo("screenId", 0, 10);
        first.press(-7);
        assertEquals("not in stage 0", 0, first.num(first.screen, "screenId"));

        Phone phone = StoryTest.stageOne();
        phone.set("Settings", "stageCount", 3);
        phone.press(-7);
        // Screen 2 is the world map. With three stages open, -4 takes the selection from 2 round
        // to 0 and -3 takes it from 0 back to 2.
        assertEquals(2, phone.num(phone.screen, "screenId"));
        assertEquals(2, phone.num(phone.screen, "selectedIndex"));
        phone.press(-4);
        assertEquals(0, phone.num(phone.screen, "selectedIndex"));
        phone.press(-3);
        assertEquals(2, phone.num(phone.screen, "selectedIndex"));
        phone.press(-7);
        // Here -7 does not close the map: the hint has to be shown and dismissed with 53 first,
        // which clears mapHintPending.
        assertEquals("the hint comes first", 2, phone.num(phone.screen, "screenId"));
        phone.stepUntil(() -> (Boolean) phone.get(phone.screen, "mapHintShown"), 120);
        phone.press(53);
        assertFalse((Boolean) phone.get("GameScreen", "mapHintPending"));
        phone.stepTo("screenId", 0, 3);

        phone.press(-7);
        phone.press(-6);
        // unlocked is still false here, so -6 keeps the map up, the hint stays hidden, and -7
        // closes it.
        assertEquals("teleports are locked", 2, phone.num(phone.screen, "screenId"));
        phone.step(120);
        assertFalse((Boolean) phone.get(phone.screen, "mapHintShown"));
        phone.press(-7);
        assertEquals(0, phone.num(phone.screen, "screenId"));
    }

    @Test
    public void eachOpenKingdomsTeleportLandsInsideItsMap() throws Exception {
        Phone phone = StoryTest.stageOne();
        phone.set("Settings", "stageCount", 7);
        // All seven entries are open, teleports are unlocked and no hint is due, so each -6 goes
        // straight to a stage.
        phone.set("GameScreen", "unlocked", true);
        phone.set("GameScreen", "mapHintPending", false);
        for (int kingdom = 0; kingdom < 7; kingdom++) {
            phone.press(-7);
            // -4 walks the selection forward and wraps, so the loop stops at any index below 7.
            while (phone.num(phone.screen, "selectedIndex") != kingdom) {
                phone.press(-4);
            }
            phone.press(-6);
            phone.stepTo("screenId", 0, 10);
            // Entry k leads to stageIndex k+1.
            assertEquals(kingdom + 1, phone.num("GameScreen", "stageIndex"));
            Object view = phone.get(phone.screen, "mapView");
            int[] hero = phone.heroState();
            assertTrue(hero[1] < phone.num(view, "mapColumns") * 16 && hero[2] < phone.num(view, "mapRows") * 16);
            // The landing cell must hold -1, the hero's mark written by setTile.
            assertEquals(-1, ((byte[][]) phone.get("MapRenderer", "buildings"))[hero[2] / 16][hero[1] / 16]);
        }
    }
}
