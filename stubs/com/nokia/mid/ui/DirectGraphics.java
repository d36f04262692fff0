// Stand-in for the Nokia UI API on MicroEmulator, which does not serve it: only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws through a MIDP 2 Graphics: flips and turns with image transforms, and ARGB fills as an
 * image with alpha.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 1;
    public static final int FLIP_VERTICAL = 2;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * manipulation is 0, a flip, or 90, 180 or 270 degrees counter-clockwise.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case FLIP_VERTICAL:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * Fills the polygon in the ARGB colour, alpha included: every pixel of the bounding box whose
     * centre lies inside the polygon (even-odd rule) is blended over what is drawn.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        int width = right - left;
        int height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            // Pixel centres in doubled coordinates, so the test stays in integers.
            long cy = 2L * (top + row) + 1;
            for (int column = 0; column < width; column++) {
                long cx = 2L * (left + column) + 1;
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    long xi = 2L * xPoints[xOffset + i], yi = 2L * yPoints[yOffset + i];
                    long xj = 2L * xPoints[xOffset + j], yj = 2L * yPoints[yOffset + j];
                    if ((yi > cy) != (yj > cy)
                            && (cx - xi) * (yj - yi) < (xj - xi) * (cy - yi) == (yj - yi) > 0) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    pixels[row * width + column] = argbColor;
                }
            }
        }
        graphics.drawImage(Image.createRGBImage(pixels, width, height, true), left, top,
                Graphics.TOP | Graphics.LEFT);
    }
}
