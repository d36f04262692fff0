/*
 * Drives an inventory menu and a shop on a fixed 176×208 screen whose centre is (88,104). The
 * constructor loads images, turns the sign pieces of frameTable into cached layout rects, builds
 * every display table from currentPlayer and GameData, then creates cursors sized from those
 * tables. handleKey and paint both branch on the static mode (100 inventory, 101 shop); state 10
 * or 11 means the top bar has focus and -1 means a tab does. Buying, selling, equipping and using
 * a drug change GameData or the player's stats, then call refreshAll so lists and cursor ranges
 * follow the new counts.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Item rows in every list are String arrays {name, description, count, price}. The first two
 * characters of the name are a two-digit ID that key handling and drawItemList parse with
 * Integer.parseInt, and that isC drawing strips off. IDs below 30 are armour and index itemStats
 * at ID-11; IDs from 30 up are weapons.
 */
public class InventoryScreen implements Fonts {

    /**
     * drawSubImages reads each row as {images slot, source x, source y, width, height, optional
     * direction for drawImageRotated}. A negative first value marks a sign piece that is never
     * drawn; buildFrameIndex reads its columns 4 and 5 as width and height and turns it into a
     * layout rect instead.
     */
    public short[][] pieceTable = {
        {6, 0, 0, 88, 208}, {6, 0, 0, 88, 208, 4}, {1, 0, 0, 44, 16}, {-1, 15, 0, 0, 159, 151},
        {3, 270, 0, 86, 14}, {0, 0, 0, 20, 5}, {-1, 16, 0, 0, 42, 62}, {-1, 10, 0, 0, 78, 71},
        {-1, 10, 0, 0, 124, 48}, {8, 96, 0, 23, 11}, {2, 0, 0, 16, 16}, {2, 18, 0, 88, 16},
        {-1, 15, 0, 0, 160, 151}, {3, 163, 0, 53, 14}, {-1, 14, 16, 0, 70, 72}, {2, -1, 0, 35, 16},
        {8, 48, 0, 23, 11}, {2, 36, 0, 70, 16}, {3, 55, 0, 53, 14}, {-1, 10, 0, 0, 84, 15}, {-1, 15, 0, 0, 115, 91},
        {-1, 16, 64, 48, 9, 7}, {-1, 10, 0, 0, 145, 17}, {4, 0, 0, 22, 22}, {18, 0, 12, 12, 12}, {2, -1, 0, 53, 16},
        {8, 0, 0, 23, 11}, {2, 54, 0, 52, 16}, {-1, 10, 0, 0, 54, 15}, {3, 217, 0, 52, 14}, {2, -1, 0, 71, 16},
        {8, 72, 0, 23, 11}, {2, 72, 0, 34, 16}, {-1, 16, 63, 0, 16, 119}, {3, 357, -1, 53, 14}, {2, -1, 0, 89, 16},
        {8, 120, 0, 23, 11}, {2, 90, 0, 16, 16}, {3, 411, 0, 53, 14}, {-1, 16, 60, 39, 47, 20}, {17, 0, 0, 34, 13},
        {17, 35, 0, 34, 13}, {17, 140, 0, 31, 13}, {2, -1, 0, 107, 16}, {8, 144, 0, 23, 11}, {5, 0, 0, 3, 5},
        {12, 0, 0, 24, 30, 4}, {9, 1, 0, 84, 29, 4}, {9, 1, 0, 84, 29}, {7, 0, 0, 7, 7}, {3, 0, 0, 54, 14},
        {-1, 10, 0, 0, 72, 15}, {-1, 14, 0, 0, 115, 91}
    };
    /**
     * Indexed [id][state][frameID]. Each innermost array is a flat run of triples {pieceTable row,
     * x offset, y offset}. The offsets run from the screen centre (88,104) to the centre of the
     * piece.
     */
    public short[][][][] frameTable = {
        {{{0, -44, 0, 1, 44, 0}},
            {{2, -45, 96}, {2, -27, 96}, {2, -10, 96}, {2, 9, 96}, {2, 27, 96}, {2, 45, 96}}},
        {{{3, -1, 9, 0, -44, 0, 1, 44, 0, 4, 0, -77, 5, 63, 22, 5, 43, 22, 5, -62, 22, 5, -42, 22, 5, -22, 22, 5,
            -2, 22, 5, 18, 22, 5, 38, 22, 6, -42, -21, 7, 30, -23, 8, 0, 52, 9, -39, 96, 10, -59, 96, 11, 24, 96}},
            {{12, 0, 9, 0, -44, 0, 1, 44, 0, 13, 0, -78, 5, 63, 22, 5, 43, 22, 5, -62, 22, 5, -42, 22, 5, -22, 22, 5,
            -2, 22, 5, 18, 22, 5, 38, 22, 14, -27, -22, 6, 41, -23, 8, 0, 52, 15, -51, 96, 16, -20, 96, 17, 33, 96}},
            {{3, -1, 9, 1, 44, 0, 0, -44, 0, 18, 0, -78, 5, 65, 59, 5, 45, 59, 5, -65, 59, 5, -45, 59, 5, -25, 59, 5,
            -5, 59, 5, 15, 59, 5, 35, 59, 19, 22, -53, 20, 0, 2, 21, -47, -48, 21, -46, 52, 22, -1, 71, 23, -46, -32,
            23, -46, -9, 23, -46, 14, 24, 52, 14, 24, 52, 37, 23, -46, 37, 24, 52, -9, 24, 52, -32, 25, -42, 96, 26, -3,
            96, 27, 42, 96}},
            {{3, -1, 9, 1, 44, 0, 0, -44, 0, 5, 65, 59, 5, 45, 59, 5, -65, 59, 5, -45, 59, 5, -25, 59, 5, -5, 59, 5, 15,
            59, 5, 35, 59, 28, 33, -53, 20, 0, 2, 21, -47, -48, 21, -46, 52, 22, -1, 71, 23, -46, 37, 23, -46, 14, 23,
            -46, -32, 23, -46, -9, 29, 0, -78, 30, -33, 96, 31, 15, 96, 32, 51, 96}},
            {{0, -44, 0, 1, 44, 0, 33, -40, 7, 19, 15, -46, 19, 15, -29, 19, 15, -12, 19, 15, 5, 19, 15, 22, 19, 15, 39,
            19, 15, 56, 34, 0, -78, 35, -24, 96, 36, 33, 96, 37, 60, 96}},
            {{1, 44, 0, 0, -44, 0, 38, 0, -78, 39, -1, -34, 39, -1, 0, 39, -1, 35, 40, 0, -35, 41, 0, -1, 42, -1, 34,
            43, -15, 96, 44, 51, 96}}},
        {{{45, -37, -18, 45, -37, -13, 45, -37, -8, 45, -37, -3, 45, -37, 2, 45, -37, 7, 45, -37, -48, 45, -37, -43,
            45, -37, -38, 45, -37, -33, 45, -37, -28, 45, -37, -23, 46, 0, 15, 46, 38, 36, 46, -36, 55, 45, -1, -8, 45,
            -1, -13, 45, -1, -3, 45, -1, -18, 45, 36, -57, 45, 36, -52, 45, 36, -42, 45, 36, -47, 45, 36, -27, 45, 36,
            -22, 45, 36, -32, 45, 36, -37, 45, 36, 3, 45, 36, 8, 45, 36, 18, 45, 36, 13, 45, 36, -7, 45, 36, -2, 45, 36,
            -12, 45, 36, -17, 45, -1, -58, 45, -1, -53, 45, -1, -43, 45, -1, -48, 45, -1, -28, 45, -1, -23, 45, -1, -33,
            45, -1, -38, 45, -37, 22, 45, -37, 27, 45, -37, 37, 45, -37, 32, 45, -37, 12, 45, -37, 17, 45, -37, -53, 45,
            -37, -63, 45, -37, -58, 47, 42, 89, 48, -42, 89, 45, 36, -62, 0, -44, 0, 45, -1, -63, 49, -34, -77, 1, 44,
            0, 49, 32, -77, 50, 0, -78},
            {1, 44, 0, 0, -44, 0, 46, 0, 51, 46, 38, 36, 46, -36, -5, 45, -1, 28, 45, -1, 23, 45, -1, 33, 45, -1, 18,
            45, 36, -57, 45, 36, -52, 45, 36, -42, 45, 36, -47, 45, 36, -27, 45, 36, -22, 45, 36, -32, 45, 36, -37, 45,
            36, 3, 45, 36, 8, 45, 36, 18, 45, 36, 13, 45, 36, -7, 45, 36, -2, 45, 36, -12, 45, 36, -17, 45, -1, -58, 45,
            -1, -53, 45, -1, -43, 45, -1, -48, 45, -1, 8, 45, -1, 13, 45, -1, 3, 45, -1, -38, 45, -37, -38, 45, -37,
            -33, 45, -37, -23, 45, -37, -28, 45, -37, -48, 45, -37, -43, 45, -37, -53, 45, -37, -63, 45, -37, -58, 47,
            42, 89, 48, -42, 89, 45, 36, -62, 45, -1, -63, 49, 32, -77, 50, 0, -78, 49, -34, -77, 45, -1, -3, 45, -1,
            -8, 45, -1, -13, 45, -1, -18, 45, -1, -23, 45, -1, -28, 45, -1, -33},
            {0, -44, 0, 1, 44, 0, 46, 37, 59, 46, -36, -5, 45, 36, 36, 45, 36, 31, 45, 36, 41, 45, 36, 23, 45, 36, -57,
            45, 36, -52, 45, 36, -42, 45, 36, -47, 45, 36, -27, 45, 36, -22, 45, 36, -32, 45, 36, -37, 45, 36, 3, 45,
            36, 8, 45, 36, -7, 45, 36, -2, 45, 36, -12, 45, 36, -17, 45, -1, -58, 45, -1, -53, 45, -1, -43, 45, -1, -48,
            45, -1, -28, 45, -1, -23, 45, -1, -33, 45, -1, -38, 45, -37, -38, 45, -37, -33, 45, -37, -23, 45, -37, -28,
            45, -37, -48, 45, -37, -43, 45, -37, -53, 45, -37, -63, 45, -37, -58, 47, 42, 89, 48, -42, 89, 45, 36, -62,
            45, -1, -63, 49, -34, -77, 49, 32, -77, 50, 0, -78, 45, -1, -18, 45, -1, -13, 45, -1, -3, 45, -1, -8, 46, 0,
            15, 45, 36, 13, 45, 36, 18, 45, 36, 26}},
            {{3, 0, 9, 0, -44, 0, 1, 44, 0, 51, 50, -53, 49, 32, -77, 49, -34, -77, 48, -42, 89, 52, 0, 2, 47, 42, 89,
            23, -46, 37, 23, -46, 14, 23, -46, -9, 5, 35, 59, 21, -48, -48, 21, -47, 52, 22, -1, 71, 5, 15, 59, 5, -5,
            59, 5, -25, 59, 5, -45, 59, 5, -65, 59, 5, 45, 59, 5, 65, 59, 23, -46, -32}}}
    };
    /**
     * Drug icon sheet; each 16×16 icon is cut out by one yaoRects row.
     */
    public Image yaoImage;
    public String yaoImagePath = "/res/UIres/yao.png";
    /**
     * drawItemList reads columns 1–4 as source x, y, width and height and picks the row by the
     * item's two-digit ID, so row n must hold the icon of drug n; ID 12, for example, gives x 32,
     * y 16.
     */
    public short yaoRects[][] = {{1, 0, 0, 16, 16}, {1, 16, 0, 16, 16}, {1, 32, 0, 16, 16}, {1, 48, 0, 16, 16}, {1, 64, 0, 16, 16}, {1, 80, 0, 16, 16}, {1, 96, 0, 16, 16}, {1, 112, 0, 16, 16}, {1, 128, 0, 16, 16}, {1, 144, 0, 16, 16}, {1, 0, 16, 16, 16}, {1, 16, 16, 16, 16}, {1, 32, 16, 16, 16}, {1, 48, 16, 16, 16}, {1, 64, 16, 16, 16}, {1, 80, 16, 16, 16}, {1, 96, 16, 16, 16}, {1, 112, 16, 16, 16}, {1, 128, 16, 16, 16}, {1, 144, 16, 16, 16}, {1, 0, 32, 16, 16}, {1, 16, 32, 16, 16}, {1, 32, 32, 16, 16}, {1, 48, 32, 16, 16}, {1, 64, 32, 16, 16}, {1, 80, 32, 16, 16}, {1, 96, 32, 16, 16}, {1, 112, 32, 16, 16}, {1, 128, 32, 16, 16}, {1, 144, 32, 16, 16}};
    public int rowOffsets[] = {0, 11, 22, 33};
    /**
     * Armour and weapon icon sheet, cut out by zhuangRects.
     */
    public Image zhuangImage;
    public String zhuangImagePath = "/res/UIres/zhuang.png";
    /**
     * Indexed directly by armour ID, or by (ID-30)/5 for weapons, so all five element variants of
     * a weapon share one icon; ID 43 uses row 2, which is x 32, y 0.
     */
    public short zhuangRects[][] = {{0, 0, 0, 16, 16}, {0, 16, 0, 16, 16}, {0, 32, 0, 16, 16}, {0, 48, 0, 16, 16}, {0, 64, 0, 16, 16}, {0, 80, 0, 16, 16}, {0, 96, 0, 16, 16}, {0, 112, 0, 16, 16}, {0, 128, 0, 16, 16}, {0, 144, 0, 16, 16}, {0, 160, 0, 16, 16}, {0, 0, 16, 16, 16}, {0, 16, 16, 16, 16}, {0, 32, 16, 16, 16}, {0, 48, 16, 16, 16}, {0, 64, 16, 16, 16}, {0, 0, 32, 16, 16}, {0, 16, 32, 16, 16}, {0, 32, 32, 16, 16}, {0, 48, 32, 16, 16}, {0, 64, 32, 16, 16}, {0, 80, 32, 16, 16}, {0, 96, 32, 16, 16}, {0, 112, 32, 16, 16}, {0, 0, 48, 16, 16}, {0, 16, 48, 16, 16}, {0, 32, 48, 16, 16}, {0, 48, 48, 16, 16}, {0, 64, 48, 16, 16}, {0, 80, 48, 16, 16}};
    /**
     * currentPlayer is players[currentPlayerIndex] at construction; it is the unit that every tab
     * reads and that every equip or drug action changes.
     */
    public Unit players[], currentPlayer;
    public int currentPlayerIndex;
    /**
     * Maps the decimal string of id<<16 | state<<8 | frameID to that frame's layout rects, each
     * {negative image ID, x, y, width, height}. buildFrameIndex fills it and getFrameRects reads
     * it.
     */
    public Hashtable subImageCache;
    public Font font;
    /**
     * Nineteen slots filled by loadImages; slots 10 and 14–16 are not loaded there and stay null,
     * and releaseImages clears all of them.
     */
    public Image images[];
    /**
     * Static, so setMode on one instance changes the mode every instance uses; 100 selects the
     * inventory and 101 the shop.
     */
    public static int mode, modeArg;
    /**
     * state is 10 for the inventory top bar, 11 for the shop top bar and -1 once a tab has focus;
     * subMenu is the tab that both the key handlers and the painters branch on.
     */
    public int state, subMenu;
    /**
     * Popup flags. While one is set it captures keys before the tab's cursor does, and
     * paintCommands draws the matching message box over the list.
     */
    public boolean levelTooLow = false, confirmUse, rebinding, moneyShort = false;
    /**
     * Counts main-screen paints while the top bar has focus; the selector is drawn only when the
     * count is a multiple of 3, which makes it blink.
     */
    public int frameTick;

