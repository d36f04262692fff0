/*
 * Helpers and tests for the scripted story. playThrough answers each screen with the key a player
 * would use, until the map or an ending is back. putHero moves the hero and keeps the occupancy
 * grid in step. stageOne gives a new game that has jumped to stage 1 with its first dialogue
 * dismissed. The tests use these to run the opening, talk to a character, save, pick a choice, and
 * reach an ending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.junit.Test;

/** The scripted story. */
public class StoryTest {

    /**
     * Waits for a script line to start, then answers each screen the way a player gets through
     * it, until the map or an ending is back; returns the screens it saw.
     */
    static Set<Integer> playThrough(Phone phone, int frames) throws Exception {
        // Gives the line up to 3 frames to take the game off screen 0, the map.
        phone.stepUntil(() -> phone.num(phone.screen, "screenId") != 0, 3);
        Set<Integer> seen = new HashSet<Integer>();
        // The loop runs only while the game stays in state 4. It stops as soon as screen 0 or
        // ending screen 15 appears, and that screen is included in the set it returns.
        for (int i = 0; i < frames && phone.num(phone.screen, "state") == 4; i++) {
            int screen = phone.num(phone.screen, "screenId");
            seen.add(screen);
            if (screen == 0 || screen == 15) {
                break;
            } else if (screen == 7 || screen == 12 || screen == 14) {
                phone.press(53);
            } else if (screen == 4 || screen == 11) {
                // Screens 4 and 11 get 5 frames before 53 is pressed. Screen 10 is a choice,
                // confirmed with -6.
                phone.step(5);
                phone.press(53);
            } else if (screen == 10) {
                phone.press(-6);
            } else if (screen == 2 || screen == 8) {
                phone.press(-7);
            } else {
                phone.step(1);
            }
        }
        return seen;
    }

    static void putHero(Phone phone, int x, int y) throws Exception {
        int[] state = phone.heroState();
        // The old cell is cleared first; otherwise it would still hold the hero's -1, and
        // WorldTest shows that a marked cell blocks movement.
        phone.call("GameData", "setTile", state[1], state[2], (byte) 0);
        phone.call(phone.hero(), "setPosition", x, y);
        // The target is set to the new spot so the hero has no walk left to make.
        phone.call(phone.hero(), "setTarget", x, y);
        phone.call("GameData", "setTile", x, y, (byte) -1);
    }

    @Test
    public void theOpeningWalksTalksShowsPanguGivesTheGemAndLandsInStageOne() throws Exception {
        Phone phone = Phone.newGame();
        phone.press(53);
        phone.stepTo("screenId", 0, 10);
        // Tile (8, 12) is at x 136 and y 200. Stepping there starts the opening line on screen 6,
        // and two frames later heroState[5] is 8.
        putHero(phone, 8 * 16 + 8, 12 * 16 + 8);
        phone.stepTo("screenId", 6, 3);
        phone.step(2);
        assertEquals("the scripted walk", 8, phone.heroState()[5]);
        Set<Integer> seen = playThrough(phone, 600);
        assertTrue("dialogue, camera pan, Pangu, gain, world map: " + seen,
                seen.containsAll(java.util.Arrays.asList(7, 13, 4, 12, 2)));
        // Gem 3 reaches level 1, and the hero lands in stage 1 on tile (6, 3).
        assertEquals(1, ((byte[]) phone.get("GameData", "gemLevels"))[3]);
        assertEquals(1, phone.num("GameScreen", "stageIndex"));
        assertEquals(6 * 16 + 8, phone.heroState()[1]);
        assertEquals(3 * 16 + 8, phone.heroState()[2]);
    }

    /** Stage 1 with its opening line done. */
    static Phone stageOne(String... emulatorArguments) throws Exception {
        Phone phone = Phone.newGame(emulatorArguments);
        // Stage 1's first line shows dialogue screen 7; 53 closes it and the map returns.
        phone.script("R0105053*");
        phone.stepTo("screenId", 7, 10);
        phone.press(53);
        phone.stepTo("screenId", 0, 10);
        return phone;
    }

