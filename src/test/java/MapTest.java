/*
 * Checks that stage 1's markers become characters placed at their cells' centres, that a map
 * narrower than the screen still draws, and how Midlet.drawSprite steps through frames. The first
 * and last tests read or rewrite shared tables in MapRenderer, GameData and Settings before
 * checking positions or painted pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The map loader's characters and the sprite frame cycle that every drawn character uses. */
public class MapTest {

    @Test
    public void markersBecomeEnemiesAndPatrollersAtTheirCellCentres() throws Exception {
        Phone phone = StoryTest.stageOne();
        byte[][] cells = (byte[][]) phone.get("MapRenderer", "buildings");
        Object enemy = ((Hashtable) phone.get("GameScreen", "enemyMap")).get("-5");
        int[] state = phone.ints(enemy, "state");
        // The buildings grid is indexed [row][column], hence y / 16 first; a remainder of 8 means
        // the cell centre.
        assertEquals(-5, cells[state[2] / 16][state[1] / 16]);
        assertEquals(8, state[1] % 16);
        assertEquals(8, state[2] % 16);
        // Row 0 of monsterStats group 2 gives the enemy its marker byte (state[0]) and its life
        // (stats[3]).
        short[] snail = ((short[][][]) phone.get("GameData", "monsterStats"))[2][0];
        assertEquals(snail[0], state[0]);
        assertEquals(snail[3], phone.ints(enemy, "stats")[3]);

        Object keeper = ((Hashtable) phone.get("GameScreen", "patrollerMap")).get("-19");
        state = phone.ints(keeper, "state");
        assertEquals(-19, cells[state[2] / 16][state[1] / 16]);
        assertEquals(8, state[1] % 16);
        assertEquals(2, state[5]);
        // Marker -19 selects tileProperties row 15 (19 - 4); that row's column 1 picks the
        // patrollerStats row whose first value the patroller carries in state[0].
        byte[] row = ((byte[][][]) phone.get("GameData", "tileProperties"))[1][19 - 4];
        assertEquals(((byte[][]) phone.get("GameData", "patrollerStats"))[row[1]][0], state[0]);
    }

    @Test
    public void aMapNarrowerThanTheScreenIsDrawnAndScrolls() throws Exception {
        Phone phone = StoryTest.stageOne();
        Object view = phone.get(phone.screen, "mapView");
        // Eight columns of 16 make the map 128 pixels wide, and dirty forces a redraw.
        phone.set("MapRenderer", "mapPixelWidth", 8 * 16);
        phone.set(view, "mapColumns", 8);
        phone.set(view, "dirty", true);
        Object tiles = phone.get("GameScreen", "mapTileImages");
        Graphics graphics = phone.frame.getGraphics();
        // The second paint changes only the fourth argument from 150 to 160, which scrolls the
        // map; the map's first column then begins at x 48.
        phone.call(view, "paint", graphics, 64, 150, tiles);
        phone.call(view, "paint", graphics, 64, 160, tiles);
        assertEquals("left of the map", 0, phone.pixel(47, 100));
        assertFalse("the map's first column", phone.pixel(48, 100) == 0);
    }

    @Test
    public void drawSpriteShowsEachFrameForItsTicksAndWraps() throws Exception {
        Phone phone = StoryTest.stageOne();
        ((short[][][]) phone.get("Settings", "frameLengths"))[0][0] = new short[]{2, 3};
        ((short[][][][]) phone.get("Settings", "frameData"))[0][0] = new short[][]{{27, 0, 0}, {28, 0, 0}};
        Image image = Image.createImage(40, 40);
        Graphics graphics = image.getGraphics();
        int[] shown = new int[6];
        int[] next = new int[6];
        int count = 0;
        for (int i = 0; i < 6; i++) {
            // drawSprite returns the next tick count, which is fed back in as the loop does.
            next[i] = (Integer) phone.call("Midlet", "drawSprite", graphics, 0, 0, 20, 20, count);
            count = next[i];
            int[] rgb = new int[1];
            image.getRGB(rgb, 0, 1, 20, 20, 1, 1);
            shown[i] = rgb[0] & 0xFFFFFF;
        }
        int hero = 0x2850DC;
        int other = 0xDC3C3C;
        // Ticks run 1, 2, 3, 4 and wrap to 0 after 2 + 3 = 5; counts 0 and 1 show image 27, the
        // hero swatch, and counts 2 to 4 show image 28.
        assertArrayEquals(new int[]{1, 2, 3, 4, 0, 1}, next);
        assertArrayEquals(new int[]{hero, hero, other, other, other, hero}, shown);
    }
}
