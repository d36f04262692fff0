/*
 * Drives the script engine by reflection on a Phone. atStage jumps a new game to a stage with an R
 * command. fire reads a line's condition prefix up to '@' and sets the game state that each term
 * tests. It then runs one frame and counts the line as fired when flagIndex equals scriptBase plus
 * the line and the screen is 6. playThrough then finishes the line so the next one starts from the
 * map. The other tests check condition terms one at a time, parseNumber, and the effect of each
 * command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** The script engine: every stage and line, the condition terms and the commands. */
public class ScriptTest {

    /**
     * The end index is exclusive: hex("E051", 1, 3) reads "05", giving 5.
     */
    static int hex(String text, int from, int to) {
        return Integer.parseInt(text.substring(from, to), 16);
    }

    /**
     * The key is the negated id as text, tried first in patrollerMap and then in enemyMap. The
     * result is null when neither map holds it.
     */
    static Object character(Phone phone, int id) throws Exception {
        Object patroller = ((Hashtable) phone.get("GameScreen", "patrollerMap")).get(String.valueOf(-id));
        return patroller != null ? patroller : ((Hashtable) phone.get("GameScreen", "enemyMap")).get(String.valueOf(-id));
    }

    /** A new game jumped to a stage with the world-map teleport's command, the hero unharmed by blows. */
    static Phone atStage(int stage) throws Exception {
        Phone phone = Phone.newGame();
        // The stage goes in as a single hex digit. Stage 1 gives "R0105053*", the same command
        // stageOne sends.
        phone.script("R0" + Integer.toHexString(stage) + "05053*");
        phone.stepTo("screenId", 0, 10);
        phone.heroStats()[9] = 10000;
        if (stage == 0) {
            fire(phone, 12);
        }
        return phone;
    }

    /** Makes line i's conditions hold the way play would, then lets the game fire it. */
    static boolean fire(Phone phone, int i) throws Exception {
        String line = ((String[]) phone.get(phone.screen, "scriptLines"))[i];
        byte[] flags = (byte[]) phone.get("GameScreen", "flagBytes");
        boolean key = false;
        // Each case moves k past its whole term. 'E' and 'H' take 4 characters (letter, two-digit
        // index, one-digit value), 'C' takes 9, and 'V' takes 5. Joiners such as '&' and '|' fall
        // to the default and move by one.
        for (int k = 0; line.charAt(k) != '@'; ) {
            switch (line.charAt(k)) {
                case 'E':
                    // E<ii><v> sets flagBytes[ii] to v: "E051" sets flags[5] to 1.
                    flags[hex(line, k + 1, k + 3)] = (byte) hex(line, k + 3, k + 4);
                    k += 4;
                    break;
                case 'H':
                    ((byte[]) phone.get("GameData", "gemLevels"))[hex(line, k + 1, k + 3)] = (byte) hex(line, k + 3, k + 4);
                    k += 4;
                    break;
                // The T, K and N forms have two digits; K only records that key 48 must be held
                // during the frame.
                case 'T':
                    phone.set(phone.screen, "triggerCount", hex(line, k + 1, k + 3));
                    k += 3;
                    break;
                case 'K':
                    key = true;
                    k += 3;
                    break;
                case 'C':
                    // The hero goes to the midpoint of the two corners. (a+b)*8+8 is the mean tile
                    // times 16 plus 8. For C04050203 that is x (4+2)*8+8 = 56 and y (5+3)*8+8 =
                    // 72, which is tile (3, 4). The y value is kept at 44 or more.
                    StoryTest.putHero(phone, (hex(line, k + 1, k + 3) + hex(line, k + 5, k + 7)) * 8 + 8,
                            Math.max(44, (hex(line, k + 3, k + 5) + hex(line, k + 7, k + 9)) * 8 + 8));
                    k += 9;
                    break;
                case 'N':
                    int[] at = phone.ints(character(phone, hex(line, k + 1, k + 3)), "state");
                    // One tile to the right of and below the character, the same offset StoryTest
                    // uses to stand beside a character.
                    StoryTest.putHero(phone, at[1] + 16, at[2] + 16);
                    k += 3;
                    break;
                case 'V':
                    phone.ints(character(phone, hex(line, k + 1, k + 3)), "stats")[3] = 0;
                    k += 5;
                    break;
                default:
                    k++;
            }
        }
        // The frame runs with key 48 held if the line has a K term, and with key 0 otherwise.
        phone.set(phone.screen, "scriptPos", i);
        phone.hold(key ? 48 : 0, 1);
        // The result is read before playThrough, while the engine is still at the line it jumped
        // to.
        boolean fired = phone.num(phone.screen, "flagIndex") == phone.num(phone.screen, "scriptBase") + i
                && phone.num(phone.screen, "screenId") == 6;
        StoryTest.playThrough(phone, 1500);
        return fired;
    }

