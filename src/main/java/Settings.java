import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Shared tables and lookups: the open kingdoms, the sprite images cut from mapdata.spg and their
 * animations, the skills, the hotkeys and the herb effects. The values are placeholders that match
 * the placeholder art: one flat-colour picture per kind of image.
 */
public class Settings {

    /**
     * How many kingdoms are open; the world map offers that many.
     */
    public static int stageCount = 1;

    /**
     * What GameScreen.loadNpcData read from /res/npcItem.bin.
     */
    public static short[][][][] npcData;

    /**
     * Byte offsets of the encoded images in /res/mapdata.spg: image i runs from imageOffsets[i] to
     * imageOffsets[i + 1].
     */
    public static int[] imageOffsets = {0, 145};

    /**
     * One row per cut image: {source image, x, y, width, height[, transform]}. The source holds
     * five 16-pixel-wide swatches: two grounds, building, hero and other characters.
     */
    public static short[][] imageRects = new short[761][];

    /**
     * frameLengths[id - 1][animation] holds the ticks of each frame, and
     * frameData[id - 1][animation][frame] its {image, x, y} triples, for sprite ids 1 to 15.
     */
    public static short[][][] frameLengths = new short[15][][];
    public static short[][][][] frameData = new short[15][][][];

    /**
     * skillTable[actor][skill]: {x offset, y offset, width, height} of the hit box, [4] life cost,
     * [6] damage and [7] enemy mana loss. Row 0 is the hero, rows 1 to 5 the monster groups.
     */
    public static short[][][] skillTable = {
        {{0, 0, 24, 24, 0, 0, 0, 0}, {0, 0, 40, 40, 0, 0, 10, 0}, {0, 0, 40, 40, 0, 0, 20, 0}},
        {{0, 0, 24, 24, 0, 0, 0, 0}},
        {{0, 0, 24, 24, 0, 0, 0, 0}},
        {{0, 0, 24, 24, 0, 0, 0, 0}},
        {{0, 0, 24, 24, 0, 0, 0, 0}},
        {{0, 0, 24, 24, 0, 0, 0, 0}}
    };

    /**
     * The skills on keys 5, 7 and 9, then the herbs on keys 1 and 3.
     */
    public static byte[] hotkeys = {0, 1, 2, 0, 2};

    /**
     * itemEffects[1] is a herb's {herbStats columns, stats they add to}: life to stat 4, mana to
     * stat 5.
     */
    public static byte[][][] itemEffects = {{}, {{2, 3}, {4, 5}}};

    static {
        for (int i = 0; i < imageRects.length; i++) {
            imageRects[i] = new short[]{0, 32, 0, 16, 16};
        }
        imageRects[0] = new short[]{0, 0, 0, 16, 16};
        imageRects[1] = new short[]{0, 16, 0, 16, 16};
        imageRects[27] = new short[]{0, 48, 0, 16, 24};
        imageRects[28] = new short[]{0, 64, 0, 16, 24};

        // One single-frame animation per facing; the hero shows image 27, the others image 28.
        for (int id = 1; id <= frameData.length; id++) {
            short[][] frame = {{(short) (id == 1 ? 27 : 28), 0, 0}};
            frameLengths[id - 1] = new short[][]{{1}, {1}, {1}, {1}};
            frameData[id - 1] = new short[][][]{frame, frame, frame, frame};
        }
    }

    /**
     * The animation of sprite id in a mode, facing and variant. The placeholder art has one
     * animation per facing, which every mode and variant share.
     */
    public static int findFrame(int id, int mode, int direction, int variant) {
        return direction;
    }

    /**
     * The image /res/name.png, or null when it cannot be read.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/res/" + name + ".png");
        } catch (IOException e) {
            System.out.println("loadImage " + name + ": " + e);
            return null;
        }
    }
}