    // 主界面
    public int topChoice;
    /**
     * Six horizontal top-bar tabs: 0 status, 1 skills, 2 equipment, 3 drugs, 4 kingdoms, 5
     * options.
     */
    public InventoryCursor menuCursor;
    // 商店
    public int tradeChoice;
    /**
     * Three horizontal choices: 0 buy, 1 sell, 2 leave.
     */
    public InventoryCursor tradeCursor;
    /**
     * buyChoice equals the herbStats row, because drugInfo lists every row in order.
     */
    public int buyChoice;
    /**
     * shopCursor's count is herbStats.length, taken once at creation; buying never changes the row
     * count, so no refresh is needed.
     */
    public InventoryCursor shopCursor, shopEquipCursor;
    public int drugChoice;
    public InventoryCursor drugShopCursor;
    public int ownedIndex;
    public InventoryCursor ownedEquipCursor;
    public int weaponChoice;
    /**
     * Picks an entry of weaponInfo in the buy tab of the weapon shop. Its count is fixed at
     * creation and refreshAll leaves it alone, which works because weaponInfo lists every weapon
     * and armour whatever its count.
     */
    public InventoryCursor ownedWeaponCursor;
    public int sellChoice;
    /**
     * Ranges over ownedWeapons, the sellable weapons; refreshAll resizes it after each sale or
     * purchase.
     */
    public InventoryCursor ownedWeaponSellCursor;
    // 技能
    public int skillChoice;
    /**
     * Fixed at three rows, independent of skillNames.length.
     */
    public InventoryCursor skillCursor;
    // 装备
    public int equipChoice;
    /**
     * Walks equipDetails; refreshAll resizes it whenever that list changes.
     */
    public InventoryCursor equipCursor;
    // 系统设置
    public int optionChoice;
    public InventoryCursor optionCursor;
    // 药品使用
    public int drugUseChoice;
    /**
     * Walks drugDetails, the drugs with a nonzero count.
     */
    public InventoryCursor drugCursor;
    // 快捷键设置
    public int keySkillIndex;
    /**
     * Horizontal choice among the three skill hotkey slots, shown as keys 5, 7 and 9.
     */
    public InventoryCursor keyCursor;
    public int keyDrugIndex;
    /**
     * Picks one of the two drug hotkey slots, shown as keys 1 and 3, which map to hotkeys[3] and
     * hotkeys[4].
     */
    public InventoryCursor confirmCursor;

//status
    public String nameInfo[] = {"姓名,身份等信息"}, statInfo[] = {"生命，精力等信息"};
    public String skillNames[] = {"技能等名称"}, skillDetails[][] = {{"各技能的详细信息"}};
//equip
    public static final String countPriceHeader[] = {"数量  价格 已穿"};
    /**
     * Built by refreshTexts: owned weapons first, then owned armour, each {ID+name, description
     * with the equip hint, padded count, padded price}.
     */
    public String equipDetails[][] = {{"装备的详细信息"}};
//shop
    public String weaponInfo[][] = {{"所有武器的信息"}}, armorInfo[][] = {{"所有装备的信息"}}, drugInfo[][] = {{"所有药品的信息"}};
    /**
     * ownedWeapons holds the sellable weapons; ownedEquips holds owned armour without the equip
     * hint.
     */
    public String ownedWeapons[][] = {{"自己拥有的武器"}}, ownedEquips[][] = {{"自己拥有的装备"}};
    /**
     * Index 0 labels kingdoms below Settings.stageCount, index 1 labels the rest.
     */
    public static final String stateLabels[] = {"已开启", "未归顺"};
    /**
     * Seven names, matching the a <= 6 loop in paintCommands and its seven text rects.
     */
    public static final String kingdomNames[] = {"秦国", "韩国", "燕国", "赵国", "楚国", "魏国", "齐国"};
    public static final String countPriceLabel[] = {"数量  价格"};
//drugUse
    public String drugDetails[][] = {{"药品详细信息"}};
//key
    public static final String shortcutHints[] = {" 原快捷键为：", "更改为："};
    //Misc
    public static int subMode;
    /**
     * While true, handleMainKey calls GameScreen.saveGame on each key until the right soft key
     * closes the popup.
     */
    public boolean saveDone = false;
    /**
     * musicMenuOpen shows the sound popup.
     */
    public boolean musicMenuOpen = false;
    /**
     * 0 highlights sound on, 1 sound off.
     */
    public int musicToggle = 0;
    /**
     * Sprite animation frame handed to Midlet.drawSprite and replaced by its return value on each
     * paint.
     */
    public int portraitFrame;
    /**
     * Per-list scroll state indexed by drawItemList's index argument (1, 2, 4, 5 and 7 are used).
     * scrollTop is the highlighted row's slot within the visible window, and lastScroll is the
     * highlight seen on the previous paint. Both are static, so all instances share them.
     */
    public static int[] scrollTop = {0, 0, 0, 0, 0, 0, 0, 0}, lastScroll = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Marquee offset for drawScrollingText; it restarts whenever the text differs from lastText.
     */
    public static int textScroll = 0;
    public static String lastText = "";

    /**
     * Loads panel images into fixed slots. A missing resource throws at that point, leaving that
     * slot and every later one null for createImages to report.
     */
    public void loadImages(Image[] images) throws IOException {
        images[0] = Image.createImage("/res/UIres/bian-1.png");
        images[1] = Image.createImage("/res/UIres/bian.png");
        images[2] = Image.createImage("/res/UIres/biao.png");
        images[3] = Image.createImage("/res/UIres/dazi.png");
        images[4] = Image.createImage("/res/UIres/kuang-1.png");
        images[5] = Image.createImage("/res/UIres/lian.png");
        images[6] = Image.createImage("/res/UIres/top.png");
        images[7] = Image.createImage("/res/UIres/zhu.png");
        images[8] = Image.createImage("/res/UIres/zi.png");
        images[9] = Image.createImage("/res/UIres/top-1.png");
        images[11] = Image.createImage("/res/UIres/jiantou.png");
        images[12] = Image.createImage("/res/UIres/zhong.png");
        images[13] = Image.createImage("/res/UIres/zhuzi.png");
        images[17] = Image.createImage("/res/UIres/yin.png");
        images[18] = Image.createImage("/res/UIres/chooseOk.png");
    }

    /**
     * The order matters: refreshTexts reads currentPlayer, createCursors sizes cursors from the
     * tables refreshTexts built, and paint needs both the cache from buildFrameIndex and the font.
     */
    public InventoryScreen(Unit[] players) {
        this.players = players;
        currentPlayerIndex = 0;
        currentPlayer = this.players[currentPlayerIndex];
        createImages();
        buildFrameIndex();
        refreshTexts();
        createCursors();
        font = Fonts.smallFont;
    }

    /**
     * Two separate try blocks, so a failure while loading panel images still lets the icon sheets
     * load.
     */
    public void createImages() {
        images = new Image[19];
        try {
            loadImages(images);
        } catch (IOException ex) {
            // Failures are only printed; later draws then meet null images.
            System.out.println(new StringBuffer().append("Get images err: ").append(ex.toString()).toString());
        }
        try {
            yaoImage = Image.createImage(yaoImagePath);
            zhuangImage = Image.createImage(zhuangImagePath);
        } catch (IOException ex) {
            System.out.println(new StringBuffer().append("createImage (drugs and equip sub images) err: ").append(ex.toString()).toString());
        }
    }

