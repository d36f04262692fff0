/*
 * Runs the whole game on one full-screen canvas. The constructor starts a thread that calls
 * updateState and repaints about every 66 ms, and paint and keyPressed dispatch on the same state
 * value: logo, title scroll, intro slides, menu, loading and in-game. In game, a second selector,
 * screenId, routes update, paint and key handling among free play, world map, dialog, choice,
 * shop, inventory, cutscenes, results and endings. A small interpreter walks the per-stage rule
 * strings in scriptTable: advanceScript picks the first rule whose condition checkCondition
 * accepts, and runScript executes its commands while screen 6 is up, handing off to other screens
 * and coming back to 6. Progress lives in the static flagBytes counters, which rules test and
 * bump, and saveGame and loadGame copy them, with the player's stats and position and the item
 * tables, to one record.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Runnable supplies the game loop in run. Fonts supplies the smallFont and defaultFont used for
 * labels. Most fields are public or static because the screens share them: player, enemyMap,
 * patrollerMap, stageIndex and flagBytes are read and written across many of the methods below.
 */
public class GameScreen extends FullCanvas implements Runnable, Fonts {
    
    /**
     * The game loop in run keeps going while this is true. Only the exit menu entry clears it,
     * just before Midlet.exitApp, so the thread stops after its current tick.
     */
    private boolean running = true;    
    private Thread gameThread;
    /**
     * Key code of the key held down, or 0 after keyReleased. updateWorld and updateFieldEvents
     * pass it to act and update on every frame, so holding a key keeps a unit moving, and
     * checkCondition's K term tests it for the 0 key.
     */
    private int lastKey = 0;
    /**
     * Set by keyPressed for the length of its handler. While it is true the game thread skips its
     * update and repaint for that tick, so key handling and the frame update do not start
     * together, though a tick already under way is not stopped.
     */
    private boolean busy = false;

    
    /**
     * Top-level mode read by paint, updateState and keyPressed: 0 logo, 1 title scroll, 2 intro
     * slides, 3 menu, 4 in game (then screenId decides), 5 loading the world.
     */
    private int state;
    /**
     * Menu page. Values 0 to 5 are the entries of menuItems shown one at a time; 6 is the
     * scrolling help, 7 the about text and 8 the sound page, reached from entries 2, 3 and 4.
     */
    private int menuIndex;
    /**
     * In-game screen under state 4: 0 free play, 1 game over, 2 world map, 4 intro fade, 5
     * inventory, 6 script runner, 7 dialog, 8 shop, 9 stage reload, 10 choice, 11 animation, 12
     * item result, 13 camera move, 14 chapter card, 15 ending. Screens other than 0 mostly hand
     * back to 6 so the script can go on.
     */
    private int screenId;

    /**
     * Current stage. It picks the rule list in scriptTable, the flag offset in scriptOffsets, the
     * text block in scriptLayout, the name in locationNames and the stage music, and it is the
     * first byte of the save.
     */
    public static int stageIndex;
    /**
     * One frame counter shared by almost every screen. Each start or open method resets it to 0,
     * so a screen cannot rely on its value from before a switch. The dialog screen uses it as the
     * current line index, not as a count of frames.
     */
    private int frameCounter;

   
    /**
     * Built fresh by openInventory with mode 100 and by openShop with mode 101, and dropped when
     * either closes. While screen 5 or 8 is up, paint and keys go straight to it.
     */
    private InventoryScreen inventoryScreen;

    
    public Image logoImage;        
    
    /**
     * Wide background strip shared by the title, intro slides, intro fade, story cutscene and
     * ending screen. bgX scrolls it on the title and slides, bgScrollX on the cutscenes.
     */
    public Image bgImage;            
    public int bgX = 0;
    public int bgY = 20;
    /**
     * Per title frame the background moves left by titleSpeed and the title text moves right by
     * titleSpeed + 1, so the two drift apart at 3 px per frame.
     */
    public int titleSpeed = 1;
    
    public Image titleTextImage;    
    public int titleX = 0;
    public int titleY = 50;
        
    /**
     * Corner ornament drawn at four positions, 88 px apart across and 173 px apart down, on the
     * title, slides and menu pages.
     */
    public Image tileImage;    
    
    /**
     * Nine frames cut by initSnow. Frame 0 is a still piece, and 1 to 8 are two cut pieces each
     * shown unrotated and at 90, 180 and 270 degrees, which updateSnow cycles through.
     */
    public Image[] snowImages;
    /**
     * One row per particle: x, y, horizontal step, fall speed, starting frame, a timer counting to
     * 9, and the frame shown now. initSnow sizes it at 5 rows for scene 0 and 50 for scene 1.
     */
    public int[][] snowParticles;

    /**
     * The one music player in use. Every place that changes track stops and nulls it first, and
     * hideNotify stops it when the app is hidden; a null value means no music is playing.
     */
    public static MusicPlayer soundPlayer;
    /**
     * Cleared by the sound page's off option and set again by its on option. Every track start
     * checks it, so with it false no MusicPlayer is created.
     */
    public static boolean soundEnabled = true;

    /**
     * Fifteen slide images, three per slide: 1 to 3 for slide 0, 4 to 6 for slide 1 and so on up
     * to 13 to 15 for slide 4. loadTitleAssets loads them all up front and releaseIntroImages
     * drops them together.
     */
    public Image introImage1;    
    public Image introImage2;
    public Image introImage3;
    public Image introImage4;
    public Image introImage5;
    public Image introImage6;
    public Image introImage7;
    public Image introImage8;
    public Image introImage9;
    public Image introImage10;
    public Image introImage11;
    public Image introImage12;
    public Image introImage13;
    public Image introImage14;
    public Image introImage15;
    /**
     * Positions of the three images of the current slide; setupIntroSlides sets their start and
     * updateIntro moves them.
     */
    public int introX1;
    public int introY1;
    public int introX2;
    public int introY2;
    public int introX3;
    public int introY3; 

    
    public Image menuImage;
    
    /**
     * Six entries, and handleMenuKey acts on their positions: 0 starts a new game, 1 continues
     * from the save, 2, 3 and 4 open pages 6, 7 and 8, and 5 exits. Reordering them changes what
     * each entry does.
     */
    public String[] menuItems = {"\u65b0\u6e38\u620f",
                                "\u7ee7  \u7eed",
                                "\u5e2e  \u52a9",                                
                                "\u5173  \u4e8e",
                                "\u58f0  \u97f3",                                
                                "\u9000  \u51fa"};    
    /**
     * Selection on the sound page: 0 is the first line (music on when confirmed), 1 the second
     * (music off). Up and down flip between them.
     */
    public int optionIndex = 0;    
    
    public Image buttonImage;    
    /**
     * Each string is drawn as one vertical column by drawVerticalLines; empty strings leave a
     * blank column. updateMenu uses the length times 15 px to know when the scroll has passed the
     * last column.
     */
    public String[] helpItems = {
        "5,7,9\u952e\u653b\u51fb",
        "1\uff0c3\u952e\u4f7f\u7528\u7269\u54c1",
        "0\u952e\u4e0e\u4eba\u7269\u5bf9\u8bdd",
        "5\u952e\u6267\u884c\u5bf9\u8bdd",
        "#\u952e\u8c03\u51fa\u5c0f\u5730\u56fe",
        "\u6e38\u620f\u4e2d\u53f3\u8f6f\u952e",
        "\u8c03\u51fa\u5927\u5730\u56fe\uff0c",
        "\u65b9\u5411\u952e\u5207\u6362\u9009\u4e2d\u5730\u56fe",
        "\u5de6\u8f6f\u952e\u786e\u8ba4\u9009\u62e9",
        "\u53f3\u8f6f\u952e\u9000\u51fa\uff1b",
        "",
        "\u6e38\u620f\u4e2d\u5de6\u8f6f\u952e",
        "\u8c03\u51fa\u591a\u9875\u9762\u83dc\u5355",
        "\u5de6\u53f3\u65b9\u5411\u952e\u5207\u6362\u9875\u9762",
        "\u9009\u5b9a\u9875\u9762\u4e4b\u540e",
        "\u5de6\u8f6f\u952e\u786e\u8ba4\u9009\u62e9",
        "\u7136\u540e\u7ee7\u7eed\u6267\u884c",
        "\u5f53\u524d\u9875\u9762\u5185\u7684\u64cd\u4f5c",
        "\u53f3\u8f6f\u952e\u9000\u5230\u9875\u9762\u9009\u62e9",
        "\u518d\u6b21\u53f3\u8f6f\u952e\u9000\u56de\u5230",
        "\u6e38\u620f\u754c\u9762\uff1b",
        "",
        "\u836f\u54c1\u680f\u4e2d\uff0c",
        "*\u952e\u8bbe\u7f6e\u5feb\u6377\u952e",
        "\u8bbe\u7f6e\u4e4b\u540e\u53ef\u4ee5\u5728",
        "\u6e38\u620f\u4e2d\u76f4\u63a5\u4f7f\u7528",
        "\u52a0\u8840\u52a0\u6cd5\u7684\u836f\u54c1",
        "",
        "\u653b\u51fb\u680f\u4e2d",
        "*\u952e\u8c03\u51fa\u66f4\u65393\u79cd",
        "\u653b\u51fb\u952e\u4f4d\u7684\u64cd\u4f5c",
        "(\u5728\u5b66\u4f1a\u6280\u80fd\u4e4b\u540e)",
        "\u73a9\u5bb6\u53ef\u4ee5\u81ea\u4e3b\u8bbe\u7f6e",
        "3\u79cd\u653b\u51fb\u65b9\u5f0f\u5feb\u6377\u952e"
    };
           
    
    /**
     * True only after a successful Continue; initGameWorld then keeps the loaded stats and
     * position instead of starting fresh.
     */
    public boolean saveLoaded = false;
        
    /**
     * Decoded image sheets, held only while loadMapTiles cuts tiles from them; each slot is nulled
     * once its tiles are cut.
     */
    public Image[] mapTiles;
    /**
     * The cut tiles, indexed like Settings.imageRects and passed to mapView.paint by every screen
     * that draws the map.
     */
    public static Image[] mapTileImages;
    /**
     * Steps done by loadMapTiles: one per sheet and one per tile cut. paintLoading scales it to
     * the 160-px progress bar.
     */
    public int loadProgress;
        
    /**
     * Frame image drawn over the text band by drawTextBox.
     */
    public Image frameImage;
    
    public MapRenderer mapView;
    
    public static Unit player;
    
    /**
     * Bottom HUD strip drawn at y 158 by paintHud.
     */
    public Image gameUiImage;
    /**
     * Icon sheet of 16-px cells, 9 per row, indexed by drawFrameIcon.
     */
    public Image yaoImage;
    public Image biaoImage;
    
    /**
     * Strip of digit glyphs 7 px wide and 8 px high, in digit order, used by drawDigits.
     */
    public Image numberImage;
        
    /**
     * Enemies keyed by their negative id written as text, for example "-5". Code here skips any
     * whose state[5] is 7, the value an L command sets to hide one.
     */
    public static Hashtable enemyMap;
    /**
     * Patrollers keyed the same way as enemyMap; state[5] equal to 4 marks one hidden by an L
     * command.
     */
    public static Hashtable patrollerMap;
    /**
     * Holds units taken off the map by an L command in mode 1, under a two-digit region number
     * followed by the negative id. returnToMenu does not clear it.
     */
    public static Hashtable savedMap = new Hashtable();
    
    /**
     * Either 1 or -1.
     */
    public int minimapToggle = 1;
    
    public Image worldMapImage;
    public Image cursorImage;
    public Image borderImage;
    
    /**
     * World map stage under the cursor, 0 to stageCount - 1; the left and right keys wrap around
     * inside that range.
     */
    public int selectedIndex;
    /**
     * Position of the scrolling chapter text on the world map. labelX grows 2 px per frame and
     * resetScrollPos puts it back at -20 once it passes 300 or the selection changes.
     */
    public int labelX;
    public int labelY;
        
    /**
     * One row per stage: slice start and end in cursorImage, slice height, then screen x and y.
     * paintWorldMap clips to width end - start at the screen point and draws the image shifted
     * left by start, so only that slice shows. Example row 1: a 16 by 15 clip at 93,125 with the
     * image drawn at x 77, showing columns 16 to 31.
     */
    public int[][] levelRectsA = {{0, 16, 15, 50, 122},
                                 {16, 32, 15, 93, 125},
                                 {32, 47, 15, 91, 32},
                                 {47, 63, 15, 99, 76},
                                 {63, 79, 15, 84, 99},
                                 {79, 94, 15, 65, 156},
                                 {94, 111, 15, 133, 81}};            
    
    /**
     * Same row layout as levelRectsA, cut from borderImage and 88 px high.
     */
    public int[][] levelRectsB = {{0, 67, 88, 13, 59},
                                 {67, 119, 88, 83, 120},
                                 {119, 172, 88, 86, 15},
                                 {172, 279, 88, 16, 17},
                                 {279, 322, 88, 62, 76},
                                 {322, 404, 88, 52, 149},
                                 {404, 458, 88, 106, 74}};           
           
    /**
     * Same row layout as levelRectsA; every row takes the 6-px slice from 111 to 117 of
     * cursorImage and places it at a different screen point.
     */
    public int[][] levelRectsC = {{111, 117, 15, 45, 119},
                                 {111, 117, 15, 89, 122},
                                 {111, 117, 15, 109, 47},                                 
                                 {111, 117, 15, 94, 89},
                                 {111, 117, 15, 94, 113},
                                 {111, 117, 15, 77, 171},
                                 {111, 117, 15, 127, 83}};           
 
    
    /**
     * Screen point per stage where paintWorldMap draws the player sprite for the selected stage.
     */
    public int[][] levelCursorPos = {{35, 110},
                                    {104, 132},
                                    {119, 42},
                                    {79, 69},
                                    {84, 103},
                                    {92, 176},
                                    {122, 93}};     
    
    
    /**
     * One text per world map stage, indexed by selectedIndex. drawMapLabels stacks the characters
     * into columns and starts a new column, further left, at each '/'. Entry 4 is empty, so that
     * stage shows no text.
     */
    public String[] chapterTexts = {
    "\u64cd\u97e9\u6208\u516e" +
    "\u62ab\u7280\u7532/" +
    "\u5e26\u957f\u5251\u516e" +
    "\u631f\u79e6\u5f13/" +
    "\u8499\u9a9c\u52c7\u516e" +
    "\u58eb\u4e89\u5148/" +
    "\u6d69\u6b4c\u5728\u516e" +
    "\u6211\u4e3a\u96c4",
    "\u64cd\u97e9\u6208\u516e" +
    "\u62ab\u7280\u7532/" +
    "\u5e26\u957f\u5251\u516e" +
    "\u631f\u79e6\u5f13/" +
    "\u8499\u9a9c\u52c7\u516e" +
    "\u58eb\u4e89\u5148/" +
    "\u6d69\u6b4c\u5728\u516e" +
    "\u6211\u4e3a\u96c4",
    "\u973e\u4e24\u8f6e\u516e" +
    "\u7d77\u56db\u9a6c/" +
    "\u63f4\u7389\u6874\u516e" +
    "\u51fb\u9e23\u9f13/" +
    "\u738b\u7fe6\u521a\u516e" +
    "\u53c8\u4ee5\u6b66/" +
    "\u71d5\u56fd\u8986\u516e" +
    "\u6211\u79f0\u96c4",
    "\u8eab\u65e2\u6b7b\u516e" +
    "\u795e\u4ee5\u7075/" +
    "\u9b42\u9b44\u6bc5\u516e" +
    "\u4e3a\u9b3c\u96c4/" +
    "\u8d75\u56fd\u8fdc\u516e" +
    "\u8def\u8fe2\u8fe2/" +
    "\u767d\u8d77\u6740\u5c3d" +
    "\u516e\u5f03\u539f\u91ce",
    "",
    "\u51fa\u4e0d\u5165\u516e" +
    "\u5f80\u4e0d\u8fd4/" +
    "\u9996\u8eab\u79bb\u516e" +
    "\u5fc3\u4e0d\u60e9/" +
    "\u8f66\u9519\u6bc2\u516e" +
    "\u77ed\u5175\u63a5/" +
    "\u738b\u7fe6\u5a01\u516e" +
    "\u4e0d\u53ef\u51cc",
    "\u51cc\u9f50\u56fd\u516e" +
    "\u94c1\u9a91\u884c/" +
    "\u758f\u72c2\u95f2\u516e" +
    "\u8840\u5203\u4f24/" +
    "\u973e\u4e24\u8f6e\u516e" +
    "\u7d77\u56db\u9a6c/" +
    "\u8499\u606c\u80dc\u516e" +
    "\u79e6\u79f0\u7687"
    };  
    
    
    // ticks of 50 frames spent on the world map, used to show the hint
    public int mapHintTimer = 0;
    /**
     * Set by paintWorldMap while the hint box is on screen; handleWorldMapKey reads it so the next
     * key closes the hint instead of acting on the map.
     */
    public boolean mapHintShown = false;
    
    
    /**
     * Static and saved: true until the player closes the world map hint once. While true the map
     * cannot be left with the -7 key.
     */
    public static boolean mapHintPending = true;
    /**
     * Static and saved. Set by the X command with value f; while false the -6 key on the world map
     * does nothing, and while true it travels to the selected stage.
     */
    public static boolean unlocked = false;

    
    /**
     * Frames left to wait, set by the P command. updateFieldEvents counts it down and runs no
     * script command until it reaches 0.
     */
    public int scriptDelay = 0;
    /**
     * Set by every M command so updateFieldEvents animates the moving group; cleared each time
     * runScript is about to be called again.
     */
    public boolean scriptActive = false;
    

    /**
     * Camera centre shared between free play, scripted moves and updateCameraMove. updateWorld
     * copies the player position into it each frame; screen 13 moves it on its own.
     */
    public static int mapX;
    public static int mapY;
    
    
    /**
     * Lines end at each '#', the format parseDialogLines splits on.
     */
    public String bgStory = "\u5415\u4e0d\u97e6\uff1a\u5927\u738b\uff01\u81e3\u6253\u63a2\u5f97\u77e5\u98ce\u9aa5\u73e0\u88ab\u71d5\u738b\u85cf\u5728\u71d5\u56fd\u5730\u9675\u4e2d\uff0c#"+
                            "\u5b34\u653f\uff1a\u76f8\u7236\u8fd9\u4e2a\u6d88\u606f\u592a\u53ca\u65f6\u4e86\uff01\u5be1\u4eba\u8fd9\u5c31\u52a8\u8eab\uff01#"+
                            "\u5415\u4e0d\u97e6\uff1a\u5730\u9675\u5185\u673a\u5173\u91cd\u91cd\uff0c\u5927\u738b\u8bf7\u5343\u4e07\u5c0f\u5fc3\u554a!#";                        

    
    public String bgStoryPrologue = "\u98d8\u96ea\uff1a\u963f\u653f\u54e5\u54e5\uff0c\u542c\u8bf4\u4e1c\u6d77\u5c3d\u5934\u6709\u5ea7\u84ec\u83b1\u4ed9\u5c9b\uff0c\u5c9b\u4e0a\u6709\u957f\u751f\u4e0d\u8001\u4e4b\u836f\uff0c\u98d8\u96ea\u613f\u4e3a\u963f\u653f\u54e5\u54e5\u627e\u6765\uff01#"+
                                    "\u5b34\u653f\uff1a\u53ef\u662f\uff0c\u5927\u6d77\u832b\u832b\u65e0\u8fb9\uff0c\u5f88\u5371\u9669\u7684\uff01#"+
                                    "\u98d8\u96ea\uff1a\u963f\u653f\u54e5\u54e5\u7ed9\u6211\u51e0\u6761\u5927\u8239\uff0c\u51e0\u767e\u7ae5\u7537\u7ae5\u5973\uff0c\u6709\u8239\u961f\u76f8\u968f\uff0c\u5371\u9669\u4f1a\u5c0f\u5f88\u591a\uff01#"+
                                    "\u96be\u9053\u963f\u653f\u54e5\u54e5\u4e0d\u8c61\u770b\u89c1\u5343\u5e74\u4e4b\u540e\u7684\u79e6\u671d\u5417\uff1f#";    
    
    /**
     * Lines of the text being shown by the dialog screen, filled by parseDialogLines.
     */
    public String[] dialogLines = null;
    /**
     * Start of the line being cut in parseDialogLines; it is put back to 0 at the end so the next
     * parse starts at the front.
     */
    public int parsePos = 0;
    public int parseEnd = 0;
    
    /**
     * Camera destination for screen 13, in map pixels.
     */
    public int targetX;
    public int targetY;

    /**
     * Moving sprite position for animation type 0 and the facing it is drawn with; startAnim sets
     * a corner by the player's facing and updateAnim moves it 4 px per axis per frame.
     */
    public int animX = 0;
    public int animY = 0;
    public int animDir = 0;
    
    /**
     * Frame chosen by Settings.findFrame and the running value that Midlet.drawSprite returns and
     * takes back on the next call, kept in fields so the cutscene animation carries over between
     * frames.
     */
    public int spriteType;
    public int spriteCounter;
    
    /**
     * Pages for animation type 2, one per press of 5 after frame 30.
     */
    public String[] endingLines = {
    "\u98d8\u96ea\uff1a\u6211\u4e0e\u963f\u653f\u54e5\u54e5\u56fd\u4ec7\u5bb6\u6068\uff0c\u79ef\u6028\u592a\u6df1\uff0c\u6b64\u751f\u662f\u65e0\u7f18\u4e86\u3002\u5509\uff01",
    "\u5f90\u798f\uff1a\u516c\u4e3b\u7684\u6545\u4e8b\u592a\u611f\u4eba\u4e86\uff0c\u8fd9\u6837\u5427\uff0c",
    "\u4e0b\u9762\u4e00\u4e2a\u5c9b\u5c7f\u8fd8\u7b97\u5bcc\u9976\uff0c",
    "\u6211\u4eec\u4e0d\u5982\u548c500\u7ae5\u7537\u5973\u4e00\u8d77\u7559\u5728\u5c9b\u4e0a\u4e0d\u53bb\u95ee\u4e2d\u571f\u662f\u662f\u975e\u975e\u5427\uff01"};
    
  
    
