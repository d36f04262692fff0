/*
 * Checks that game state survives from one emulator run to the next. Each saving test starts a
 * phone with the "--rms" "file" arguments, changes values, and saves through a screen. It then
 * builds a new phone with the same arguments and presses -4 and 53 from the menu to continue.
 * Finally it asserts the values came back. The first test uses no such arguments and expects that
 * pair of keys to leave the menu in state 3 at index 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

/** Continue, and a save that outlives the emulator. */
public class SaveTest {

    @Test
    public void continueWithoutASaveStaysOnTheMenu() throws Exception {
        Phone phone = Phone.menu();
        // In the later tests this same pair of keys continues a saved game; here the phone must
        // still be on the menu afterwards.
        phone.press(-4);
        phone.press(53);
        assertEquals(3, phone.num(phone.screen, "state"));
        assertEquals(0, phone.num(phone.screen, "menuIndex"));
    }

    @Test
    public void theStageCardSavesWhatContinueLoadsAfterARestart() throws Exception {
        // The record-store arguments are what let the later Phone.menu with the same arguments
        // read back what this phone writes.
        Phone phone = StoryTest.stageOne("--rms", "file");
        // heroStats hands back the live array, so these writes change the game itself. Index 11 is
        // the gold that other tests add to and take from.
        int[] stats = phone.heroStats();
        stats[1] = 2;
        stats[11] = 1234;
        stats[12] = 33;
        ((byte[]) phone.get("GameScreen", "flagBytes"))[30] = 3;
        ((short[][]) phone.get("GameData", "herbStats"))[5][4] = 7;
        ((short[][]) phone.get("GameData", "itemStats"))[3][5] = 2;
        ((short[][]) phone.get("GameData", "weaponCounts"))[2][3] = 1;
        // Settings, GameScreen and Unit fields are each checked after the reload, so each of them
        // has to pass through the save.
        phone.set("Settings", "stageCount", 4);
        phone.set("GameScreen", "unlocked", true);
        phone.set("GameScreen", "mapHintPending", false);
        phone.set("Unit", "tier1Given", true);
        // Tile (12, 5) has its centre at 12*16+8 = 200 and 5*16+8 = 88. In StoryTest the 0 key
        // held here opens screen 14 and creates one record store.
        StoryTest.putHero(phone, 12 * 16 + 8, 5 * 16 + 8);
        phone.hold(48, 2);
        phone.stepTo("screenId", 14, 3);
        // The expected values are cloned only after the save. The reloaded phone then fills a
        // separate array to compare against.
        stats = stats.clone();

        // A fresh emulator: only the record store carries anything over from the first phone.
        phone = Phone.menu("--rms", "file");
        phone.press(-4);
        phone.press(53);
        // State 4 is the in-game state that WorldTest reaches once loading ends.
        phone.stepTo("state", 4, 5);
        assertEquals(1, phone.num("GameScreen", "stageIndex"));
        assertArrayEquals(stats, phone.heroStats());
        // heroState index 1 is x and index 2 is y, both in pixels.
        assertEquals(12 * 16 + 8, phone.heroState()[1]);
        assertEquals(5 * 16 + 8, phone.heroState()[2]);
        assertEquals(3, ((byte[]) phone.get("GameScreen", "flagBytes"))[30]);
        assertEquals(7, ((short[][]) phone.get("GameData", "herbStats"))[5][4]);
        assertEquals(2, ((short[][]) phone.get("GameData", "itemStats"))[3][5]);
        assertEquals(1, ((short[][]) phone.get("GameData", "weaponCounts"))[2][3]);
        assertEquals(4, phone.num("Settings", "stageCount"));
        assertTrue((Boolean) phone.get("GameScreen", "unlocked"));
        assertEquals(false, phone.get("GameScreen", "mapHintPending"));
        assertTrue((Boolean) phone.get("Unit", "tier1Given"));
    }

    @Test
    public void aGameSavedInStageZeroContinuesThroughTheOpening() throws Exception {
        // The opening dialogue is dismissed with 53 and the test waits for the map screen, 0,
        // before the keys through inventory tab 5.
        Phone phone = Phone.newGame("--rms", "file");
        phone.press(53);
        phone.stepTo("screenId", 0, 10);
        phone.press(-6);
        InventoryTest.openTab(phone, 5);
        phone.press(-2);
        phone.press(-6);
        phone.press(-7);

        phone = Phone.menu("--rms", "file");
        phone.press(-4);
        phone.press(53);
        phone.stepTo("state", 4, 5);
        // The reloaded hero is put on tile (8, 12), the spot where StoryTest's opening line starts
        // its scripted walk.
        StoryTest.putHero(phone, 8 * 16 + 8, 12 * 16 + 8);
        Set<Integer> seen = StoryTest.playThrough(phone, 600);
        // Screen 4 being seen, and stageIndex then being 1, show that the opening ran to its end
        // from a continued game.
        assertTrue("the Pangu scene: " + seen, seen.contains(4));
        assertEquals(1, phone.num("GameScreen", "stageIndex"));
    }
}
