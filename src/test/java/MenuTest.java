/*
 * Drives the title menu that Phone.menu opens: six carousel entries in menuIndex 0 to 5, with
 * pages at indexes above 5 that an entry opens and the right soft key (-7) closes back to that
 * entry. turnMusicOffAndOn is shared with InventoryTest's settings tab, and it checks that
 * soundEnabled and soundPlayer change together.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu carousel, its pages, the sound page and exit. */
public class MenuTest {

    @Test
    public void carouselTurnsBothWaysAndWraps() throws Exception {
        Phone phone = Phone.menu();
        // -4 steps forward and -3 back; 0 stepped back twice gives 5, and 5 stepped forward gives
        // 0.
        phone.press(-4);
        assertEquals(1, phone.num(phone.screen, "menuIndex"));
        phone.press(-3);
        phone.press(-3);
        assertEquals(5, phone.num(phone.screen, "menuIndex"));
        phone.press(-4);
        assertEquals(0, phone.num(phone.screen, "menuIndex"));
    }

    @Test
    public void helpScrollsAndAboutOpensAndRightSoftKeyGoesBack() throws Exception {
        Phone phone = Phone.menu();
        phone.set(phone.screen, "menuIndex", 2);
        // Key 5 on entry 2 opens page 6; frameCounter then grows by one each frame, 10 over ten
        // steps.
        phone.press(53);
        assertEquals(6, phone.num(phone.screen, "menuIndex"));
        int column = phone.num(phone.screen, "frameCounter");
        phone.step(10);
        assertEquals(column + 10, phone.num(phone.screen, "frameCounter"));
        phone.press(-7);
        assertEquals(2, phone.num(phone.screen, "menuIndex"));

        phone.press(-4);
        // Entry 3 opens page 7 with -5 as well.
        phone.press(-5);
        assertEquals(7, phone.num(phone.screen, "menuIndex"));
        phone.press(-7);
        assertEquals(3, phone.num(phone.screen, "menuIndex"));
    }

    @Test
    public void soundPageTurnsMusicOffAndOn() throws Exception {
        Phone phone = Phone.menu();
        phone.set(phone.screen, "menuIndex", 4);
        // On entry 4 the left soft key opens the sound page, 8.
        phone.press(-6);
        assertEquals(8, phone.num(phone.screen, "menuIndex"));
        turnMusicOffAndOn(phone);
        phone.press(-7);
        assertEquals(4, phone.num(phone.screen, "menuIndex"));
    }

    /** On a sound page with "on" highlighted: down and select, then up and select. */
    static void turnMusicOffAndOn(Phone phone) throws Exception {
        // Down then select turns music off and drops the player; up then select turns it back on
        // and makes a new one.
        phone.press(-2);
        phone.press(-6);
        assertFalse((Boolean) phone.get("GameScreen", "soundEnabled"));
        assertNull(phone.get("GameScreen", "soundPlayer"));
        phone.press(-1);
        phone.press(-6);
        assertTrue((Boolean) phone.get("GameScreen", "soundEnabled"));
        assertNotNull(phone.get("GameScreen", "soundPlayer"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone phone = Phone.menu();
        phone.set(phone.screen, "menuIndex", 5);
        // keyPressed is called directly, with no step, so running and Midlet.instance are already
        // cleared when that call returns.
        phone.call(phone.screen, "keyPressed", 53);
        assertFalse((Boolean) phone.get(phone.screen, "running"));
        assertNull(phone.get("Midlet", "instance"));
    }
}
