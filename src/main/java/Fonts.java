/*
 * Two shared bold system fonts, small and medium, for implementing classes.
 */
import javax.microedition.lcdui.Font;

public interface Fonts
{
    Font smallFont = Font.getFont(0, 1, 8);
    Font defaultFont = Font.getFont(0, 1, 0);
}
