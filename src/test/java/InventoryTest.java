/*
 * Opens the stage-1 inventory with the left soft key (-6) and drives its tabs and the shops by key
 * codes, checking each step through the inventory object's fields and the game's shared arrays.
 * inventory and shop return a Phone already on the right screen. box reads the inventory object
 * from the canvas on every call. openTab starts from tab 0 on the tab bar, so each test calls it
 * only once, right after inventory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The inventory's six tabs and the shop. */
public class InventoryTest {

    /** The map of stage 1 with the inventory open on the tab bar. */
    static Phone inventory() throws Exception {
        Phone phone = StoryTest.stageOne();
        phone.press(-6);
        // screenId 5 is the inventory; 0 is the map.
        assertEquals(5, phone.num(phone.screen, "screenId"));
        return phone;
    }

    static Object box(Phone phone) throws Exception {
        return phone.get(phone.screen, "inventoryScreen");
    }

    /** From the tab bar, opens tab number tab. */
    static void openTab(Phone phone, int tab) throws Exception {
        // Each -4 moves one tab to the right, then -6 enters; the count is only right when
        // starting from tab 0.
        for (int i = 0; i < tab; i++) {
            phone.press(-4);
        }
        phone.press(-6);
        assertEquals(tab, phone.num(box(phone), "subMenu"));
    }

    @Test
    public void sixTabsWrapAndTheRightSoftKeyStepsBackToTheMap() throws Exception {
        Phone phone = inventory();
        // Going left from tab 0 wraps to 5, and six steps right come back to 5, so there are
        // exactly six tabs.
        phone.press(-3);
        assertEquals(5, phone.num(box(phone), "topChoice"));
        for (int i = 0; i < 6; i++) {
            phone.press(-4);
        }
        assertEquals(5, phone.num(box(phone), "topChoice"));
        // One more step wraps to tab 0. Its status text ends with the hero's 450 gold, the sum the
        // shop tests spend from.
        phone.press(-4);
        phone.press(-6);
        assertEquals(-1, phone.num(box(phone), "state"));
        String[] status = (String[]) phone.get(box(phone), "nameInfo");
        assertTrue(status[3].endsWith("450"));
        // The first right soft key returns to the tab bar (state 10) and the second leaves for the
        // map.
        phone.press(-7);
        assertEquals(10, phone.num(box(phone), "state"));
        phone.press(-7);
        assertEquals(0, phone.num(phone.screen, "screenId"));
    }

    @Test
    public void skillsTabRebindsKeysFiveSevenAndNine() throws Exception {
        Phone phone = inventory();
        openTab(phone, 1);
        // Two downs reach skill 2, the star key (42) marks it, and one step right then -6 places
        // it in hotkeys slot 1, key 7.
        phone.press(-2);
        phone.press(-2);
        phone.press(42);
        phone.press(-4);
        phone.press(-6);
        assertEquals(2, ((byte[]) phone.get("Settings", "hotkeys"))[1]);
    }

    @Test
    public void equipmentTabEquipsOnlyAtTheItemsLevel() throws Exception {
        Phone phone = inventory();
        ((short[][]) phone.get("GameData", "itemStats"))[7][5] = 1;
        phone.call(box(phone), "refreshAll");
        openTab(phone, 2);
        String[][] rows = (String[][]) phone.get(box(phone), "equipDetails");
        int row = 0;
        // The row whose text starts with 18 is found by pressing down once per row.
        while (!rows[row][0].startsWith("18")) {
            phone.press(-2);
            row++;
        }
        phone.press(-6);
        // Below the item's level, selecting shows levelTooLow, and the next -6 only closes it, so
        // the equipped item stays 16.
        assertTrue((Boolean) phone.get(box(phone), "levelTooLow"));
        phone.press(-6);
        assertEquals(16, phone.heroStats()[15]);

        // This backs out and selects again after the level is set to 5, which asks for
        // confirmation.
        phone.press(-7);
        phone.press(-6);
        phone.heroStats()[1] = 5;
        phone.press(-6);
        assertTrue((Boolean) phone.get(box(phone), "confirmUse"));
        phone.press(-6);
        assertEquals(18, phone.heroStats()[15]);
        // The item becomes 18 and hero[6] reaches 99.
        assertEquals(90 + 3 * 3, phone.heroStats()[6]);
    }

    @Test
    public void herbsTabUsesAHerbAndRebindsKeysOneAndThree() throws Exception {
        Phone phone = inventory();
        phone.heroStats()[4] = 4;
        openTab(phone, 3);
        // The first -6 picks herb 0 and the second uses it: life goes from 4 to 9, and the count
        // from 20 to 19.
        phone.press(-6);
        phone.press(-6);
        assertEquals(9, phone.heroStats()[4]);
        assertEquals(19, ((short[][]) phone.get("GameData", "herbStats"))[0][4]);

        // Down, star and left then -6 bind herb 2 into hotkeys slot 4, key 3.
        phone.press(-2);
        phone.press(42);
        phone.press(-3);
        phone.press(-6);
        assertEquals(2, ((byte[]) phone.get("Settings", "hotkeys"))[4]);
    }