    @Test
    public void everyStageIsReachedAndEveryScriptLineFires() throws Exception {
        // This phone is used only to read the script table.
        String[][] table = (String[][]) Phone.start().get("GameScreen", "scriptTable");
        for (int stage = 0; stage < table.length; stage++) {
            Phone phone = atStage(stage);
            assertEquals(stage, phone.num("GameScreen", "stageIndex"));
            for (int i = 0; i < table[stage].length; i++) {
                if (table[stage][i].length() == 0 || stage == 0 && i == 12) {
                    continue;
                }
                // A line can leave the game off the map, out of state 4, or in another stage. In
                // that case a fresh phone is built so each line is tried from the same start.
                if (phone.num(phone.screen, "state") != 4 || phone.num(phone.screen, "screenId") != 0
                        || phone.num("GameScreen", "stageIndex") != stage) {
                    phone = atStage(stage);
                }
                assertTrue("stage " + stage + " line " + i, fire(phone, i));
            }
        }
    }

    @Test
    public void conditionTermsAndTheirChaining() throws Exception {
        Phone phone = StoryTest.stageOne();
        // The hero is on tile (3, 4), flag 5 is 1, gem 3 is at level 2, character 5's stats[3] is
        // 0 and triggerCount is 0. Each term below is checked against exactly this state.
        StoryTest.putHero(phone, 3 * 16 + 8, 4 * 16 + 8);
        ((byte[]) phone.get("GameScreen", "flagBytes"))[5] = 1;
        ((byte[]) phone.get("GameData", "gemLevels"))[3] = 2;
        phone.ints(character(phone, 5), "stats")[3] = 0;
        phone.set(phone.screen, "triggerCount", 0);
        String[] terms = {"E051@", "E050@", "C02020404@", "C04050203@", "C05050606@", "N06@", "N0c@",
            "H032@", "H031@", "V0500@", "V0400@", "V040f@", "T00@", "T00@", "T01@",
            "E050&E051@", "E051&E050@", "E051|E050@", "E050|E051@", "E050|E050@", "K01@"};
        // Values traced from this state follow. E and H compare for equality: E051 and H032 hold,
        // while E050 and H031 fail. C holds when tile (3, 4) lies between the corners in either
        // order, so C05050606 fails. Checking T terms moves triggerCount along: the second T00
        // fails and then T01 holds. '&' needs both sides and '|' needs either.
        boolean[] holds = {true, false, true, true, false, true, false,
            true, false, true, false, true, true, false, true,
            false, false, true, true, false, false};
        phone.set(phone.screen, "scriptLines", terms);
        for (int i = 0; i < terms.length; i++) {
            assertEquals(terms[i], holds[i], phone.call(phone.screen, "checkCondition", i));
        }
        // After keyPressed 48, the K term that failed in the loop holds.
        phone.call(phone.screen, "keyPressed", 48);
        assertEquals(true, phone.call(phone.screen, "checkCondition", terms.length - 1));
    }

    @Test
    public void parseNumberReadsHexDigits() throws Exception {
        Phone phone = Phone.start();
        // Here the end index is inclusive, unlike hex above. "G130190" from 3 to 6 reads "0190",
        // which is 0x190 = 400.
        assertEquals(0x0a, phone.call(phone.screen, "parseNumber", "A0a", 1, 2));
        assertEquals(400, phone.call(phone.screen, "parseNumber", "G130190", 3, 6));
        assertEquals(7, phone.call(phone.screen, "parseNumber", "X7", 1, 1));
    }

