/*
 * Calls the canvas's hideNotify and showNotify directly, first on the menu and then on a stage-1
 * map. On both, the sound player is dropped on hide and back on show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Pause and resume as the platform signals them. */
public class PauseTest {

    @Test
    public void musicStopsAndComesBackAndTheMapResumesInTheInventory() throws Exception {
        Phone phone = Phone.menu();
        assertNotNull(phone.get("GameScreen", "soundPlayer"));
        phone.call(phone.screen, "hideNotify");
        assertNull(phone.get("GameScreen", "soundPlayer"));
        phone.call(phone.screen, "showNotify");
        assertNotNull(phone.get("GameScreen", "soundPlayer"));

        phone = StoryTest.stageOne();
        phone.call(phone.screen, "hideNotify");
        assertNull(phone.get("GameScreen", "soundPlayer"));
        phone.call(phone.screen, "showNotify");
        // On a map, resuming opens the inventory (screenId 5), and the right soft key returns to
        // the map.
        assertEquals(5, phone.num(phone.screen, "screenId"));
        assertNotNull(phone.get("GameScreen", "soundPlayer"));
        phone.press(-7);
        assertEquals(0, phone.num(phone.screen, "screenId"));
    }
}