    @Test
    public void kingdomsTabShowsTheOpenKingdoms() throws Exception {
        Phone phone = inventory();
        phone.set("Settings", "stageCount", 2);
        openTab(phone, 4);
        // Frame 0 of the rectangles gives the corner of the list; the samples are two pixels
        // inside it.
        int[][] frame = (int[][]) phone.call(box(phone), "getFrameRects", 1, 4, 0);
        int x = frame[0][1] + 2;
        int y = frame[0][2] + 2;
        // Kingdom slots are 17 pixels apart: with stageCount at 2, the first two show the colour
        // and the third does not.
        assertEquals(0xC83232, phone.pixel(x, y));
        assertEquals(0xC83232, phone.pixel(x, y + 17));
        assertFalse(phone.pixel(x, y + 34) == 0xC83232);
    }

    @Test
    public void settingsTabTurnsMusicSavesAndLeavesForTheMenu() throws Exception {
        Phone phone = inventory();
        openTab(phone, 5);
        // -6 opens the sound page with "on" highlighted, which turnMusicOffAndOn needs.
        phone.press(-6);
        MenuTest.turnMusicOffAndOn(phone);
        // These presses leave music off, and -7 returns to the settings list.
        phone.press(-2);
        phone.press(-6);
        phone.press(-6);
        assertFalse((Boolean) phone.get("GameScreen", "soundEnabled"));
        phone.press(-7);

        // The next entry saves the game: one record store exists afterwards.
        phone.press(-2);
        phone.press(-6);
        phone.press(-7);
        assertEquals(1, ((Object[]) phone.call("javax.microedition.rms.RecordStore", "listRecordStores")).length);

        // The entry after that leaves to the canvas's state 3, the state EnemyTest's death reaches
        // before the menu.
        phone.press(-2);
        phone.press(-6);
        assertEquals(3, phone.num(phone.screen, "state"));
    }

    /** Stage 1 with a shop of the kind given open on its trade bar. */
    static Phone shop(String kind) throws Exception {
        Phone phone = StoryTest.stageOne();
        // The script opens a shop of that kind, and screenId 8 is the shop.
        phone.script("J" + kind + "*");
        assertEquals(8, phone.num(phone.screen, "screenId"));
        return phone;
    }

    @Test
    public void theHerbShopBuysSellsAndRefusesWithoutMoney() throws Exception {
        Phone phone = shop("00");
        short[][] herbs = (short[][]) phone.get("GameData", "herbStats");
        int[] hero = phone.heroStats();
        // -6 enters buying, down picks herb 1, and -6 buys it for 8: 450 becomes 442.
        phone.press(-6);
        phone.press(-2);
        phone.press(-6);
        assertEquals(1, herbs[1][4]);
        assertEquals(450 - 8, hero[11]);
        // With 5 gold the purchase is refused: moneyShort is set and the count stays 1, then -6
        // clears the notice.
        hero[11] = 5;
        phone.press(-6);
        assertTrue((Boolean) phone.get(box(phone), "moneyShort"));
        assertEquals(1, herbs[1][4]);
        phone.press(-6);
        assertFalse((Boolean) phone.get(box(phone), "moneyShort"));

        // Back, right to selling, and two presses sell herb 0 for 5: its count falls from 20 to
        // 19, and 5 gold becomes 10.
        phone.press(-7);
        phone.press(-4);
        phone.press(-6);
        phone.press(-6);
        assertEquals(19, herbs[0][4]);
        assertEquals(5 + 5, hero[11]);

        // The third entry on the trade bar returns to the map.
        phone.press(-7);
        phone.press(-4);
        phone.press(-6);
        assertEquals(0, phone.num(phone.screen, "screenId"));
    }

    @Test
    public void theArmouryBuysAndSellsWeaponsAndArmour() throws Exception {
        Phone phone = shop("02");
        short[][] weapons = (short[][]) phone.get("GameData", "weaponCounts");
        short[][] armour = (short[][]) phone.get("GameData", "itemStats");
        int[] hero = phone.heroStats();
        phone.press(-6);
        // Six downs reach weapon row 1, bought for 200.
        for (int i = 0; i < 6; i++) {
            phone.press(-2);
        }
        phone.press(-6);
        assertEquals(1, weapons[1][1]);
        assertEquals(450 - 200, hero[11]);
        // This loop adds 56 downs, 62 in all, to reach armour row 7, which costs 240 and leaves 10
        // gold.
        for (int i = 6; i < 55 + 7; i++) {
            phone.press(-2);
        }
        phone.press(-6);
        assertEquals(1, armour[7][5]);
        assertEquals(250 - 240, hero[11]);
        // Buying again with 10 gold is refused, and the next -6 closes the notice.
        phone.press(-6);
        assertTrue((Boolean) phone.get(box(phone), "moneyShort"));
        phone.press(-6);

        // Selling the weapon back returns 200, so 10 becomes 210.
        phone.press(-7);
        phone.press(-4);
        phone.press(-6);
        phone.press(-6);
        assertEquals(0, weapons[1][1]);
        assertEquals(10 + 200, hero[11]);
    }
}