    /**
     * Pages for animation type 1, drawn from frame 75 on and turned with the 5 key.
     */
    public String[] storyLines = {"\u76d8\u53e4\uff1a\u5475\u5475\uff0c\u4f60\u7ec8\u4e8e\u6765\u4e86\u554a\uff1f",
                                "\u5b34\u653f\uff1a\u5982\u4eca\u4e03\u9897\u795e\u73e0\u90fd\u5df2\u7ecf\u5230\u624b\u4e86\uff0c",
                                "\u6211\u53ef\u4ee5\u5750\u7a33\u534e\u590f\u6c5f\u5c71\uff0c\u5343\u79cb\u4e07\u4ee3\u4e86\u5417\uff1f",
                                "\u76d8\u53e4\uff1a\u8ba9\u6211\u5e2e\u4f60\u7b97\u7b97\u5427\uff5e",
                                "\u76d8\u53e4\uff1a\u5509\uff0c\u6211\u7b97\u5230\u2026\u2026\u4f60\u662f\u4e0d\u662f\u628a\u8d75\u738b\u5e26\u56de\u54b8\u9633\u4e86\uff1f",
                                "\u5b34\u653f\uff1a\u662f\u554a\uff01\u600e\u4e48~",
                                "\u76d8\u53e4\uff1a\u6b64\u4eba\u6b63\u5728\u54b8\u9633\u57ce\u79d8\u5bc6\u8054\u7cfb\u5404\u56fd\u9003\u5f80\u4eba\u58eb\uff0c\u5bc6\u8c0b\u884c\u523a\u4f60\u5462\uff01",
                                "\u770b\u6765\u4f60\u60f3\u5750\u7a33\u6c5f\u5c71\u8fd8\u5f97\u6740\u4e86\u8d75\u738b\u3002",
                                "\u5b34\u653f\uff1a\u8ba9\u6211\u60f3\u60f3..."};

    
    /**
     * Text lines per ending, indexed by storyIndex from the Q command; paintStory centres one line
     * every 18 px from y 20.
     */
    public String[][] resultLines = {
                                   {"\u79e6\u738b\u767b\u57fa\u4e4b\u540e\u4e00\u76f4\u5230\u6b7b\uff0c","\u90fd\u6ca1\u6709\u7b49\u5230\u98d8\u96ea\u5f52\u6765\u3002",
                                   "\u8bb8\u591a\u5e74\u540e\uff0c\u6d77\u7684\u90a3\u4e00\u8fb9\uff0c",
                                   "\u5c9b\u4e0a\u7684\u5b69\u5b50\u90fd\u542c\u5230\u4e00\u4e2a\u4f20\u8bf4\uff1a",
                                   "\u6709\u4f4d\u7f8e\u4e3d\u7684\u4ed9\u5973\uff0c",
                                   "\u6bcf\u5929\u6e05\u6668\u5c31\u4f1a\u53bb\u5c9b\u4e0a\u6700\u9ad8\u7684",
                                   "\u5c71\u4e0a\u6276\u7740\u6851\u6811\u5411\u4e1c\u65b9\u773a\u671b\uff0c",
                                   "\u4e8e\u662f\u8fc7\u5f80\u7684\u8239\u961f\u7684\u6e14\u6c11",
                                   "\u5c31\u53eb\u8fd9\u65e0\u540d\u7684\u5c0f\u5c9b",
                                   "---- \u6276\u6851\u3002"},
                                   {"\u79e6\u738b\u767b\u57fa\u4e4b\u540e\u4e00\u76f4\u5230\u6b7b\uff0c","\u90fd\u6ca1\u6709\u7b49\u5230\u98d8\u96ea\u5f52\u6765\u3002",
                                   "\u4f46\u662f\u5728\u98d8\u96ea\u7ecf\u8fc7\u7684\u6d77\u57df\u5185\uff0c",
                                   "\u6e14\u6c11\u7ecf\u5e38\u80fd\u542c\u5230\u51c4\u7f8e\u7684\u6b4c\u58f0\u3002"},
                                   {"\u5b34\u653f\u518c\u5c01\u98d8\u96ea\u4e3a\u540e\u3002","\u4e00\u5e74\u540e\uff0c\u751f\u4e0b\u5b50\u5a74\u3002"},
                                   {"\u5b34\u653f\u518c\u5c01\u6c34\u9759\u4e3a\u540e\u3002","\u4e00\u5e74\u540e\uff0c\u751f\u4e0b\u5b50\u5a74\u3002"},
                                   {"\u79e6\u738b\u767b\u57fa\u4e4b\u540e\u4e00\u76f4\u5230\u6b7b\uff0c","\u90fd\u6ca1\u6709\u7b49\u5230\u5f90\u798f\u5f52\u6765\u3002"},
                                   {"\u806a\u6167\u80dc\u96ea  \u9752\u4e1d\u5982\u7011\uff0c","\u60ca\u9e3f\u4e00\u89c1\u5982\u6545\uff0c",
                                   "\u4e3a\u6c42\u5f97\u529f\u540d\u5229\u7984\uff0c","\u7adf\u629b\u5374\u6d45\u7b11\u56de\u7738"},
                                   {"\u806a\u6167\u80dc\u96ea  \u9752\u4e1d\u5982\u7011\uff0c","\u60ca\u9e3f\u4e00\u89c1\u5982\u6545\uff0c",
                                   "\u4e3a\u6c42\u5f97\u6d45\u7b11\u56de\u7738\uff0c","\u613f\u629b\u5374\u529f\u540d\u5229\u7984......"}
                                };


    
    /**
     * 0 or 1, the highlighted answer on the choice screen. When the player confirms, updateChoice
     * adds it to the running rule's flag, so the two answers leave different flag values behind.
     */
    public int choiceIndex = 0;
    /**
     * Set by the -6 key and read on the next frame by updateChoice, so the flag change happens on
     * the game thread rather than in the key handler.
     */
    public boolean choiceConfirmed = false;
    
    
    /**
     * Set by hideNotify so showNotify knows it is returning from being hidden rather than showing
     * for the first time.
     */
    public boolean wasHidden = false;
    /**
     * Snow on the game screens; handleFlag turns it off with S03 and on with S04, and updateScreen
     * and paintScreen only touch the particles while it is true.
     */
    public boolean snowShown = false;
    
    
    /**
     * Indexed by stageIndex for the chapter card; entry 0 is empty, so stage 0 has no name.
     */
    public String[] locationNames = {"","\u8499\u5bb6\u6751", "\u97e9\u56fd\u540e\u82d1", "\u71d5\u56fd\u5730\u9675", 
                                    "\u8d75\u56fd\u5723\u5973\u6c60", "\u4ed9\u4eba\u6797", "\u695a\u56fd\u90fd\u57ce",
                                    "\u5c0f\u6e14\u6751", "\u5e7b\u5883"};
    
    
    /**
     * Commands not yet run of the current rule. runScript eats it from the front, one command at a
     * time; null means nothing is pending and screen 6 returns to free play.
     */
    private String scriptBuf;
    private String scriptCurrent;    
    
    /**
     * 127 progress counters, shared by all stages. E terms test them for an exact value, the '#'
     * ending of a rule adds 1 to the rule's own counter, and a choice adds 0 or 1. Saved and
     * loaded byte for byte.
     */
    private static byte[] flagBytes = new byte[127];
    
    private boolean scriptEnded;
    /**
     * Result of the last term checked. It is kept between checkCondition calls and only cleared at
     * the end of runScript, so a term that leaves it alone (an N on a missing unit) keeps the
     * earlier value.
     */
    private boolean conditionMet;    
    /**
     * Counter of the rule now running: scriptBase plus its index in scriptLines. '#' and choices
     * write here.
     */
    private int flagIndex;
    
    /**
     * Rule where the next scan in advanceScript starts. It moves past each rule that fires, so
     * rules further down get a turn before the list repeats.
     */
    private int scriptPos;
    /**
     * Where the scan restarts after the end of the list; it is only ever set to 0.
     */
    private int scriptStart;
    /**
     * Runs waiting for scripted moves to finish; M commands add to it and runScript resumes only
     * when it is 0. Nothing in this class lowers it.
     */
    public static int pendingActions = 0;
    
    /**
     * Set to 1 when the 0 key is held and cleared after every K term.
     */
    private int digitKey = 0;
    
    /**
     * Which group updateFieldEvents animates during a scripted move: 0 the player, 1 all
     * patrollers, 2 the enemies still shown, -1 none.
     */
    public byte moveMode = -1;
    /**
     * First field of the D command; 2 opens the choice screen, anything else the dialog.
     */
    public int dialogType;
    public int moveX;
    public int moveY;
    
    
    /**
     * 0 when a G command gives something, 1 when it takes it away; paintResultScreen picks its
     * wording from it.
     */
    public byte itemMode;
    /**
     * What a G command deals in: 0 a supply (with itemSub choosing gem, armour or herb name
     * tables), 1 health, 2 a value only stored, 3 gold.
     */
    public byte itemKind;
    public byte itemSub;
    public int itemAmount;
    public static short supplyCount;
    
    
    /**
     * Two answers per question, indexed by the dialog number of the D command that opened the
     * choice.
     */
    public String[][] choiceLines = {{"A\uff1a\u8d60\u90011000\u4e24","B:\u7cbe\u795e\u4e0a\u5b89\u6170\u4e0b"}, 
                                          {"A\uff1a\u4e0d\u6740\u98d8\u96ea","B:\u6740\u98d8\u96ea"}, 
                                          {"A\uff1a\u6740\u6b7b\u71d5\u56fd\u592a\u5b50\u4e39","B\uff1a\u653e\u8fc7\u592a\u5b50\u4e39"}, 
                                          {"A:\u9976\u6055\u9f50\u738b","B:\u53cd\u590d\u7684\u5c0f\u4eba\u5c82\u80fd\u76f8\u4fe1"}, 
                                          {"A:\u6740\u8d75\u738b","B:\u4e0d\u6740\u8d75\u738b"}};
    
    
    /**
     * Flag number of the first rule of this stage, copied from scriptOffsets.
     */
    public byte scriptBase;    
        
    /**
     * One array per stage; each rule is "terms@commands" and ends with '#' or '*'. Terms are
     * letters with hex fields (T, E, K, C, N, H, V) joined by '&' or '|', and checkCondition reads
     * them. Commands are letters with fixed-width hex fields, and runScript reads them. Empty
     * rules never fire.
     */
    public static String[][] scriptTable = {
       {"E000&C080b090c@M00080b0P04D1040500P03D000000fV0608M0a08062D0000010S00VffffG000031&X1S01R0106031#"
    ,"E4f1&E010@M000a0c0P04M00080a0D0000001T01D2000004P01#"
    ,"E011&E271&E321&E511&E020@D0000002P02A0b0a0a3P02D00b0003P02D0000004P04T02Q0#"
    ,"E012&E271&E321&E511&E030@D0000002P02A0b0a0a3P02D00b0003P02D0000004P04T02Q0#"
    ,"E271&E321&E521&E011&E040@D0000002A0b0a0a3P01D00b0003P02D0000006P01Q1#"
    ,"E271&E321&E521&E012&E050@D0000002A0b0a0a3D00b0003D0000006P01Q1#"
    ,"E271&E341&E011&E060@D0000002D0000007P01Q2#"
    ,"E271&E341&E012&E070@D0000002D0000007P01Q2#"
    ,"E281&E012&E080@D0000002D0000007P01Q3#"
    ,"E281&E321&E511&E090&E012@A0c0b0d0V0b0dM0c090b0VffffC0001D0000c08P04D00c0c09P01Q4#"
    ,"E281&E011&E0a0@D000000aD000000bP05A0d070b2D00d000cP01Q5#"
    ,"E281&E522&E011&E0b0@D000000aD000000bP05A0d070b2D00d000cP01Q6#"
    ,"E0c0@A0a06081D000000eP01#"
    ,"K01&C070e0e13@D0000011#"},

    {"E0e0@C10c1D1000000P01#"
    ,"C0a040e07&K01@S02#"
    ,"N06&K01@D0060001P01#"
    ,"E110&C0f0e1412&K01@D0000702P01#"
    ,"H010&H020&E111&C0f0e1412&K01@D0070703P01#"
    ,"E110&N0c&K01@D00C0007P01#"
    ,"E140&E111&N0c&K01@D00c0004D2000000P01#"
    ,"E150&E141@G130190D00c0c05G000001#"
    ,"E160&E142@D00c0c06P01#"
    ,"E151&N0c&K01@D00c0c07P01#"
    ,"E161&N0c&K01@D00c0c07P01#"
    ,"E110&N0e&K01@D00e000aP01#"
    ,"E1a0&E111&N0e&K01@D00e0008G130002D00e0009D000000bP01#"
    ,"E1a1&N0e&K01@D00e000aP01#"
    ,"E1a0&N13&K01@D013000cJ00#"
    ,"E1d0&E1a1&N13&K01@D013000cJ00D000130d#"
    ,"E1d1&N13&K01@D013000cJ00#"
    ,"N14&K01@D014000cJ02#"
    ,"E200&H011&H021&E1a1&C0f0e1412&K01@D000070eG100011G100021L00801P05A150c0b1C0000V0c0bM150e0d1VffffD015000fA160b091V0b09M160f0d1D0160010VffffXfX2S01#"
    ,"E210&V0400@G000011P01#"
    ,"E220&V0500@G000021P01#"
    ,"E211&E221&E230@C1001D0000011P01#"
    },
    
    {"T00&E260@A1022050&A1124050&A1225060#"
    ,"T01&E290@A1337350#"
    ,"E260&C25012a07@M0025023V2205D0040000C0101VffffD2000001P01#"
    ,"E270&E261@D0040002L01002L01102L01202#"
    ,"E280&E262@D0000004P01M0023043P01C1009P02C1001C1101P02L01002L01102L01202G000041D0000001#"
    ,"E290&E271&V1300@C1001P02D0000005P03H1T00A14ffff0P02H0P01D0130003G000041X3S03S01#"
    ,"E2a0&E281&V1300@C1001P02D0000005P03H1T00A14ffff0P02H0P01D0130003X3S03S01#"
    ,"C34003802&K01@S02#"
    ,"T02@S04#"
    ,""},
    
    {"T00&E330@A1421273#"
    ,"C03010704&K01@S02#"
    ,"N04&K01@J00#"
    ,"E331&E310@A15ffff0C1001P02P01D2000002P01#"
    ,"E320&E312@D0001502G000051X4S01#"
    ,"E330&V1400@C1001C1101D0100000L01403#"
    ,"E340&E311@C1009P01C1001P01L01503P02G000051X4S01#"
    ,"T01@P01#"
    ,""},
    
    {"C1c012004&K01@S02#"
    ,"E380&C301c341f@M00311d0A182e1a1#"
    ,"E381&E390&E281@D0000d04A19341a3M19321c3D0170005G000061X5S01#"
    ,"E381&E3a0&E271@D0000d00#"
    ,"E3a1&E3b0&C380f3b12@R0803031#"
    ,"E561&E3c0@A182e1a1D00d0001#"
    ,"E3c1&E3d0&C20212425@R0803031#"
    ,"E591&E3e0@A182e1a1D00d0002#"
    ,"E3e1&E3f0&C25102914@R0803031#"
    ,"E5a1&E400@A182e1a1C1181D0001703G000061P01L01804A19341a3D0191906#"
    ,"E401&E410&V1900@X5S01#"
    ,""
    ,""},
    
    {"C2f003303&K01@S02#"
    ,"T00&E460@A1407351#"
    ,"E460&V1400@C1131C1001P03D0130000G000071X6S01#"
    ,"N0d&K01@J00#"
    ,""},
    
    {"C01020506&K01@S02#"
    ,"T00&E4b0@A1828230#"
    ,"E4b0&V1800@C1131C1001D0130000G000081X7S01#"
    ,""
    ,""},
    
    {"C28002c03&K01@S02#"
    ,"T00&E500@A13051f1&A141f322#"
    ,"E500&C061d0825@C1001P01V051fD00d0000VffffD2000003#"
    ,"E510&E501@D0000d01A15ffff2D0150003R00070f2#"
    ,"E502&E520@D0000002M0006200P01C1009P01C1001L10d07P01R00070f2#"
    ,""
    ,""},
    
    {"C00020305&K01@S02#"
    ,"E3b1&E560&C19131c16@C1001P01D0000000P02R04311d0#"
    ,"E570@P01D0000003#"
    ,"E3d1&E580@P01D0000004#"
    ,"E3d1&E590&C19131c16@C1001P01D0000001P02D0000000R04311d0#"
    ,"E3f1&E5a0@P01A0805020C0002P01D0000005D0000802R04311d0#"}
    };
    
    
    /**
     * The current stage's rules, copied from scriptTable by loadScript.
     */
    public String[] scriptLines;
    
    /**
     * Flag number of each stage's first rule, the running total of rule counts: stage 0 has 14
     * rules, so stage 1 starts at 14, and stage 1 has 22, so stage 2 starts at 36. Adding or
     * removing a rule needs every later entry moved.
     */
    public byte[] scriptOffsets = {0, 14, 36, 46, 55, 68, 73, 78, 85};
    
    /**
     * Next T term that can succeed. A T term only matches when its id equals this counter, and it
     * then adds 1, so T00, T01 and so on fire in order. loadScript resets it on each stage.
     */
    public int triggerCount = 0;
    
    
    /**
     * Stage text read from the resource file by readScriptLines, indexed by the dialog number of a
     * D command.
     */
    public String[] mapDataLines = null;
    
    /**
     * Two numbers per stage for the text file: how many strings it has, then the byte offset where
     * the next stage's strings start. readScriptLines reads stage n's count at index 2n and its
     * start at index 2n - 1; stage 1, for example, reads 18 strings from byte 2059.
     */
    public static int[] scriptLayout = {18, 2059, 18, 4039, 6, 5016, 3, 5422, 7, 6631, 1, 6721, 1, 6808, 4, 7109, 6, 7496};
    
    public int dialogIndex;
    
    /**
     * Ending number from the Q command, indexing resultLines.
     */
    public int storyIndex;
    
    /**
     * Animation picked by a T command: 0 a sprite crossing the screen, 1 the story cutscene, 2 the
     * ending scene.
     */
    public int animType;
    
    /**
     * Fade set by the H command: 1 paints black, 0 fades out over 11 frames, -1 none. runScript is
     * held while it is 0.
     */
    public byte fadeMode = -1;
    
    public boolean textWinner = false;    
    
    public int spareCounter = 0;
    
    
    /**
     * initLogo runs before setCurrent so the first paint already has state 0 and the logo image;
     * the thread starts last, once the canvas is on screen.
     */
    public GameScreen(Midlet midlet) {
        initLogo();
        Display.getDisplay(midlet).setCurrent(this);
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * State 5 draws the loading bar while initGameWorld is still running on the game thread;
     * loadMapTiles calls repaint as it goes so this gets painted.
     */
    public void paint(Graphics g) {
        switch (state) {
        case 0:
            paintLogo(g);
            break;
        case 1:
            paintTitle(g);
            break;
        case 2:
            paintIntroSlide(g);
            break;
        case 3:
            paintMenu(g);
            break;
        case 4:
            paintScreen(g);
            break;
        case 5:
            paintLoading(g);
            break;
        default: break;
        }
    }    

    
    /**
     * Used by script flag 0 to set up the intro cutscene on screen 4: clears the cloud drift and
     * scroll, restarts the page count and starts its track.
     */
    public void resetGame() {   
        cloudOffsetX1 = 0; 
        cloudOffsetY1 = 0;
        cloudOffsetX2 = 0;
        cloudOffsetY2 = 0;
        
        bgScrollX = 0;        
        pageIndex = 0;
        frameCounter = 0;
        
        if (soundEnabled) {
            soundPlayer = new MusicPlayer();
            soundPlayer.load("twt");
            soundPlayer.play(-1);
        }
       
        screenId = 4;
    }
   

    /**
     * Timeline for screen 4: for frames 1 to 29 the tint over the iris gets darker and the cloud
     * image is loaded once, and for frames 46 to 149 fadeAlpha is lowered so the background shows
     * through more. The background scrolls 1 px left every frame until its right edge reaches the
     * screen edge, then jumps back; with a 300-px image it goes from 0 to -124 and back to 0.
     */
    public void updateIntroFade() {
        frameCounter++;
        if (frameCounter < 30) {        
            brightenTint();
            if (cloudImage == null) {
                cloudImage = Settings.loadImage("cloud");
            }
        }
        if (frameCounter > 45 && frameCounter < 150) {     
            darkenFade();
        } else if (frameCounter > 150) {         
            
        }
        
        if (Math.abs(bgScrollX) + 176 < bgImage.getWidth()) {
            bgScrollX--;
        } else {
            bgScrollX = 0;
        }
    }
       
    
    
    /**
     * Picks the scene by frameCounter. Below 30 the iris grows, from 30 to 44 the screen is black,
     * from 45 to 149 the background shows through a band that opens outward from y 104, from 150
     * to 164 two sprites on clouds slide in, and from 165 on they drift and the text pages show.
     */
    public void paintIntro(Graphics g) {
        int h = 0;
        if (frameCounter < 30) {
            drawIrisCircle(g, 30, 30); 
        } else {
            if (frameCounter < 45) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
            } else {
                if (frameCounter < 150) {         
                    // The band is 2 * (frameCounter - 45) px tall and centred on y 104; at frame
                    // 95 it runs from y 54 for 100 px, and by frame 149 it covers the whole 208-px
                    // screen.
                    g.setClip(0, 104 - 1 * (frameCounter - 45), 176, 2 * (frameCounter - 45));
                    g.setColor(249, 249, 249);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(bgImage, bgScrollX, 208, Graphics.BOTTOM | Graphics.LEFT);
                    GameData.fillRect(0, 0, 176, 208, g, fadeAlpha);
                } else {         
                        if (frameCounter < 150 + 15) {
                            g.drawImage(bgImage, bgScrollX, 208, Graphics.BOTTOM | Graphics.LEFT);  

                            // findFrame picks the player's frame from its sprite id; drawSprite
                            // takes and returns h, which carries the animation value from one call
                            // to the next within this paint.
                            int c = Settings.findFrame(player.state[0], 1, 0, 0);
                            h = Midlet.drawSprite(g, player.state[0] - 1, c, 80, 180, h);
                            g.drawImage(cloudImage, 65, 180, 0);

                            c = Settings.findFrame(2, 1, 3, 0);
                            h = Midlet.drawSprite(g, 1, c, (frameCounter - 150) * 2, 110 + (frameCounter - 150), h);
                            g.drawImage(cloudImage, -15 + (frameCounter - 150) * 2, 115 + (frameCounter - 150), 0);
                        } else {
                            g.drawImage(bgImage, bgScrollX, 208, Graphics.BOTTOM | Graphics.LEFT); 
                            
                            // Every sixth frame each cloud offset moves by nextInt() % 2, which in
                            // Java is -1, 0 or 1, so the clouds wander a little without a set
                            // direction.
                            if (frameCounter % 6 == 0) {
                                int x1 = Enemy.random.nextInt() % 2;
                                int y1 = Enemy.random.nextInt() % 2;
                                int x2 = Enemy.random.nextInt() % 2;
                                int y2 = Enemy.random.nextInt() % 2;
                                
                                cloudOffsetX1 += x1;
                                cloudOffsetY1 += y1;
                                cloudOffsetX2 += x2;
                                cloudOffsetY2 += y2;
                            }
                            
                            
                            int c = Settings.findFrame(player.state[0], 1, 0, 0);
                            h = Midlet.drawSprite(g, player.state[0] - 1, c, 80 + cloudOffsetX2, 180 + cloudOffsetY2, h);
                            g.drawImage(cloudImage, 65 + cloudOffsetX2, 180 + cloudOffsetY2, 0);
                            
                            c = Settings.findFrame(2, 1, 3, 0);
                            h = Midlet.drawSprite(g, 1, c, 30 + cloudOffsetX1, 125 + cloudOffsetY1, h);
                            g.drawImage(cloudImage, 15 + cloudOffsetX1, 130 + cloudOffsetY1, 0);
                            
                            drawTextBox(g);
                            g.setColor(0);
                            g.setFont(font);
                            
                            // pageIndex goes up with the 5 key in handleIntroKey; its upper bound
                            // is the introLines length, which handleIntroKey checks after each
                            // press.
                            drawWrappedText(g, introLines[pageIndex], 5, 162, 170, 46);
                        }
                }
            }                
        }
    }
    
    
    /**
     * Loaded lazily by updateIntroFade and startAnim, dropped when their last page is passed.
     */
    public Image cloudImage  = null;
    /**
     * Face 0, style 0 and size 8 are the system face, plain style and small size in MIDP's Font
     * constants.
     */
    public Font font = Font.getFont(0, 0, 8);        
    /**
     * Drift of the two sprites and their clouds in the last cutscene phase; reset to 0 by
     * resetGame and startAnim.
     */
    public int cloudOffsetX1;
    public int cloudOffsetY1;
    public int cloudOffsetX2;
    public int cloudOffsetY2;
        