    @Test
    public void keyZeroNearACharacterOrInAPlaceStartsItsLine() throws Exception {
        Phone phone = stageOne();
        Object keeper = ((Hashtable) phone.get("GameScreen", "patrollerMap")).get("-6");
        int[] at = phone.ints(keeper, "state");
        // The hero stands one tile right of and below character 6. The line needs key 48 held, so
        // stepping alone leaves the map up.
        putHero(phone, at[1] + 16, at[2] + 16);
        phone.step(3);
        assertEquals("no key, no talk", 0, phone.num(phone.screen, "screenId"));
        phone.hold(48, 2);
        phone.stepTo("screenId", 7, 3);
        assertEquals(1, phone.num(phone.screen, "dialogIndex"));
        String[] pages = (String[]) phone.get(phone.screen, "dialogLines");
        assertTrue(pages[0].startsWith("Stage 1, text 1"));
        phone.press(53);
        phone.stepTo("screenId", 0, 5);

        // Holding 0 on tile (12, 5) opens screen 14, and one record store exists afterwards. -6
        // then goes back to the map.
        putHero(phone, 12 * 16 + 8, 5 * 16 + 8);
        phone.hold(48, 2);
        phone.stepTo("screenId", 14, 3);
        assertEquals(1, ((Object[]) phone.call("javax.microedition.rms.RecordStore", "listRecordStores")).length);
        phone.press(-6);
        phone.stepTo("screenId", 0, 5);
    }

    @Test
    public void aChoiceAddsItsSideToTheLineAndLeadsTheStory() throws Exception {
        for (int choice = 0; choice < 2; choice++) {
            Phone phone = stageOne();
            byte[] flags = (byte[]) phone.get("GameScreen", "flagBytes");
            // Flag 17 set to 1 lets character 12's line run.
            flags[17] = 1;
            Object man = ((Hashtable) phone.get("GameScreen", "patrollerMap")).get("-12");
            int[] at = phone.ints(man, "state");
            putHero(phone, at[1] + 16, at[2] + 16);
            phone.hold(48, 2);
            phone.stepTo("screenId", 7, 3);
            phone.press(53);
            phone.stepTo("screenId", 10, 5);
            if (choice == 1) {
                // -2 moves to the second choice before -6 confirms it. flags[20] then ends up as 1
                // for the first choice and 2 for the second.
                phone.press(-2);
            }
            phone.press(-6);
            phone.stepTo("screenId", 0, 10);
            assertEquals(1 + choice, flags[20]);
            int gold = phone.heroStats()[11];
            phone.step(2);
            Set<Integer> seen = playThrough(phone, 20);
            if (choice == 0) {
                // The first choice costs 400 gold and shows screen 12. The second keeps the gold
                // and sets flag 22.
                assertEquals("A pays 400", gold - 400, phone.heroStats()[11]);
                assertTrue(seen.contains(12));
            } else {
                assertEquals(gold, phone.heroStats()[11]);
                assertEquals(1, flags[22]);
            }
        }
    }

    @Test
    public void anEndingShowsUntilASoftKeyReturnsToTheMenu() throws Exception {
        Phone phone = Phone.newGame();
        byte[] flags = (byte[]) phone.get("GameScreen", "flagBytes");
        // These four flags are set before the opening starts, and that makes the opening lead to
        // ending screen 15 with storyIndex 0.
        flags[1] = 1;
        flags[39] = 1;
        flags[50] = 1;
        flags[81] = 1;
        phone.press(53);
        phone.stepTo("screenId", 0, 10);
        playThrough(phone, 200);
        assertEquals(15, phone.num(phone.screen, "screenId"));
        assertEquals(0, phone.num(phone.screen, "storyIndex"));
        // 53 leaves the ending in place; only -7 returns to the menu, state 3, and
        // GameScreen.player is still set afterwards.
        phone.press(53);
        assertEquals(15, phone.num(phone.screen, "screenId"));
        phone.press(-7);
        assertEquals(3, phone.num(phone.screen, "state"));
        assertNotNull(phone.get("GameScreen", "player"));
    }
}