    /**
     * Builds subImageCache once from pieceTable and frameTable. Only sign pieces yield rects,
     * because drawSubImages positions image pieces itself.
     */
    public void buildFrameIndex() {
        subImageCache = new Hashtable();
        //collect sign entries (negative image id) that describe frame rects
        Hashtable signs = new Hashtable();
        for (int i = 0; i < pieceTable.length; i++) {
            if (pieceTable[i][0] < 0) {
                signs.put(String.valueOf(i), pieceTable[i]);
            }
        }
        // With no sign rows the cache stays empty, and every getFrameRects call then returns null.
        if (signs.size() == 0) {
            System.out.println(new StringBuffer().append("err: htSignPos = ").append(subImageCache).toString());
            return;
        }

        //create subImage Hashtable, keyed by id, state and frameID packed into one int
        for (int id = 0; id < frameTable.length; id++) {
            for (int state = 0; state < frameTable[id].length; state++) {
                for (int frameID = 0; frameID < frameTable[id][state].length; frameID++) {
                    Vector vector = new Vector();
                    // Each frame array is a flat run of triples; the count is length/3, but at
                    // least one.
                    int length = frameTable[id][state][frameID].length / 3 == 0 ? 1 : frameTable[id][state][frameID].length / 3;
                    for (int a = 0; a < length; a++) {
                        String key = String.valueOf(frameTable[id][state][frameID][a * 3]);
                        // Image pieces are skipped here; drawSubImages draws them straight from
                        // the tables.
                        if (signs.containsKey(key)) {
                            short[] subInfo = (short[]) signs.get(key);
                            short imageID = subInfo[0];
                            // Sign rows carry width and height in columns 4 and 5, one column
                            // later than image rows.
                            short w = subInfo[4], h = subInfo[5];
                            short xOff = frameTable[id][state][frameID][a * 3 + 1];
                            short yOff = frameTable[id][state][frameID][a * 3 + 2];
                            //屏幕中心偏移
                            final short offsetX = 88;
                            final short offsetY = 104;
                            // Converts a centre offset into a top-left corner. For the first
                            // triple {3, -1, 9} of frameTable[1][0][0], pieceTable[3] gives w 159
                            // and h 151, so x = -1 - 79 + 88 = 8 and y = 9 - 75 + 104 = 38.
                            int realX = xOff - (w / 2) + offsetX;
                            int realY = yOff - (h / 2) + offsetY;
                            // Column 0 holds the negative image ID; readers use columns 1–4 as x,
                            // y, width and height.
                            vector.addElement(new int[]{imageID, realX, realY, w, h});
                        }
                    }
                    // Frames with no sign pieces get no entry, so getFrameRects returns null for
                    // them.
                    if (vector.size() != 0) {
                        int subImg[][] = new int[vector.size()][5];
                        int c = 0, b = 0;
                        while (b < subImg.length) {
                            subImg[b] = (int[]) vector.elementAt(c);
                            b++;
                            c++;
                        }
                        // id 1, state 2, frame 0 packs to 65536 + 512 = 66048, giving the key
                        // "66048"; state and frameID must stay below 256 or keys collide.
                        subImageCache.put(String.valueOf(id << 16 | state << 8 | frameID), subImg);
                    }
                }
            }
        }
    }

    /**
     * Counts are snapshots of the current tables. refreshAll later calls setRange(0, n), which
     * changes only vCount because these list cursors are vertical.
     */
    public void createCursors() {
        menuCursor = new InventoryCursor(this, 100, 6, 'H');
        skillCursor = new InventoryCursor(this, 1, 3, 'V');
        equipCursor = new InventoryCursor(this, 2, equipDetails.length, 'V');
        drugCursor = new InventoryCursor(this, 3, drugDetails.length, 'V');
        optionCursor = new InventoryCursor(this, 5, 3, 'V');
        // A count of 3 matches the three skill hotkey slots.
        keyCursor = new InventoryCursor(this, -1, 3, 'H');
        confirmCursor = new InventoryCursor(this, -1, 2, 'H');
        tradeCursor = new InventoryCursor(this, 101, 3, 'H');
        shopCursor = new InventoryCursor(this, 0, GameData.herbStats.length, 'V');
        shopEquipCursor = new InventoryCursor(this, 0, GameData.itemStats.length, 'V');
        drugShopCursor = new InventoryCursor(this, 1, drugDetails.length, 'V');
        ownedEquipCursor = new InventoryCursor(this, 1, ownedEquips.length, 'V');
        ownedWeaponCursor = new InventoryCursor(this, 1, weaponInfo.length, 'V');
        ownedWeaponSellCursor = new InventoryCursor(this, 1, ownedWeapons.length, 'V');
    }