    @Test
    public void commandsPlaceWalkGiveHideJumpAndUnlock() throws Exception {
        Phone phone = StoryTest.stageOne();
        byte[] flags = (byte[]) phone.get("GameScreen", "flagBytes");
        byte[][] cells = (byte[][]) phone.get("MapRenderer", "buildings");

        // Character 0x15 = 21 goes to tile (12, 11), at x 200 and y 184. The buildings cells are
        // indexed [row][column] and hold the negated id.
        phone.script("A150c0b1*");
        Object placed = character(phone, 21);
        assertEquals(12 * 16 + 8, phone.ints(placed, "state")[1]);
        assertEquals(11 * 16 + 8, phone.ints(placed, "state")[2]);
        assertEquals(-21, cells[11][12]);

        // Id 00 moves the hero to tile (5, 6). pendingActions stays at 1 while the walk is under
        // way and drops to 0 once the map screen is back. The command's last digit, 3, ends up in
        // heroState[6].
        phone.script("M0005063*");
        assertEquals(1, phone.num("GameScreen", "pendingActions"));
        phone.stepTo("screenId", 0, 40);
        assertEquals(0, phone.num("GameScreen", "pendingActions"));
        assertEquals(5 * 16 + 8, phone.heroState()[1]);
        assertEquals(6 * 16 + 8, phone.heroState()[2]);
        assertEquals(3, phone.heroState()[6]);

        // a patroller or an enemy one step off its tile's centre, as patrols and chases leave them
        for (int id : new int[]{19, 7}) {
            int[] at = phone.ints(character(phone, id), "state");
            // Character 19 is moved back 4 pixels and character 7 is moved back by its stats[1].
            // The cell it stands on is updated too. An M command to its own tile must then bring
            // it back to the old x.
            int x = at[1], y = at[2], step = id == 19 ? 4 : phone.ints(character(phone, id), "stats")[1];
            phone.call("GameData", "setTile", x, y, (byte) 0);
            phone.call(character(phone, id), "setPosition", x - step, y);
            phone.call("GameData", "setTile", x - step, y, (byte) -id);
            phone.script("M" + String.format("%02x%02x%02x", id, x / 16, y / 16) + "1*");
            phone.stepTo("screenId", 0, 40);
            assertEquals(x, at[1]);
        }

        int gold = phone.heroStats()[11];
        // Each gain shows screen 12, which 53 dismisses. The amounts read from index 3 to 6 are
        // 0x64 = 100 and 0x32 = 50, matching the gold change asserted below. The first and last
        // commands leave gem 3 back at level 0.
        String[] gains = {"G000031*", "G030064*", "G130032*", "G100031*"};
        for (String gain : gains) {
            phone.script(gain);
            assertEquals(12, phone.num(phone.screen, "screenId"));
            phone.press(53);
        }
        assertEquals(gold + 100 - 50, phone.heroStats()[11]);
        assertEquals(0, ((byte[]) phone.get("GameData", "gemLevels"))[3]);

        // L0 sets character 6's state[5] to 4. L1 removes the character and stores it in savedMap
        // under "02-6".
        phone.script("L00601*");
        assertEquals(4, phone.ints(character(phone, 6), "state")[5]);
        phone.script("L10602*");
        assertNull(character(phone, 6));
        assertNotNull(((Hashtable) phone.get("GameScreen", "savedMap")).get("02-6"));

        // flagIndex 40 is the flag the X commands act on. After X3* it is still 0 and after Xf# it
        // is 1.
        phone.set(phone.screen, "flagIndex", 40);
        phone.script("X3*");
        assertEquals(3, phone.num("Settings", "stageCount"));
        assertEquals(0, flags[40]);
        phone.script("Xf#");
        assertTrue((Boolean) phone.get("GameScreen", "unlocked"));
        assertEquals(1, flags[40]);

        // Stat 4 is lowered so the check after the jump shows it equal to stat 6.
        phone.heroStats()[4] = 1;
        phone.script("R0203041*");
        phone.stepTo("screenId", 0, 5);
        assertEquals(2, phone.num("GameScreen", "stageIndex"));
        assertEquals(3 * 16 + 8, phone.heroState()[1]);
        assertEquals(phone.heroStats()[6], phone.heroStats()[4]);
        assertFalse(((String[]) phone.get(phone.screen, "scriptLines"))[0].startsWith("E0e0"));
    }
}