    /**
     * Left edge of the scrolling background in the cutscenes and the ending screen; it only moves
     * left and wraps to 0.
     */
    public int bgScrollX;        
    
    
    public int pageIndex = 0;
    public String[] introLines = {
                                   "\u5b34\u653f\uff1a!!\u4f60\u662f\u8c01\u554a\uff1f\u8fd9\u91cc\u662f\u54ea\u91cc\uff1f\u6211\u600e\u4e48\u4f1a\u5728\u8fd9\u91cc\u554a\uff1f",
                                   "\u76d8\u53e4\uff1a\u6211\u662f\u76d8\u53e4.\u5475\u5475\uff0c\u6709\u4eba\u966a\u6211\u73a9\u55bd\uff01\u597d\u4e0d\u5bb9\u6613\u628a\u4f60\u4ece\u6cf0\u5c71\u4e0a\u5f04\u8fc7\u6765\uff0c\u6211\u4eec\u8eb2\u732b\u732b\u5427\uff1f",
                                   "\u5b34\u653f\uff1a\uff08\u5fc3\u8bed\uff09\u6ca1\u6709\u60f3\u5230\u76d8\u53e4\u5c45\u7136\u662f\u5c0f\u5b69\u5b50\uff01",
                                   "\u5b34\u653f\uff1a\u6211\u6ca1\u6709\u65f6\u95f4\u966a\u4f60\u73a9\u54e6\uff0c\u6211\u8981\u56de\u53bb\u505a\u5927\u738b\uff01",
                                   "\u76d8\u53e4\uff1a\u8fd9\u6837\u561b\uff0c\u6211\u53d8\u6210\u5c06\u519b\u8eb2\u8d77\u6765\uff0c\u4f60\u627e\u5230\u6211\u7684\u8bdd\u6211\u5c31\u5e2e\u4f60\u6253\u4e00\u573a\u4ed7\uff01",
                                   "\u5b34\u653f\uff1a\uff08\u5fc3\u8bed\uff09\u6709\u76d8\u53e4\u5e2e\u6211\u4f55\u6101\u4e0d\u4e00\u7edf\u5929\u4e0b\uff1f",
                                   "\u5b34\u653f\uff1a\u4e00\u8a00\u4e3a\u5b9a\uff01",
                                   "\u76d8\u53e4\uff1a\u73b0\u5728\u4e03\u56fd\u56db\u5206\u4e94\u88c2\u7684\u539f\u56e0\u662f\u7ef4\u7cfb\u4e7e\u5764\u76847\u4ef6\u4e0a\u53e4\u795e\u5668\u9057\u5931\u5230\u4e86\u4eba\u95f4\uff0c\u5206\u6563\u52307\u56fd\u3002",
                                   "\u53ea\u8981\u627e\u5230\u8fd97\u4e2a\u5b9d\u7269\u5c31\u53ef\u4ee5\u4e00\u7edf\u5929\u4e0b\uff01\u6211\u5148\u9001\u7ed9\u4f60\u4e00\u9897\u53f1\u5929\u73e0\u3002",
                                   "\u7b49\u4f60\u627e\u9f50\u97e9\u56fd\u7684\u706b\u7ff3\u73e0\uff0c",
                                   "\u71d5\u56fd\u7684\u98ce\u9aa5\u73e0\uff0c",
                                   "\u8d75\u56fd\u7684\u5e7b\u4e91\u73e0\uff0c",
                                   "\u9b4f\u56fd\u6c34\u51cc\u73e0\uff0c",
                                   "\u695a\u56fd\u7684\u571f\u884c\u73e0\uff0c",
                                   "\u9f50\u56fd\u7684\u4e7e\u5764\u73e0\u4e4b\u65e5\u5c31\u662f\u7edf\u4e00\u5929\u4e0b\u4e4b\u65f6\u3002"
                                   };      
    
    
    /**
     * Text under 15 characters is drawn in one call at x 4, 10 px below y. Longer text is drawn
     * one character at a time and wraps when the next character would pass width; with 12-px
     * characters and width 170, 14 fit on a line and the 15th starts the next one, one font height
     * lower.
     */
    public void drawWrappedText(Graphics g, String line, int x, int y, int width, int height) {
        int hf = font.getHeight();
        int size = line.length();
        if (size < 15) {
            g.drawString(line, 4, y + 10, 0);
        } else {      
            int lx = 0;
            int ly = 0;
            for (int i = 0; i < size; i++) {
                String s = line.substring(i, i + 1);
                int len = font.stringWidth(s);                
                if (lx > width - len) {    
                        ly++;
                        lx = 0;
                }
                g.drawString(s, x + lx, y + hf * ly, 0);          
                lx += len;
            }
        }        
    }
    
    /**
     * The 5 key turns a page only once the text is up after frame 165. When the page count reaches
     * the number of lines, the cutscene images and track are dropped and screen 6 takes over so
     * the script that started it goes on.
     */
    public void handleIntroKey(int key) {        
        switch (key) {        
        case Canvas.KEY_NUM5:
            if (frameCounter > 165) {
                pageIndex++;        
            }            
            if (pageIndex == introLines.length) {
                bgImage = null;
                cloudImage = null;
                if (soundPlayer != null) {
                    soundPlayer.stop();
                    soundPlayer = null;
                }
                screenId = 6;
            }
            break;        
        }
    }
    
    
    /**
     * Black with an alpha byte at the top; brightenTint raises that alpha, making the tint over
     * the iris more opaque.
     */
    public int fadeAlphaTint = 0x00000000;    
    public void brightenTint() {        
        // Takes the alpha byte, adds 2 while it is below 253 and puts it back with black below it;
        // from 0 it reaches 58 after the 29 frames updateIntroFade calls it.
        int c = (fadeAlphaTint & 0xFF000000) >>> 24;
        if (c < 255 - 2) {
            c += 2;
        }
        
        fadeAlphaTint = (c << 24) | 0x00000000;         
    }
    
    /**
     * Starts at alpha 0x88 (136). darkenFade lowers it by 2 a call and stops at 2, so the black
     * overlay fades out over 67 calls.
     */
    public int fadeAlpha = 0x88000000;    
    public void darkenFade() {
        int c = (fadeAlpha & 0xFF000000) >>> 24;
        if (c > 2) {
            c -= 2;
        }
        fadeAlpha = (c << 24) | 0x00000000;         
    }
    
    /**
     * The filled circle's width grows by 2 px per frame, keeping its centre fixed near cx, cy; the
     * translucent tint is laid over the whole screen afterwards.
     */
    public void drawIrisCircle(Graphics g, int cx, int cy) {
        g.fillArc(cx - frameCounter, cy - frameCounter, 3 + 2 * frameCounter, 3 + 2 * frameCounter, 0, 360);
        GameData.fillRect(0, 0, 176, 208, g, fadeAlphaTint);
    }
    

    /**
     * State 5 calls initGameWorld, which does all the loading in this one tick and ends in state 4
     * through loadGameUi, so it runs only once per load.
     */
    public void updateState() {
        switch (state) {        
        case 0:
            updateLogo();
            break;        
        case 1:
            updateTitleScroll();
            break;        
        case 2:
            updateIntro();
            break;        
        case 3:
            updateMenu();
            break;        
        case 4:
            updateScreen();
            break;
        case 5:
            initGameWorld();
            break;
        default: break;
        }
    }

    
    /**
     * Aims for one frame per 66 ms, about 15 a second. serviceRepaints waits until paint has
     * finished, so update and paint take turns; if the two together take longer than 66 ms the
     * loop does not sleep at all.
     */
    public void run() {
        while(running) {
            long startTime = System.currentTimeMillis();           
            if (!busy) {
                updateState();
                repaint();   
                serviceRepaints();
            }            
            long endTime = System.currentTimeMillis();
            if (endTime - startTime < 66L) {
                try {
                    Thread.sleep(66L - (endTime - startTime));
                } catch (InterruptedException e) {
                }
            }
        }
    }
    
    /**
     * Runs on the system event thread. busy is raised around the handler so the game thread skips
     * a tick instead of starting an update while the handler is changing state. States 0 and 5
     * ignore keys.
     */
    public void keyPressed(int key) {
        busy = true;
        lastKey = key;
        switch (state) {         
        case 1:
        case 2:
            handleTitleKey(lastKey);
            break;
        case 3:
            handleMenuKey(lastKey);
            break;            
        case 4:
            handleScreenKey(lastKey);                
            break;
        default: break;
        }       
        busy = false;
    }
    
    /**
     * Clearing the key here is what stops movement passed on by updateWorld each frame.
     */
    public void keyReleased(int key) {
        lastKey = 0;
    }
        
    

    public void initLogo() {
        frameCounter = 0;
        logoImage = Settings.loadImage("miglogo");
        state = 0;
    }
    
    public void releaseLogo() {
        logoImage = null;
    }
    
    /**
     * After 31 frames, about two seconds at the loop's rate, the logo is dropped and the title
     * assets load.
     */
    public void updateLogo() {
        frameCounter++;
        if (frameCounter > 30) {
            releaseLogo();            
            loadTitleAssets();
        }
    }
    
    public void paintLogo(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.drawImage(logoImage, 0, 0, 0);
    }
    

    /**
     * Starts the 5-particle petal scene and places the title text 215 px off the left edge.
     */
    public void initTitleLayout() {
        initSnow(0);      
        bgX = 0;
        bgY = 20;
        titleX = -215;
        titleY = 40;
    }
    
    /**
     * Loads the title and all fifteen slide images at once, so the slides need no loading later;
     * releaseIntroImages and releaseTitleText free them when the menu opens.
     */
    public void loadTitleAssets() {
        frameCounter = 0;        
        bgImage = Settings.loadImage("di");
        titleTextImage = Settings.loadImage("shi");        
        tileImage = Settings.loadImage("tou");
        
        introImage1 = Settings.loadImage("qw1");
        introImage2 = Settings.loadImage("qw2");
        introImage3 = Settings.loadImage("qw3");

        introImage4 = Settings.loadImage("px1");
        introImage5 = Settings.loadImage("px2");
        introImage6 = Settings.loadImage("px3");

        introImage7 = Settings.loadImage("zq1");
        introImage8 = Settings.loadImage("zq2");
        introImage9 = Settings.loadImage("zq3");

        introImage10 = Settings.loadImage("lbw1");
        introImage11 = Settings.loadImage("lbw2");
        introImage12 = Settings.loadImage("lbw3");

        introImage13 = Settings.loadImage("qj1");
        introImage14 = Settings.loadImage("qj2");
        introImage15 = Settings.loadImage("qj3");
        
        soundPlayer = new MusicPlayer();
        soundPlayer.load("logo");
        soundPlayer.play(-1);
        initTitleLayout();
        state = 1;
    }

    public void releaseTitleText() {
        titleTextImage = null;
    }
    
    /**
     * The -6 key skips both the title and the slides (keyPressed sends states 1 and 2 here)
     * straight to the menu, dropping their images first.
     */
    public void handleTitleKey(int key) {
        switch (key) {
        case -6:
            releaseTitleText();
            releaseIntroImages();
            startMenu();
            break;
        }
    }
    
    /**
     * The title text moves right 2 px per frame until titleX reaches 206; from -215 that takes 211
     * frames, about 14 s. Past 164 the background jumps up and down 15 px on alternate frames, and
     * when the text has gone the slides start.
     */
    public void updateTitleScroll() {
        frameCounter++;        
        if (titleX < 176 + 30) {
            bgX -= titleSpeed;
            titleX += titleSpeed + 1;
            updateSnow();
            if (titleX > 134 + 30) {
                if (frameCounter % 2 == 0) {
                    bgY += 15;
                } else {
                    bgY -= 15;
                }
            }
        } else {            
            releaseTitleText();
            startIntro();
        }
    }
    
