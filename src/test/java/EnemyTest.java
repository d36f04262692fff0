/*
 * Drives one enemy with fixed rolls from FightTest.rolls, moving it to chosen tiles beside the
 * hero and reading its state and stats arrays directly. place keeps the map grid and the enemy's
 * position in step by clearing its old marker before writing the new one. distance compares only
 * x, so each placement is on the hero's diagonal. The second test calls dealDamage directly and
 * follows the hero's death back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Enemies act on their own, and the hero's death ends the game. */
public class EnemyTest {

    /**
     * state[1] and state[2] are the enemy's pixel position and state[0] its marker byte; column *
     * 16 + 8 is a cell centre, so column 17 gives 280.
     */
    static void place(Phone phone, Object enemy, int column, int row) throws Exception {
        int[] state = phone.ints(enemy, "state");
        phone.call("GameData", "setTile", state[1], state[2], (byte) 0);
        phone.call(enemy, "setPosition", column * 16 + 8, row * 16 + 8);
        phone.call(enemy, "setTarget", column * 16 + 8, row * 16 + 8);
        phone.call("GameData", "setTile", column * 16 + 8, row * 16 + 8, (byte) state[0]);
        phone.call(enemy, "setMode", 1);
    }

    /**
     * The arena puts the hero at column 13 (x 216), so column 17 gives 280 - 216 = 64.
     */
    static int distance(Phone phone, Object enemy) throws Exception {
        return phone.ints(enemy, "state")[1] - phone.heroState()[1];
    }

    @Test
    public void enemiesWatchChaseStrikeAndFleeWhenWeak() throws Exception {
        Object[] arena = FightTest.arena();
        Phone phone = (Phone) arena[0];
        Object enemy = arena[1];
        int[] stats = phone.ints(enemy, "stats");
        stats[5] = stats[6] = 50;
        phone.set("Enemy", "random", FightTest.rolls(50));

        place(phone, enemy, 17, 17);
        phone.step(3);
        // Three frames on, the gap is still the 64 it was placed at.
        assertEquals("out of sight it waits", 64, distance(phone, enemy));

        // Column 16 starts the gap at 48; mode 5 with a smaller gap shows the enemy moving in.
        place(phone, enemy, 16, 16);
        phone.step(5);
        assertEquals(5, phone.ints(enemy, "state")[5]);
        assertTrue("it closes in", distance(phone, enemy) < 48);

        phone.set("Enemy", "random", FightTest.rolls(5));
        phone.stepUntil(() -> phone.heroStats()[4] < 18, 40);
        // Each strike takes an even amount: 4 - 2 = 2, so 18 falls to 16, then 14.
        assertEquals("4 damage less 2 defence", 0, (18 - phone.heroStats()[4]) % 2);

        phone.set("Enemy", "random", FightTest.rolls(50));
        place(phone, enemy, 15, 15);
        // stats[3] is the current life and stats[4] the maximum, as FightTest.damage uses them, so
        // 9 of 100 is weak.
        stats[4] = 100;
        stats[3] = 9;
        phone.step(5);
        assertEquals(6, phone.ints(enemy, "state")[5]);
        // Placed at column 15 the gap starts at 32, so a larger one shows it moving away.
        assertTrue("weak, it runs", distance(phone, enemy) > 32);

        phone.set("Enemy", "random", FightTest.rolls(105));
        phone.call(enemy, "setMode", 8);
        phone.call(enemy, "roam");
        assertEquals("after a strike, one roll in ten strikes again", 6, phone.ints(enemy, "state")[5]);
    }

    @Test
    public void aStrikeIsDodgedOrSoftenedByDefenceAndDeathEndsTheGame() throws Exception {
        Object[] arena = FightTest.arena();
        Phone phone = (Phone) arena[0];
        int[] hero = phone.heroStats();
        // Roll 4 misses and roll 5 hits for 2, from 18 to 16.
        phone.set("Enemy", "random", FightTest.rolls(4));
        phone.call(arena[1], "dealDamage", 0);
        assertEquals("dodged", 18, hero[4]);
        phone.set("Enemy", "random", FightTest.rolls(5));
        phone.call(arena[1], "dealDamage", 0);
        assertEquals(16, hero[4]);
        assertEquals(2, phone.heroState()[5]);
        // Defence 10 exceeds the blow, so life stays at 16.
        hero[9] = 10;
        phone.call(arena[1], "dealDamage", 0);
        assertEquals("defence above the blow", 16, hero[4]);

        hero[9] = 0;
        // From life 1 the blow kills: hero mode 3, then the canvas reaches state 3 and the menu
        // opens on entry 0.
        hero[4] = 1;
        phone.call(arena[1], "dealDamage", 0);
        assertEquals(3, phone.heroState()[5]);
        phone.stepTo("state", 3, 20);
        assertEquals(0, phone.num(phone.screen, "menuIndex"));
    }
}