    /**
     * Clears only the images slots; the icon sheets stay loaded. createImages must run again
     * before the panels can be painted.
     */
    public void releaseImages() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        // Asks for collection of the dropped images right away.
        System.gc();
    }

    /**
     * level goes into the static modeArg, and x becomes subMode only in shop mode. Modes other
     * than 100 and 101 leave state as it was.
     */
    public void setMode(int mode, int level, int x) {
        this.mode = mode;
        this.modeArg = level;
        switch (mode) {
            case 100:
                this.state = 10;
                break;
            case 101:
                this.state = 11;
                this.subMode = x;
                break;
        }
    }

    /**
     * After any trade, equip or drug use, rebuilds the tables and re-ranges the cursors whose list
     * length can change. Selections are not clamped here; callers step the index back when the
     * last row disappears.
     */
    public void refreshAll() {
        refreshTexts();
        equipCursor.setRange(0, equipDetails.length);
        drugCursor.setRange(0, drugDetails.length);
        drugShopCursor.setRange(0, drugDetails.length);
        ownedWeaponSellCursor.setRange(0, ownedWeapons.length);
    }

    /**
     * Rebuilds every display table from currentPlayer and GameData. Each table is a new array, so
     * its length follows the current counts.
     */
    public void refreshTexts() {
        Vector vector = new Vector();
        vector.addElement("姓名    赢政");
        // stats[1] indexes titles and levelStats from 1, so it must be at least 1.
        vector.addElement(new StringBuffer().append("称号    ").append(GameData.titles[currentPlayer.stats[1] - 1]).toString());
        // statNames and stats share an index, so label k always matches stats[k].
        vector.addElement(new StringBuffer().append(GameData.statNames[1]).append("    ").append(currentPlayer.stats[1]).toString());
        vector.addElement(new StringBuffer().append(GameData.statNames[11]).append("    ").append(currentPlayer.stats[11]).toString());
        nameInfo = toStringArray(vector);
        vector.removeAllElements();
        // Shows "current/max" right-aligned to 21 characters; stats[4]=35 and stats[6]=120 give
        // "35/120" after 15 spaces.
        vector.addElement(new StringBuffer().append(GameData.statNames[4]).append(padLeft(new StringBuffer().append("").append(currentPlayer.stats[4]).append("/").append(currentPlayer.stats[6]).toString(), 21)).toString());
        vector.addElement(new StringBuffer().append(GameData.statNames[5]).append(padLeft(new StringBuffer().append("").append(currentPlayer.stats[5]).append("/").append(currentPlayer.stats[7]).toString(), 21)).toString());
        vector.addElement(new StringBuffer().append(GameData.statNames[12]).append(padLeft(new StringBuffer().append("").append(currentPlayer.stats[12]).toString(), 19)).toString());
        statInfo = toStringArray(vector);
        //技能名称
        vector.removeAllElements();
        // stats[0] is a 1-based role number that chooses the skill row.
        for (int i = 0; i < GameData.skillInfo[currentPlayer.stats[0] - 1].length; i++) {
            vector.addElement(GameData.skillInfo[currentPlayer.stats[0] - 1][i][0]);        //技能名称
        }
        skillNames = toStringArray(vector);
        //技能详细信息
        vector.removeAllElements();
        // One row per skill in the role's skillTable entry; skillCursor's fixed count of 3 is
        // separate from this length.
        skillDetails = new String[Settings.skillTable[currentPlayer.stats[0] - 1].length][];
        for (int i = 0; i < Settings.skillTable[currentPlayer.stats[0] - 1].length; i++) {
            // Columns 4, 6 and 7 of skillTable[0][i] supply the cost and enemy effect figures.
            vector.addElement(new StringBuffer().append("耗生命   ").append(Settings.skillTable[0][i][4]).toString());
            // Depends on the equipped weapon: stats[14] is a weapon ID, and (ID-30)/5 gives its
            // weaponStats row.
            vector.addElement(new StringBuffer().append("耗法力   ").append(GameData.weaponStats[(currentPlayer.stats[14] - 30) / 5][3]).toString());
            // The damage shown is the player's stats[8] plus the skill's column 6 bonus.
            vector.addElement(new StringBuffer().append("敌减血   ").append(currentPlayer.stats[8] + Settings.skillTable[0][i][6]).toString());
            vector.addElement(new StringBuffer().append("敌减法   ").append(Settings.skillTable[0][i][7]).toString());
            vector.addElement(GameData.skillInfo[currentPlayer.stats[0] - 1][i][1]);
            // Five strings per skill, drawn in two columns by drawTextList direction 2.
            skillDetails[i] = toStringArray(vector);
            vector.removeAllElements();
        }

        //拥有的武器
        for (int i = 0; i < GameData.weaponCounts.length; i++) {
            for (int j = 0; j < GameData.weaponCounts[i].length; j++) {
                if (GameData.weaponCounts[i][j] != 0) {        //weaponCounts=0 无此物
                    Vector vector1 = new Vector();
                    vector1.addElement(new StringBuffer().append(Integer.toString(30 + i * 5 + j)).append(GameData.weaponInfo[i][0]).append("(").append(GameData.fiveElements[j]).append(")").toString());       //编号+名称加属性
                    vector1.addElement(new StringBuffer().append(GameData.weaponInfo[i][1]).append("左软键装备").toString());      //兵器功能：XXX左软键装备
                    // Padded to 4 columns for right-aligned display; padLeft keeps only the last 4
                    // digits of longer counts.
                    vector1.addElement(padLeft(new StringBuffer().append("").append(GameData.weaponCounts[i][j]).toString(), 4));    //不足4位补空格
                    vector1.addElement(padLeft(new StringBuffer().append("").append(GameData.weaponStats[i][0]).toString(), 4));
                    // The same vector collects armour next, so equipDetails lists the owned
                    // weapons first.
                    vector.addElement(vector1);
                }//if
            }//for j
        }//for i

        //拥有的装备
        for (int i = 0; i < GameData.itemStats.length; i++) {
            // Column 5 of itemStats is the owned count.
            if (GameData.itemStats[i][5] != 0) {
                Vector vector1 = new Vector();
                // armorInfo[i][0] goes in unchanged, so it must start with the two digits of i +
                // 11; the level check and equipItem map that ID back to itemStats[ID - 11].
                vector1.addElement(GameData.armorInfo[i][0]);
                vector1.addElement(new StringBuffer().append(GameData.armorInfo[i][1]).append("左软键装备").toString());      //装备功能：XXX左软键装备
                vector1.addElement(padLeft(new StringBuffer().append("").append(GameData.itemStats[i][5]).toString(), 4));  //不足4位补空格  此为数量[5]
                vector1.addElement(padLeft(new StringBuffer().append("").append(GameData.itemStats[i][1]).toString(), 4));  //此为价格[1]
                vector.addElement(vector1);
            }//if
        }//for i
        equipDetails = new String[vector.size()][];
        for (int i = 0; i < equipDetails.length; i++) {
            equipDetails[i] = toStringArray((Vector) vector.elementAt(i));
        }

        //可出售的武器（已装备的那件不计入）
        vector.removeAllElements();
        for (int i = 0; i < GameData.weaponCounts.length; i++) {
            for (int j = 0; j < GameData.weaponCounts[i].length; j++) {
                // The weapon whose ID equals GameData.playerDefaults[14] keeps one copy back: it
                // is listed only when more than one is held, with a count one lower, so 3 held
                // shows as 2.
                if (30 + i * 5 + j == GameData.playerDefaults[14]) {
                    if (GameData.weaponCounts[i][j] > 1) {
                        Vector vector1 = new Vector();
                        vector1.addElement(new StringBuffer().append(Integer.toString(30 + i * 5 + j)).append(GameData.weaponInfo[i][0]).append("(").append(GameData.fiveElements[j]).append(")").toString());       //编号+名称加属性
                        vector1.addElement(GameData.weaponInfo[i][1]);      //兵器功能：XXX  无左软键装备
                        vector1.addElement(padLeft(new StringBuffer().append("").append(GameData.weaponCounts[i][j] - 1).toString(), 4));    //不足4位补空格  此为数量[2]
                        vector1.addElement(padLeft(new StringBuffer().append("").append(GameData.weaponStats[i][0]).toString(), 4));   //此为[3]
                        vector.addElement(vector1);
                    }//if
                } else {
                    if (GameData.weaponCounts[i][j] != 0) {        //weaponCounts=0 无此物
                        Vector vector1 = new Vector();
                        vector1.addElement(new StringBuffer().append(Integer.toString(30 + i * 5 + j)).append(GameData.weaponInfo[i][0]).append("(").append(GameData.fiveElements[j]).append(")").toString());       //编号+名称加属性
                        vector1.addElement(GameData.weaponInfo[i][1]);      //兵器功能：XXX  无左软键装备
                        vector1.addElement(padLeft(new StringBuffer().append("").append(GameData.weaponCounts[i][j]).toString(), 4));    //不足4位补空格
                        vector1.addElement(padLeft(new StringBuffer().append("").append(GameData.weaponStats[i][0]).toString(), 4));   //[3]
                        vector.addElement(vector1);
                    }//if
                }//else
            }//for j
        }//for i
        // One row per sellable weapon; an empty vector gives a zero-length array.
        ownedWeapons = new String[vector.size()][];
        for (int i = 0; i < ownedWeapons.length; i++) {
            ownedWeapons[i] = toStringArray((Vector) vector.elementAt(i));
        }

        //玩家自己的装备
        vector.removeAllElements();
        // The same rows as the armour part of equipDetails, but without the equip hint.
        for (int i = 0; i < GameData.itemStats.length; i++) {
            if (GameData.itemStats[i][5] != 0) {
                Vector vector1 = new Vector();
                vector1.addElement(GameData.armorInfo[i][0]);
                vector1.addElement(GameData.armorInfo[i][1]);       //此为[1]
                vector1.addElement(padLeft(new StringBuffer().append("").append(GameData.itemStats[i][5]).toString(), 4));
                vector1.addElement(padLeft(new StringBuffer().append("").append(GameData.itemStats[i][1]).toString(), 4));
                vector.addElement(vector1);
            }//if
        }//for i
        ownedEquips = new String[vector.size()][];
        for (int i = 0; i < ownedEquips.length; i++) {
            ownedEquips[i] = toStringArray((Vector) vector.elementAt(i));
        }

        //所有武器和装备
        vector.removeAllElements();
        for (int i = 0; i < GameData.weaponCounts.length; i++) {
            for (int j = 0; j < GameData.weaponCounts[i].length; j++) {
                Vector vector1 = new Vector();
                vector1.addElement(new StringBuffer().append(Integer.toString(30 + i * 5 + j)).append(GameData.weaponInfo[i][0]).append("(").append(GameData.fiveElements[j]).append(")").toString());
                vector1.addElement(GameData.weaponInfo[i][1]);
                vector1.addElement(padLeft(new StringBuffer().append("").append(GameData.weaponCounts[i][j]).toString(), 4));
                vector1.addElement(padLeft(new StringBuffer().append("").append(GameData.weaponStats[i][0]).toString(), 4));
                vector.addElement(vector1);
            }//for j
        }//for i

        for (int i = 0; i < GameData.itemStats.length; i++) {
            Vector vector1 = new Vector();
            vector1.addElement(GameData.armorInfo[i][0]);
            vector1.addElement(GameData.armorInfo[i][1]);
            vector1.addElement(padLeft(new StringBuffer().append("").append(GameData.itemStats[i][5]).toString(), 4));
            vector1.addElement(padLeft(new StringBuffer().append("").append(GameData.itemStats[i][1]).toString(), 4));
            vector.addElement(vector1);
        }
        // weaponInfo is the buy list for the weapon shop, so its positions are what weaponChoice
        // indexes.
        weaponInfo = new String[vector.size()][];
        for (int i = 0; i < weaponInfo.length; i++) {
            weaponInfo[i] = toStringArray((Vector) vector.elementAt(i));
        }

        //所有药品
        vector.removeAllElements();
        // Lists every herbStats row in order, so the buy-list position equals the herbStats row.
        // herbInfo names must start with their own row index as two digits, because selling and
        // using parse that prefix as a herbStats index.
        for (int i = 0; i < GameData.herbStats.length; i++) {
            Vector vector1 = new Vector();
            vector1.addElement(GameData.herbInfo[i][0]);
            vector1.addElement(GameData.herbInfo[i][1]);
            vector1.addElement(padLeft(new StringBuffer().append("").append(GameData.herbStats[i][4]).toString(), 4));        //此为数量
            vector1.addElement(padLeft(new StringBuffer().append("").append(GameData.herbStats[i][1]).toString(), 4));       //此为价格
            vector.addElement(vector1);
        }
        // drugInfo is the buy list for the drug shop.
        drugInfo = new String[vector.size()][];
        for (int i = 0; i < drugInfo.length; i++) {
            drugInfo[i] = toStringArray((Vector) vector.elementAt(i));
        }

        //拥有的药品
        vector.removeAllElements();
        // Keeps only drugs with a nonzero count, so positions here no longer match herbStats rows
        // and callers parse the ID prefix instead.
        for (int i = 0; i < GameData.herbStats.length; i++) {
            if (GameData.herbStats[i][4] != 0) {
                Vector vector1 = new Vector();
                vector1.addElement(GameData.herbInfo[i][0]);
                vector1.addElement(GameData.herbInfo[i][1]);
                vector1.addElement(padLeft(new StringBuffer().append("").append(GameData.herbStats[i][4]).toString(), 4));    //此为数量
                vector1.addElement(padLeft(new StringBuffer().append("").append(GameData.herbStats[i][1]).toString(), 4));   //此为价格
                vector.addElement(vector1);
            }//if
        }//for i
        // An empty result still gives a zero-length array, since toStringArray is only called once
        // per row.
        drugDetails = new String[vector.size()][];
        for (int i = 0; i < drugDetails.length; i++) {
            drugDetails[i] = toStringArray((Vector) vector.elementAt(i));
        }
        vector.removeAllElements();
    }

    /**
     * Right-aligns s in a field of i characters: padLeft("7", 4) gives "   7", and
     * padLeft("12345", 4) keeps the last four, "2345". Null or empty input is treated as "0".
     */
    private String padLeft(String s, int i) {
        String s1 = "";
        int j = 0;
        //Adjust s in case it is null or blank string
        if (s == null || s.length() == 0) {
            s = "0";
        }
        j = s.length();
        if (j < i) {
            for (int k = 0; k < i - j; k++) {
                s1 = new StringBuffer().append(s1).append(" ").toString();
            }

            s1 = new StringBuffer().append(s1).append(s).toString();
            return s1;
        } else {
            return s.substring(j - i, j);
        }
    }

    /**
     * Returns null for an empty vector rather than an empty array. Every element must be a String,
     * so nested vectors are converted one row at a time.
     */
    public String[] toStringArray(Vector vector) {
        String[] result = null;
        if (vector.size() == 0) {
            System.out.println("Get String from vector to Array! Error");
            return (String[]) result;
        }
        result = new String[vector.size()];
        for (int a = 0; a < result.length; a++) {
            result[a] = (String) vector.elementAt(a);
        }
        return result;
    }

    /**
     * Records the tab; paint and key handling read subMenu, and no case here does any further
     * work.
     */
    public void setSubMenu(int menu) {
        subMenu = menu;
        switch (subMenu) {
            case 0:
                break;
            case 1:
        }
    }

    /**
     * Returns 1 to leave the screen and 2 for the third entry of the options tab; either one frees
     * the panel images, so this screen cannot be painted again until createImages runs.
     */
    public int handleKey(int key) {
        int result = 0;
        switch (mode) {
            case 100:
                result = handleMainKey(key);
                break;
            case 101:
                result = handleShopKey(key);
                break;
        }
        if (result == 1 || result == 2) {
            releaseImages();
        }
        return result;
    }

    /**
     * At state 10 every key goes to menuCursor. Hovering sets topChoice and subMenu, so paint
     * already shows the tab under the bar; the left soft key hands focus to the tab and the right
     * soft key returns 1.
     */
    public int handleMainKey(int key) {
        int r;
        if (state == 10) {      //处于背包主界面时的按键处理
            r = menuCursor.handleKey(key);
            if (r == -1) {        //确定
                topChoice = menuCursor.hIndex;
                state = -1;
                if (topChoice != 0 || topChoice != 4) {
                    setSubMenu(topChoice);
                }
            } else if (r == -2) {        //返回
                return 1;
            } else {        //左右选择
                topChoice = menuCursor.hIndex;
                setSubMenu(topChoice);
            }
        } else {
            // In each tab, the right soft key (key -7, or -2 from the tab's cursor) hands focus
            // back to the top bar by setting state to 10.
            switch (subMenu) {      //0背包状态；1背包技能；2背包装备；3背包药品；4背包城国；5背包设置
                case 4:
                case 0:     //背包状态
                    if (key == -7) {
                        state = 10;
                    }
                    break;
                case 1:     //背包技能
                    // The star key opens the hotkey popup; the same key then reaches keyCursor,
                    // which ignores it.
                    if (key == Canvas.KEY_STAR) {
                        rebinding = true;
                    }
                    if (rebinding) {
                        // Left and right choose a slot, the left soft key stores the binding and
                        // the right soft key cancels.
                        int r2 = keyCursor.handleKey(key);
                        if (r2 == -1) {
                            // hotkeys slots 0-2 belong to keys 5, 7 and 9 (see paintCommands)
                            // and hold a skill index.
                            Settings.hotkeys[keySkillIndex] = (byte) skillChoice;
                            rebinding = false;
                        } else if (r2 == -2) {
                            rebinding = false;
                        } else {
                            keySkillIndex = keyCursor.hIndex;
                        }
                    } else {
                        // Up and down move through the skills; the left soft key only keeps the
                        // current selection.
                        r = skillCursor.handleKey(key);
                        if (r == -2) {
                            state = 10;
                        } else {
                            skillChoice = skillCursor.vIndex;
                        }
                    }
                    break;
                case 2:     //背包装备
                    // Either soft key clears the warning, and the key is then handled as usual in
                    // the same call. The left soft key runs the level check below again, so the
                    // warning comes back; the right soft key returns to the top bar.
                    if (levelTooLow && (key == -6 || key == -7)) {
                        levelTooLow = false;
                    }
                    // While the confirmation is open, the left soft key equips and the right soft
                    // key cancels; other keys do nothing.
                    if (confirmUse) {       //是否穿戴
                        if (key == -6) {
                            // The first two characters of the name are the item ID.
                            int itemID = Integer.parseInt(equipDetails[equipChoice][0].substring(0, 2));

                            equipItem(currentPlayer, itemID);
                            confirmUse = false;

                        } else if (key == -7) {
                            confirmUse = false;
                        }
                    } else {
                        r = equipCursor.handleKey(key);
                        if (r == -1) {      //确定
                            //判断等级够不够，不够就提示
                            int itemID = Integer.parseInt(equipDetails[equipChoice][0].substring(0, 2));
                            // Armour needs stats[1] of at least itemStats[ID-11][2]; a weapon
                            // needs weaponStats[(ID-30)/5][1], so ID 43 reads row 2.
                            if (itemID < 30) {
                                if (currentPlayer.stats[1] < GameData.itemStats[itemID - 11][2]) {
                                    levelTooLow = true;
                                }
                            } else {
                                if (currentPlayer.stats[1] < GameData.weaponStats[(itemID - 30) / 5][1]) {
                                    levelTooLow = true;

                                }
                            }
                            // The confirmation opens only when the level check passes.
                            confirmUse = !levelTooLow;
                        } else if (r == -2) {       //返回
                            state = 10;
                        } else {
                            equipChoice = equipCursor.vIndex;
                        }
                    }
                    break;
                case 3:     //背包药品
                    if (key == Canvas.KEY_STAR) {
                        rebinding = true;
                    }
                    // Works like the skill popup, but with two slots; the chosen slot plus 3
                    // indexes hotkeys, so slots 0 and 1 write hotkeys[3] and hotkeys[4].
                    if (rebinding) {
                        int r2 = confirmCursor.handleKey(key);
                        if (r2 == -1) {
                            // Stores the drug's herbStats ID, which paintCommands compares against
                            // when it shows the current binding.
                            Settings.hotkeys[keyDrugIndex + 3] = (byte) Integer.parseInt(drugDetails[drugUseChoice][0].substring(0, 2));
                            rebinding = false;
                        } else if (r2 == -2) {
                            rebinding = false;
                        } else {
                            keyDrugIndex = confirmCursor.hIndex;
                        }
                    } else if (confirmUse) {
                        if (key == -6) {
                            int itemID = Integer.parseInt(drugDetails[drugUseChoice][0].substring(0, 2));

                            useDrug(currentPlayer, itemID);
                            // useDrug rebuilds drugDetails. If the last unit of the bottom row was
                            // used, the list shrinks and the selection would point past its end:
                            // with three rows and index 2, two rows remain, so the index and the
                            // cursor both step back to 1.
                            if (drugUseChoice == drugDetails.length && drugDetails.length != 0) {
                                drugUseChoice--;
                                drugCursor.vIndex--;
                            }
                            confirmUse = false;
                        } else if (key == -7) {
                            confirmUse = false;
                        }
                    } else {
                        r = drugCursor.handleKey(key);
                        if (r == -1) {
                            confirmUse = true;
                        } else if (r == -2) {
                            state = 10;
                        } else {
                            drugUseChoice = drugCursor.vIndex;
                        }
                        System.out.println(new StringBuffer().append("drugsIndex= ").append(drugUseChoice).toString());
                    }
                    break;
                case 5:     //背包设置
                    // Music popup: up and down (keys -1 and -2) flip musicToggle, the left soft
                    // key applies it and the right soft key closes it.
                    if (musicMenuOpen) {
                        if (key == -6) {
                            // Turning sound on creates a new MusicPlayer each time, loads "UI" and
                            // calls play with -1.
                            if (musicToggle == 0) {
                                GameScreen.soundEnabled = true;
                                GameScreen.soundPlayer = new MusicPlayer();
                                GameScreen.soundPlayer.load("UI");
                                GameScreen.soundPlayer.play(-1);
                            }
                            if (musicToggle == 1) {
                                // Turning sound off stops the current player, if there is one, and
                                // drops it.
                                GameScreen.soundEnabled = false;
                                if (GameScreen.soundPlayer != null) {
                                    GameScreen.soundPlayer.stop();
                                }
                                GameScreen.soundPlayer = null;
                            }
                        }
                        if (key == -7) {
                            musicMenuOpen = false;
                        }
                        if (key == -1 || key == -2) {
                            musicToggle = (musicToggle == 0 ? 1 : 0);
                        }
                    } else if (saveDone) {
                        GameScreen.saveGame();
                        if (key == -7) {
                            saveDone = false;
                        }
                    } else {
                        // Option 0 opens the music popup, 1 saves, and 2 returns 2, which makes
                        // handleKey release the images.
                        r = optionCursor.handleKey(key);
                        if (r == -1) {
                            if (optionChoice == 0) {
                                musicMenuOpen = true;
                            }
                            if (optionChoice == 1) {
                                saveDone = true;
                            }
                            if (optionChoice == 2) {
                                return 2;
                            }
                        } else if (r == -2) {
                            state = 10;
                        } else {
                            optionChoice = optionCursor.vIndex;
                        }
                    }
                    break;
            }
        }
        return 0;
    }

    /**
     * At state 11, tradeChoice follows the cursor on every key. Confirming leave (2) or pressing
     * the right soft key returns 1; confirming 0 or 1 opens buy or sell.
     */
    public int handleShopKey(int key) {
        int r;

        if (state == 11) {
            r = tradeCursor.handleKey(key);
            tradeChoice = tradeCursor.hIndex;
            if (r == -1) {       //确定按钮
                state = -1;
                if (tradeChoice == 2) {
                    return 1;        //离开
                } else {
                    subMenu = tradeChoice;
                }
            }
            if (r == -2) {
                return 1;
            }
        } else {
            // Inside a tab, subMode picks drugs (0) or weapons and armour (2); with other values
            // keys go unhandled.
            switch (subMode) {
                case 0:
                    if (subMenu == 0) {
                        r = shopCursor.handleKey(key);
                        buyChoice = shopCursor.vIndex;
                        if (r == -1) {
                            // While the shortage warning is up, confirm only dismisses it; the
                            // next confirm tries the purchase again.
                            if (moneyShort) {       //比较钱够不够
                                moneyShort = false;
                            } else {
                                // stats[11] serves as the money balance. herbStats column 1 is the
                                // price and column 4 the count.
                                if (GameScreen.player.stats[11] < GameData.herbStats[buyChoice][1]) {
                                    moneyShort = true;
                                } else {
                                    // Adds one unit, takes the price and rebuilds, so the new
                                    // count shows in drugInfo and drugDetails.
                                    GameData.herbStats[buyChoice][4]++;
                                    GameScreen.player.stats[11] -= GameData.herbStats[buyChoice][1];
                                    refreshAll();
                                }
                            }
                        }
                        if (r == -2) {
                            state = 11;
                        }
                    }
                    if (subMenu == 1) {
                        // Sells from drugDetails, the owned drugs, so the position is not a
                        // herbStats row and the ID is parsed from the name.
                        r = drugShopCursor.handleKey(key);
                        drugChoice = drugShopCursor.vIndex;
                        if (r == -1) {
                            int itemID = Integer.parseInt(drugDetails[drugChoice][0].substring(0, 2));

                            // Sells at the full listed price. itemID is a herbStats row (see
                            // refreshTexts).
                            GameData.herbStats[itemID][4]--;
                            GameScreen.player.stats[11] += GameData.herbStats[itemID][1];
                            refreshAll();
                            // Steps back the same way as in the drug tab when the last unit of the
                            // bottom row is sold.
                            if (drugChoice == drugDetails.length && drugDetails.length != 0) {
                                drugChoice--;
                                drugShopCursor.vIndex--;
                            }
                        }
                        if (r == -2) {
                            state = 11;
                        }
                    }
                    break;
                case 2:
                    if (subMenu == 0) {
                        r = ownedWeaponCursor.handleKey(key);
                        weaponChoice = ownedWeaponCursor.vIndex;
                        if (r == -1) {
                            if (moneyShort) {
                                moneyShort = false;
                            } else {
                                // Positions below 55 are weapons: weaponChoice/5 is the kind and
                                // weaponChoice%5 the element, so 13 buys weaponCounts[2][3]. From
                                // 55 on, the position minus 55 is the itemStats row, so 57 buys
                                // itemStats[2].
                                if (weaponChoice < 55) {       //这部分是开始比较购买武器或装备部分了
                                    if (GameScreen.player.stats[11] < GameData.weaponStats[weaponChoice / 5][0]) {
                                        moneyShort = true;
                                    } else {
                                        GameData.weaponCounts[weaponChoice / 5][weaponChoice % 5]++;
                                        GameScreen.player.stats[11] -= GameData.weaponStats[weaponChoice / 5][0];
                                        refreshAll();
                                    }
                                } else {
                                    // The armour price is itemStats column 1 and its count is
                                    // column 5, as in refreshTexts.
                                    if (GameScreen.player.stats[11] < GameData.itemStats[weaponChoice - 55][1]) {
                                        moneyShort = true;
                                    } else {
                                        GameData.itemStats[weaponChoice - 55][5]++;
                                        GameScreen.player.stats[11] -= GameData.itemStats[weaponChoice - 55][1];
                                        refreshAll();
                                    }
                                }
                            }
                        }
                        if (r == -2) {
                            state = 11;
                        }
                    }
                    if (subMenu == 1) {
                        r = ownedWeaponSellCursor.handleKey(key);
                        sellChoice = ownedWeaponSellCursor.vIndex;
                        if (r == -1) {
                            // sellChoice indexes ownedWeapons, whose order skips unowned weapons,
                            // so the ID is read from the name.
                            int itemID = Integer.parseInt(ownedWeapons[sellChoice][0].substring(0, 2));
                            // Turns the parsed weapon ID back into its cell, e.g. 43 becomes
                            // weaponCounts[2][3].
                            GameData.weaponCounts[(itemID - 30) / 5][(itemID - 30) % 5]--;
                            // Credits the full weaponStats column 0 price, the same amount that
                            // buying charges.
                            GameScreen.player.stats[11] += GameData.weaponStats[(itemID - 30) / 5][0];
                            refreshAll();
                            // Steps back when the bottom row disappears.
                            if (sellChoice == ownedWeapons.length && ownedWeapons.length != 0) {
                                sellChoice--;
                                ownedWeaponSellCursor.vIndex--;
                            }
                        }
                        if (r == -2) {
                            state = 11;
                        }
                    }
                    break;
            }
        }
        return 0;
    }

    /**
     * Puts id into its stat slot and recomputes the stats that slot affects. Weapons go to
     * stats[14]. Armor goes by itemStats[id-11][0]: type 0 to slot 13, type 2 to 15, type 3 to 16.
     * Each derived stat is the level base from levelStats[stats[1]-1] plus the item bonus. The
     * value is replaced rather than added to, so equipping the same item twice gives the same
     * result.
     */
    public void equipItem(Unit unit, int id) {
        int pos = 0;
        if (id >= 30) {      //是武器
            pos = 14;
        } else {
            switch (GameData.itemStats[id - 11][0]) {
                case 0:
                    pos = 13;
                    break;

                case 2:
                    pos = 15;
                    break;

                case 3:
                    pos = 16;
                    break;

                default:
                    System.out.println("putOnEquip error!!unknown equip type!");
                    break;
            }
        }

        unit.stats[pos] = id;       //穿戴
        //更新能力加成
        if (pos == 14) {        //装备了武器
            // Weapon 43 at level 5 sets stats[8] to levelStats[4][2] plus weaponStats[2][2].
            unit.stats[8] = GameData.levelStats[unit.stats[1] - 1][2] + GameData.weaponStats[(id - 30) / 5][2];
        }
        if (pos == 13) {
            // Type 0 armour adds its column 3 bonus to stats[18] and three times that bonus to
            // stats[7]; a bonus of 4 adds 12.
            unit.stats[18] = GameData.levelStats[unit.stats[1] - 1][6] + GameData.itemStats[id - 11][3];
            unit.stats[7] = GameData.levelStats[unit.stats[1] - 1][1] + GameData.itemStats[id - 11][3] * 3;
        }
        if (pos == 15) {
            unit.stats[19] = GameData.levelStats[unit.stats[1] - 1][7] + GameData.itemStats[id - 11][3];
            // Type 2 armour uses column 3 for stats[19] and three times it for stats[6], and
            // column 4 for both stats[9] and stats[10].
            unit.stats[6] = GameData.levelStats[unit.stats[1] - 1][0] + GameData.itemStats[id - 11][3] * 3; //生命最大值
            unit.stats[9] = GameData.levelStats[unit.stats[1] - 1][3] + GameData.itemStats[id - 11][4];
            unit.stats[10] = GameData.levelStats[unit.stats[1] - 1][4] + GameData.itemStats[id - 11][4];
        }
        if (pos == 16) {
            unit.stats[21] = GameData.levelStats[unit.stats[1] - 1][9] + GameData.itemStats[id - 11][3];
        }

        // Rebuilds so the equipped mark and the skill damage text reflect the new stats.
        refreshAll();
    }

    /**
     * Does nothing when none of the drug is left. itemEffects[1][0] lists herbStats columns, and
     * itemEffects[1][1] lists the stats they are added to. Stats 4 and 5 are capped at stats 6 and
     * 7, the values shown as "x/y" in the status tab.
     */
    public void useDrug(Unit unit, int id) {
        if (GameData.herbStats[id][4] != 0) {
            for (int i = 0; i < Settings.itemEffects[1][0].length; i++) {
                // Each listed herbStats column is added to its matching stat. With stats[4]=90,
                // stats[6]=100 and a herb adding 30, stats[4] becomes 120 and is then cut back to
                // 100 below.
                unit.stats[Settings.itemEffects[1][1][i]] += GameData.herbStats[id][Settings.itemEffects[1][0][i]];
                if (Settings.itemEffects[1][1][i] == 4) {
                    if (unit.stats[4] > unit.stats[6]) {
                        unit.stats[4] = unit.stats[6];
                    }
                } else if (Settings.itemEffects[1][1][i] == 5) {
                    if (unit.stats[5] > unit.stats[7]) {
                        unit.stats[5] = unit.stats[7];
                    }
                }
            }
            // One unit is used up after the effects; refreshAll may then drop the drug's row from
            // drugDetails.
            GameData.herbStats[id][4]--;
            refreshAll();
        }
    }

    /**
     * Sets the font on every paint so drawn text matches the font.stringWidth measurements used
     * for layout.
     */
    public void paint(Graphics g) {
        g.setFont(font);
        switch (mode) {
            case 100:
                paintMain(g);
                break;
            case 101:
                paintShop(g);
                break;
        }
    }

    /**
     * Drawing order is background, fixed panel, the tab's frame, the tab's contents, then the
     * top-bar selector. While the top bar has focus the selector appears only when frameTick%3 is
     * 0 (ticks 0, 3, 6), which makes it blink; inside a tab it stays steady.
     */
    public void paintMain(Graphics g) {
        paintBackground(g);
        paintPanel(g);
        drawSubImages(g, 1, subMenu, 0);
        paintCommands(g, subMenu);
        if (state != -1) {
            if (frameTick++ % 3 == 0) {
                drawSubImages(g, 0, 1, topChoice);
            }
        } else {
            drawSubImages(g, 0, 1, topChoice);
        }
    }

    /**
     * At the top bar, frame tradeChoice of frameTable[2][0] shows the choice and six outlined
     * characters label the three options; inside a tab the shared frame frameTable[2][1][0] and
     * its contents are drawn.
     */
    public void paintShop(Graphics g) {
        paintBackground(g);
        if (state == 11) {
            drawSubImages(g, 2, 0, tradeChoice);
            g.setClip(0, 0, 176, 208);
            GameData.drawOutlinedString(g, "买", 30, 50, 0xffffff, 0xfec91a);
            GameData.drawOutlinedString(g, "入", 30, 65, 0xffffff, 0xfec91a);
            GameData.drawOutlinedString(g, "卖", 70, 50, 0xffffff, 0xfec91a);
            GameData.drawOutlinedString(g, "出", 70, 65, 0xffffff, 0xfec91a);
            GameData.drawOutlinedString(g, "退", 110, 50, 0xffffff, 0xfec91a);
            GameData.drawOutlinedString(g, "出", 110, 65, 0xffffff, 0xfec91a);
        } else {
            drawSubImages(g, 2, 1, 0);
            paintCommands(g, subMenu);
        }
    }

    /**
     * Tabs 0–3 get a gradient inside the first layout rect of their frame. Tabs 4 and 5 and the
     * shop get plain black, because style 0 with colour 0 fills the whole screen black.
     */
    public void paintBackground(Graphics g) {
        switch (mode) {
            case 100:
                switch (subMenu) {
                    case 0:
                        fillArea(g, getFrameRects(1, 0, 0)[0], 1, 8294739, 1580820);
                        break;
                    case 1:
                        fillArea(g, getFrameRects(1, 1, 0)[0], 1, 8294739, 1580820);
                        break;
                    case 2:
                        fillArea(g, getFrameRects(1, 2, 0)[0], 1, 8294739, 1580820);
                        break;
                    case 3:
                        fillArea(g, getFrameRects(1, 3, 0)[0], 1, 8294739, 1580820);
                        break;
                    case 4:
                    case 5:
                        fillArea(g, new int[]{0, 0, 0, 176, 208}, 0, 0, 0);
                        break;
                }
                break;
            case 101:
                fillArea(g, new int[]{0, 0, 0, 176, 208}, 0, 0, 0);
                break;
        }
    }

    /**
     * Clears the whole screen to black before filling the rect in any style, and restores the
     * previous colour afterwards.
     */
    public void fillArea(Graphics g, int[] frameRect, int style, int color1, int color2) {
        int tColor = g.getColor();
        int frameX = frameRect[1];
        int frameY = frameRect[2];
        int frameW = frameRect[3];
        int frameH = frameRect[4];
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        switch (style) {
            case 0:
                g.setColor(color1);
                g.fillRect(frameX, frameY, frameW, frameH);
                break;
            case 1:
                //由color1逐条变暗到color2的渐变
                int fillColor1_r = (color1 & 0xff0000) >> 16;
                int fillColor1_g = (color1 & 0xff00) >> 8;
                int fillColor1_b = (color1 & 0xff);
                int fillColor2_r = (color2 & 0xff0000) >> 16;
                int fillColor2_g = (color2 & 0xff00) >> 8;
                int fillColor2_b = (color2 & 0xff);
                int gap = 5;
                // Bands are 5 pixels tall. Each band darkens all three channels by 4 while every
                // channel is still above color2's, then jumps straight to color2. For 8294739
                // (126, 145, 83) and 1580820 (24, 31, 20), blue reaches 19 after 16 bands, so
                // every later band uses color2.
                for (int drawY = frameY; drawY < frameY + frameH; drawY += gap) {
                    if (fillColor1_r > fillColor2_r && fillColor1_g > fillColor2_g && fillColor1_b > fillColor2_b) {
                        fillColor1_r -= 4;
                        fillColor1_g -= 4;
                        fillColor1_b -= 4;
                    } else {
                        fillColor1_r = fillColor2_r;
                        fillColor1_g = fillColor2_g;
                        fillColor1_b = fillColor2_b;
                    }
                    g.setColor(fillColor1_r, fillColor1_g, fillColor1_b);
                    g.fillRect(frameX, drawY, frameW, gap);
                }
                break;
        }
        g.setColor(tColor);
    }

    public void drawSectionBackground(Graphics g, int id, int state, int frameID) {
        switch (id) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
        }
    }

    /**
     * Returns null when the triple was never cached. Row n of the result is the n-th sign piece in
     * frame order, not the n-th triple.
     */
    public int[][] getFrameRects(int id, int state, int frameID) {
        return (int[][]) subImageCache.get(String.valueOf(id << 16 | state << 8 | frameID));
    }

    public void paintCommands(Graphics g, int menu) {
        int color = g.getColor();
        int lineSpace = 0;
        switch (mode) {
            case 100:
                switch (subMenu) {
                    case 0:
                        //状态
                        drawSectionBackground(g, 1, 0, 0);
                        int[][] statFrame = getFrameRects(1, 0, 0);
                        // state[0] is a 1-based role; drawSprite takes it minus one.
                        int role = currentPlayer.state[0];
                        int frameID = Settings.findFrame(role, 0, 1, 0);
                        // Centres the portrait in layout rect 1.
                        portraitFrame = Midlet.drawSprite(g, role - 1, frameID, statFrame[1][1] + statFrame[1][3] / 2, statFrame[1][2] + statFrame[1][4] / 2, portraitFrame);
                        //名字{姓名,身份等信息}
                        drawTextList(g, statFrame[2], nameInfo, 0, -1, false);
                        //生命{生命,精力等信息}
                        drawTextList(g, statFrame[3], statInfo, 0, -1, false);
                        break;
                    case 1:
                        //技能
                        drawSectionBackground(g, 1, 1, 0);
                        int[][] skillFrame = getFrameRects(1, 1, 0);
                        //技能名称
                        drawTextList(g, skillFrame[1], skillNames, 0, skillChoice, true);
                        g.setClip(0, 0, 176, 208);
                        int skillTypeFrame = Settings.findFrame(currentPlayer.state[0], 9, 3, skillChoice);
                        // Anchored at the right edge of rect 2, halfway down its height.
                        portraitFrame = Midlet.drawSprite(g, currentPlayer.state[0] - 1, skillTypeFrame, skillFrame[2][1] + skillFrame[2][3], skillFrame[2][2] + skillFrame[2][4] / 2, portraitFrame);
                        //详细信息属性
                        drawTextList(g, skillFrame[3], skillDetails[skillChoice], 2, -1, false);

                        if (rebinding) {
                            // Draws the popup box at (22,72), 132×54, then outlines it in black.
                            GameData.fillRect(22, 72, 132, 54, g, 0xA0000000);
                            g.setColor(0);
                            g.drawRect(22, 72, 132, 54);
                            g.setColor(0xffffff);
                            // If the skill is already bound, shows its key: hotkeys[0], [1] and
                            // [2] belong to keys 5, 7 and 9.
                            if (skillChoice == Settings.hotkeys[0]) {
                                g.drawString(new StringBuffer().append(skillNames[skillChoice].substring(2)).append(shortcutHints[0]).append("5").toString(), 26, 72, Graphics.TOP | Graphics.LEFT);
                                g.drawString(shortcutHints[1], 26, 88, Graphics.TOP | Graphics.LEFT);
                            } else if (skillChoice == Settings.hotkeys[1]) {
                                g.drawString(new StringBuffer().append(skillNames[skillChoice].substring(2)).append(shortcutHints[0]).append("7").toString(), 26, 72, Graphics.TOP | Graphics.LEFT);
                                g.drawString(shortcutHints[1], 26, 88, Graphics.TOP | Graphics.LEFT);
                            } else if (skillChoice == Settings.hotkeys[2]) {
                                g.drawString(new StringBuffer().append(skillNames[skillChoice].substring(2)).append(shortcutHints[0]).append("9").toString(), 26, 72, Graphics.TOP | Graphics.LEFT);
                                g.drawString(shortcutHints[1], 26, 88, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawString(new StringBuffer().append(skillNames[skillChoice].substring(2)).append(" 无快捷键，").toString(), 26, 72, Graphics.TOP | Graphics.LEFT);
                                g.drawString("要设置为：", 26, 88, Graphics.TOP | Graphics.LEFT);
                            }
                            // A -1 first column gives this rect the same layout as the cached
                            // ones.
                            drawTextList(g, new int[]{-1, 30, 106, 132, 15}, new String[]{"  5键", "  7键", "  9键"}, 1, keySkillIndex, false);
                        }
                        break;
                    case 2:
                        //装备界面
                        drawSectionBackground(g, 1, 2, 0);
                        int[][] weaponFrame = getFrameRects(1, 2, 0);
                        g.setColor(0xfec91a);
                        //明细标签  数量  价格  已穿
                        drawTextList(g, weaponFrame[1], countPriceHeader, 1, -1, false);
                        // Type 1 reserves space for the equipped mark; scroll slot 1 keeps this
                        // list's scroll state apart from the others.
                        drawItemList(g, weaponFrame[2], equipDetails, zhuangImage, zhuangRects, equipChoice, weaponFrame[3], weaponFrame[4], 1, 0);
                        if (equipDetails.length != 0) {
                            // Skipped when nothing is owned, since equipChoice would have no row.
                            drawScrollingText(g, weaponFrame[5], new StringBuffer().append(equipDetails[equipChoice][0].substring(2)).append(": ").append(equipDetails[equipChoice][1]).toString());
                        }
                        //使用提示
                        if (confirmUse) {
                            drawMessageBox(g, "确定使用此装备吗？");
                        } else if (levelTooLow) {
                            drawMessageBox(g, "等级不够！");
                        }
                        break;
                    case 3:
                        //药品界面
                        drawSectionBackground(g, 1, 3, 0);
                        int[][] drugFrame = getFrameRects(1, 3, 0);
                        //明细标签  数量 价格
                        drawTextList(g, drugFrame[1], countPriceLabel, 1, -1, false);
                        drawItemList(g, drugFrame[2], drugDetails, yaoImage, yaoRects, drugUseChoice, drugFrame[3], drugFrame[4], 0, 1);   //drugFrame[3]和drugFrame[4]为上下箭头位置
                        //使用提示
                        if (confirmUse) {
                            drawMessageBox(g, "确定使用此药品吗？");
                            // Leaves early so neither the hotkey popup nor the detail line is
                            // drawn under the confirmation.
                            break;
                        }
                        if (rebinding) {
                            GameData.fillRect(22, 72, 132, 54, g, 0xA0000000);
                            g.setColor(0);
                            g.drawRect(22, 72, 132, 54);
                            g.setColor(0xffffff);
                            // hotkeys[3] and hotkeys[4] hold drug IDs for keys 1 and 3.
                            if (Settings.hotkeys[3] == Integer.parseInt(drugDetails[drugUseChoice][0].substring(0, 2))) {
                                g.drawString(new StringBuffer().append(drugDetails[drugUseChoice][0].substring(2)).append(shortcutHints[0]).append("1").toString(), 26, 74, Graphics.TOP | Graphics.LEFT);
                                g.drawString(shortcutHints[1], 26, 90, Graphics.TOP | Graphics.LEFT);
                            } else if (Settings.hotkeys[4] == Integer.parseInt(drugDetails[drugUseChoice][0].substring(0, 2))) {
                                g.drawString(new StringBuffer().append(drugDetails[drugUseChoice][0].substring(2)).append(shortcutHints[0]).append("3").toString(), 26, 74, Graphics.TOP | Graphics.LEFT);
                                g.drawString(shortcutHints[1], 26, 90, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawString(new StringBuffer().append(drugDetails[drugUseChoice][0].substring(2)).append(" 无快捷键，").toString(), 26, 74, Graphics.TOP | Graphics.LEFT);
                                g.drawString("要设置为：", 26, 90, Graphics.TOP | Graphics.LEFT);
                            }
                            drawTextList(g, new int[]{-1, 30, 106, 132, 15}, new String[]{"  1键", "  3键"}, 1, keyDrugIndex, false);
                        }
                        //详细信息
                        if (drugDetails.length != 0) {
                            drawScrollingText(g, drugFrame[5], new StringBuffer().append(drugDetails[drugUseChoice][0].substring(2)).append(": ").append(drugDetails[drugUseChoice][1]).toString());
                        }
                        break;
                    case 4:
                        //城国
                        drawSectionBackground(g, 1, 4, 0);
                        int[][] kingdomFrame = getFrameRects(1, 4, 0);
                        // Rect 0 is the emblem column; rects 1 to 7 are the text positions of the
                        // seven kingdoms.
                        int kingdomRect_X = kingdomFrame[0][1], stateString_X = kingdomFrame[1][1];
                        int kingdomRect_Y = kingdomFrame[0][2];
                        int clipW = kingdomFrame[0][3], clipH = images[13].getHeight();
                        g.setColor(0xffffff);
                        for (int a = 0; a <= 6; a++) {
                            // Only the first Settings.stageCount kingdoms get an emblem and the
                            // first label.
                            if (a <= Settings.stageCount - 1) {       //已开启的国家
                                g.setClip(kingdomRect_X, kingdomRect_Y, clipW, clipH);
                                // images[13] is a horizontal strip of emblems, each clipW wide;
                                // emblem a starts at a*clipW and is drawn one clipH lower for each
                                // kingdom.
                                drawImageRotated(g, images[13], a * clipW, 0, clipW, clipH, kingdomRect_X, kingdomRect_Y, 0, 0);
                                g.drawString(new StringBuffer().append(kingdomNames[a]).append("    ").append(stateLabels[0]).toString(), kingdomFrame[1 + a][1], kingdomFrame[1 + a][2], Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawString(new StringBuffer().append(kingdomNames[a]).append("    ").append(stateLabels[1]).toString(), kingdomFrame[1 + a][1], kingdomFrame[1 + a][2], Graphics.TOP | Graphics.LEFT);
                            }
                            kingdomRect_Y += clipH;
                        }
                        break;
                    case 5:
                        //设置界面
                        drawSectionBackground(g, 1, 5, 0);
                        int[][] optionFrame = getFrameRects(1, 5, 0);
                        //高亮条和文字
                        for (int a = 0; a < 5; a++) {
                            if (this.optionChoice == a) {
                                g.setColor(0xfec91a);
                                g.drawRect(optionFrame[a][1], optionFrame[a][2], optionFrame[a][3], optionFrame[a][4]);
                            }
                            if (musicMenuOpen) {
                                g.setClip(60, 60, 100, 100);
                                g.setColor(0);
                                g.fillRect(60, 60, 100, 100);
                                if (musicToggle == 0) {
                                    g.setColor(0xffff00);
                                    g.drawString("音乐开", 72, 72, Graphics.TOP | Graphics.LEFT);
                                    g.setColor(0xffffff);
                                    g.drawString("音乐关", 72, 102, Graphics.TOP | Graphics.LEFT);
                                }
                                if (musicToggle == 1) {
                                    g.setColor(0xffffff);
                                    g.drawString("音乐开", 72, 72, Graphics.TOP | Graphics.LEFT);
                                    g.setColor(0xffff00);
                                    g.drawString("音乐关", 72, 102, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            if (saveDone) {
                                g.setClip(60, 60, 100, 100);
                                g.setColor(0);
                                g.fillRect(60, 60, 100, 100);
                                g.setColor(0xffffff);
                                g.drawString("保存成功！", 72, 80, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        break;
                }
                break;
            case 101:
                // Every shop tab shares these layout rects from frameTable[2][1][0].
                int[][] dealFrame = getFrameRects(2, 1, 0);
                switch (subMenu) {
                    case 0:
                        switch (subMode) {
                            case 0:
                                // The clip opens a 54×14 window at (61,19). Drawing images[3] at x
                                // -155 exposes its pixels 216–269; the weapon shop draws it at x
                                // 7, which exposes pixels 54–107.
                                g.setClip(61, 19, 54, 14);
                                g.drawImage(images[3], -155, 19, Graphics.TOP | Graphics.LEFT);
                                //数量，价格
                                drawTextList(g, dealFrame[1], countPriceLabel, 1, -1, false);
                                //药品列表
                                drawItemList(g, dealFrame[2], drugInfo, yaoImage, yaoRects, buyChoice, dealFrame[3], dealFrame[4], 0, 2);
                                if (moneyShort) {
                                    drawMessageBox(g, "金钱不足！");
                                }
                                // drugInfo has a row for every herbStats entry, so no emptiness
                                // check is made here.
                                drawScrollingText(g, dealFrame[5], new StringBuffer().append(drugInfo[buyChoice][0].substring(2)).append(": ").append(drugInfo[buyChoice][1]).toString());
                                break;
                            case 2:
                                g.setClip(61, 19, 54, 14);
                                g.drawImage(images[3], 7, 19, Graphics.TOP | Graphics.LEFT);
                                //数量，价格
                                drawTextList(g, dealFrame[1], countPriceLabel, 1, -1, false);
                                //购买武器
                                drawItemList(g, dealFrame[2], weaponInfo, zhuangImage, zhuangRects, weaponChoice, dealFrame[3], dealFrame[4], 0, 4);
                                if (moneyShort) {
                                    drawMessageBox(g, "金钱不足！");
                                }
                                // weaponInfo has a row for every entry, so weaponChoice always has
                                // a row to describe.
                                drawScrollingText(g, dealFrame[5], new StringBuffer().append(weaponInfo[weaponChoice][0].substring(2)).append(": ").append(weaponInfo[weaponChoice][1]).toString());
                                break;
                        }
                        break;
                    case 1:
                        switch (subMode) {
                            case 0:
                                g.setClip(61, 19, 54, 14);
                                g.drawImage(images[3], -155, 19, Graphics.TOP | Graphics.LEFT);
                                //数量，价格
                                drawTextList(g, dealFrame[1], countPriceLabel, 1, -1, false);
                                //出售药品
                                drawItemList(g, dealFrame[2], drugDetails, yaoImage, yaoRects, drugChoice, dealFrame[3], dealFrame[4], 0, 5);
                                if (drugDetails.length != 0) {      //无药品不设详细信息
                                    drawScrollingText(g, dealFrame[5], new StringBuffer().append(drugDetails[drugChoice][0].substring(2)).append(": ").append(drugDetails[drugChoice][1]).toString());
                                }
                                break;
                            case 2:
                                g.setClip(61, 19, 54, 14);
                                g.drawImage(images[3], 7, 19, Graphics.TOP | Graphics.LEFT);
                                //数量，价格
                                drawTextList(g, dealFrame[1], countPriceLabel, 1, -1, false);
                                //出售武器
                                drawItemList(g, dealFrame[2], ownedWeapons, zhuangImage, zhuangRects, sellChoice, dealFrame[3], dealFrame[4], 0, 7);
                                if (ownedWeapons.length != 0) {     //无武器不设详细信息
                                    drawScrollingText(g, dealFrame[5], new StringBuffer().append(ownedWeapons[sellChoice][0].substring(2)).append(": ").append(ownedWeapons[sellChoice][1]).toString());
                                }
                                break;
                        }
                        break;
                }
                break;
        }
        g.setColor(color);
    }

    /**
     * Draws the fixed side panels from frameTable[0][0][0].
     */
    public void paintPanel(Graphics g) {
        drawSubImages(g, 0, 0, 0);
    }

    public void drawTextList(Graphics g, int[] frameRect, String[] text, int direction, int hightLight, boolean isC) {
        int tColor = g.getColor();
        int drawX = frameRect[1];
        int drawY = frameRect[2];
        g.setClip(frameRect[1], frameRect[2], frameRect[3], frameRect[4]);
        g.setColor(0xffffff);
        switch (direction) {
            case 0:
                for (int a = 0; a < text.length; a++) {
                    if (a == hightLight) {
                        g.setColor(0xfec91a);
                    } else {
                        g.setColor(0xffffff);
                    }
                    if (isC) {
                        g.drawString(text[a].substring(2, text[a].length()), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(text[a], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                    drawY += 17;
                }
                break;
            case 1:
                for (int a = 0; a < text.length; a++) {
                    if (a == hightLight) {
                        g.setColor(0xfec91a);
                    } else {
                        g.setColor(0xffffff);
                    }
                    if (isC) {
                        g.drawString(text[a].substring(2, text[a].length()), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(text[a], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                    // The advance uses the full string width, including any stripped prefix.
                    drawX += font.stringWidth(text[a]) + font.stringWidth("试");
                }
                break;
            case 2:
                int drawLeftX = drawX;
                // The right column starts one character past the width of text[0]; with five
                // strings the rows are 0|1, 2|3 and 4 alone.
                int drawRightX = drawLeftX + font.stringWidth(text[0]) + font.stringWidth("试");
                for (int a = 0; a < text.length; a++) {
                    if (a == hightLight) {
                        g.setColor(0xfec91a);
                    } else {
                        g.setColor(0xffffff);
                    }
                    if (a % 2 == 0) {
                        if (isC) {
                            g.drawString(text[a].substring(2, text[a].length()), drawLeftX, drawY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawString(text[a], drawLeftX, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        if (isC) {
                            g.drawString(text[a].substring(2, text[a].length()), drawLeftX, drawY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawString(text[a], drawRightX, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                        drawY += 17;
                    }
                }
                break;
        }
        g.setColor(tColor);
    }

    /**
     * Draws up to four 22-pixel rows of icon, count and price, scrolls a window over longer lists,
     * and adds arrows when rows are hidden. Type 0 right-aligns the numbers at the rect's right
     * edge; type 1 leaves 24 pixels for the equipped mark. index selects this list's entry in
     * scrollTop and lastScroll.
     */
    public void drawItemList(Graphics g, int[] frameRect, String[][] text, Image img, short[][] imgRect, int hightLight, int[] rectLeft, int[] rectRight, int type, int index) {
        if (text.length == 0 || text == null || img == null) {
            System.out.println("drawImageList error! res void...");
            return;
        }
        final int lineSpace = 1, maxLine = 4, itemWidth = 22, itemHeight = 22, imgWidth = 16, imgHeight = 16;   //最多有四个框
        int itemX = 0, itemY = 0, itemCenterX = 0, itemCenterY = 0, itemMarkX = 0, itemMarkY = 0, imgX = 0, imgY = 0;

        int tColor = g.getColor();
        int drawX = frameRect[1];
        int drawY = frameRect[2];
        g.setClip(drawX, drawY, frameRect[3], frameRect[4]);

        itemX = drawX;
        itemY = drawY;

        itemCenterY = itemY + itemHeight / 2;
        itemCenterX = itemX + itemWidth / 2;

        switch (type) {
            case 0:
                itemMarkX = 0;
                itemMarkY = 0;
                //文字右端
                itemX += frameRect[3];
                break;
            case 1:
                itemMarkX = drawX + frameRect[3] - 24;
                itemMarkY = 0;
                //文字右端
                itemX += frameRect[3] - 24;
                //已穿戴记号
                itemMarkX += 24 - 6;
                break;
        }

        int drawCount = Math.min(text.length, maxLine);

        // Trace for 6 rows (drawCount 4): moving down from 0 raises scrollTop through 1, 2 and 3
        // and then holds it at 3, so highlight 4 shows rows 1–4. Wrapping from 0 to 5 sets
        // scrollTop to 3, showing rows 2–5; wrapping from 5 to 0 sets it to 0.
        if (hightLight > lastScroll[index]) {	 //向下移动
            if (hightLight == text.length - 1 && lastScroll[index] == 0) {	 //从首项循环到末项
                scrollTop[index] = drawCount - 1;
            } else {
                scrollTop[index] = ++scrollTop[index] > drawCount - 1 ? drawCount - 1 : scrollTop[index];
            }
        } else if (hightLight < lastScroll[index]) {   //向上移动
            if (hightLight == 0 && lastScroll[index] == text.length - 1) {
                scrollTop[index] = 0;
            } else {
                scrollTop[index] = --scrollTop[index] < 0 ? 0 : scrollTop[index];
            }
        }

        // ln1 and ln2 bound the visible rows; the highlighted row always lands in slot scrollTop.
        int ln1 = hightLight - scrollTop[index];
        int ln2 = ln1 + drawCount - 1;
        int couCount = 0;
        for (int a = ln1; a <= ln2; a++) {
            if (a <= text.length - 1 && a >= 0) {
                g.setColor(0xffffff);
                // Count and price sit right-aligned, 10 pixels below the row centre.
                g.drawString(new StringBuffer().append(text[a][2]).append("   ").append(text[a][3]).toString(), itemX, itemCenterY + 10, Graphics.BASELINE | Graphics.RIGHT);//数量和价格
                int new_introID = Integer.parseInt(text[a][0].substring(0, 2));
                System.out.println(new StringBuffer().append("subImg ID=").append(new_introID).toString());
                // Weapon IDs map to their icon row through (ID-30)/5; lower IDs index the sheet
                // directly.
                if (new_introID >= 30) {    //武器编号换算为图片序号
                    new_introID = (new_introID - 30) / 5;
                }
                drawImageRotated(g, img, imgRect[new_introID][1], imgRect[new_introID][2], imgRect[new_introID][3], imgRect[new_introID][4], itemCenterX - imgWidth / 2, itemCenterY - imgHeight / 2, Graphics.TOP | Graphics.LEFT, 0);
                //已穿戴标记
                int currentItemID = Integer.parseInt(text[a][0].substring(0, 2));
                if (type == 1) {
                    // The mark appears when the row's ID sits in any of equipment stats 13 to 16.
                    if (currentItemID == currentPlayer.stats[13] || currentItemID == currentPlayer.stats[14] || currentItemID == currentPlayer.stats[15] || currentItemID == currentPlayer.stats[16]) {
                        g.setClip(itemMarkX - 6, itemCenterY - 6, 12, 12);
                        g.drawImage(images[18], itemMarkX - 6, itemCenterY - 6, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, 176, 208);
                    }
                }

                // couCount counts slots, so this outlines the highlighted row.
                if (scrollTop[index] == couCount) {
                    g.setColor(0xfec91a);
                    g.drawRect(itemCenterX - itemWidth / 2, itemCenterY - itemHeight / 2, itemWidth - 1, itemHeight - 1);
                }
                itemCenterY += itemHeight + lineSpace;
            } else {
                System.out.println("drawImageList list items error!");
            }
            couCount++;
        }
        // Remembered so the next paint can tell which way the selection moved.
        lastScroll[index] = hightLight;

        // Arrows appear only when there are more than four rows.
        if (text.length <= maxLine) {
            return;
        }

        if (ln1 != 0) {
            // The up arrow is images[11] flipped vertically at rectLeft; the down arrow below uses
            // it unflipped, centred in rectRight.
            drawImageRotated(g, images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), rectLeft[1], rectLeft[2], Graphics.TOP | Graphics.LEFT, 5);      //上向箭头
        }

        if (ln2 != text.length - 1) {
            drawCenteredImage(g, rectRight, images[11]);       //下向箭头
        }

        g.setColor(tColor);
    }

    /**
     * Draws img centred in the rect, clipped to it, then resets the clip to the full screen.
     */
    public void drawCenteredImage(Graphics g, int[] frameRect, Image img) {
        int x = frameRect[1];
        int y = frameRect[2];
        int w = frameRect[3];
        int h = frameRect[4];
        g.setClip(x, y, w, h);
        g.drawImage(img, x + w / 2, y + h / 2, Graphics.VCENTER | Graphics.HCENTER);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Scrolls text from right to left. A new string starts with textScroll = -w, which places it
     * at the right edge, and each paint moves it 6 pixels. With w 100 and a 60-pixel string it
     * restarts after 27 paints, when textScroll reaches 62.
     */
    public void drawScrollingText(Graphics g, int[] frameRect, String text) {
        int x = frameRect[1];
        int y = frameRect[2];
        int w = frameRect[3];
        int h = frameRect[4];
        if (!lastText.equals(text)) {
            textScroll = -w;
        }
        lastText = text;
        g.setColor(0xffffff);
        if (text == "" || text == null) {
            g.drawString("空", x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // A 2-pixel margin on the left is left outside the clip.
        g.setClip(x + 2, y, w - 2, h);
        g.drawString(text, x - textScroll, y, Graphics.TOP | Graphics.LEFT);
        textScroll += 6;
        if (textScroll > font.stringWidth(text)) {
            textScroll = -w;
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Centres a black rounded box on (88,104), 24 pixels wider than the message and 25 high, with
     * the text baseline 7 pixels below the centre.
     */
    private void drawMessageBox(Graphics g, String warning) {
        int boxWidth = font.stringWidth(warning);
        int drawX = 88;
        int drawY = 104;
        int boxX = drawX - boxWidth / 2 - 12;
        int boxY = drawY - font.getHeight() / 2 - 5;
        g.setColor(0x000000);
        g.fillRoundRect(boxX, boxY, boxWidth + 24, 25, 10, 10);
        g.setColor(0xffffff);
        g.drawString(warning, drawX, drawY + 7, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Draws every image piece of frame (id, state, frameID) and skips the sign pieces. Offsets run
     * from the screen centre to the piece centre: in frameTable[0][0][0], triple {0,-44,0} draws
     * an 88×208 area of images[6] at (0,0), and {1,44,0} draws the same area flipped horizontally
     * at (88,0).
     */
    public void drawSubImages(Graphics g, int id, int state, int frameID) {
        int subImgCount = frameTable[id][state][frameID].length / 3 == 0 ? 1 : frameTable[id][state][frameID].length / 3;
        for (int a = 0; a < subImgCount; a++) {
            short nextID = frameTable[id][state][frameID][a * 3];
            if (pieceTable[nextID][0] < 0) {
                continue;
            }
            short isFlip = 0;
            if (pieceTable[nextID].length > 5) {
                isFlip = pieceTable[nextID][5];
            }
            short xOff = frameTable[id][state][frameID][a * 3 + 1];
            short yOff = frameTable[id][state][frameID][a * 3 + 2];
            // A missing image is only reported; the draw still goes ahead.
            if (images[pieceTable[nextID][0]] == null) {
                System.out.println(new StringBuffer().append("good image=null! subImgID=").append(nextID).toString());
                System.out.println(new StringBuffer().append("      ----id=").append(id).append("  state=").append(state).append("  frameID=").append(frameID).toString());
            }
            final short offsetX = 88;
            final short offsetY = 104;
            int realX = xOff + offsetX - pieceTable[nextID][3] / 2;
            int realY = yOff + offsetY - pieceTable[nextID][4] / 2;
            drawImageRotated(g, images[pieceTable[nextID][0]], pieceTable[nextID][1], pieceTable[nextID][2], pieceTable[nextID][3], pieceTable[nextID][4],
                    realX, realY, Graphics.TOP | Graphics.LEFT, isFlip);
        }
    }

    /**
     * Clips to a w×h box at (tx,ty) and shifts the whole image so the source rect at (startX,
     * startY) lands in that box. Directions 1–3 rotate by 90, 180 and 270 degrees and 4 and 5
     * mirror, through Nokia DirectGraphics; for these, the source offset is measured from the edge
     * that the transform moves to the top-left. Any other direction draws nothing. The clip is
     * reset to the full screen afterwards.
     */
    public static void drawImageRotated(Graphics g, Image img, int startX, int startY, int w, int h, int tx, int ty, int anc, int direction) {
        switch (direction) {
            case 0:
                g.setClip(tx, ty, w, h);
                g.drawImage(img, tx - startX, ty - startY, anc);
                g.setClip(0, 0, 176, 208);
                break;
            case 1:
                DirectGraphics dg1 = DirectUtils.getDirectGraphics(g);
                g.setClip(tx, ty, w, h);
                dg1.drawImage(img, tx - startY, ty - (img.getWidth() - startX - w), anc, 90);
                g.setClip(0, 0, 176, 208);
                break;
            case 2:
                DirectGraphics dg2 = DirectUtils.getDirectGraphics(g);
                g.setClip(tx, ty, w, h);
                dg2.drawImage(img, tx - (img.getWidth() - startX - w), ty - (img.getHeight() - startY - h), anc, 180);
                g.setClip(0, 0, 176, 208);
                break;
            case 3:
                DirectGraphics dg3 = DirectUtils.getDirectGraphics(g);
                g.setClip(tx, ty, w, h);
                dg3.drawImage(img, tx - (img.getHeight() - startY - h), ty - startX, anc, 270);
                g.setClip(0, 0, 176, 208);
                break;
            case 4:
                DirectGraphics dg4 = DirectUtils.getDirectGraphics(g);
                g.setClip(tx, ty, w, h);
                // In a horizontal flip the source's left edge ends up at image width - startX - w
                // from the image's left side.
                dg4.drawImage(img, tx - (img.getWidth() - startX - w), ty - startY, anc, DirectGraphics.FLIP_HORIZONTAL);
                g.setClip(0, 0, 176, 208);
                break;
            case 5:
                DirectGraphics dg5 = DirectUtils.getDirectGraphics(g);
                g.setClip(tx, ty, w, h);
                dg5.drawImage(img, tx - startX, ty - (img.getHeight() - startY - h), anc, DirectGraphics.FLIP_VERTICAL);
                g.setClip(0, 0, 176, 208);
                break;
        }
    }
}