    public void paintTitle(Graphics g) {
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(bgImage, bgX, bgY, 0);
        g.drawImage(titleTextImage, titleX, titleY, 0);
        // Once the text has passed x 180 the screen flashes: black on even frames and white on odd
        // multiples of 3, covering everything drawn before it.
        if (titleX > 135 + 30 + 15) {
            if (frameCounter % 2 == 0) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
            } else {
                if (frameCounter % 3 == 0) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 176, 208);
                }
            }
        }
        
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                g.drawImage(tileImage, i * 88, j * 173, 0);
            }
        }    
        paintSnow(g);
        g.setFont(Fonts.smallFont);
        g.setColor(0xFCABD0);
        g.drawString("\u8df3\u8fc7", 5, 190, 0);
    }
    
    
    public int introIndex;
    public int introSub;
    
    /**
     * Sets where the three images of slide introIndex begin. Images 1 and 3 enter from one side;
     * image 2 starts off screen and is only put in place when updateIntro copies image 1's
     * position into it. Slide 4 enters vertically instead.
     */
    public void setupIntroSlides() {
        frameCounter = 0;
        introSub = 0;
        switch (introIndex) {
        case 0:
            introX1 = -200;
            introY1 = 30;
            introX2 = 200;
            introY2 = 30;
            introX3 = -180;
            introY3 = 40;
            break;
        case 1:
            introX1 = -200;
            introY1 = 30;
            introX2 = -200;
            introY2 = 30;
            introX3 = -210;
            introY3 = 40;
            break;
        case 2:
            introX1 = 200;
            introY1 = 30;
            introX2 = 200;
            introY2 = 30;
            introX3 = 210 + 100;
            introY3 = 40;
            break;
        case 3:
            introX1 = -200;
            introY1 = 30;
            introX2 = -200;
            introY2 = 30;
            introX3 = -210;
            introY3 = 40;
            break;
        case 4:
            introX1 = 20;
            introY1 = 200;
            introX2 = 20;
            introY2 = -200;
            introX3 = 20;            
            introY3 = 220;
            break;
        }     
    }
    
    
    /**
     * Slide 0 is set up before state changes to 2, so the first update finds positions in place.
     */
    public void startIntro() {
            frameCounter = 0;
            introIndex = 0;
            setupIntroSlides();
            state = 2;
    }
    
    /**
     * Nulls all fifteen slide images at once; the title and menu paths call it before startMenu.
     */
    public void releaseIntroImages() {
        introImage1 = null;
        introImage2 = null;
        introImage3 = null;
        introImage4 = null;
        introImage5 = null;
        introImage6 = null;
        introImage7 = null;
        introImage8 = null;
        introImage9 = null;
        introImage10 = null;
        introImage11 = null;
        introImage12 = null;
        introImage13 = null;
        introImage14 = null;
        introImage15 = null;
    }
    
    /**
     * Each slide runs four steps in introSub. Step 0 slides images 1 and 3 in by a fixed amount
     * per frame until image 1 crosses its line, then image 2 snaps onto image 1. Step 1 holds for
     * 11 frames. Step 2 drifts them 2 px apart for 9 frames. Step 3 sends 1 and 3 off one way at
     * 20 px and image 2 the other way at 35 px until off screen, then the next slide is set up.
     */
    public void updateIntro() {
        updateSnow();
        // The background moves 25 px left while more than 25 px of it still lies past the right
        // edge, then jumps back; a 400-px image goes 0, -25 down to -200 and then back to 0.
        if (bgImage.getWidth() - 25 > -(bgX - 176)) {
            bgX -= 25;
        } else {
            bgX = 0;
        }
        
        frameCounter++;
        
        switch (introIndex) {
        case 0:            
            switch (introSub) {
            case 0:
                // From -200 at 51 px per frame, image 1 is at -149, -98, -47 and then 4, so step 0
                // ends on the fourth frame.
                introX1 += 51;
                introX2 -= 51;                
                introX3 += 51;
                if (introX1 > 0) {
                    frameCounter = 0;
                    introX2 = introX1;
                    introY2 = introY1;
                    introSub = 1;
                }
                break;
            case 1:
                if (frameCounter > 10) {
                    frameCounter = 0;
                    introSub = 2;
                }
                break;
            case 2:
                if (frameCounter > 8) {
                    introSub = 3;
                } else {
                    introX1 += 2;
                    introX3 += 2;
                    introX2 -= 2;
                }
                break;
            case 3:
                if (introX1 < 176) {
                    introX1 += 20;                    
                    introX3 += 20;
                    introX2 -= 35;
                } else {
                    introIndex++;
                    setupIntroSlides();
                }
                break;
            }
            break;
        case 1:
            switch (introSub) {
            case 0:
                introX1 += 90;
                introX3 += 90;
                if (introX1 > 0) {
                    frameCounter = 0;
                    introX2 = introX1;
                    introY2 = introY1;
                    introSub = 1;
                }
                break;
            case 1:
                if (frameCounter > 10) {
                    frameCounter = 0;
                    introSub = 2;
                }
                break;
            case 2:
                if (frameCounter > 8) {
                    introSub = 3;
                } else {
                    introX1 += 2;
                    introX3 += 2;
                    introX2 -= 2;
                }
                break;
            case 3:
                if (introX1 < 176) {
                    introX1 += 20;                    
                    introX3 += 20;
                    introX2 -= 35;
                } else {
                    introIndex++;
                    setupIntroSlides();
                }
                break;
            }
            break;
        case 2:
            switch (introSub) {
            case 0:
                introX1 -= 52;
                introX3 -= 52;
                if (introX1 < 0) {
                    frameCounter = 0;
                    introX2 = introX1;
                    introY2 = introY1;
                    introSub = 1;
                }
                break;
            case 1:
                if (frameCounter > 10) {
                    frameCounter = 0;
                    introSub = 2;
                }
                break;
            case 2:
                if (frameCounter > 8) {
                    introSub = 3;
                } else {
                    introX1 -= 2;
                    introX3 -= 2;
                    introX2 += 2;
                }
                break;
            case 3:
                // This slide runs right to left, so its exit test follows image 2, which is the
                // one moving right.
                if (introX2 < 176) {
                    introX1 -= 20;                    
                    introX3 -= 20;
                    introX2 += 35;
                } else {
                    introIndex++;
                    setupIntroSlides();
                }
                break;
            }            
            break;
        case 3:
            switch (introSub) {
            case 0:                
                introX1 += 99;
                introX3 += 99;
                if (introX1 > 0) {
                    frameCounter = 0;
                    introX2 = introX1;
                    introY2 = introY1;
                    introSub = 1;
                }
                break;
            case 1:
                if (frameCounter > 10) {
                    frameCounter = 0;
                    introSub = 2;
                }
                break;
            case 2:
                if (frameCounter > 8) {
                    introSub = 3;
                } else {
                    introX1 += 2;
                    introX3 += 2;
                    introX2 -= 2;
                }
                break;
            case 3:
                if (introX1 < 176) {
                    introX1 += 20;                    
                    introX3 += 20;
                    introX2 -= 35;
                } else {
                    introIndex++;
                    setupIntroSlides();
                }
                break;
            }            
            break;
        case 4:
            switch (introSub) {
            case 0:
                // From y 200 at 85 px per frame image 1 is at 115 and then 30, below 60, so this
                // slide's step 0 ends after two frames.
                introY1 -= 85;
                introY3 -= 85;
                if (introY1 < 60) {
                    frameCounter = 0;
                    introX2 = introX1;
                    introY2 = introY1;
                    introSub = 1;
                }
                break;
            case 1:
                if (frameCounter > 10) {
                    frameCounter = 0;
                    introSub = 2;
                }
                break;
            case 2:
                if (frameCounter > 8) {
                    introSub = 3;
                } else {
                    introX1 -= 2;
                    introX3 -= 2;
                    introX2 += 2;
                }
                break;
            case 3:
                if (introX2 < 176) {
                    introX1 -= 20;                    
                    introX3 -= 20;
                    introX2 += 35;
                } else {
                    // The last slide hands over to phase 5, a 13-frame flash, instead of calling
                    // setupIntroSlides.
                    introIndex = 5;
                    frameCounter = 0;                    
                }
                break;
            }            
            break;
        case 5:
            if (frameCounter > 12) {
                releaseIntroImages();
                startMenu();                
            }
            break;
        }
    }
    
    
    /**
     * Image 2 is drawn before image 1 so image 1 covers it once they overlap, and image 3 is drawn
     * only during step 2, the drift. Slide 0 draws image 2 at every step, while it still lies off
     * screen at 200.
     */
    public void paintIntroSlide(Graphics g) {   
        g.setClip(0, 0, 176, 208);
        g.drawImage(bgImage, bgX, bgY, 0);        
        
        switch (introIndex) {
        case 0:
            g.drawImage(introImage2, introX2, introY2, 0);            
            g.drawImage(introImage1, introX1, introY1, 0);
            
            if (introSub == 2) {
                g.drawImage(introImage3, introX3, introY3, 0);
            }            
            break;
        case 1: 
            if (introSub > 1) {
                g.drawImage(introImage5, introX2, introY2, 0);            
            }
            g.drawImage(introImage4, introX1, introY1, 0);
            
            if (introSub == 2) {
                g.drawImage(introImage6, introX3, introY3, 0);
            }
            break;
        case 2:                            
            if (introSub > 1) {
                g.drawImage(introImage8, introX2, introY2, 0);
            }
            g.drawImage(introImage7, introX1, introY1, 0);
            
            if (introSub == 2) {
                 g.drawImage(introImage9, introX3, introY3, 0);
            }            
            break;
        case 3:
            if (introSub > 1) {
                g.drawImage(introImage11, introX2, introY2, 0);
            }            
            g.drawImage(introImage10, introX1, introY1, 0);
            
            if (introSub == 2) {
                g.drawImage(introImage12, introX3, introY3, 0);
            }
            break;
        case 4:
            if (introSub > 1) {
                g.drawImage(introImage14, introX2, introY2, 0);
            }            
            g.drawImage(introImage13, introX1, introY1, 0);
            
            if (introSub == 2) {
                g.drawImage(introImage15, introX3, introY3, 0);
            }            
            break;
            
        // Same black and white flash as the end of the title, shown for the 13 frames before the
        // menu.
        case 5:             
            
            if (frameCounter % 2 == 0) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
            } else {
                if (frameCounter % 3 == 0) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 176, 208);
                }
            }        
            break;
        }        
        
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                g.drawImage(tileImage, i * 88, j * 173, 0);
            }
        }
        
        paintSnow(g);
        
        
        g.setFont(Fonts.smallFont);
        g.setColor(0xFCABD0);
        g.drawString("\u8df3\u8fc7", 5, 190, 0);
    }
    
    
    /**
     * Every visit to the menu replaces player and flagBytes. Continue depends on this because
     * loadGame writes into the new objects.
     */
    public void startMenu() {
        frameCounter = 0;
        optionIndex = 0;
        saveLoaded = false;
        // Music is started only if none is playing and sound is on, so coming back from the title
        // keeps the track already playing.
        if (soundPlayer == null & soundEnabled) {
            soundPlayer = new MusicPlayer();
            soundPlayer.load("logo");
            soundPlayer.play(-1);
        }
        // snowImages is null when coming from the game or after the menu assets were released, so
        // the background, corners and petals are loaded again.
        if (snowImages == null) {
            bgImage = Settings.loadImage("di");        
            tileImage = Settings.loadImage("tou");
            initSnow(0);
        }
        buttonImage = Settings.loadImage("j");      
        menuImage = Settings.loadImage("menu");
        state = 3;
        menuIndex = 0;
        // A fresh player with 22 stats and 8 state values, and fresh flags. Any earlier save is
        // not applied until the player picks Continue.
        player = new Unit();
        player.stats = new int[22];
        player.state = new int[8];
        flagBytes = new byte[127];
    }
    
    /**
     * Leaves menuImage in place, because paintLoading still draws it; releaseMenuAssets drops it
     * once the world is loaded.
     */
    public void releaseMenuImages() {
        snowImages = null;
        snowParticles = null;
        tileImage = null;
    }
    
    
    /**
     * Each string becomes a column: its characters go down one font height apart from _y, and each
     * next column sits 15 px to the right.
     */
    public void drawVerticalLines(String[] lines, Graphics g, int _x, int _y) {
        int yy = 0;
        int lnum = lines.length;
        for (int i = 0; i < lnum; i++) {
            for (int j = 0; j < lines[i].length(); j++) {
                g.setFont(font);
                int hf = font.getHeight();
                g.drawString(lines[i].substring(j, j + 1), _x, _y + yy, 0);
                yy += hf;
            }
            yy = 0;
            _x += 15;
        }              
    }
    
    
    /**
     * Pages 0 to 5 show the one selected entry centred between two arrow images, one of them
     * mirrored with DirectGraphics. Pages 6, 7 and 8 draw the background and corners under the
     * help, about and sound text.
     */
    public void paintMenu(Graphics g) {
        g.setColor(0xFFE662);
        g.setFont(Fonts.smallFont);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        if (menuIndex < menuItems.length) {
            g.drawImage(menuImage, 0, 0, 0);
            
            g.drawImage(buttonImage, 110, 181, 0);
            DirectUtils.getDirectGraphics(g).drawImage(buttonImage, 50, 181, 0, DirectGraphics.FLIP_HORIZONTAL);            
            g.drawString(menuItems[menuIndex], 88, 181, Graphics.HCENTER | Graphics.TOP);
            
        } else if (menuIndex == 6) {      
           g.setColor(0);  
           g.drawImage(bgImage, -100, 35, 0);
           
           for (int i = 0; i < 2; i++) {
               for (int j = 0; j < 2; j++) {
                   g.drawImage(tileImage, i * 88, j * 175, 0);
               }
           }
           
           // The help columns start at the right edge and move 1 px left per frame as updateMenu
           // raises frameCounter.
           drawVerticalLines(helpItems, g, 176 - frameCounter, 36);
           
        } else if (menuIndex ==7) {
            g.setColor(0);            
            g.drawImage(bgImage, -100, 35, 0);            
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    g.drawImage(tileImage, i * 88, j * 173, 0);
                }
            }
            g.drawString("\u793a\u4f8b-\u4e2d\u56fd\u5730\u533a\u53d1\u884c\u5546", 88, 40, Graphics.HCENTER | Graphics.TOP);
            g.drawString("\u7f51\u5740\uff1a", 88, 56, Graphics.HCENTER | Graphics.TOP);
            g.drawString("www.publisher.example", 88, 72, Graphics.HCENTER | Graphics.TOP);
            g.drawString("\u5ba2\u670d\u7535\u8bdd\uff1a", 88, 88, Graphics.HCENTER | Graphics.TOP);
            g.drawString("000-00000000-000", 88, 104, Graphics.HCENTER | Graphics.TOP);
            g.drawString("\u5ba2\u670d\u90ae\u7bb1\uff1a", 88, 120, Graphics.HCENTER | Graphics.TOP);
            g.drawString("support@publisher.example", 88, 136, Graphics.HCENTER | Graphics.TOP);
            
        } else if (menuIndex == 8) {
            g.setColor(0);            
            g.drawImage(bgImage, -100, 35, 0);            
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    g.drawImage(tileImage, i * 88, j * 173, 0);
                }
            }
            
            if (optionIndex == 0) {
                g.setColor(0x00FFFF00);
                g.drawString("\u97f3\u4e50\u5f00", 88, 62, Graphics.HCENTER | Graphics.TOP);
                g.setColor(0);
                g.drawString("\u97f3\u4e50\u5173", 88, 92, Graphics.HCENTER | Graphics.TOP);
            }
            
            if (optionIndex == 1) {
                g.setColor(0);
                g.drawString("\u97f3\u4e50\u5f00", 88, 62, Graphics.HCENTER | Graphics.TOP);
                g.setColor(0x00FFFF00);
                g.drawString("\u97f3\u4e50\u5173", 88, 92, Graphics.HCENTER | Graphics.TOP);
            }
            
        }
        paintSnow(g);
    }
    

    /**
     * On the help page the counter wraps once the last column has crossed the screen: with 34
     * columns that is 34 * 15 + 176 = 686 frames. It is tested for equality, so the count must
     * reach exactly that value.
     */
    public void updateMenu() {
        if (menuIndex == 6) {
            this.frameCounter++;
            if (helpItems.length * 15 + 176 == frameCounter) {
                frameCounter = 0;
            }
        }
        updateSnow();
    }
    
    /**
     * The sound page is handled first and the general switch below also runs for the same key. On
     * page 8 the -7 key first sets the page to 4, and the later -7 case then leaves it alone,
     * because 4 is a list entry.
     */
    public void handleMenuKey(int key) {
        
        if (menuIndex == 8) {
            if (key == -6) {
                if (optionIndex == 0 && soundPlayer == null) {
                    soundEnabled = true;
                    soundPlayer = new MusicPlayer();
                    soundPlayer.load("logo");
                    soundPlayer.play(-1);
                }
                if (optionIndex == 1) {
                    soundEnabled = false;
                    if (soundPlayer != null) {
                        soundPlayer.stop();
                        soundPlayer = null;
                    }
                }
            }
            if (key == -7) {
                menuIndex = 4;
            }
            if (key == -1 || key == -2) {
                optionIndex = optionIndex == 0 ? 1 : 0;
            }
        }           
            
        // Left and right (-3 and -4) cycle through the six entries only on the list; on pages 6 to
        // 8 they do nothing.
        switch (key) {
        case -3:
            if (menuIndex < menuItems.length) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
                }
            }
            break;
        case -4:
            if (menuIndex < menuItems.length) {            
                menuIndex++;
                if (menuIndex > menuItems.length - 1) {
                    menuIndex = 0;
                }
            }
            break;              
        case Canvas.KEY_NUM5:
        case -6:
        case -5:
            if (menuIndex == 0) {
                releaseMenuImages();
                startLoading();
            } else if (menuIndex == 1) {
                // loadGame writes straight into the player and flags that startMenu just created.
                // With no record it returns false and the selection moves to the new game entry.
                saveLoaded = loadGame();
                if (!saveLoaded) {      
                    menuIndex = 0;
                } else {
                    startLoading();
                    releaseMenuImages();
                }         
            } else if (menuIndex == 5) {              
                running = false;
                releaseMenuImages();                
                if (soundPlayer != null) {
                    soundPlayer.stop();
                    soundPlayer = null;
                }
                Midlet.exitApp();
            } else if (menuIndex == 2) {
                menuIndex = 6;
            } else if (menuIndex == 3) {
                menuIndex = 7;
            } else if (menuIndex == 4) {
                menuIndex = 8;
            }   
            break;
        // Pages 6 and 7 go back to entries 2 and 3 by subtracting 4; page 8 was already sent to
        // entry 4 above.
        case -7:
            if (menuIndex > menuItems.length - 1) {
                menuIndex -= 4;
            }
            break;
        }        
    }
    

    
    /**
     * The loading screen is drawn while initGameWorld runs on the next tick.
     */
    public void startLoading() {
        frameCounter = 0;
        loadProgress = 0;
        state = 5;
    }
    

    /**
     * Called at the end of loading: drops the menu picture the loading screen needed and stops the
     * menu track so the stage track can start.
     */
    public void releaseMenuAssets() {
        menuImage = null;
        
        
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer = null;
        }
    }
    

    
    /**
     * saveLoaded is true only after a successful Continue. A new game starts at stage 0 with
     * one stage open, places the player at 72,312 facing 2, and resets the item and drop tables to
     * their starting values.
     */
    public void initGameWorld() {        
        if (!saveLoaded) {
            
            Settings.stageCount = 1;
            stageIndex = 0;
            mapView = new MapRenderer();
               
            // Stage 0 map around 88,104, then the player is placed at pixel 72,312 with full
            // default stats.
            loadMapFile(stageIndex, 88, 104);
            placePlayer(72, 312, 2);            
            
            
            // Clears every weapon count and then gives one of weapon [0][0].
            for (int i = 0; i < GameData.weaponCounts.length; i++) {
                for (int j = 0; j < GameData.weaponCounts[i].length; j++) {
                    GameData.weaponCounts[i][j] = 0;
                }
            }
            GameData.weaponCounts[0][0] = 1;
        
            
            // Column 5 of itemStats holds how many of each item the player has; items 0, 5 and 13
            // start with one.
            for (int i = 0; i < GameData.itemStats.length; i++) {
                GameData.itemStats[i][5] = 0;
            }
            GameData.itemStats[0][5] = 1;
            GameData.itemStats[5][5] = 1;
            GameData.itemStats[13][5] = 1;
            
            // Column 4 of herbStats is the herb count the HUD shows; herbs 0 and 2 start with 20.
            for (int i = 0; i < GameData.herbStats.length; i++) {
                GameData.herbStats[i][4] = 0;
            }
            GameData.herbStats[0][4] = 20;
            GameData.herbStats[2][4] = 20;
        } else {
            
            mapView = new MapRenderer();
             
            // The map of the saved stage; flag 79 is put back to 0 on every load.
            loadMapFile(stageIndex, 88, 104);           
            flagBytes[79] = 0;
            
            
            // Same state layout placePlayer uses, with the loaded position as both position and
            // target and facing 3; the loaded stats are left as they are.
            int[] state = {1, player.state[1], player.state[2],
                                player.state[1], player.state[2], 1, 3, 0};
            
            player.setState(state);          

            // Marks the player's tile as taken with -1 in the occupancy grid, as placePlayer does.
            GameData.setTile(player.state[1], player.state[2], (byte)-1);
        }
        // Read once per run and kept across games.
        if (Settings.npcData == null) {
            Settings.npcData = loadNpcData();
        }
        // The slow part: decoding tile sheets, which drives the loading bar.
        loadMapTiles();
        frameImage = Settings.loadImage("kuang-3");
        loadScript(stageIndex);
        
        releaseMenuAssets();
        loadGameUi();
    }
    
    
    /**
     * Bar width is loadProgress * 160 / (offset count + tile count); with 10 offsets and 40 tile
     * rects the divisor is 50, so after 25 steps the bar is 80 px wide.
     */
    public void paintLoading(Graphics g) {
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(menuImage, 0, 0, 0); 
        g.setColor(0);
        g.drawRect(10, 182, 160, 10);
        g.setColor(0xFFE662);
        g.fillRect(12, 184, loadProgress * 160 / (Settings.imageOffsets.length + Settings.imageRects.length), 7);
        g.setClip(loadProgress * 160 / (Settings.imageOffsets.length + Settings.imageRects.length), 184, 18, 7);       
        
    }
    
    

    
    /**
     * Starts the 50-particle snow, loads the HUD images, starts the stage music and moves to state
     * 4 with screen 0 from playStageMusic. If the two icon sheets fail to load the exception is
     * caught and they stay null.
     */
    public void loadGameUi() {
        frameCounter = 0;
        initSnow(1);
        gameUiImage = Settings.loadImage("gameui");
        numberImage = Settings.loadImage("number");
        try {
            yaoImage = Image.createImage("/res/UIres/yao.png");
            biaoImage = Image.createImage("/res/UIres/biao.png");            
        } catch (IOException e) {
        }
        playStageMusic();
        state = 4;
    }
    
    
    /**
     * State layout used here and elsewhere: [0] 1-based sprite id, [1],[2] position in pixels,
     * [3],[4] move target, [5] a mode value, [6] facing, [7] 0. Stats are copied one by one from
     * GameData.playerDefaults.
     */
    public void placePlayer(int x, int y, int direction) {
            
            int[] state = {1, x, y, x, y, 1, direction, 0};
            player.setState(state);
            
            int[] stats = {GameData.playerDefaults[0], GameData.playerDefaults[1], GameData.playerDefaults[2], GameData.playerDefaults[3],
                                GameData.playerDefaults[4], GameData.playerDefaults[5], GameData.playerDefaults[6], GameData.playerDefaults[7],
                                GameData.playerDefaults[8], GameData.playerDefaults[9], GameData.playerDefaults[10], GameData.playerDefaults[11],
                                GameData.playerDefaults[12], GameData.playerDefaults[13], GameData.playerDefaults[14], GameData.playerDefaults[15],
                                GameData.playerDefaults[16], GameData.playerDefaults[17], GameData.playerDefaults[18], GameData.playerDefaults[19],
                                GameData.playerDefaults[20], GameData.playerDefaults[21]};
            player.setStats(stats);

            GameData.setTile(player.state[1], player.state[2], (byte)-1);
    }
    
    /**
     * Drops the map, units, HUD images, snow and music, then startMenu builds a new player and new
     * flags. mapHintPending, unlocked and savedMap are static and are left as they are.
     */
    public void returnToMenu() {        
        mapView = null;
        mapTileImages = null;
        player = null;
        flagBytes = null;
        enemyMap = null;
        patrollerMap = null;
        gameUiImage = null;
        frameImage = null;
        snowImages = null;
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer = null;
        }
        snowShown = false;
        startMenu();
    }
    
    
    /**
     * Snow only moves while snowShown is set. Screens 3 and 14 have no update; screen 9 reloads
     * the stage in a single tick.
     */
    public void updateScreen() {
        if (snowShown) {
            updateSnow();
        }
        switch (screenId) {        
        case 0:            
            updateWorld(lastKey);
            break;
        case 1:
            updateGameOver();  
            break;
        case 2:            
            updateWorldMap();
            break;
        case 4:
            updateIntroFade();
            break;  
        case 5:
            updateEmpty();
            break;
        case 6:
            updateFieldEvents(lastKey);
            break;
        case 7:            
            updateDialogEmpty();
            break;  
        case 8:            
            updateShop();
            break;
        case 9:
            updateStageReload();
            break;
        case 10:
            updateChoice();
            break;
        case 11:
            updateAnim();
            break;
        case 12:
            updateResult();
            break;
        case 13:
            updateCameraMove();
            break;
        case 15:
            updateStoryScreen();
            break;
        }
    }
    
    /**
     * Snow is painted over everything except the inventory and shop, which draw their own full
     * screens.
     */
    public void paintScreen(Graphics g) {
        switch (screenId) {        
        case 0:
            paintWorld(g);            
            break;
        case 1:
            paintGameOver(g);  
            break;
        case 2:            
            paintWorldMap(g);
            break;
        case 4:
            paintIntro(g);
            break;
        case 5:
            paintInventory(g);                
            break;
        case 6:
            paintEvent(g);
            break;
        case 7:
            paintDialog(g);    
            break;
        case 8:            
            paintShop(g);
            break;
        case 9:
            paintBlack(g);
            break;
        case 10:
            paintChoice(g);
            break;
        case 11:
            paintAnim(g);
            break;
        case 12:
            paintResultScreen(g);
            break;
        case 13:
            paintCameraBg(g);
            break;
        case 14:            
            paintChapterCard(g);
            break;
        case 15:
            paintStory(g);
            break;
        }
        if (snowShown && screenId != 5 && screenId != 8) {
            paintSnow(g);
        }
    }
    
    /**
     * Screen 13 ignores keys, so a camera move cannot be skipped.
     */
    public void handleScreenKey(int key) {
        switch (screenId) {        
        case 0:            
            handleWorldKey(key);                  
            break;
        case 1:
            handleGameOverKey(key);
            break;  
        case 2:            
            handleWorldMapKey(key);
            break;
        case 4:
            handleIntroKey(key);
            break;
        case 5:
            handleInventoryKey(key); 
            break;
        case 6:            
            handleEventKey(key);
            break;
        case 7:
            handleDialogKey(key); 
            break;  
        case 8:            
            handleShopKey(key);
            break;
        case 9:
            handleStageReloadKey(key);
            break;
        case 10:
            handleChoiceKey(key);
            break;
        case 11:
            handleAnimKey(key);
            break;
        case 12:
            handleResultKey(key);
            break;
        case 14:            
            handleChapterKey(key);
            break;
        case 15:
            handleStoryKey(key);
            break;
        }
    }
    
    
    /**
     * The way back to free play: starts the stage track if none is playing (stage 0 has none),
     * sets screen 0 and centres the camera on the player. runScript calls it when no commands are
     * left.
     */
    public void playStageMusic() {
        frameCounter = 0;
        if (soundEnabled) {
            if (soundPlayer == null) {
                switch (stageIndex) {
                case 1:
                    soundPlayer = new MusicPlayer();
                    soundPlayer.load("UI");
                    soundPlayer.play(-1);
                    break;
                case 2:
                    soundPlayer = new MusicPlayer();
                    soundPlayer.load("nv");
                    soundPlayer.play(-1);
                    break;
                case 3:
                    soundPlayer = new MusicPlayer();
                    soundPlayer.load("dl");
                    soundPlayer.play(-1);
                    break;
                case 4:
                    soundPlayer = new MusicPlayer();
                    soundPlayer.load("nv");
                    soundPlayer.play(-1);
                    break;
                case 5: 
                    soundPlayer = new MusicPlayer();
                    soundPlayer.load("shop");
                    soundPlayer.play(-1);
                    break;
                case 6:
                    soundPlayer = new MusicPlayer();
                    soundPlayer.load("dl");
                    soundPlayer.play(-1);
                    break;
                case 7:
                    soundPlayer = new MusicPlayer();
                    soundPlayer.load("shop");
                    soundPlayer.play(-1);
                    break;
                case 8:
                    soundPlayer = new MusicPlayer();
                    soundPlayer.load("dl");
                    soundPlayer.play(-1);
                    break;
                default: break;
            }
            }
        }
        screenId = 0;
        setMapView(player.state[1], player.state[2]);     
    }
    
    
    /**
     * The HUD is hidden while a reward message is up, and the message box is drawn over the
     * minimap.
     */
    public void paintWorld(Graphics g) {     
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        mapView.paint(g, mapView.viewX, mapView.viewY, mapTileImages);        
                
        if (!player.rewardPending) {
            paintHud(g);
        }
        
        // The pound key flips minimapToggle between 1 and -1, and the minimap shows only at 1.
        if (minimapToggle == 1) {
            paintMinimap(g);
        }
        
        if (player.rewardPending) {
            paintMessage(g);
        }
    }
    
    
    /**
     * rewardType picks the text. For type 2, values from 30 up name a weapon and its element: 42
     * gives weapon (42 - 30) / 5 = 2 with element 12 % 5 = 2. Lower values index armorInfo from
     * 11.
     */
    public void paintMessage(Graphics g) {
        g.setClip(0, 0, 176, 208);
        drawTextBox(g);
        g.setFont(font);
        switch (player.rewardType) {        
        case 0:            
            g.drawString("\u91d1\u94b1+" + player.rewardValue, 5, 162, 0);
            break;
        case 1:            
            g.drawString("\u5f97\u5230\uff1a" + GameData.herbInfo[player.rewardValue][0].substring(2) + "x1", 5, 162, 0);
            break;     
        case 2:
            if (player.rewardValue >= 30) {         
                g.drawString("\u5f97\u5230\uff1a" + GameData.weaponInfo[(player.rewardValue - 30) / 5][0] + 
                                                    "(" + GameData.fiveElements[(player.rewardValue - 30) % 5] + ")" + "x1", 5, 162, 0);
            } else {
                g.drawString("\u5f97\u5230\uff1a" + GameData.armorInfo[player.rewardValue - 11][0].substring(2) + "x1", 5, 162, 0);
            }
            break;     
        case 3:
            g.drawString("\u6280\u80fd\u98ce\u4e4b\u65a9\u638c\u63e1\uff0c9\u952e\u4f7f\u7528\u6280\u80fd", 5, 162, 0);
            break;     
        case 4:
            g.drawString("\u6280\u80fd\u708e\u9f99\u9619\u638c\u63e1\uff0c7\u952e\u4f7f\u7528\u6280\u80fd", 5, 162, 0);            
            g.drawString("\u83dc\u5355\u4e2d\u8bbe\u7f6e\u6280\u80fd\u53ca\u836f\u54c1\u5feb\u6377\u952e", 5, 180, 0);                        
            break;      
        case 5:
            g.drawString("\u4f60\u5347\u7ea7\u4e86\uff01", 88, 162, Graphics.HCENTER | Graphics.TOP);
            g.drawString("\u60a8\u7684\u79f0\u53f7\u6539\u53d8\u4e86!", 88, 180, Graphics.HCENTER | Graphics.TOP);
            break;       
        }
    }

    
    
    public void paintMinimap(Graphics g) {       
        g.setClip(0, 0, 176, 208);
        GameData.fillRect(116, 0, 60, 60, g, 0x99AC9794);
        g.setColor(0);
        g.drawRect(115, 0, 60, 60);
        g.drawRect(113, 0, 62, 62);
        g.setColor(0x3DBAA8);
        g.drawRect(114, 0, 61, 61);    
        int _x = player.state[1];
        int _y = player.state[2];
        g.setColor(0xFF00);
        // Scales pixels to the 60-pixel box as x * 60 / mapPixelWidth. Example: x = 320 on a
        // 40-column map gives 30.
        g.fillRect(116 + _x * 60 / MapRenderer.mapPixelWidth, _y * 60 / MapRenderer.mapPixelHeight, 2, 2);
        
        String mkey;
        Enumeration penums = patrollerMap.keys();
        while(penums.hasMoreElements()) {                
            mkey = (String) penums.nextElement();                
            Patroller patroller = (Patroller) patrollerMap.get(mkey);
            // Units hidden by an L command (patroller state 4, enemy state 7) are left off the
            // minimap.
            if (patroller.state[5] != 4) {        
                int _cx = patroller.state[1];
                int _cy = patroller.state[2];
                g.setColor(0xFFFF00);
                g.fillRect(116 + _cx * 60 / MapRenderer.mapPixelWidth, _cy * 60 / MapRenderer.mapPixelHeight, 2, 2);
            }
        } 
        Enumeration enums = enemyMap.keys();
        while(enums.hasMoreElements()) {                
            mkey = (String) enums.nextElement();                
            Enemy enemy = (Enemy) enemyMap.get(mkey);
            if (enemy.state[5] != 7) {        
                int _gx = enemy.state[1];
                int _gy = enemy.state[2];
                g.setColor(0xFF0000);
                g.fillRect(116 + _gx * 60 / MapRenderer.mapPixelWidth, _gy * 60 / MapRenderer.mapPixelHeight, 2, 2);
            }
        }
    }
    
    public void setMapView(int _x, int _y) {
         mapView.viewX = _x;
         mapView.viewY = _y;
    }

        
    /**
     * A reward message stays for 11 frames. The player acts on the held key and a return of 1
     * means game over. Shown enemies and patrollers then update, the camera follows the player,
     * and advanceScript checks whether a rule now fires.
     */
    public void updateWorld(int key) {
        if (player.rewardPending) {
            frameCounter++;
            if (frameCounter > 10) { 
                player.rewardPending= false; 
                frameCounter = 0;        
            }
        }
        if (player.act(key) == 1) {
            startGameOver();                   
        }
        String mkey;
        Enumeration enums = enemyMap.keys();
        while(enums.hasMoreElements()) {                
            mkey = (String) enums.nextElement();                
            Enemy enemy = (Enemy) enemyMap.get(mkey);
            if (enemy.state[5] != 7) {        
                enemy.update(key);
            }
        }
        
        Enumeration penums = patrollerMap.keys();
        while(penums.hasMoreElements()) {                
            mkey = (String) penums.nextElement();                
            Patroller patroller = (Patroller) patrollerMap.get(mkey);
            if (patroller.state[5] != 4) {        
                patroller.update(key);
            }
        } 
        
        mapX = player.state[1];
        mapY = player.state[2];
        setMapView(mapX, mapY);
        advanceScript();
    }   
    
    /**
     * The world map cannot be opened in stage 0. -6 opens the inventory and the pound key flips
     * the minimap.
     */
    public void handleWorldKey(int key) {
        switch (key) {        
        case -7:
            if (stageIndex == 0) return;              
            openWorldMap();    
            break;
        case -6:
            openInventory();
            break;              
        case Canvas.KEY_POUND:
            minimapToggle = -minimapToggle;
            break;       
        }
    }
    
    
    /**
     * Each bar is 16 px at full value and rounds up any remainder: 50 of 120 gives 50 * 16 / 120 =
     * 6, with 800 % 120 = 80 left over, so 7 px. The bars grow upward from y 191, one for stats 4
     * of 6 and one for stats 5 of 7.
     */
    public void paintHud(Graphics g) {
        int maxBar = 16;
        int selfBar = player.stats[4] * maxBar / player.stats[6];
        int aiBar = player.stats[5] * maxBar / player.stats[7];
        
        int selfRestBar = player.stats[4] * maxBar % player.stats[6] > 0 ? selfBar + 1 : selfBar;
        int aiRestBar = player.stats[5] * maxBar % player.stats[7] > 0 ? aiBar + 1 : aiBar;
        
        int offsetX1 = 18;        
        int offsetY = 17;
        int offsetX2 = 144;
        
        int _width = 14;
        
        g.setColor(0x0FF00000);        
        g.fillRect(offsetX1, 208 - offsetY - selfRestBar, _width, selfRestBar);   
        
        g.setColor(0x4FDB);                       
         
        g.fillRect(offsetX2, 208 - offsetY - aiRestBar, _width, aiRestBar);   
            
        g.drawImage(gameUiImage, 0, 158, 0);       
       
        // Hotkey slots 3 and 4 each show the item's icon and its count from column 4 of herbStats.
        drawFrameIcon(g, 46, 185, Settings.hotkeys[3]);
        drawStat(g, 46, 192, GameData.herbStats[Settings.hotkeys[3]][4]);
        drawFrameIcon(g, 69, 185, Settings.hotkeys[4]);
        drawStat(g, 70, 192, GameData.herbStats[Settings.hotkeys[4]][4]);          
    }
    
    public void drawStat(Graphics g, int x, int y, int value) {
        g.setColor(0);        
        g.setFont(Fonts.smallFont);
        String num = Integer.toString(value);
        drawDigits(g, num, x, y);
    }
    
    /**
     * Icons are 16-px cells, 9 per row; icon 11 is column 2 of row 1, so the sheet is drawn 32 px
     * left and 16 px up inside a 16-px clip. The clip is left set for the caller.
     */
    public void drawFrameIcon(Graphics g, int x, int y, int frameId) {
        g.setColor(0xFFFFFF);        
        g.setFont(Fonts.smallFont);
        g.setClip(x, y, 16, 16);
        g.drawImage(yaoImage, x - frameId % 9 * 16, y - frameId / 9 * 16, 0);
    }
    
    
    /**
     * Each character is one 7 by 8 cell: '3' clips to its cell and draws the digit strip 21 px to
     * the left so the fourth glyph shows.
     */
    public void drawDigits(Graphics g, String str, int x, int y) {
        int wd = 7;
        int hd = 8;
        for (int i = 0; i < str.length(); i++) {
            int num = str.charAt(i) - '0';
            int x1 = x + i * wd;           
            g.setClip(x1, y, wd, hd);
            g.drawImage(numberImage, x1 - num * wd, y, 0);            
        }
    }
    

    public void resetScrollPos() {
        labelX = -20;  
        labelY = 20; 
    }
    
    /**
     * The cursor starts on the newest open stage and the world map track replaces whatever was
     * playing.
     */
    public void openWorldMap() {
        frameCounter = 0;
        selectedIndex = Settings.stageCount - 1;
        resetScrollPos();
        screenId = 2;
        worldMapImage = Settings.loadImage("ditu");
        cursorImage = Settings.loadImage("zi");
        borderImage = Settings.loadImage("bian");
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer = null;
        }
        if (soundEnabled) {
            soundPlayer = new MusicPlayer();
            soundPlayer.load("logo");
            soundPlayer.play(-1);
        }
    }
    
    public void closeWorldMap() {
        worldMapImage = null;
        cursorImage = null;
        borderImage = null;
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer = null;
        }
    }
    
    /**
     * mapHintTimer goes up once every 51 frames, and the chapter text slides right 2 px a frame
     * until it passes 300.
     */
    public void updateWorldMap() {
        frameCounter++;
        if (frameCounter > 50) {            
            frameCounter = 0;
            mapHintTimer++;
        }        
        labelX += 2;
        if (labelX > 300) {
            resetScrollPos();
        }
    }          
    
    
    /**
     * Characters go down 25 px apart; each '/' moves 40 px left and back to the top, so columns
     * run right to left from x.
     */
    public void drawMapLabels(Graphics g, String str, int x, int y) {
        int wd = 40;
        int hd = 25;
        int xx = x;
        int yy = y;        
        for (int i = 0; i < str.length(); i++) {                       
            if (str.substring(i, i + 1).equals("/")) {
                xx -= wd;
                yy = y;
            } else {
                g.setFont(Fonts.defaultFont);
                GameData.drawOutlinedString(g, str.substring(i, i + 1), xx, yy, 0xCCCCCC, 0);                        
                yy += hd;
            }             
        }        
    }
    
   public void paintWorldMap(Graphics g) {
       g.setColor(0);
       g.setClip(0, 0, 176, 208);
       g.fillRect(0, 0, 176, 208);
       g.drawImage(worldMapImage, 0, 0, 0);        
     
       // Only stages below stageCount are drawn. The selected stage's slice shows on every third
       // frame, so it blinks.
       for (int i = 0; i < levelRectsA.length; i++) {
           if (i >= Settings.stageCount) break;
           g.setClip(levelRectsA[i][3], levelRectsA[i][4], levelRectsA[i][1] - levelRectsA[i][0], levelRectsA[i][2]);           

           if (frameCounter % 3 == 0 && selectedIndex == i) {
               g.drawImage(cursorImage, levelRectsA[i][3] - levelRectsA[i][0], levelRectsA[i][4], 0);   
           }          
       } 

       for (int i = 0; i < levelRectsC.length; i++) {
           if (i >= Settings.stageCount) break;
           g.setClip(levelRectsC[i][3], levelRectsC[i][4], levelRectsC[i][1] - levelRectsC[i][0], levelRectsC[i][2]);           

           if (frameCounter % 3 == 0 && selectedIndex == i) {
               g.drawImage(cursorImage, levelRectsC[i][3] - levelRectsC[i][0], levelRectsC[i][4], 0);   
           }
       } 

       // Unselected open stages always get their border; the selected one only on blink frames.
       for (int i = 0; i < levelRectsB.length; i++) {
           if (i >= Settings.stageCount) break;       
           g.setClip(levelRectsB[i][3], levelRectsB[i][4], levelRectsB[i][1] - levelRectsB[i][0], levelRectsB[i][2]);           

           if (frameCounter % 3 == 0 && selectedIndex == i) {
               g.drawImage(borderImage, levelRectsB[i][3] - levelRectsB[i][0], levelRectsB[i][4], 0);   
           }

           if (i != selectedIndex) {            
               g.drawImage(borderImage, levelRectsB[i][3] - levelRectsB[i][0], levelRectsB[i][4], 0);   
           }
       } 
        
       
       g.setClip(0, 0, 176, 208);

       for (int i = 0; i < levelCursorPos.length; i++) {
           if (i >= Settings.stageCount) break;           
           if (i == selectedIndex) {
               int h = 0;
               int c = Settings.findFrame(player.state[0], 1, 2, 0);
               Midlet.drawSprite(g, player.state[0] - 1, c, levelCursorPos[i][0], levelCursorPos[i][1], h);
           }
       }        
        
       // chapterTexts is indexed by selectedIndex, so stage count may not grow past its 7 entries.
       drawMapLabels(g, chapterTexts[selectedIndex], labelX, labelY);
       
       
       // mapHintTimer counts blocks of 50 frames, so the hint appears after about 102 frames.
       // frameCounter-- cancels updateWorldMap's increment, which freezes the cursor blink while
       // the hint is up.
       if (mapHintTimer > 1 && mapHintPending) {
           mapHintShown = true;        
           drawTextBox(g);
           g.setFont(font);
           g.setColor(0);
           drawWrappedText(g, "\u539f\u6765\u80fd\u52a9\u6211\u653b\u97e9\u7684\u5927\u5c06\u53eb\u8499\u9a9c\uff0c" + 
                   "\u66fe\u542c\u8bf4\u5929\u5c71\u5357\u9e93\u7684\u8499\u9a9c\u82f1\u52c7\u5584\u6218\uff0c" + 
                   "\u770b\u6765\u6211\u8981\u5148\u53bb\u5929\u5c71\u8d70\u4e00\u8d9f", 3, 162, 176, 50);
           frameCounter--;           
       }
   }

    
    /**
     * While the one-time hint is shown, any key closes it and clears mapHintPending. mapHintPending is saved, so
     * the hint never returns on that save.
     */
    public void handleWorldMapKey(int key) {
        if (mapHintShown) {
            returnToGame();
            mapHintPending = false;
            mapHintShown = false;
        } else {
            // -7 leaves the map only after the hint has been closed and outside stage 0, going
            // back to the stage music.
            switch (key) {
            case -7:
                if (!mapHintPending) {
                    if (stageIndex != 0) {
                        closeWorldMap();  
                        playStageMusic();
                    }                                
                }
                break;
            // Once unlocked, -6 puts a single travel command into scriptBuf and hands over to
            // screen 6. It ends with '*', so runScript stops without adding to any flag.
            case -6:
                if (unlocked) {
                    switch (selectedIndex) {
                    case 0:
                        scriptBuf = "R0108043*"; 
                        break;
                    case 1:
                        scriptBuf = "R0237033*";
                        break;
                    case 2:
                        scriptBuf = "R0302031*";
                        break;
                    case 3:
                        scriptBuf = "R041c023*";
                        break;
                    case 4:
                        scriptBuf = "R0532043*";
                        break;
                    case 5:
                        scriptBuf = "R0602061*";
                        break;
                    case 6:
                        scriptBuf = "R0730023*";
                        break;
                    }
                    returnToGame();
                }
                break;
            // Right moves the selection on and wraps to 0 after the newest open stage; left wraps
            // the other way. Both restart the text scroll.
            case -4:
                if (selectedIndex < Settings.stageCount - 1) {
                    resetScrollPos();
                    selectedIndex++;
                } else {                
                    resetScrollPos();
                    selectedIndex = 0;
                }            
                break;
            case -3:
                if (selectedIndex > 0) {
                    resetScrollPos();
                    selectedIndex--;
                } else {                
                    selectedIndex = Settings.stageCount - 1;
                    resetScrollPos();
                }                        
                break;
            }
        }
    }
  
    
    public void startGameOver() {        
        frameCounter = 0;        
        screenId = 1;
    }
    
    
    public void endGameOver() {        
    }
    
    /**
     * The game over screen stays for 9 frames and then everything is dropped back to the menu;
     * nothing is saved.
     */
    public void updateGameOver() {
        frameCounter++;
        if (frameCounter > 8) {            
            endGameOver();
            returnToMenu();                    
        }
    }

    
    /**
     * Shown only for the 9 frames between player.act returning 1 and returnToMenu.
     */
    public void paintGameOver(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);                
        player.draw(g, 100, 100);
    }
    
    public void handleGameOverKey(int key) {
        
    }
            
    
    /**
     * Mode 100 opens the inventory for the player with the inventory track.
     */
    public void openInventory() {
        frameCounter = 0;
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer = null;
        }
        if (soundEnabled) {
            soundPlayer = new MusicPlayer();
            soundPlayer.load("UI");
            soundPlayer.play(-1);
        }
        screenId = 5;        
        inventoryScreen = new InventoryScreen(new Unit[] {player});
        inventoryScreen.setMode(100, 0, 0);
    }
    
    /**
     * A result of 1 goes back to play with the stage music; any other result sent here (only 2 is)
     * leaves the game for the menu.
     */
    public void closeInventory(int _res) {        
        inventoryScreen = null;
        
        if (_res == 1) {
            if (soundPlayer != null) {
                soundPlayer.stop();
                soundPlayer = null;
            }            
            playStageMusic();
        } else {
            returnToMenu();
        }                
    }
    
    
    public void updateEmpty() {
        
    }
    
    public void paintInventory(Graphics g) {
        inventoryScreen.paint(g);
    }

    public void handleInventoryKey(int key) {
        int _res = inventoryScreen.handleKey(key);
        if (_res == 1 || _res == 2) {
            closeInventory(_res);
        }
    }
    
    
    /**
     * Screen 6 is where runScript is called, so this makes the rule just picked, or whatever is
     * left in scriptBuf, start on the next frame.
     */
    public void returnToGame() {
        frameCounter = 0;
        screenId = 6;
    }
    
    /**
     * runScript is called only when no scripted moves are pending, no P delay is counting and no
     * fade is running. A null buffer there means the rule is done and play returns to screen 0.
     * During a move the chosen group is animated and the camera follows the player's copy in mapX
     * and mapY.
     */
    public void updateFieldEvents(int key) {
        if (pendingActions == 0 && scriptDelay == 0 && fadeMode != 0) {
            moveMode = -1;
            scriptActive = false;
            runScript();
        } else if (scriptDelay > 0) {
            scriptDelay--;
        }
        
        if (scriptActive) {
            switch (moveMode) {
            case 0:
                if (player.act(key) == 1) {
                    startGameOver();                   
                }    
                mapX = player.state[1];
                mapY = player.state[2];
                break;
            case 1:
                String pkey;
                Enumeration penums = patrollerMap.keys();
                while(penums.hasMoreElements()) {                
                    pkey = (String) penums.nextElement();                
                    Patroller patroller = (Patroller) patrollerMap.get(pkey);
                    patroller.update(key);
                }
                break;
            case 2:
                String gkey;
                Enumeration enums = enemyMap.keys();
                while(enums.hasMoreElements()) {                
                    gkey = (String) enums.nextElement();                
                    Enemy enemy = (Enemy) enemyMap.get(gkey);
                    if (enemy.state[5] != 7) {        
                        enemy.update(key);
                    }
                }
                break;
            }
        
            setMapView(mapX, mapY);
        }
        // A fade started by H0 lowers fadeAlpha for 11 frames and then clears itself so the script
        // can go on.
        if (fadeMode == 0) {
            frameCounter++;
            darkenFade();
            if (frameCounter > 10) {    
                fadeMode = -1;
                frameCounter = 0;
            }
        }
    }  
    
    /**
     * fadeMode 1 paints solid black and resets fadeAlpha to 0x88, so a later H0 fades out from the
     * same starting alpha.
     */
    public void paintEvent(Graphics g) {
        mapView.paint(g, mapView.viewX, mapView.viewY, mapTileImages);
        if (fadeMode == 1) {
            fadeAlpha = 0x88000000;  
            g.setColor(0);
            g.setClip(0, 0, 176, 208);
            g.fillRect(0, 0, 176, 208);
        } else {
            if (fadeMode == 0) {
                GameData.fillRect(0, 0, 176, 208, g, fadeAlpha);
            }
        }
    }
    
    public void handleEventKey(int key) {
        
    }
    
    /**
     * Track chosen by the U command; id 8 only stops the music, and other ids outside 0 to 5 leave
     * none playing.
     */
    public void loadMusicFor(int flag) {
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer = null;
        }
        if (soundEnabled) {
            switch (flag) {        
            case 0:
                soundPlayer = new MusicPlayer();
                soundPlayer.load("twt");
                soundPlayer.play(-1);
                break;
            case 1:
                soundPlayer = new MusicPlayer();
                soundPlayer.load("dl");
                soundPlayer.play(-1);
                break;
            case 2:
                soundPlayer = new MusicPlayer();
                soundPlayer.load("nv");
                soundPlayer.play(-1);
                break;
            case 3:
                soundPlayer = new MusicPlayer();
                soundPlayer.load("logo");
                soundPlayer.play(-1);
                break;
            case 4:
                soundPlayer = new MusicPlayer();
                soundPlayer.load("UI");
                soundPlayer.play(-1);
                break;
            case 5:
                soundPlayer = new MusicPlayer();
                soundPlayer.load("shop");
                soundPlayer.play(-1);
                break;
            case 8:
                if (soundPlayer != null) {
                    soundPlayer.stop();
                    soundPlayer = null;
                }
                break;
            }
        }
    }
    
    
    /**
     * dialogIndex comes from the D command and indexes the stage text read by readScriptLines; the
     * dialog then shows one line per press of 5.
     */
    public void startDialog() {
        frameCounter = 0;
        screenId = 7;
        if (stageIndex == 0 && dialogIndex == 3) {
            parseDialogLines(bgStoryPrologue);
        }
        if (stageIndex == 2 && dialogIndex == 3) {
            parseDialogLines(bgStory);
        }
        parseDialogLines(mapDataLines[dialogIndex]);
    }
    
    
    public void endDialog() {
            screenId = 6;      
    }
    
    public void updateDialogEmpty() {
        
    }

    /**
     * frameCounter is the line index here; screen 7 has no update, so only the key handler moves
     * it.
     */
    public void paintDialog(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);           
        mapView.paint(g, mapView.viewX, mapView.viewY, mapTileImages);
        drawTextBox(g);
        g.setColor(0);
        g.setFont(font);
        drawWrappedText(g, dialogLines[frameCounter], 5, 162, 170, 46);        
    }
    
    
    /**
     * Each 5 press shows the next line; after the last one the script resumes on screen 6.
     */
    public void handleDialogKey(int key) {        
        switch (key) {        
        case Canvas.KEY_NUM5:            
            if (frameCounter < dialogLines.length - 1) {
                frameCounter++;
            } else {
                endDialog();
            }                    
            break;
        }
    }
    
    
    // splits a '#'-terminated text into lines
    public void parseDialogLines(String line) {
        // First counts '#' to size the array, then cuts each piece ending at a '#'. "ab#cd#" gives
        // {"ab", "cd"}; text after the last '#' is dropped.
        int size = line.length();
        int num = 0;
        for (int i = 0; i < size; i++) {
            if (line.charAt(i) == '#') {
                num++;
            }
        }
        dialogLines = new String[num];     
        int index = 0;
        for (int i = 0; i < size; i++) {
            if (line.charAt(i) == '#') {
                parseEnd = i;
                
                dialogLines[index] = line.substring(parsePos, parseEnd); 
                parsePos = i + 1;
                index++;
            }
        }
        parsePos = 0;
    }
    
    
    /**
     * A translucent white band 50 px high at the bottom with the frame image on top; every text
     * screen draws it before its text.
     */
    public void drawTextBox(Graphics g) {        
        g.setClip(0, 0, 176, 208);
        GameData.fillRect(0, 158, 176, 50, g, 0x55FFFFFF);
        g.drawImage(frameImage, 0, 158, 0);                       
    }
    
    
    
    /**
     * Set by the V command; screen 13 then moves the camera and returns to screen 6 once it
     * arrives.
     */
    public void startTargetMove(int _x, int _y) {
        frameCounter = 0;
        targetX = _x;
        targetY = _y;
        screenId = 13;
    }
    
    
    public void returnToField() {
        screenId = 6;
    }
    
    /**
     * Moves the camera up to 4 px per axis per frame and clamps at the target. From 100,40 to
     * 90,60 it goes 96,44, 92,48, 90,52, 90,56, 90,60, and the following frame returns to the
     * script.
     */
    public void updateCameraMove() {
        if (mapX == targetX && mapY == targetY) {
            returnToField();
        } else {            
            if (mapX > targetX) {
                mapX -= 4;
                if (mapX < targetX) { mapX = targetX; }
            }
            if (mapX < targetX) {
                mapX += 4;
                if (mapX > targetX) { mapX = targetX; }
            }
            if (mapY > targetY) {
                mapY -= 4;
                if (mapY < targetY) { mapY = targetY; }
            }
            if (mapY < targetY) {
                mapY += 4;
                if (mapY > targetY) { mapY = targetY; }
            }  
            setMapView(mapX, mapY);
        }
    }
    
    
    public void paintCameraBg(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);                
          mapView.paint(g, mapView.viewX, mapView.viewY, mapTileImages);
    }
    
        
    
    /**
     * Type 0 places a sprite at a screen corner chosen by the player's facing, heading diagonally
     * across. Type 1 resets the cutscene fades and drift and loads the images it needs. Type 2
     * restarts the ending pages and tint.
     */
    public void startAnim() {
        frameCounter = 0;
        screenId = 11;
        switch (animType) {
        case 0:
            switch (player.state[6]) {
            case 0:
                animX = -8;
                animY = 8;
                animDir = 1;
                break;
            case 1:
                animX = 184;
                animY = 200;
                animDir = 0;
                break;
            case 2:
                animX = 184;
                animY = 8;
                animDir = 3;
                break;
            case 3:
                animX = -8;
                animY = 200;
                animDir = 2;
                break;                    
            }
            break;
        case 1:
            
            fadeAlpha = 0x88000000;
            fadeAlphaTint = 0x00000000;
            
            cloudOffsetX1 = 0; 
            cloudOffsetY1 = 0;
            cloudOffsetX2 = 0;
            cloudOffsetY2 = 0;
            
            bgScrollX = 0;        
            pageIndex = 0;
            if (soundEnabled) {
                soundPlayer = new MusicPlayer();
                soundPlayer.load("twt");
                soundPlayer.play(-1);
            }
            
            if (cloudImage == null) {
                cloudImage = Settings.loadImage("cloud");
            }
            if (bgImage == null) {
                bgImage = Settings.loadImage("di");                
            }
            
            break;
        case 2:
            
            
            pageIndex = 0;
            fadeAlphaTint = 0x00000000;
            
            if (soundEnabled) {  
                soundPlayer = new MusicPlayer();
                soundPlayer.load("nv");
                soundPlayer.play(-1);
            }
            break;
        default:
            break;
        }
    }
    
    
    public void endAnim() {        
        screenId = 6;
    }
    
    /**
     * Type 0 runs 21 frames at 4 px per axis, 84 px in all, then returns to the script. Type 1
     * follows the same tint, fade and scroll timings as the intro at earlier frames. Type 2 only
     * darkens its tint for 29 frames and waits for keys.
     */
    public void updateAnim() {
        frameCounter++;
        switch (animType) {
        case 0:
            switch (player.state[6]) {
            case 0:
                animX += 4;
                animY += 4;
                break;
            case 1:
                animX -= 4;
                animY -= 4;
                break;
            case 2:
                animX -= 4;  
                animY += 4;
                break;
            case 3:
                animX += 4;
                animY -= 4;
                break;                    
            }            
            if (frameCounter > 20) {
                endAnim();
            }
            break;
        case 1:
            if (Math.abs(bgScrollX) + 176 < bgImage.getWidth()) {
                bgScrollX--;
            } else {
                bgScrollX = 0;
            }            
            if (frameCounter < 30) {        
                brightenTint();        
            } else {              
                if (frameCounter < 60) {     
                    darkenFade();
                }
            }
            break;
            
        case 2:
            if (frameCounter < 30) {        
                brightenTint();        
            } 
            break;
        }
    }
    
    /**
     * Type 1 frames: below 30 the tint, 30 to 59 the fading background, 60 to 74 the sprites
     * sliding in, then drifting sprites with the storyLines page. Type 2 shows the tint, then two
     * sprites on black with the endingLines page.
     */
    public void paintAnim(Graphics g) {
        switch (animType) {
        case 0:
            drawCharacterFrame(g, 11, animX, animY, player.state[6], animDir);
            break;
        case 1:
            if (frameCounter < 30) {
                GameData.fillRect(0, 0, 176, 208, g, fadeAlphaTint);
            } else {
                if (frameCounter < 60) { 
                    g.setClip(0, 0, 176, 208);
                    g.setColor(249, 249, 249);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(bgImage, bgScrollX, 208, Graphics.BOTTOM | Graphics.LEFT);        
                    GameData.fillRect(0, 0, 176, 208, g, fadeAlpha);
                } else {          
                    if (frameCounter < 75) {
                        g.setClip(0, 0, 176, 208);
                        g.setColor(249, 249, 249);
                        g.fillRect(0, 0, 176, 208);
                        g.drawImage(bgImage, bgScrollX, 208, Graphics.BOTTOM | Graphics.LEFT);  

                        spriteType = Settings.findFrame(player.state[0], 1, 0, 0);
                        spriteCounter = Midlet.drawSprite(g, player.state[0] - 1, spriteType, 80, 180, spriteCounter);
                        g.drawImage(cloudImage, 65, 180, 0);

                        spriteType = Settings.findFrame(2, 1, 3, 0);
                        spriteCounter = Midlet.drawSprite(g, 1, spriteType, (frameCounter - 60) * 2, 110 + (frameCounter - 60), spriteCounter);
                        g.drawImage(cloudImage, -15 + (frameCounter - 60) * 2, 115 + (frameCounter - 60), 0);
                    } else {
                          
                            g.setClip(0, 0, 176, 208);
                            g.setColor(249, 249, 249);
                            g.fillRect(0, 0, 176, 208);
                            g.drawImage(bgImage, bgScrollX, 208, Graphics.BOTTOM | Graphics.LEFT);        
                            if (frameCounter % 6 == 0) {
                                    int x1 = Enemy.random.nextInt() % 2;
                                    int y1 = Enemy.random.nextInt() % 2;
                                    int x2 = Enemy.random.nextInt() % 2;
                                    int y2 = Enemy.random.nextInt() % 2;

                                    cloudOffsetX1 += x1;
                                    cloudOffsetY1 += y1;
                                    cloudOffsetX2 += x2;
                                    cloudOffsetY2 += y2;
                            }


                            spriteType = Settings.findFrame(player.state[0], 1, 0, 0);
                            spriteCounter = Midlet.drawSprite(g, player.state[0] - 1, spriteType, 80 + cloudOffsetX2, 180 + cloudOffsetY2, spriteCounter);
                            g.drawImage(cloudImage, 65 + cloudOffsetX2, 180 + cloudOffsetY2, 0);

                            spriteType = Settings.findFrame(2, 1, 3, 0);
                            spriteCounter = Midlet.drawSprite(g, 1, spriteType, 30 + cloudOffsetX1, 125 + cloudOffsetY1, spriteCounter);
                            g.drawImage(cloudImage, 15 + cloudOffsetX1, 130 + cloudOffsetY1, 0);

                            drawTextBox(g);
                            g.setColor(0);
                            g.setFont(font);

                            drawWrappedText(g, storyLines[pageIndex], 5, 163, 170, 46);
                    }
                }
            }
            break;
        case 2:
            if (frameCounter < 30) { 
                GameData.fillRect(0, 0, 176, 208, g, fadeAlphaTint);
            } else {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                spriteType = Settings.findFrame(10, 1, 3, 0);
                spriteCounter = Midlet.drawSprite(g, 9, spriteType, 80, 125, spriteCounter);

                spriteType = Settings.findFrame(14, 0, 3, 0);
                spriteCounter = Midlet.drawSprite(g, 13, spriteType, 110, 125, spriteCounter);
                drawTextBox(g);
                g.setColor(0xFFFFFF);
                g.setFont(font);

                drawWrappedText(g, endingLines[pageIndex], 5, 163, 170, 46);
            }
            break;
        }
    }
    
    
    /**
     * Pages turn with 5 after frame 30; once the count reaches the number of lines, the cutscene
     * is dropped and screen 6 takes over.
     */
    public void handleAnimKey(int key) {
        switch (animType) {
        case 1:
            if (key == Canvas.KEY_NUM5) {
                if (frameCounter > 30) {
                    pageIndex++;
                }
                if (pageIndex == storyLines.length) {
                    bgImage = null;
                    cloudImage = null;
                    if (soundPlayer != null) {
                        soundPlayer.stop();
                        soundPlayer = null;
                    }
                    screenId = 6;
                }
            }
            break;
        case 2:  
            if (key == Canvas.KEY_NUM5) {
            if (frameCounter > 30) {
                pageIndex++;        
            }            
            if (pageIndex == endingLines.length) {            
                if (soundPlayer != null) {
                    soundPlayer.stop();
                    soundPlayer = null;
                }
                screenId = 6;          
            }
        }
        break;
        }
    }
    
    
    /**
     * Draws the player at the screen centre in facing dir and sprite id at x, y in facing
     * dirEnemy, over a black screen.
     */
    public void drawCharacterFrame(Graphics g, int id, int x, int y, int dir, int dirEnemy) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        spriteType = Settings.findFrame(player.state[0], 1, dir, 0);
        Midlet.drawSprite(g, player.state[0] - 1, spriteType, 88, 104, 0);
        
        spriteType = Settings.findFrame(id, 0, dirEnemy, 0);
        spriteCounter = Midlet.drawSprite(g, id - 1, spriteType, x, y, spriteCounter);
    }
    
    
    /**
     * The ending screen: its own track, fresh petals (scene 0) and the background if it was
     * dropped. There is no way back except handleStoryKey, which returns to the menu.
     */
    public void startStoryScreen() {
        frameCounter = 0;
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer = null;
        }
        if (soundEnabled) {   
            soundPlayer = new MusicPlayer();
            soundPlayer.load("nv");
            soundPlayer.play(-1);
        }
        if (snowImages != null) {
           snowImages = null;
        }
        
        initSnow(0);
        if (bgImage == null) {
           bgImage = Settings.loadImage("di");        
        }
        
        screenId = 15;
    }
    
    public void updateStoryScreen() {
        updateSnow();
        if (Math.abs(bgScrollX) + 176 < bgImage.getWidth()) {
            bgScrollX--;
        } else {
            bgScrollX = 0;
        }
    }
    
    /**
     * The heading joins a fixed label with storyIndex + 1; the lines of that ending are centred 18
     * px apart.
     */
    public void paintStory(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(249, 249, 249);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(bgImage, bgScrollX, 208, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0);
        g.drawString("\u7ed3\u5c40" + (storyIndex + 1), 88, 5, Graphics.HCENTER | Graphics.TOP);
        g.setFont(font);
        for (int i = 0; i < resultLines[storyIndex].length; i++) {
            g.drawString(resultLines[storyIndex][i], 88, 20 + 18 * i, Graphics.HCENTER | Graphics.TOP);
        }
        paintSnow(g);
    }
    
    public void handleStoryKey(int key) {        
        if (key == -6 || key == -7) {
            returnToMenu();
        }
    }
    
    
    public void startResult() {
        frameCounter = 0;
        screenId = 12;
    }
    
    
    public void endResult() {
        screenId = 6;
    }
    
    public void updateResult() {
    }
   
    
    /**
     * Mode 0 words the line as a gain and mode 1 as a loss. For kind 0, itemSub chooses the name
     * table, gems, armour or herbs, and itemAmount indexes it; kinds 1 and 2 both show the health
     * line; kind 3 shows the gold amount.
     */
    public void paintResultScreen(Graphics g) {
        mapView.paint(g, mapView.viewX, mapView.viewY, mapTileImages);
        drawTextBox(g);
        g.setColor(0);
        g.setFont(font);
        
        switch (itemMode) {        
        case 0:
            if (itemKind == 0) {
                if (itemSub == 0) {
                    g.drawString("\u5f97\u5230\uff1a" + GameData.gemNames[itemAmount], 88, 178, Graphics.HCENTER | Graphics.TOP);
                }
                if (itemSub == 1) {
                    g.drawString("\u5f97\u5230\uff1a" + GameData.armorInfo[itemAmount][0], 88, 178, Graphics.HCENTER | Graphics.TOP);
                }
                if (itemSub == 2) {
                    g.drawString("\u5f97\u5230\uff1a" + GameData.herbInfo[itemAmount][0], 88, 178, Graphics.HCENTER | Graphics.TOP);
                }                
            } else if (itemKind == 1) {                
                g.drawString("\u751f\u547d\u8865\u6ee1", 88, 178, Graphics.HCENTER | Graphics.TOP);
                
            }
            if (itemKind == 2) {
                g.drawString("\u751f\u547d\u8865\u6ee1", 88, 178, Graphics.HCENTER | Graphics.TOP);
            }
            if (itemKind == 3) {
                g.drawString("\u91d1\u94b1\u52a0" + itemAmount, 88, 178, Graphics.HCENTER | Graphics.TOP);
            }            
            break;
        case 1:
            if (itemKind == 0) {
                if (itemSub == 0) {
                    g.drawString("\u5931\u53bb\uff1a" + GameData.gemNames[itemAmount], 88, 178, Graphics.HCENTER | Graphics.TOP);
                }
                if (itemSub == 1) {
                    g.drawString("\u5931\u53bb\uff1a" + GameData.armorInfo[itemAmount][0], 88, 178, Graphics.HCENTER | Graphics.TOP);
                }
                if (itemSub == 2) {
                    g.drawString("\u5931\u53bb\uff1a" + GameData.herbInfo[itemAmount][0], 88, 178, Graphics.HCENTER | Graphics.TOP);
                }                
            } else if (itemKind == 1) {                
                g.drawString("\u751f\u547d\u8865\u6ee1", 88, 178, Graphics.HCENTER | Graphics.TOP);
                
            }
            if (itemKind == 2) {
                g.drawString("\u751f\u547d\u8865\u6ee1", 88, 178, Graphics.HCENTER | Graphics.TOP);
            }
            if (itemKind == 3) {
                g.drawString("\u91d1\u94b1\u51cf" + itemAmount, 88, 178, Graphics.HCENTER | Graphics.TOP);
            }            
            break;
        }
    }
    
    
    /**
     * Only 5 closes the result and resumes the script.
     */
    public void handleResultKey(int key) {        
        if (key == Canvas.KEY_NUM5) {
            endResult();
        }
    }
    
    public void loadMapFile(int stageId, int mapX, int mapY) {
        mapView.loadMap("/res/mapdata.map", stageId, mapX, mapY);
    }
    
    
    /**
     * Refills both bars to their maxima and switches to screen 9, where updateStageReload loads
     * the new stage on the next frame.
     */
    public void restoreHp() {
        player.stats[4] = player.stats[6];
        player.stats[5] = player.stats[7];
        screenId = 9;
        frameCounter = 0;
    }
 
    public void stopSound() {
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer = null;
        }            
        screenId = 6;
    }
    
    
    /**
     * Runs for one frame: loads the map of stageIndex around the player, loads that stage's rules
     * and text, marks the player's tile and then, through stopSound, stops the old music and
     * returns to screen 6. The new stage's track starts when runScript runs out of commands and
     * calls playStageMusic.
     */
    public void updateStageReload() {
        frameCounter++;
        loadMapFile(stageIndex, player.state[1], player.state[2]);
        loadScript(stageIndex);
        GameData.setTile(player.state[1], player.state[2], (byte)-1);
        stopSound();
    }
    
    public void paintBlack(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
    }
    
    
    public void handleStageReloadKey(int key) {
    }
    

    public void startChoice() {
        frameCounter = 0;
        screenId = 10;
    }
    
    public void backToField() {
            screenId = 6;                    
    }
       
    /**
     * The answer is added to the running rule's counter here. If that rule then reaches '#', the
     * counter ends one higher still: from 0, answer B gives 1 and then 2, answer A gives 0 and
     * then 1, so later E terms can tell them apart.
     */
    public void updateChoice() {
        if (choiceConfirmed) {
            choiceConfirmed = false;
            flagBytes[flagIndex] += choiceIndex;
            backToField();            
        }         
    }
    
    public void paintChoice(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        mapView.paint(g, mapView.viewX, mapView.viewY, mapTileImages);
        drawTextBox(g);      
        g.setFont(font);
        g.setColor(0);        
        g.drawString("\u8d62\u653f\uff1a", 5, 162, 0);
        if (choiceIndex == 0) {
            g.setColor(0x00FFFF00);
            g.drawString(choiceLines[dialogIndex][0], 5, 176, 0);
            g.setColor(0);
            g.drawString(choiceLines[dialogIndex][1], 5, 191, 0);
        } else {
            g.setColor(0);
            g.drawString(choiceLines[dialogIndex][0], 5, 176, 0);
            g.setColor(0x00FFFF00);
            g.drawString(choiceLines[dialogIndex][1], 5, 191, 0);
        }        
    }
    
    
    /**
     * Up and down (-1, -2) flip the answer and -6 confirms; the choice screen has no way to
     * cancel.
     */
    public void handleChoiceKey(int key) {
        if (key == -1 || key == -2) {
            choiceIndex = choiceIndex == 0 ? 1 : 0;
        }
        if (key == -6) {
            choiceConfirmed = true;
        }
    }
    
    
    /**
     * Mode 101 opens the shop for the player, with the shop number from the J command.
     */
    public void openShop(int _shopId) {
        frameCounter = 0;
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer = null;
        }            
        if (soundEnabled) {
            soundPlayer = new MusicPlayer();
            soundPlayer.load("shop");
            soundPlayer.play(-1);
        }   
        inventoryScreen = new InventoryScreen(new Unit[] {player});
        inventoryScreen.setMode(101, 0, _shopId);
        screenId = 8;
    }
    
    public void closeShop() {
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer = null;
        }
        screenId = 6;
    }
    
    public void updateShop() {
    }
    
    public void paintShop(Graphics g) {
        inventoryScreen.paint(g);
    }

    public void handleShopKey(int key) {
        int _res = inventoryScreen.handleKey(key);
        if (_res == 1 || _res == 2) {
            closeShop();
        }
    }
    
    
    /**
     * Restarts the track the current screen would have had, since hideNotify stopped the music. In
     * free play it opens the inventory instead, which starts the inventory track and leaves the
     * game paused behind it.
     */
    public void showNotify() {
        if (wasHidden) {   
            switch (state) {            
            case 1:
            case 2:
            case 3:
            case 5:
                if (soundEnabled) {
                    soundPlayer = new MusicPlayer();
                    soundPlayer.load("logo");
                    soundPlayer.play(-1);
                }
                break;
            }
            
            // The screens are the game's own, so they count only while it runs.
            if (state == 4) switch (screenId) {        
            case 0:
                openInventory();                
                break;
            case 2:
                if (soundEnabled) {
                    soundPlayer = new MusicPlayer();
                    soundPlayer.load("logo");
                    soundPlayer.play(-1);
                }
                break;
            case 4:
            case 15:
                if (soundEnabled) {
                    soundPlayer = new MusicPlayer();
                    soundPlayer.load("twt");
                    soundPlayer.play(-1);
                }
                break;
            case 5:
                if (soundEnabled) {
                    soundPlayer = new MusicPlayer();
                    soundPlayer.load("UI");
                    soundPlayer.play(-1);
                }
                break;
            case 8:
                if (soundEnabled) {
                    soundPlayer = new MusicPlayer();
                    soundPlayer.load("shop");
                    soundPlayer.play(-1);
                }
                break;
            default:
                if (soundEnabled) {   
                    switch (stageIndex) {
                    case 1:
                        soundPlayer = new MusicPlayer();
                        soundPlayer.load("UI");
                        soundPlayer.play(-1);
                        break;
                    case 2:
                        soundPlayer = new MusicPlayer();
                        soundPlayer.load("nv");
                        soundPlayer.play(-1);
                        break;
                    case 3:
                        soundPlayer = new MusicPlayer();
                        soundPlayer.load("dl");
                        soundPlayer.play(-1);
                        break;
                    case 4:
                        soundPlayer = new MusicPlayer();
                        soundPlayer.load("nv");
                        soundPlayer.play(-1);
                        break;
                    case 5: 
                        soundPlayer = new MusicPlayer();
                        soundPlayer.load("shop");
                        soundPlayer.play(-1);
                        break;
                    case 6:
                        soundPlayer = new MusicPlayer();
                        soundPlayer.load("dl");
                        soundPlayer.play(-1);
                        break;
                    case 7:
                        soundPlayer = new MusicPlayer();
                        soundPlayer.load("shop");
                        soundPlayer.play(-1);
                        break;
                    case 8:
                        soundPlayer = new MusicPlayer();
                        soundPlayer.load("dl");
                        soundPlayer.play(-1);
                        break;
                    default: break;
                    }
                }
                break;
            }
        }
        wasHidden = false;
    }
    
    /**
     * Always stops the music; showNotify starts it again on return.
     */
    public void hideNotify() {
        wasHidden = true;
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer = null;
        }
    }
    
    
    /**
     * Ids from the S command: 0 sets up the intro cutscene, 1 opens the world map, 2 shows the
     * chapter card and saves straight away, 3 and 4 turn the game snow off and on.
     */
    public void handleFlag(int _flag) {
        switch (_flag) {
        case 0:
            resetGame();
            break;
        case 1:
            openWorldMap();    
            break;
        case 2:
            startChapterCard();            
            saveGame();
            break;
        case 3:
            snowShown = false;
            break;
        case 4:
            snowShown = true;            
            break;
        }
    }
    
    
    public void startChapterCard() {
        screenId = 14;
    }
    
    /**
     * Shows the current stage's name from locationNames inside a fixed sentence.
     */
    public void paintChapterCard(Graphics g) {
        mapView.paint(g, mapView.viewX, mapView.viewY, mapTileImages);
        drawTextBox(g);
        g.setColor(0);
        g.setFont(font);
        g.drawString("\u5728" + locationNames[stageIndex] + "\u523b\u4e0b\u4e86\u4f60\u7684\u7ecf\u5386", 5, 173, 0);        
    }
    
    /**
     * -6, -7 or 5 closes the card and resumes the script.
     */
    public void handleChapterKey(int key) {
        if (key == -6 || key == -7 || key == Canvas.KEY_NUM5) {
            screenId = 6;
        }
    }
    
    
    
    /**
     * Copies the stage's rules, points the flag base at the stage's first flag, restarts the T
     * counter and the scan, and reads the stage's text.
     */
    private void loadScript(int chapterId) {
        triggerCount = 0;
        int num = scriptTable[chapterId].length;
        scriptLines = new String[num];
        for (int i = 0; i < num; i++) {
            scriptLines[i] = scriptTable[chapterId][i];
        }
        scriptBase = scriptOffsets[chapterId];
        scriptStart = 0;
        scriptPos = 0;        
        mapDataLines = readScriptLines("res/mapdata.text.bin", stageIndex);
    }
    
    
    /**
     * Skips to the stage's start byte and reads its count of strings with readUTF. If reading
     * fails the trace is printed and the slots not read stay null.
     */
    public String[] readScriptLines(String filename, int chapterId) {
        String[] res = new String[scriptLayout[2 * chapterId]];
        long offset = 0;
        
        if (chapterId > 0) {
            offset = scriptLayout[2 * chapterId - 1];
        }

        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(filename));
            dis.skip(offset);
            
            for (int i = 0; i < res.length; i++) {
                res[i] = dis.readUTF();                
            }
            
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }        
    
    
    /**
     * Scans from scriptPos for the first rule whose condition holds. On a match it records the
     * rule's flag, moves scriptPos past it (back to 0 after the last rule), switches to screen 6
     * and keeps only the text after '@'. With no match the next frame scans again from 0, so rules
     * before scriptPos get their turn then.
     */
    private void advanceScript() {
        if (scriptLines != null) {
            for (int i = scriptPos; i < scriptLines.length; i++) {
                if (checkCondition(i)) {   
                    flagIndex = scriptBase + i;
                    scriptPos = i + 1;
                    if (scriptPos == scriptLines.length) {
                        scriptPos = scriptStart;                        
                    }
                    returnToGame();
                    scriptBuf = scriptLines[i];
                    int pos = 0;
                    // Every non-empty rule has an '@'; empty rules never reach here because
                    // checkCondition returns false for them.
                    while (scriptBuf.charAt(pos) != '@') {
                        pos++;
                    }
                    scriptBuf = scriptBuf.substring(pos + 1, scriptBuf.length());
                    scriptCurrent = scriptBuf;
                    return;
                }
                if (i == scriptLines.length - 1) {
                    scriptPos = scriptStart;
                }
            }            
        }
    }
    
    
    // executes script commands until '#', '*' or the end of an '&' chain
    private void runScript() {
        // No commands left: back to free play with the stage music.
        if (scriptBuf == null) {
            playStageMusic();
            return;
        }
        
        boolean exitWhileLoop = false;
        char op;
        scriptEnded = false;
        
        boolean runNext = true;
        
        // Each pass reads the command letter at the front, runs it and cuts its fixed number of
        // characters off scriptBuf. A command not preceded by '&' returns right away if another
        // command has already run, so commands run one per call, except those chained with '&'.
        // "P05S03#" runs P, waits 5 frames, then runs S and ends with '#'.
        while (true) {
            System.out.println("missionBuf==" +scriptBuf);
            try {
                op = scriptBuf.charAt(0);
                
            } catch (Exception e) {
                break;
            }
            
            // '*' ends the rule without touching any flag, used by the world map travel commands.
            if (op == '*') {  
                exitWhileLoop = true;
                scriptBuf = null;
                break;
            }
            
            // '#' ends the rule and adds 1 to its counter, which is how a rule keeps itself or a
            // following rule from firing again.
            if (op == '#') {    
                flagBytes[flagIndex]++;
                scriptBuf = null;
                break;
            }
            
            if (op != '&' && !runNext) {
                return;
            }
            runNext = false;
            if (op == '&') {
                runNext = true;
                scriptBuf = scriptBuf.substring(1);
                continue;
            }
            switch (op) {
                // "Aiiccrrd": unit id, column, row and facing in hex. Id 0 moves the player to the
                // centre of that tile (col * 16 + 8). Other ids create a unit from
                // tileProperties[stage][id - 4], so unit ids start at 4, and mark its tile with
                // its negative id.
                case 'A': {
                    int aid = parseNumber(scriptBuf, 1, 2);
                    int col = parseNumber(scriptBuf, 3, 4);
                    int row = parseNumber(scriptBuf, 5, 6);
                    int direction = parseNumber(scriptBuf, 7, 7);
                 
                    if (aid == 0) {
                        if (player == null) {
                            placePlayer(col, row, direction);
                        } else {
                            player.state[6] = direction;                            
                            player.setPosition(col * 16 + 8, row * 16 + 8);
                            player.setTarget(col * 16 + 8, row * 16 + 8);
                            GameData.setTile(col * 16 + 8, row * 16 + 8, (byte)-1);
                        }
                    } else {
                        // Column and row ff place the unit one tile diagonally from the player,
                        // facing the player; with the player facing 0 at 200,120 it appears at
                        // 184,104 facing 1. These positions are already pixels, so no tile scaling
                        // is applied.
                        if (col == 255 && row == 255) {
                            switch (player.state[6]) {
                            case 0:
                                col = player.state[1] - 16;
                                row = player.state[2] - 16;
                                direction = 1;
                                break;
                            case 1:
                                col = player.state[1] + 16;
                                row = player.state[2] + 16;
                                direction = 0;                                
                                break;
                            case 2:
                                col = player.state[1] + 16;
                                row = player.state[2] - 16; 
                                direction = 3;
                                break;
                            case 3:
                                col = player.state[1] - 16;
                                row = player.state[2] + 16;
                                direction = 2;
                                break;
                            }
                            
                            byte[] properties = GameData.tileProperties[stageIndex][aid - 4];                               
                            // properties[0] selects the map: 0 is a Patroller in patrollerMap, 1 is
                            // an Enemy in enemyMap. Both are keyed by the negative id as text, for
                            // example "-21".
                            if (properties[0] == 0) {
                                mapView.addPatroller(-aid, col, row, properties);
                                Patroller patroller = (Patroller) patrollerMap.get(String.valueOf(-aid));
                                patroller.setPosition(col, row); 
                                patroller.setTarget(col, row);
                                GameData.setTile(col, row, (byte)-aid);                   
                                patroller.setDirection(direction);
                            } else if (properties[0] == 1) {
                                mapView.addEnemy(-aid, col, row, properties);
                                Enemy enemy = (Enemy) enemyMap.get(String.valueOf(-aid));
                                enemy.setPosition(col, row); 
                                enemy.setTarget(col, row);
                                GameData.setTile(col, row, (byte)-aid);                   
                                enemy.setDirection(direction);
                            }
                        } else {
                            byte[] properties = GameData.tileProperties[stageIndex][aid - 4];                               
                            if (properties[0] == 0) {
                                mapView.addPatroller(-aid, col * 16 + 8, row * 16 + 8, properties);
                                Patroller patroller = (Patroller) patrollerMap.get(String.valueOf(-aid));
                                patroller.setPosition(col * 16 + 8, row * 16 + 8); 
                                patroller.setTarget(col * 16 + 8, row * 16 + 8);
                                GameData.setTile(col * 16 + 8, row * 16 + 8, (byte)-aid);                   
                                patroller.setDirection(direction);
                            } else if (properties[0] == 1) {
                                mapView.addEnemy(-aid, col * 16 + 8, row * 16 + 8, properties);
                                Enemy enemy = (Enemy) enemyMap.get(String.valueOf(-aid));
                                enemy.setPosition(col * 16 + 8, row * 16 + 8); 
                                enemy.setTarget(col * 16 + 8, row * 16 + 8);
                                GameData.setTile(col * 16 + 8, row * 16 + 8, (byte)-aid);                   
                                enemy.setDirection(direction);
                            }                            
                        }
                    }
                    scriptBuf = scriptBuf.substring(8);
                    break;
                }
                // Parses and skips a 7-character command with no effect here.
                case 'B': {
                    parseNumber(scriptBuf, 1, 2);
                    parseNumber(scriptBuf, 3, 4);
                    parseNumber(scriptBuf, 5, 6);
                    scriptBuf = scriptBuf.substring(7);
                    break;
                }
                // "Cksv", 5 characters: kind, subject id (0 for the player) and value. Kind 0 sets
                // a facing; for the player the value f flips it, 0 to 1, 1 to 0, 2 to 3 and 3 to
                // 2. Kind 1 sets the player's action or a unit's mode.
                case 'C': {
                    int kind = parseNumber(scriptBuf, 1, 1);
                    int subject = parseNumber(scriptBuf, 2, 3);
                    
                    if (kind == 0) {
                        int value = parseNumber(scriptBuf, 4, 4);
                        if (subject == 0) {                        
                            if (value == 15) {
                                int _direction = player.state[6];
                                if (_direction == 0 || _direction == 2) {
                                    _direction++;
                                } else if (_direction == 1 || _direction == 3) {
                                    _direction--;
                                } else {
                                    _direction = 0;
                                }
                                value = _direction;
                            }
                            player.setDirection(value);
                            
                        } else {
                            if (patrollerMap.containsKey(String.valueOf(-subject))) {
                                Patroller patroller = (Patroller) patrollerMap.get(String.valueOf(-subject));
                                patroller.setDirection(value);
                            } else { 
                                if (enemyMap.containsKey(String.valueOf(-subject))) {
                                    Enemy enemy = (Enemy) enemyMap.get(String.valueOf(-subject));
                                    enemy.setDirection(value);
                                }
                            }
                        }
                    } else {
                        if (kind == 1) {
                            int value = parseNumber(scriptBuf, 4, 4);
                            if (subject == 0){
                                player.setAction(value);
                            } else {
                                if (patrollerMap.containsKey(String.valueOf(-subject))) {
                                    Patroller patroller = (Patroller) patrollerMap.get(String.valueOf(-subject));
                                    patroller.setMode(value);                            
                                } else { 
                                    Enemy enemy = (Enemy) enemyMap.get(String.valueOf(-subject));
                                    enemy.setMode(value);
                                }
                            }
                        }
                    }
                    scriptBuf = scriptBuf.substring(5);
                    break;
                }
                // "Dtxxyyii", 8 characters: type, two two-digit fields and the text index. Type 2
                // opens the choice screen, any other type the dialog.
                case 'D': {
                    dialogType = (byte) parseNumber(scriptBuf, 1, 1);
                    moveX = (byte) parseNumber(scriptBuf, 2, 3);
                    moveY = (byte) parseNumber(scriptBuf, 4, 5);
                    dialogIndex = (byte) parseNumber(scriptBuf, 6, 7);
                    if (dialogType != 2) {
                        startDialog();                    
                    } else {
                        startChoice();
                    }
                    scriptBuf = scriptBuf.substring(8);
                    break;
                }
                case 'F': {
                    parseNumber(scriptBuf, 1, 2);
                    scriptBuf = scriptBuf.substring(3);
                    break;
                }
                // "G" plus 6 characters, all always consumed: mode, kind, then fields that depend
                // on kind. For kind 1, a sub-mode of 1 makes the amount a percentage of current
                // health: 80 health with 0x19 (25) gives 20. Kind 3 reads four hex digits of gold,
                // so 01f4 is 500. The result screen opens after every G.
                case 'G': {
                    itemMode = (byte) parseNumber(scriptBuf, 1, 1);
                    itemKind = (byte) parseNumber(scriptBuf, 2, 2);
                    
                    if (itemKind == 0) {
                        itemSub = (byte) parseNumber(scriptBuf, 3, 3);
                        itemAmount = parseNumber(scriptBuf, 4, 5);
                        supplyCount = (short) parseNumber(scriptBuf, 6, 6);
                        
                        if (itemMode == 0) {
                            player.addSupply(itemSub, itemAmount);
                        } else {
                            player.removeSupply(itemSub, itemAmount);
                        }
                    } else if (itemKind == 1) {
                        int _mode = parseNumber(scriptBuf, 4, 4);
                        itemAmount = (byte) parseNumber(scriptBuf, 5, 6);
                        if (_mode == 1) {
                            itemAmount = player.stats[4] * itemAmount / 100;
                        }                        
                        if (itemMode == 0) {
                            player.addHealth(itemAmount);
                        } else {
                            player.removeHealth(itemAmount);
                        }
                    } else if (itemKind == 2) {
                        itemAmount = (byte) parseNumber(scriptBuf, 3, 4);

                    } else if (itemKind == 3) {
                        itemAmount = parseNumber(scriptBuf, 3, 6);
                        
                        if (itemMode == 0) {
                            player.addGold(itemAmount);
                        } else {
                            player.removeGold(itemAmount);
                        }
                    }
                    
                            startResult();          
                    scriptBuf = scriptBuf.substring(7);
                    break;
                }
                // Sets fadeMode: 1 black, 0 start a fade-out.
                case 'H': {
                    fadeMode = (byte) parseNumber(scriptBuf, 1, 1);
                    scriptBuf = scriptBuf.substring(2);
                    break;
                }
                case 'J': {
                    openShop(parseNumber(scriptBuf, 1, 2));
                    scriptBuf = scriptBuf.substring(3);
                    break;
                }
                // "Lmiivv": mode 0 hides the unit (enemy state 7, patroller state 4) and frees its
                // tile. Mode 1 frees the tile, removes the unit and files it in savedMap under the
                // value printed in decimal and padded to two digits, followed by the negative id;
                // v 0x0c with id 5 gives "12-5".
                case 'L': {
                    int mode = parseNumber(scriptBuf, 1, 1);
                    int id = parseNumber(scriptBuf, 2, 3);
                    int visual = parseNumber(scriptBuf, 4, 5);
                    
                    if (mode == 0) {
                        if (enemyMap.containsKey(String.valueOf(-id))) {
                            Enemy enemy = (Enemy) enemyMap.get(String.valueOf(-id));
                            GameData.setTile(enemy.state[1], enemy.state[2], (byte) 0);
                            enemy.state[5] = 7;
                        }
                        if (patrollerMap.containsKey(String.valueOf(-id))) {
                            Patroller patroller = (Patroller) patrollerMap.get(String.valueOf(-id));
                            GameData.setTile(patroller.state[1], patroller.state[2], (byte) 0);
                            patroller.state[5] = 4; 
                        }
                    } else if (mode == 1) {
                        String region = String.valueOf(visual);
                        
                        if (region.length() == 1) {
                            region = "0" + region;
                        }
                        String regId = region + (-id);
                        
                        if (enemyMap.containsKey(String.valueOf(-id))) {
                            Enemy enemy = (Enemy) enemyMap.get(String.valueOf(-id));
                            GameData.setTile(enemy.state[1], enemy.state[2], (byte) 0);
                            enemyMap.remove(String.valueOf(-id));
                            savedMap.put(regId, enemy);                                    
                        } 
                        if (patrollerMap.containsKey(String.valueOf(-id))) {
                            Patroller patroller = (Patroller) patrollerMap.get(String.valueOf(-id));
                            GameData.setTile(patroller.state[1], patroller.state[2], (byte) 0);              
                            patrollerMap.remove(String.valueOf(-id));
                            savedMap.put(regId, patroller);      
                        }
                    }
                    scriptBuf = scriptBuf.substring(6);
                    break;
                }
                // "Miiccrrd": sends the player or a unit toward the centre of the tile and counts
                // one pending move. A facing of f instead moves the player relative to its facing:
                // facing 2 at tile 5,7 with row 3 targets tile 5,10, pixel 88,168; no pending move
                // is counted in this case.
                case 'M': {
                    int moveSubject = parseNumber(scriptBuf, 1, 2);
                    int col = parseNumber(scriptBuf, 3, 4);
                    int row = parseNumber(scriptBuf, 5, 6);
                    int direction = parseNumber(scriptBuf, 7, 7);
                    
                    if (direction != 15) {
                        pendingActions++;
                        if (moveSubject == 0) {
                            player.setTarget(col * 16 + 8, row * 16 + 8);
                            player.setAction(8);
                            player.setFacing(direction);
                            moveMode = 0;
                        } else {                        
                            if (patrollerMap.containsKey(String.valueOf(-moveSubject))) {
                                Patroller patroller = (Patroller) patrollerMap.get(String.valueOf(-moveSubject));
                                patroller.setMode(3);                            
                                patroller.setFacing(direction);
                                patroller.setTarget(col * 16 + 8, row * 16 + 8);
                                moveMode = 1;
                            } else { 
                                if (enemyMap.containsKey(String.valueOf(-moveSubject))) {
                                    Enemy enemy = (Enemy) enemyMap.get(String.valueOf(-moveSubject));
                                    enemy.setMode(9);
                                    enemy.setFacing(direction);
                                    enemy.setTarget(col * 16 + 8, row * 16 + 8);
                                    moveMode = 2;
                                }
                            }
                        }
                    } else {
                        if (moveSubject == 0) {
                            // move relative to the player's facing
                            int tileX = player.state[1] / 16 + col * (player.state[6] == 0 ? 1 : player.state[6] == 1 ? -1 : 0);
                            int tileY = player.state[2] / 16;
                            int stepY = player.state[6] == 2 ? 1 : player.state[6] == 3 ? -1 : 0;
                            player.setTarget(tileX * 16 + 8, (tileY + row * stepY) * 16 + 8);
                            player.setAction(8);
                            moveMode = 0;
                        }                        
                    } 
                    scriptActive = true;
                    scriptBuf = scriptBuf.substring(8);                    
                    break;
                }
                // Two hex digits of frames to wait: P1e waits 30.
                case 'P': {
                    scriptDelay = parseNumber(scriptBuf, 1, 2);
                    scriptBuf = scriptBuf.substring(3);
                    break;
                }
                // Shows ending storyIndex; that screen leads only back to the menu.
                case 'Q': {
                    storyIndex = parseNumber(scriptBuf, 1, 1);
                    scriptBuf = scriptBuf.substring(2);
                    startStoryScreen();
                    break;
                }
                // "Rsscc rrd" jumps to stage ss at tile cc,rr. restoreHp goes through screen 9, so
                // the new map and script load on the next frame in updateStageReload.
                case 'R': {
                    stageIndex = parseNumber(scriptBuf, 1, 2);
                    int colStart = parseNumber(scriptBuf, 3, 4);
                    int rowStart = parseNumber(scriptBuf, 5, 6);
                    int direction = parseNumber(scriptBuf, 7, 7);
                    
                    player.state[1] = colStart * 16 + 8;
                    player.state[2] = rowStart * 16 + 8;
                    player.state[3] = player.state[1];
                    player.state[4] = player.state[2];
                    player.state[6] = direction;
                    
                    restoreHp();
                    scriptBuf = scriptBuf.substring(8);
                    break;
                }
                case 'S': {
                    handleFlag(parseNumber(scriptBuf, 1, 2));                    
                    scriptBuf = scriptBuf.substring(3);
                    break;
                }
                case 'T': {
                    animType = parseNumber(scriptBuf, 1, 2);
                    scriptBuf = scriptBuf.substring(3);
                    startAnim();
                    break;
                }
                case 'U': {
                    int number = parseNumber(scriptBuf, 1, 1);
                    scriptBuf = scriptBuf.substring(2);
                    loadMusicFor(number);
                    break;
                }                
                // "Vxxyy": camera target tile, where ff on either axis keeps the player's
                // coordinate on that axis.
                case 'V': {
                    int coordX = parseNumber(scriptBuf, 1, 2);
                    int coordY = parseNumber(scriptBuf, 3, 4);                
                    
                    int targetX;
                    int targetY;
                    
                    if (coordX == 255) {
                        targetX = player.state[1];
                    } else {
                        targetX = coordX * 16 + 8;
                    }
                    
                    if (coordY == 255) {
                        targetY = player.state[2];
                    } else {
                        targetY = coordY * 16 + 8;
                    }
                    
                    scriptBuf = scriptBuf.substring(5);
                    startTargetMove(targetX, targetY);
                    break;
                }
                // Value f unlocks world map travel; any other value becomes the number of open
                // stages.
                case 'X': {
                    int value = parseNumber(scriptBuf, 1, 1);
                    if (value == 15) {
                        unlocked = true;
                    } else {
                        Settings.stageCount = value;
                    }
                    scriptBuf = scriptBuf.substring(2);
                }
                default:
                    break;
            }                
        }
        
        
        // scriptEnded is true only when the rule ended on '#' or '*'; a return in the middle
        // leaves scriptBuf holding the rest.
        if (scriptBuf == null) scriptEnded = true;
        if (exitWhileLoop && scriptBuf != null) {
            scriptBuf = null;
        }
        conditionMet = false;        
    }
    
    
    /**
     * Reads terms left to right up to '@'. '&' goes on only if the last term held, '|' returns
     * true as soon as the last term held, and the result is the value of the last term read. Terms
     * can change state: a matching T advances triggerCount even if a later term fails.
     */
    private boolean checkCondition(int i) {
        String missionStr = scriptLines[i];
        // A reference test that works because empty rules come straight from string literals in
        // scriptTable, and Java interns equal literals.
        if (missionStr == "") {
            return false;
        }
        
        char op;        
        while ((op = missionStr.charAt(0)) != '@') {     
            if (op == '|') {            
                if (conditionMet) {
                    return true;
                }                
                missionStr = missionStr.substring(1, missionStr.length());
            } else if (op == '&') {            
                if (conditionMet) {
                    missionStr = missionStr.substring(1, missionStr.length());
                } else {
                    return false;
                }
            } else if (op == 'T') {            
                // "Tnn" fires only when nn equals triggerCount, so T00 fires first, then T01, one
                // each time the counter is reached.
                int triggerId = parseNumber(missionStr, 1, 2);
                if (triggerCount == triggerId) {
                    conditionMet = true;
                    triggerCount++;                    
                } else {
                    conditionMet = false;                    
                }
                missionStr = missionStr.substring(3);
            } else if (op == 'E') {
                // "Effv" holds when flag ff (absolute, not offset by stage) equals v exactly.
                int flagId = parseNumber(missionStr, 1, 2);
                int value = parseNumber(missionStr, 3, 3);     
                if (flagBytes[flagId] == value) {
                    conditionMet = true;
                } else {
                    conditionMet = false;
                }
                missionStr = missionStr.substring(4);
            } else if (op == 'K') {
                // "Knn" compares with 1 when the 0 key is held and 0 otherwise, so K01 means the 0
                // key is down at this frame.
                int key = parseNumber(missionStr, 1, 2);
                
                if (lastKey == Canvas.KEY_NUM0) {
                    digitKey = 1;
                }
                if (digitKey == key) { 
                    conditionMet = true;                    
                    missionStr = missionStr.substring(3);                    
                } else {
                    conditionMet = false;        
                    missionStr = missionStr.substring(3);    
                }
                digitKey = 0;
            } else if (op == 'C') {
                // "Cc1r1c2r2" holds when the player's pixel position lies in the rectangle from
                // tile c1,r1 to 16 px past tile c2,r2; with 16-px tiles C01020304 covers x 16 to
                // 64 and y 32 to 80.
                int curX = player.state[1];
                int curY = player.state[2];
                
                int col1 = parseNumber(missionStr, 1, 2);
                int x1 = col1 * mapView.tileWidth;
                
                int row1 = parseNumber(missionStr, 3, 4);
                int y1 = row1 * mapView.tileHeight;
                
                int col2 = parseNumber(missionStr, 5, 6);
                int x2 = col2 * mapView.tileWidth + 16;
                
                int row2 = parseNumber(missionStr, 7, 8);
                int y2 = row2 * mapView.tileHeight + 16;
                
                conditionMet = GameData.isInsideRect(curX, curY, x1, y1, x2, y2);                
                missionStr = missionStr.substring(9);
            } else if (op == 'N') {
                // "Nnn" holds when the player is within 32 px on each axis of unit nn; if no unit
                // has that id, the result from the previous term stays.
                int id = parseNumber(missionStr, 1, 2);                
                int curX = player.state[1];
                int curY = player.state[2];
                
                if (patrollerMap.containsKey(String.valueOf(-id))) {
                    Patroller patroller = (Patroller) patrollerMap.get(String.valueOf(-id));
                    int x1 = patroller.state[1];
                    int y1 = patroller.state[2];
                    conditionMet = GameData.isInsideRect(curX, curY, x1 - 32, y1 - 32, x1 + 32, y1 + 32);            
                    
                } else {                
                    if (enemyMap.containsKey(String.valueOf(-id))) {
                        Enemy enemy = (Enemy) enemyMap.get(String.valueOf(-id));
                        int x1 = enemy.state[1];
                        int y1 = enemy.state[2];
                        conditionMet = GameData.isInsideRect(curX, curY, x1 - 32, y1 - 32, x1 + 32, y1 + 32);            
                    }
                }
                
                
                missionStr = missionStr.substring(3);
            } else if (op == 'H') {
                // "Hggl" holds when gem gg's level equals l.
                int gemId = parseNumber(missionStr, 1, 2);
                int level = parseNumber(missionStr, 3, 3);
                
                if (GameData.gemLevels[gemId] == level) {
                    conditionMet = true;
                } else {
                    conditionMet = false;
                }
                missionStr = missionStr.substring(4, missionStr.length());            
            } else if (op == 'V') {
                // "Vnnhh" holds when enemy nn's stats[3] is at most hh; the enemy has to be in
                // enemyMap.
                int id = parseNumber(missionStr, 1, 2);
                int hp = parseNumber(missionStr, 3, 4);
                
                if (((Enemy)enemyMap.get(String.valueOf(-id))).stats[3] <= hp) {
                    conditionMet = true;
                } else {
                    conditionMet = false;
                }
                missionStr = missionStr.substring(5, missionStr.length());                            
            }
            
            
        }
        return conditionMet;
    }
    
    
    // reads the hex digits str[i..offset] as one number
    private int parseNumber(String str, int i, int offset) {
        // Hex digits only, lowercase: '0' to '9' give 0 to 9, and 'a' to 'f' lie more than 16
        // above '0' and are read from 'a' instead, giving 10 to 15. Each digit is shifted 4 bits
        // per place it sits before offset, so "1a" is 16 + 10 = 26.
        int res = 0;
        int offsetHex = 0;  
        for (int index = i; index < offset + 1; index++) {
            int round = str.charAt(index) - '0';            
            if (round > 16) {            
                round = str.charAt(index) - 'a' + 10;
            }            
 
            if (index != offset) {                
                
                offsetHex = 0x00000004 * (offset - index);
                round = round << offsetHex;
            }
            res += round;            
        }
        return res;
    }
    
    
    
    /**
     * Scene 0 cuts petal frames from one sheet for 5 particles; scene 1 cuts small flakes for 50.
     * Frame 0 is replaced last because the earlier cuts still need the full sheet.
     */
    public void initSnow(int sceneId) {
        int snowSize;
        if (sceneId == 0) {
            snowImages = new Image[9]; 
            snowImages[0] = Settings.loadImage("hua");
            snowImages[1] = Image.createImage(snowImages[0], 0, 0, 15, 12, 0);
            snowImages[2] = Image.createImage(snowImages[0], 16, 0, 12, 18, 0);

            snowImages[3] = Image.createImage(snowImages[1], 0, 0, 15, 12, Sprite.TRANS_ROT90);
            snowImages[4] = Image.createImage(snowImages[2], 0, 0, 12, 18, Sprite.TRANS_ROT90);

            snowImages[5] = Image.createImage(snowImages[1], 0, 0, 15, 12, Sprite.TRANS_ROT180);
            snowImages[6] = Image.createImage(snowImages[2], 0, 0, 12, 18, Sprite.TRANS_ROT180);

            snowImages[7] = Image.createImage(snowImages[1], 0, 0, 15, 12, Sprite.TRANS_ROT270);
            snowImages[8] = Image.createImage(snowImages[2], 0, 0, 12, 18, Sprite.TRANS_ROT270);
            snowImages[0] = Image.createImage(snowImages[0], 29, 0, 17, 18, 0);

            snowSize = 5;
            snowParticles = new int[snowSize][7];
        } else {
            snowImages = new Image[9]; 
            snowImages[0] = Settings.loadImage("xue");
            snowImages[1] = Image.createImage(snowImages[0], 0, 0, 8, 5, 0);
            snowImages[2] = Image.createImage(snowImages[0], 0, 0, 5, 5, 0);

            snowImages[3] = Image.createImage(snowImages[2], 0, 0, 5, 5, Sprite.TRANS_ROT90);
            snowImages[4] = Image.createImage(snowImages[2], 0, 0, 5, 5, Sprite.TRANS_ROT90);

            snowImages[5] = Image.createImage(snowImages[2], 0, 0, 5, 5, Sprite.TRANS_ROT180);
            snowImages[6] = Image.createImage(snowImages[2], 0, 0, 5, 5, Sprite.TRANS_ROT180);

            snowImages[7] = Image.createImage(snowImages[2], 0, 0, 5, 5, Sprite.TRANS_ROT270);
            snowImages[8] = Image.createImage(snowImages[2], 0, 0, 5, 5, Sprite.TRANS_ROT270);
            snowImages[0] = Image.createImage(snowImages[0], 5, 0, 3, 3, 0);
            snowSize = 50;
            snowParticles = new int[snowSize][7];            
        }
        for (int i = 0; i < snowParticles.length; i++) {
            resetSnow(i);
        }
    }
      
    
    /**
     * x from 0 to 149, y from -39 to 0 so the particle enters from above, a horizontal step from
     * -5 to 5 made non-zero, fall speed 1 to 6, and a start frame of 0 or 1 that also becomes the
     * frame shown.
     */
    public void resetSnow(int i) {
        snowParticles[i][0] = Math.abs(Enemy.random.nextInt() % 150);
        snowParticles[i][1] = -Math.abs(Enemy.random.nextInt() % 40);
        snowParticles[i][2] = Enemy.random.nextInt() % 6; //horizontal step
        if (snowParticles[i][2] == 0) {
            if (Math.abs(Enemy.random.nextInt() % 2) == 0) {
                snowParticles[i][2]++;
            } else {
                snowParticles[i][2]--;
            }
        }
        snowParticles[i][3] = Math.abs(Enemy.random.nextInt() % 6) + 1; //fall speed
        snowParticles[i][4] = Math.abs(Enemy.random.nextInt() % 2); //initial frame
        snowParticles[i][5] = 0; //timer
        snowParticles[i][6] = snowParticles[i][4];
    }
    
    /**
     * Every 9 ticks a particle gets a new step and speed. Frames 1 to 8 cycle on even timer ticks,
     * while frame 0 stays still. A particle more than 10 px past the left, right or bottom edge
     * starts over at the top.
     */
    public void updateSnow() {
        if (snowParticles != null) {
            for (int i = 0; i < snowParticles.length; i++) {
                snowParticles[i][0] += snowParticles[i][2];
                snowParticles[i][1] += snowParticles[i][3];
                snowParticles[i][5]++;
                if (snowParticles[i][5] >= 9) {
                    snowParticles[i][5] = 0;
                    snowParticles[i][2] = Enemy.random.nextInt() % 6; // new horizontal step
                    if (snowParticles[i][2] == 0) {
                        if (Math.abs(Enemy.random.nextInt() % 2) == 0) {
                            snowParticles[i][2]++;
                        } else {
                            snowParticles[i][2]--;
                        }
                    }

                    snowParticles[i][3] = Math.abs(Enemy.random.nextInt() % 6) + 1; // new falling speed
                }

                if (snowParticles[i][5] % 2 == 0 && snowParticles[i][6] != 0) {
                    if (snowParticles[i][6] < 8) {
                        snowParticles[i][6]++;
                    } else {
                        snowParticles[i][6] = 1;
                    }
                }
                
                if (snowParticles[i][0] < -10 || snowParticles[i][0] > 176 + 10 || snowParticles[i][1] > 208 + 10) {
                    resetSnow(i);
                }
            }
        }
    }
    
    public void paintSnow(Graphics g) {
        for (int i = 0; i < snowParticles.length; i++) {
            g.drawImage(snowImages[snowParticles[i][6]], snowParticles[i][0], snowParticles[i][1], 0);
        }    
    }
    
    
    /**
     * Sheets lie back to back in the stream, sheet i being imageOffsets[i + 1] - imageOffsets[i]
     * bytes. After decoding a sheet, every rect whose first value is i is cut from it with its
     * transform and the sheet is dropped. Each sheet and each cut adds one to loadProgress. On a
     * read error the method returns with the remaining tiles null.
     */
    public void loadMapTiles() {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/res/mapdata.spg"));
        mapTiles = new Image[Settings.imageOffsets.length - 1];
        mapTileImages = new Image[Settings.imageRects.length];
        
       
        try {            
            for (int i = 0; i < mapTiles.length; i++) {                
                byte[] bytes = new byte[Settings.imageOffsets[i + 1] - Settings.imageOffsets[i]];
                
                for (int m = 0; m < bytes.length; m++) {
                    bytes[m] = dis.readByte();                    
                }
                
                mapTiles[i] = Image.createImage(bytes, 0, bytes.length);
                loadProgress++;
                repaint();
                
                for (int j = 0; j < mapTileImages.length; j++) {   
                    short tileFlip;
                    if (Settings.imageRects[j].length == 6) {
                        tileFlip = Settings.imageRects[j][5];
                    } else {                        
                        tileFlip = 0x0000;
                    }
                    
                    // map the stored transform code to a Sprite transform
                    if (tileFlip == 0x0001) {
                        tileFlip = Sprite.TRANS_ROT270;
                    } else if (tileFlip == 0x0002) {
                        tileFlip = Sprite.TRANS_ROT180;
                    } else if (tileFlip == 0x0003) {
                        tileFlip = Sprite.TRANS_ROT90;
                    } else if (tileFlip == 0x0004) {
                        tileFlip = Sprite.TRANS_MIRROR;
                    } else if (tileFlip == 0x0005) {
                        tileFlip = Sprite.TRANS_MIRROR_ROT180;
                    }
                    
                    if (Settings.imageRects[j][0] == i) {
                        System.out.println("k====" + j);
                        mapTileImages[j] = Image.createImage(mapTiles[Settings.imageRects[j][0]], 
                                Settings.imageRects[j][1], Settings.imageRects[j][2], Settings.imageRects[j][3], Settings.imageRects[j][4], tileFlip);                        
                        loadProgress++;
                        repaint();
                        
                    }
                    
                    serviceRepaints();
                }                
                
                mapTiles[i] = null;               
            }
        } catch (IOException e) {
            System.out.println("loadAllRes error");
            return;
        } finally {
            try {
                dis.close();                                
            } catch (IOException e2) {
                
            }
        }              
    }
    
    
    /**
     * Layout: a count of NPC blocks, then every nested length (per block, per group, per row)
     * before any data, then all values as shorts in the same nesting order. Any read failure
     * returns null, and initGameWorld then retries on the next load.
     */
    public short[][][][]  loadNpcData() {
        DataInputStream dis = null;
        System.out.println("readNPCData start");
        try {
            dis = new DataInputStream(this.getClass().getResourceAsStream("/res/npcItem.bin"));
            int npcNum = dis.readShort();
            
            short[][][][] npcData = new short[npcNum][][][];
                       
            for (int i = 0; i < npcData.length; i++) {
                npcData[i] = new short[dis.readShort()][][];
            
            for (int j = 0; j < npcData[i].length; j++) {
                npcData[i][j] = new short[dis.readShort()][];
            
                for (int k = 0; k < npcData[i][j].length; k++) {
                    npcData[i][j][k] = new short[dis.readShort()];
                }
            }
            }
            
            for (int i = 0; i < npcData.length; i++) {
            for (int j = 0; j < npcData[i].length; j++) {
                for (int k = 0; k < npcData[i][j].length; k++) {
                    for (int m = 0; m < npcData[i][j][k].length; m++) {
                        npcData[i][j][k][m] = dis.readShort();
                    }
                }
            }
            }
           
            dis.close();
            return npcData;
        } catch (Exception e) {
            System.out.println("read read read " + e.toString());
            return null;
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
            }
        }
    }
    
    
  
    /**
     * The byte order here must match loadGame exactly. The order is stage, the 127 flag bytes, 22
     * stats, position, four booleans, stageCount, then the herb, item and weapon tables as shorts.
     * Resizing any of these arrays breaks records already saved.
     */
    public static void saveGame() {        
        try {                      
            // Store "60" is created if missing. The first save adds record 1, and later saves
            // overwrite record 1, so there is one slot.
            RecordStore r = RecordStore.openRecordStore("60", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);                        
            try {               
                dos.writeByte(stageIndex);                        
        
                for (int i = 0; i < flagBytes.length; i++) {
                    dos.writeByte(flagBytes[i]);
                }   
                        
         
                // Only 22 stats are written, matching the array size startMenu gives the player.
                for (int i = 0; i < 22; i++) {                            
                    dos.writeInt(player.stats[i]); 
                }
                dos.writeInt(player.state[1]); 
                dos.writeInt(player.state[2]);                        
                
                dos.writeBoolean(mapHintPending);
                dos.writeBoolean(unlocked);
                dos.writeBoolean(player.tier2Given);
                dos.writeBoolean(player.tier1Given);
                dos.writeInt(Settings.stageCount);
                
                for (int i = 0; i < GameData.herbStats.length; i++) {
                    for (int j = 0; j < GameData.herbStats[i].length; j++) {
                        dos.writeShort(GameData.herbStats[i][j]);
                    }
                }
                
                
                for (int i = 0; i < GameData.itemStats.length; i++) {
                    for (int j = 0; j < GameData.itemStats[i].length; j++) {
                        dos.writeShort(GameData.itemStats[i][j]);
                    }
                }
                
                for (int i = 0; i < GameData.weaponCounts.length; i++) {
                    for (int j = 0; j < GameData.weaponCounts[i].length; j++) {
                        dos.writeShort(GameData.weaponCounts[i][j]);
                    }
                }
                
            } catch (IOException e) {
            }               
            byte[] bytes = bos.toByteArray();                
            if ((r.getNumRecords() == 0)) { 
                r.addRecord(bytes, 0, bytes.length); 
            } else { 
                r.setRecord(1,bytes,0,bytes.length);                
            }
            
            
            r.closeRecordStore();
            System.gc();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {            
        } catch (RecordStoreException e) {            
        }
        System.out.println("save is over");
    }
    
    
    
    /**
     * Returns false only when the store holds no record. player and flagBytes must already
     * exist, which startMenu ensures, because the values are written straight into them.
     */
    public boolean loadGame() {
        try {               
            RecordStore r = RecordStore.openRecordStore("60", true);
            if (r.getNumRecords() == 0) {
                r.closeRecordStore();
                return false;
            }
            try {
                // Reads record 1 in the same order saveGame wrote it; the stage, flags and tables
                // replace what is in memory, and initGameWorld then builds the world from them.
                byte[] readin = r.getRecord(1);             
                ByteArrayInputStream bis = new ByteArrayInputStream(readin);                
                DataInputStream din = new DataInputStream(bis);                
                
                    stageIndex = din.readByte();                
                for (int i = 0; i < flagBytes.length; i++) {
                    flagBytes[i] = din.readByte();
                }   
                
                            
                for (int i = 0; i < 22; i++) {
                    player.stats[i] = din.readInt();                            
                }
                
                player.state[1] = din.readInt(); 
                player.state[2] = din.readInt(); 
    
                mapHintPending = din.readBoolean();
                unlocked = din.readBoolean();
                
                player.tier2Given = din.readBoolean();
                player.tier1Given = din.readBoolean();
                
                Settings.stageCount = din.readInt();
                
                for (int i = 0; i < GameData.herbStats.length; i++) {
                    for (int j = 0; j < GameData.herbStats[i].length; j++) {
                        GameData.herbStats[i][j] = din.readShort();
                    }
                }
                
                for (int i = 0; i < GameData.itemStats.length; i++) {
                    for (int j = 0; j < GameData.itemStats[i].length; j++) {
                        GameData.itemStats[i][j] = din.readShort();
                    }
                }
                
                for (int i = 0; i < GameData.weaponCounts.length; i++) {
                    for (int j = 0; j < GameData.weaponCounts[i].length; j++) {
                        GameData.weaponCounts[i][j] = din.readShort();
                    }
                }
     
            } catch (Exception e) {
            }               
            

            r.closeRecordStore();
            System.gc();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }       
        return true;
    }
}
