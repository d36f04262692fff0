/*
 * Checks fights and herbs on a fixed arena: the hero's melee and mana skills, the element bonus,
 * the drops and experience that a kill gives, and the two herb keys. rolls makes every nextInt()
 * of the enemy's Random return one value, so each hit, dodge and drop is chosen by the test.
 * arena, damage and kill are shared with EnemyTest. The arrays read through Phone are the game's
 * own, so writing into them changes the running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Random;

import org.junit.Test;

/** Fights and herbs, with the rules of Unit.attack and Unit.useItem. */
public class FightTest {

    /** A Random whose every int is the same, so each roll of the game is the test's. */
    static Random rolls(final int value) {
        // Only the no-argument nextInt() is overridden, so only that call returns the fixed value.
        return new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    /** Stage 1, the hero at tile (13,13) facing down-right, snail 7 on the next diagonal tile. */
    static Object[] arena() throws Exception {
        // enemyMap is keyed by the marker as a string; "-7" is the snail this file fights.
        Phone phone = StoryTest.stageOne();
        Object enemy = ((Hashtable) phone.get("GameScreen", "enemyMap")).get("-7");
        int[] state = phone.ints(enemy, "state");
        // The old cell's marker is cleared before the move and -7 is written at the centre of tile
        // (14,14), pixel 232, so grid and position agree.
        phone.call("GameData", "setTile", state[1], state[2], (byte) 0);
        phone.call(enemy, "setPosition", 14 * 16 + 8, 14 * 16 + 8);
        phone.call(enemy, "setTarget", 14 * 16 + 8, 14 * 16 + 8);
        phone.call("GameData", "setTile", 14 * 16 + 8, 14 * 16 + 8, (byte) -7);
        int[] stats = phone.ints(enemy, "stats");
        stats[5] = 0;
        stats[6] = 0;
        // stats[13] is the element that theGemsElementAddsOrTakesFortyPercent varies; 2 is a value
        // whose case there adds nothing.
        stats[13] = 2;
        // The hero's own cell marker is cleared before the script moves it.
        phone.call("GameData", "setTile", phone.heroState()[1], phone.heroState()[2], (byte) 0);
        phone.script("A000d0d1*");
        phone.stepTo("screenId", 0, 5);
        // Roll 70 stays set after the arena is built; under kill it gives a herb drop.
        phone.set("Enemy", "random", rolls(70));
        return new Object[]{phone, enemy};
    }

    @Test
    public void keyFiveHitsTheEnemyInFrontKillsItAndTheRewardShows() throws Exception {
        Object[] arena = arena();
        Phone phone = (Phone) arena[0];
        int[] enemy = phone.ints(arena[1], "stats");
        phone.press(53);
        // Key 5 (code 53) strikes the diagonal tile: life goes from 15 to 11.
        assertEquals(15 - 4, enemy[3]);

        phone.script("C0000*");
        phone.stepTo("screenId", 0, 5);
        phone.press(53);
        assertEquals("facing away misses", 11, enemy[3]);

        phone.script("C0001*");
        phone.stepTo("screenId", 0, 5);
        // Four frames let the script's turn settle before the killing blow.
        phone.step(4);
        phone.set("Enemy", "random", rolls(10));
        // Life 3 dies to the 4-point blow. The gold added is the enemy's stats[11], and experience
        // goes up by 2.
        enemy[3] = 3;
        int gold = phone.heroStats()[11];
        phone.press(53);
        assertEquals(4, phone.ints(arena[1], "state")[5]);
        assertEquals(gold + enemy[11], phone.heroStats()[11]);
        assertEquals(2, phone.heroStats()[12]);
        assertTrue((Boolean) phone.get("Unit", "rewardPending"));
        // The reward stays pending for 12 frames, and six frames later the enemy has moved on from
        // mode 4 to mode 7.
        phone.step(12);
        assertFalse((Boolean) phone.get("Unit", "rewardPending"));
        phone.step(6);
        assertEquals(7, phone.ints(arena[1], "state")[5]);
    }

    /** Hits the arena's enemy once with the key, from full health and in a mode that can be hit. */
    static int damage(Phone phone, Object enemy, int key) throws Exception {
        phone.call(enemy, "setMode", 1);
        int[] stats = phone.ints(enemy, "stats");
        // With life and maximum at 200, no blow kills, so 200 minus the life left is one blow's
        // damage.
        stats[3] = stats[4] = 200;
        phone.press(key);
        phone.step(1);
        return 200 - stats[3];
    }

    @Test
    public void theGemsElementAddsOrTakesFortyPercent() throws Exception {
        Object[] arena = arena();
        Phone phone = (Phone) arena[0];
        int[] enemy = phone.ints(arena[1], "stats");
        phone.heroStats()[8] = 10;
        // Each case is {gem, element, damage} with a base of 10: 40% is 4, so 10 becomes 14 or 6,
        // and element 2 against gem 30 leaves 10.
        int[][] cases = {{30, 1, 14}, {30, 4, 6}, {30, 2, 10}, {34, 0, 14}, {34, 3, 6}};
        for (int[] c : cases) {
            phone.heroStats()[14] = c[0];
            enemy[13] = c[1];
            assertEquals("gem " + c[0] + " against element " + c[1], c[2], damage(phone, arena[1], 53));
        }
    }

    /** Kills the arena's enemy with one blow under a fixed roll. */
    static void kill(Phone phone, Object enemy, int roll) throws Exception {
        phone.set("Enemy", "random", rolls(roll));
        phone.call(enemy, "setMode", 1);
        // Life 1 makes one blow fatal, so the roll alone picks the drop.
        phone.ints(enemy, "stats")[3] = 1;
        phone.press(53);
        phone.step(1);
    }

    @Test
    public void aKillDropsGoldHerbGemOrArmourByItsRoll() throws Exception {
        Object[] arena = arena();
        Phone phone = (Phone) arena[0];
        int[] enemy = phone.ints(arena[1], "stats");
        short[][] herbs = (short[][]) phone.get("GameData", "herbStats");
        short[][] armour = (short[][]) phone.get("GameData", "itemStats");
        short[][] weapons = (short[][]) phone.get("GameData", "weaponCounts");

        // Roll 70 drops herb 6 (type 1, value 6), and that herb's count becomes 1.
        kill(phone, arena[1], 70);
        assertEquals(1, phone.num("Unit", "rewardType"));
        assertEquals(6, phone.num("Unit", "rewardValue"));
        assertEquals(1, herbs[6][4]);

        // Roll 85 drops value 31 as type 2, and weapon row 0 gets one.
        kill(phone, arena[1], 85);
        assertEquals(2, phone.num("Unit", "rewardType"));
        assertEquals(31, phone.num("Unit", "rewardValue"));
        assertEquals(1, weapons[0][1]);

        // With stats[12] at 1, the same roll drops value 16, and row 5 of itemStats reaches 2 in
        // column 5.
        enemy[12] = 1;
        kill(phone, arena[1], 85);
        assertEquals(16, phone.num("Unit", "rewardValue"));
        assertEquals(2, armour[5][5]);

        // Earlier drops left the flag set, so clearing it lets the next check see only what roll
        // 95 does.
        phone.set("Unit", "rewardPending", false);
        int gold = phone.heroStats()[11];
        kill(phone, arena[1], 95);
        assertFalse((Boolean) phone.get("Unit", "rewardPending"));
        assertEquals(gold, phone.heroStats()[11]);
        // Roll 95 drops nothing, but each of the four kills still added 2 experience.
        assertEquals(4 * 2, phone.heroStats()[12]);
    }

    @Test
    public void experienceUnlocksBothSkillsAndRaisesTheLevel() throws Exception {
        Object[] arena = arena();
        Phone phone = (Phone) arena[0];
        int[] hero = phone.heroStats();
        // Level 3 with 23 experience: the first kill brings 25 with no unlock, and the second
        // brings 27 and unlocks tier 1, so the threshold lies from 26 to 27.
        hero[1] = 3;
        hero[12] = 23;
        kill(phone, arena[1], 95);
        assertFalse((Boolean) phone.get("Unit", "tier1Given"));
        kill(phone, arena[1], 95);
        assertTrue((Boolean) phone.get("Unit", "tier1Given"));
        assertEquals(3, phone.num("Unit", "rewardType"));
        // 47 unlocks tier 2 with no level change, while 55 raises the level to 4.
        hero[12] = 45;
        kill(phone, arena[1], 95);
        assertTrue((Boolean) phone.get("Unit", "tier2Given"));
        assertEquals(4, phone.num("Unit", "rewardType"));
        assertEquals(3, hero[1]);

        hero[12] = 53;
        kill(phone, arena[1], 95);
        assertEquals(4, hero[1]);
        assertEquals(5, phone.num("Unit", "rewardType"));
        // One frame applies the raise; levelStats row 3 belongs to level 4, and life is refilled
        // to the new hero[6].
        phone.step(1);
        short[][] stages = (short[][]) phone.get("GameData", "levelStats");
        assertEquals(stages[3][0] + 3, hero[6]);
        assertEquals(hero[6], hero[4]);
        assertEquals(stages[3][2] + 1, hero[8]);
        assertEquals(stages[3][4] + 1, hero[10]);
    }

    @Test
    public void keysSevenAndNineNeedTheirUnlockAndTheMana() throws Exception {
        Object[] arena = arena();
        Phone phone = (Phone) arena[0];
        int[] hero = phone.heroStats();
        // Before the unlocks, keys 7 and 9 (codes 55 and 57) do nothing.
        assertEquals(0, damage(phone, arena[1], 55));
        assertEquals(0, damage(phone, arena[1], 57));
        phone.set("Unit", "tier1Given", true);
        phone.set("Unit", "tier2Given", true);
        // Skill 1 adds skillTable[0][1][6], which is 10, to the base 4 and costs 16 mana: 60 falls
        // to 44, then 28 after skill 2's 20 + 4.
        assertEquals(10 + 4, damage(phone, arena[1], 55));
        assertEquals(60 - 16, hero[5]);
        assertEquals(20 + 4, damage(phone, arena[1], 57));
        assertEquals(60 - 32, hero[5]);
        // With 15 mana, one short of the 16, the skill deals nothing and takes no mana.
        hero[5] = 15;
        assertEquals(0, damage(phone, arena[1], 55));
        assertEquals(15, hero[5]);
    }

    @Test
    public void herbKeysOneAndThreeHealUpToTheMaximumAndTheHudShowsThem() throws Exception {
        Object[] arena = arena();
        Phone phone = (Phone) arena[0];
        int[] hero = phone.heroStats();
        short[][] herbs = (short[][]) phone.get("GameData", "herbStats");
        hero[4] = 10;
        hero[5] = 45;
        // Keys 1 and 3 use the herbs that hotkeys[3] and hotkeys[4] name, 0 and 2: herb 0 adds 5
        // life up to 18, and herb 2 adds 10 mana up to 60.
        int[] keys = {49, 49, 51, 51};
        int[][] after = {{15, 45}, {18, 45}, {18, 55}, {18, 60}};
        for (int i = 0; i < keys.length; i++) {
            phone.press(keys[i]);
            phone.step(1);
            assertEquals(after[i][0], hero[4]);
            assertEquals(after[i][1], hero[5]);
        }
        // The second key-1 press gained only 3 life but still used a herb: 20 fell to 18.
        assertEquals(18, herbs[0][4]);
        assertEquals(18, herbs[2][4]);

        // With none left, the key changes neither life nor the count.
        herbs[0][4] = 0;
        hero[4] = 10;
        phone.press(49);
        assertEquals(10, hero[4]);
        assertEquals(0, herbs[0][4]);

        // After one paint, the colours at two points of the bar show the herb's icon and count.
        phone.step(1);
        assertEquals("herb icon", 0xDC5050, phone.pixel(50, 187));
        assertEquals("herb count", 0x3C3C3C, phone.pixel(48, 195));
    }
}
