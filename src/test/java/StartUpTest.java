/*
 * Steps a new phone through the start-up states. It is in state 0 at launch, state 1 within 40
 * frames with snowParticles set, and state 2 within 300 frames. It then marks each introIndex
 * below 5 seen until state 3, the menu, is reached. The second test presses -6 in state 1 and
 * again in state 2, expecting state 3 straight after the press with no frames stepped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Logo, title, five intro slides, then the main menu; the left soft key skips. */
public class StartUpTest {

    @Test
    public void logoTitleAndFiveSlidesLeadToTheMenu() throws Exception {
        Phone phone = Phone.start();
        assertEquals(0, phone.num(phone.screen, "state"));
        phone.stepTo("state", 1, 40);
        assertTrue(phone.get(phone.screen, "snowParticles") != null);
        phone.stepTo("state", 2, 300);
        boolean[] slides = new boolean[5];
        // Only indexes below 5 are recorded, so an index of 5 or more seen before state 3 cannot
        // overrun the array.
        phone.stepUntil(() -> {
            int slide = phone.num(phone.screen, "introIndex");
            if (slide < 5) {
                slides[slide] = true;
            }
            return phone.num(phone.screen, "state") == 3;
        }, 400);
        for (int i = 0; i < 5; i++) {
            assertTrue("slide " + i, slides[i]);
        }
        assertEquals(0, phone.num(phone.screen, "menuIndex"));
    }

    @Test
    public void leftSoftKeySkipsTitleAndSlides() throws Exception {
        Phone phone = Phone.start();
        phone.stepTo("state", 1, 40);
        phone.press(-6);
        assertEquals(3, phone.num(phone.screen, "state"));

        phone = Phone.start();
        phone.stepTo("state", 2, 300);
        phone.press(-6);
        assertEquals(3, phone.num(phone.screen, "state"));
    }
}
