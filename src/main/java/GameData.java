/*
 * Holds the game's fixed tables (weapons, armour, herbs, monsters, gems, titles, levels, player
 * defaults, tile properties) as public static arrays, along with a few drawing and map helpers.
 * Every table except fiveElements and elementIndex is non-final, so any class can replace or
 * change one and every reader then sees the change. Tables that describe the same things share an
 * index: for example, the stats and info tables for weapons both have 11 rows. Two drawing helpers
 * work on a caller's Graphics, and two tile helpers read or write MapRenderer.buildings through
 * the same pixel-to-cell division.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class GameData {
   /**
    * 11 rows of five counters, one row for each weaponStats row. Only the first cell of the first
    * row starts at 1.
    */
   public static short[][] weaponCounts = new short[][]{{1, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
   /**
    * Every numeric table here is a short array, so each literal must lie in -32768..32767. The
    * 20000 in monsterStats fits, but 40000 would not compile without a cast. This table has 11
    * rows, the same count as weaponCounts, weaponInfo and patrollerStats, and its first column
    * ascends from 50 to 8000.
    */
   public static short[][] weaponStats = new short[][]{{50, 1, 1, 16}, {200, 2, 2, 20}, {400, 3, 4, 24}, {600, 4, 5, 30}, {900, 5, 8, 36}, {1500, 6, 10, 40}, {2000, 6, 15, 50}, {3000, 7, 20, 60}, {4500, 8, 30, 70}, {6000, 9, 40, 80}, {8000, 10, 60, 90}};
   /**
    * 19 rows, one per armorInfo entry and in the same order. The first column groups them as 0
    * (five rows), 2 (eight) and 3 (six), matching the armour names numbered 11–15, 16–23 and
    * 24–29. The fourth and fifth columns repeat the +N values in each description; for example,
    * row 6 holds 2 and 2, and its text shows +2 twice. The last column is 1 only on the first row
    * of each group.
    */
   public static short[][] itemStats = new short[][]{{0, 50, 1, 2, 0, 1}, {0, 100, 3, 4, 0, 0}, {0, 200, 5, 8, 0, 0}, {0, 400, 7, 12, 0, 0}, {0, 800, 9, 15, 0, 0}, {2, 50, 1, 1, 1, 1}, {2, 120, 3, 2, 2, 0}, {2, 240, 5, 3, 3, 0}, {2, 550, 6, 4, 4, 0}, {2, 1200, 7, 8, 5, 0}, {2, 1800, 8, 12, 8, 0}, {2, 2600, 9, 18, 10, 0}, {2, 3800, 10, 24, 12, 0}, {3, 50, 1, 2, 0, 1}, {3, 100, 3, 4, 0, 0}, {3, 200, 5, 8, 0, 0}, {3, 400, 7, 12, 0, 0}, {3, 600, 9, 20, 0, 0}, {3, 1000, 10, 25, 0, 0}};
   /**
    * Ten rows that together list herb indices 0 through 25, each exactly once. Row k holds the
    * herbs whose herbStats first column is k+1; for example, row 3 is {12, 13}, and both of those
    * herbStats rows start with 4.
    */
   public static short[][] herbDrops = new short[][]{{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}, {12, 13}, {14, 15}, {16, 17}, {18, 19}, {20, 21}, {22, 23}, {24, 25}};
   /**
    * Ten rows that together list 0 through 29, each exactly once. This range spans the 11 weapon
    * rows (0–10) and the armour entries numbered 11–29.
    */
   public static short[][] equipmentDrops = new short[][]{{11, 16, 24, 0}, {1}, {2, 12, 17, 25}, {3}, {4, 13, 18, 26}, {5, 19}, {6, 7, 14, 20, 27}, {8, 21}, {9, 15, 22, 28}, {10, 23, 29}};
   /**
    * One name and description per weaponStats row. In each row, the third and fourth weaponStats
    * columns appear as ASCII numbers in the description; for example, row 2 has 4 and 24, and its
    * text contains +4 and ends in 24.
    */
   public static String[][] weaponInfo = new String[][]{{"\u78a7\u7a7a\u5251", "\u653b\u51fb+1,\u6280\u80fd\u9b54\u6cd5\u6d88\u801716"}, {"\u9752\u950b\u5251", "\u653b\u51fb+2,\u6280\u80fd\u9b54\u6cd5\u6d88\u801720"}, {"\u6e38\u9f99\u5251", "\u653b\u51fb+4,\u6280\u80fd\u9b54\u6cd5\u6d88\u801724"}, {"\u593a\u547d\u5203", "\u653b\u51fb+5,\u6280\u80fd\u9b54\u6cd5\u6d88\u801730"}, {"\u996e\u8840\u5200", "\u653b\u51fb+8,\u6280\u80fd\u9b54\u6cd5\u6d88\u801736"}, {"\u53f1\u795e\u5f2f\u5200", "\u653b\u51fb+10,\u6280\u80fd\u9b54\u6cd5\u6d88\u801740"}, {
         "\u5929\u9b54\u5200", "\u653b\u51fb+15,\u6280\u80fd\u9b54\u6cd5\u6d88\u801750"}, {"\u98de\u970e\u65a9", "\u653b\u51fb+20,\u6280\u80fd\u9b54\u6cd5\u6d88\u801760"}, {"\u65e5\u6708\u9e23\u5251", "\u653b\u51fb+30,\u6280\u80fd\u9b54\u6cd5\u6d88\u801770"}, {"\u5730\u7384\u7687", "\u653b\u51fb+40,\u6280\u80fd\u9b54\u6cd5\u6d88\u801780"}, {"\u5929\u7384\u7687", "\u653b\u51fb+60,\u6280\u80fd\u9b54\u6cd5\u6d88\u801790"}};
   /**
    * 19 entries in itemStats order. Each name starts with a two-digit number from 11 to 29 that
    * follows on from the 11 weapon indices.
    */
   public static String[][] armorInfo = new String[][]{{"11\u5e03\u51a0", "\u7cbe\u795e+2"}, {"12\u5dfe\u51a0", "\u7cbe\u795e+4"}, {"13\u4e1d\u51a0", "\u7cbe\u795e+8"}, {"14\u671d\u5929\u51a0", "\u7cbe\u795e+12"}, {"15\u4f0f\u9b54\u9afb", "\u7cbe\u795e+15"}, {"16\u5e03\u8863", "\u4f53\u8d28+1,\u9632\u5fa1+1"}, {"17\u85e4\u7532", "\u4f53\u8d28+2\uff0c\u9632\u5fa1+2"}, {"18\u94c1\u7532", "\u4f53\u8d28+3\uff0c\u9632\u5fa1+3"}, {"19\u91d1\u7532", "\u4f53\u8d28+4\uff0c\u9632\u5fa1+4"}, {"20\u91d1\u7f15\u7389\u8863",
            "\u4f53\u8d28+8\uff0c\u9632\u5fa1+5"}, {"21\u795e\u9f9f\u7532", "\u4f53\u8d28+12\uff0c\u9632\u5fa1+8"}, {"22\u5929\u5175\u795e\u7532", "\u4f53\u8d28+18\uff0c\u9632\u5fa1+10"}, {"23\u4e7e\u5764\u6218\u7532", "\u4f53\u8d28+24\uff0c\u9632\u5fa1+12"}, {"24\u8349\u5c65", "\u95ea\u907f+2"}, {"25\u5e03\u978b", "\u95ea\u907f+3"}, {"26\u7389\u7f0e\u9774", "\u95ea\u907f+8"}, {"27\u6e38\u9f99\u9774", "\u95ea\u907f+12"}, {"28\u65e5\u5343\u91cc", "\u95ea\u907f+20"}, {
         "29\u4e58\u98ce\u9774", "\u95ea\u907f+25"}};
   /**
    * The only final arrays here are this one and elementIndex. Final stops the reference from
    * being reassigned, but the elements can still be changed.
    */
   public static final String[] fiveElements = new String[]{"金", "木", "土", "水", "火"};
   /**
    * Identity mapping: entry i holds i for each of the five fiveElements entries.
    */
   public static final byte[] elementIndex = new byte[]{0, 1, 2, 3, 4};
   /**
    * Two groups, with three entries and one entry. Each group numbers its names from 00 on its
    * own.
    */
   public static String[][][] skillInfo = new String[][][]{{{"00\u57fa\u672c\u653b\u51fb", "\u57fa\u672c\u653b\u51fb"}, {"01\u708e\u9f99\u9619", "\u706b\u7cfb\u9b54\u6cd5\u653b\u51fb"}, {"02\u98ce\u4e4b\u65a9", "\u98ce\u7cfb\u9b54\u6cd5\u653b\u51fb"}}, {{"00\u602a\u72691\u666e\u901a", "\u602a\u72691\u57fa\u672c\u653b\u51fb"}}};
   /**
    * 26 rows, one per herbInfo entry. The first column never decreases from 1 to 10. In each row
    * exactly one of the third and fourth columns is nonzero, and it matches the +N in the herb's
    * text; for example, row 2 has 10 in the fourth column and its text ends with +10.
    */
   public static short[][] herbStats = new short[][]{{1, 5, 5, 0, 20}, {1, 8, 10, 0, 0}, {1, 5, 0, 10, 20}, {1, 10, 0, 20, 0}, {2, 15, 0, 40, 0}, {2, 10, 15, 0, 0}, {2, 16, 0, 100, 0}, {2, 12, 20, 0, 0}, {3, 20, 0, 150, 0}, {3, 25, 0, 200, 0}, {3, 16, 30, 0, 0}, {3, 20, 40, 0, 0}, {4, 25, 50, 0, 0}, {4, 30, 0, 250, 0}, {5, 30, 80, 0, 0}, {5, 35, 0, 300, 0}, {6, 35, 100, 0, 0}, {6, 40, 0, 350, 0}, {7, 40, 160, 0, 0}, {7, 45, 0, 400, 0}, {8, 45, 200, 0, 0}, {8, 50, 0, 450, 0}, {9, 50, 250, 0, 0}, {9, 60, 0, 500, 0}, {10, 60, 300, 0, 0}, {10, 70, 0, 540, 0}};
   /**
    * 26 entries prefixed 00–25, in the same order as herbStats and the values in herbDrops.
    */
   public static String[][] herbInfo = new String[][]{{"00\u8708\u86a3\u8349", "\u8708\u86a3\u4ea7\u5375\u6816\u606f\u7684\u8349\uff0c\u6709\u6d88\u6bd2\u7684\u529f\u6548,\u8840+5"}, {"01\u4e94\u53f6\u82b1", "\u60ac\u5d16\u8fb9\u751f\u957f\u7684\u767d\u8272\u82b1\u6735\uff0c\u662f\u89e3\u6bd2\u826f\u836f,\u8840+10"}, {"02\u8d64\u6bd2\u7c89", "\u589e\u52a0\u6280\u80fd\u7684\u8910\u8272\u7c89\u672b\uff0c\u6cd5+10"}, {
         "03\u5929\u874e\u4e39", "\u589e\u52a0\u6280\u80fd\u7684\u9ed1\u8272\u836f\u4e38\uff0c\u4f46\u662f\u6bd2\u6027\u8f83\u5927\uff0c\u6cd5+20"}, {"04\u6587\u738b\u9152", "\u589e\u52a0\u7075\u6c14\u7684\u4ed9\u9152\uff0c\u6cd5+40"}, {"05\u9192\u5fc3\u8349", "\u6e05\u5fc3\u51c0\u9b42\u7684\u5723\u8349\uff0c\u8840+15"}, {"06\u6167\u5fc3\u4e38", "\u589e\u957f\u667a\u529b\u7684\u4e39\u836f\t\uff0c\u6cd5+100"}, {"07\u5929\u4ed9\u5b50", "\u5996\u517d\u4eec\u6210\u957f\u5fc5\u9700\u7684\u6280\u80fd\u4e39\u836f\uff0c\u8840+20"}, {"08\u5b5f\u5a46\u6c64",
            "\u4f20\u8bf4\u4e2d\u6bcf\u4e2a\u559d\u8fc7\u6b64\u6c64\u7684\u4eba,\u90fd\u80fd\u5f97\u5230\u65b0\u751f\u513f\u7684\u7075\u80ce\uff0c\u6cd5+150"}, {"09\u83b2\u5fc3\u9152", "\u7528\u5343\u5e74\u7684\u83b2\u7cbe\u70ae\u5236\u7684\u9152\uff0c\u6781\u82e6\u96be\u8010,\u6cd5+200"}, {"10\u4e94\u5f69\u77f3", "\u5973\u5a32\u8865\u5929\u65f6\u9057\u7559\u4e0b\u6765\u7684\u7075\u77f3\uff0c\u8840+30"}, {"11\u8702\u871c", "\u7f8e\u5bb9\u517b\u989c\uff0c\u8840+40"}, {"12\u6c34\u51cc\u7cd5", "\u8d28\u5730\u6bd4\u5f69\u4e91\u8f7b,\u4ed9\u5973\u4eec\u624d\u80fd\u5403\u5230,\u8840+50"}, {
         "13\u9ab7\u9ac5\u9152", "\u9b54\u754c\u6210\u4eba\u793c\u65f6\u559d\u7684\u9152,\u6cd5+250"}, {"14\u4ed9\u4eba\u8349", "\u8c13\u4ed9\u8336,\u670d\u4e4b\u751f\u7fbd\u7ffc,\u751f\u547d+80"}, {"15\u8d64\u51f0\u86cb", "\u4e00\u79cd\u4f1a\u55b7\u706b\u7684\u51e4\u51f0\u7684\u86cb,\u6cd5+300"}, {"16\u91d1\u4e4c", "\u636e\u8bf4\u662f\u592a\u9633\u7684\u524d\u8eab,\u8840+100"}, {"17\u5973\u5a32\u77f3", "\u4e00\u79cd\u80fd\u5524\u9192\u5973\u5a32\u62ef\u6551\u4e16\u4eba\u7684\u7075\u77f3,\u6cd5+350"}, {"18\u939c\u9f99\u89d2", "\u9f99\u738b\u7684\u89d2,\u8840+160"}, {
         "19\u6c34\u6676\u77f3", "\u7528\u6765\u505a\u5996\u517d\u7684\u5fc3\u810f,\u6cd5+400"}, {"20\u4e94\u6bd2\u6563", "\u4f17\u6bd2\u4e4b\u9996,\u8840+200"}, {"21\u5fd8\u5c18\u7b11", "\u5b5f\u5a46\u7684\u5fc5\u6740\u6280,\u6cd5+450"}, {"22\u817e\u4e91\u679c", "\u4f20\u8bf4\u4e2d\u4ed9\u4eba\u817e\u4e91\u9a7e\u96fe\u4e4b\u524d\u5fc5\u987b\u5403\u7684\u679c\u5b50,\u8840+250"}, {"23\u4f0f\u864e\u6756", "\u4f0f\u864e\u7f57\u6c49\u9057\u7559\u5728\u4eba\u95f4\u7684\u6743\u6756,\u6cd5+500"}, {"24\u5929\u5730\u65e0\u7ea7",
            "\u76d8\u53e4\u5f00\u5929\u8f9f\u5730\u65f6\u5019\u5e26\u7684\u62a4\u5fc3\u955c,\u8840+300"}, {"25\u4e7e\u5764\u73e0", "\u80fd\u591f\u98a0\u5012\u4e7e\u5764\u7684\u73e0\u5b50,\u6cd5+540"}};
   /**
    * Five groups with 1, 1, 1, 6 and 4 names, matching the row counts in monsterStats. The first
    * and fourth names in group 3 are the same string, so a name alone does not identify a row.
    */
   public static String[][] monsterNames = new String[][]{{"\u91ce\u517d"}, {"\u51e4\u5934\u86c7"}, {"\u8717\u725b\u602a"}, {"\u738b\u7fe6", "\u767d\u8d77", "\u738b\u8d32", "\u738b\u7fe6", "\u8499\u606c", "\u7530\u6a2a"}, {"\u97e9\u56fd\u58eb\u5175", "\u8d75\u56fd\u58eb\u5175", "\u695a\u56fd\u58eb\u5175", "\u9f50\u56fd\u58eb\u5175"}};
   /**
    * Each row has 14 values. The last value is the group index plus one; for example, every row in
    * group 3 ends in 4. Columns 1 and 2, 3 and 4, and 5 and 6 are equal in every row.
    */
   public static short[][][] monsterStats = new short[][][]{{{3, 5, 5, 300, 300, 70, 70, 60, 0, 0, 40, 900, 3, 1}}, {{4, 3, 3, 120, 120, 70, 70, 20, 0, 0, 15, 80, 2, 2}}, {{5, 2, 2, 15, 15, 50, 50, 4, 0, 0, 2, 20, 2, 3}}, {{12, 5, 5, 160, 160, 70, 70, 0, 20, 0, 10, 300, 4, 4}, {12, 5, 5, 200, 200, 70, 70, 0, 30, 0, 30, 800, 6, 4}, {12, 5, 5, 500, 500, 70, 70, 0, 60, 0, 60, 1800, 7, 4}, {12, 5, 5, 800, 800, 70, 70, 0, 80, 0, 120, 3800, 8, 4}, {12, 5, 5, 1500, 1500, 70,
            70, 0, 120, 0, 240, 10000, 9, 4}, {12, 5, 5, 3000, 3000, 70, 70, 0, 150, 0, 360, 20000, 9, 4}}, {{13, 3, 3, 50, 50, 70, 70, 8, 0, 0, 5, 60, 2, 5}, {13, 3, 3, 100, 100, 70, 70, 30, 0, 0, 25, 125, 3, 5}, {13, 3, 3, 400, 400, 70, 70, 80, 0, 0, 60, 1000, 4, 5}, {13, 3, 3, 500, 500, 70, 70, 100, 0, 0, 80, 2000, 6, 5}}};
   public static String[] gemNames = new String[]{"\u836f\u81b3\u795e\u7bc7", "\u706b\u51e4\u86cb", "\u6bd2\u5fc3\u8349", "\u53f1\u5929\u73e0", "\u706b\u7ff3\u73e0", "\u98ce\u9aa5\u73e0", "\u5e7b\u4e91\u73e0", "\u6c34\u51cc\u73e0", "\u571f\u884c\u73e0", "\u4e7e\u5764\u73e0"};
   /**
    * One level per gemNames entry, with all ten starting at 0.
    */
   public static byte[] gemLevels = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   public static String[] titles = new String[]{"\u5c11\u4e3b", "\u82f1\u4e3b", "\u5929\u624d", "\u82f1\u96c4", "\u9738\u4e3b", "\u9738\u738b", "\u67ad\u96c4", "\u4f1f\u624d", "\u795e\u4eba", "\u79e6\u59cb\u7687"};
   /**
    * Nine strictly ascending values, one fewer than the ten titles and the ten levelStats rows.
    */
   public static short[] levelThresholds = new short[]{10, 27, 55, 90, 200, 405, 620, 820, 1105};
   /**
    * 22 values, one for each statNames label at the same index. Entries 4 and 6 are equal, as are
    * entries 5 and 7.
    */
   public static short[] playerDefaults = new short[]{1, 1, 6, 6, 18, 60, 18, 60, 4, 2, 4, 450, 0, 11, 30, 16, 24, 18, 18, 5, 2, 4};
   public static String[] statNames = new String[]{"\u4e3b\u89d2ID", "\u7b49\u7ea7", "\u901f\u5ea6X", "\u901f\u5ea6Y", "\u751f\u547d", "\u6cd5\u529b", "\u6700\u5927\u751f\u547d", "\u6700\u5927\u6cd5\u529b", "\u57fa\u672c\u653b\u51fb", "\u57fa\u672c\u9632\u5fa1", "\u9b54\u6cd5\u9632\u5fa1", "\u91d1\u94b1", "\u7ecf\u9a8c\u503c", "\u5934\u76d4", "\u6b66\u5668", "\u76d4\u7532", "\u978b\u5b50", "\u529b\u91cf", "\u7cbe\u795e", "\u4f53\u8d28", "\u654f\u6377", "\u95ea\u907f\u51e0\u7387"};
   /**
    * 11 rows of three bytes, the same row count as the weapon tables. All first-column values
    * differ from each other.
    */
   public static byte[][] patrollerStats = new byte[][]{{2, 0, 0}, {6, 0, 0}, {7, 0, 0}, {8, 0, 0}, {9, 0, 0}, {10, 2, 2}, {11, 4, 4}, {13, 0, 0}, {14, 0, 0}, {15, 0, 0}, {12, 0, 0}};
   /**
    * Nine groups of four-byte entries, with 10, 19, 17, 19, 22, 17, 21, 18 and 5 entries. The
    * first byte of every entry is 0 or 1.
    */
   public static byte[][][] tileProperties = new byte[][][]{{{0, 7, 1, 0}, {0, 7, 1, 0}, {0, 7, 0, 0}, {0, 7, 0, 0}, {0, 7, 0, 0}, {0, 7, 0, 0}, {0, 6, 1, 0}, {0, 8, 0, 0}, {0, 5, 0, 0}, {0, 9, 0, 0}}, {{1, 2, 3, 0}, {1, 2, 3, 0}, {0, 4, 3, 0}, {1, 2, 3, 0}, {0, 7, 3, 0}, {0, 7, 3, 0}, {1, 2, 3, 0}, {1, 2, 3, 0}, {0, 5, 0, 0}, {1, 2, 3, 0}, {0, 0, 1, 0}, {1, 2, 3, 0}, {1, 2, 3, 0}, {1, 2, 3, 0}, {1, 2, 3, 0}, {0, 2, 0, 0}, {0, 2, 0, 0}, {0, 10, 3, 0}, {0, 6, 1, 0}}, {{1, 4, 2, 0}, {1, 4, 2, 0}, {1, 4, 2, 0}, {1, 4, 2, 0}, {1, 4, 2, 0}, {1, 4, 2, 0}, {1, 4, 2, 0}, {1, 4, 2, 0}, {1, 4, 2, 0}, {1, 4, 2, 0}, {1, 4, 2, 0}, {1, 4, 2, 0}, {0, 8, 3, 0}, {0, 4, 3, 0}, {0, 4, 3, 0}, {1, 3, 0, 0}, {0, 6, 1, 0}}, {{0, 3, 3, 0}, {1, 1, 0, 0}, {1, 1, 0, 0}, {1, 1, 0, 0}, {1, 1, 0, 0}, {1, 1, 0, 0}, {1, 1, 0, 0}, {1, 1, 0, 0}, {1, 1, 0, 0}, {1, 1, 0, 0}, {1, 1, 0, 0}, {1, 1, 0, 0}, {1, 1, 0, 0}, {1, 1, 0,
      0}, {1, 1, 0, 0}, {1, 1, 0, 0}, {1, 3, 3, 1}, {0, 1, 3, 0}, {0, 6, 1, 0}}, {{1, 4, 2, 1}, {1, 4, 2, 1}, {1, 4, 2, 1}, {1, 4, 2, 1}, {1, 4, 2, 1}, {1, 4, 2, 1}, {1, 4, 2, 1}, {1, 4, 2, 1}, {1, 4, 2, 1}, {1, 4, 2, 1}, {1, 4, 2, 1}, {1, 4, 2, 1}, {1, 4, 2, 1}, {1, 4, 2, 1}, {1, 4, 2, 1}, {1, 4, 2, 1}, {1, 4, 2, 1}, {1, 4, 2, 1}, {1, 4, 2, 1}, {1, 4, 2, 1}, {0, 9, 0, 0}, {1, 3, 3, 2}}, {{1, 0, 2, 0}, {1, 0, 2, 0}, {1, 0, 2, 0}, {1, 0, 2, 0}, {1, 0, 2, 0}, {1, 0, 2, 0}, {1, 0, 2, 0}, {1, 0, 2, 0}, {1, 0, 2, 0}, {0, 3, 3, 0}, {1, 0, 2, 0}, {1, 0, 2, 0}, {1, 0, 2, 0}, {1, 0, 2, 0}, {1, 0, 2, 0}, {1, 0, 2, 0}, {1, 3, 3, 3}}, {{1, 4, 0, 2}, {1, 4, 0, 2}, {1, 4, 0, 2}, {1, 4, 0, 2}, {1, 4, 0, 2}, {1, 4, 0, 2}, {1, 4, 0, 2}, {1, 4, 0, 2}, {1, 4, 0, 2}, {1, 4, 0, 2}, {1, 4, 0, 2}, {1, 4, 0, 2}, {1, 4, 0, 2}, {1, 4, 0, 2}, {1, 4, 0, 2}, {1, 4, 0, 2}, {1, 4, 0, 2}, {1, 4, 0, 2}, {1, 4, 0, 2}, {1, 4, 0, 2}, {1, 3, 0, 4}}, {{1, 4, 2, 3}, {1, 4, 2, 3}, {1, 4, 2, 3}, {1, 4, 2, 3}, {1, 4, 2, 3}, {1, 4, 2, 3}, {1, 4, 2, 3}, {1, 4, 2, 3}, {1, 4, 2, 3}, {1, 4, 2, 3}, {1, 4, 2, 3}, {1, 4, 2, 3}, {1, 4, 2, 3}, {1, 4, 2, 3}, {1, 4, 2, 3}, {0, 1, 3, 0}, {1, 3, 2, 5}, {0, 5, 0, 0}}, {{1, 1, 0, 0}, {1, 1, 0, 0}, {1, 1, 0, 0}, {1, 1, 0, 0}, {0, 8, 0, 0}}};
   /**
    * Ten rows of ten values, one per title. The first column rises from 15 to 360, and the last
    * two columns are equal in every row.
    */
   public static short[][] levelStats = new short[][]{{15, 45, 3, 1, 3, 18, 18, 5, 2, 2}, {30, 180, 10, 1, 10, 60, 60, 6, 4, 4}, {45, 225, 12, 3, 13, 72, 75, 15, 6, 6}, {60, 270, 15, 3, 15, 80, 90, 20, 8, 8}, {90, 315, 28, 5, 18, 168, 105, 30, 10, 10}, {120, 360, 35, 7, 20, 210, 120, 40, 12, 12}, {180, 405, 60, 10, 23, 360, 135, 60, 14, 14}, {210, 450, 85, 12, 25, 510, 150, 70, 16, 16}, {270, 495, 100, 15, 28, 600, 165, 90, 18, 18}, {360, 540, 150, 20, 30, 900, 180, 120, 20, 20}};

   // Draws the text four times offset by one pixel in the outline colour, then once on top in the text colour.
   public static void drawOutlinedString(Graphics graphics, String text, int x, int y, int outlineColor, int textColor) {
      // The outline pass goes first so that the final draw at (x, y) covers the centre of the four
      // offset copies.
      graphics.setColor(outlineColor);
      // An anchor of 0 is treated by MIDP as TOP|LEFT, so (x, y) is the top-left corner of the
      // text.
      graphics.drawString(text, x - 1, y, 0);
      graphics.drawString(text, x + 1, y, 0);
      graphics.drawString(text, x, y - 1, 0);
      graphics.drawString(text, x, y + 1, 0);
      // After the method returns, the Graphics colour is left at textColor.
      graphics.setColor(textColor);
      graphics.drawString(text, x, y, 0);
   }

   // Fills the rectangle as a polygon through Nokia's DirectGraphics so the ARGB colour's alpha is honoured.
   public static void fillRect(int x, int y, int width, int height, Graphics graphics, int argbColor) {
      // The corners go clockwise from the top-left. With width 0 or height 0 the polygon collapses
      // to a line.
      int[] xPoints = new int[]{x, x + width, x + width, x};
      int[] yPoints = new int[]{y, y, y + height, y + height};
      // The four point arrays are read from offset 0, and the ARGB value is passed straight
      // through, so an alpha byte of 0 draws nothing visible.
      DirectUtils.getDirectGraphics(graphics).fillPolygon(xPoints, 0, yPoints, 0, 4, argbColor);
   }

   // Corners may be given in either order on each axis; the edges count as inside.
   public static boolean isInsideRect(int px, int py, int x1, int y1, int x2, int y2) {
      // Example: with x1 = 10 and x2 = 2, the x test passes for px values from 2 to 10 inclusive.
      // px = 11 returns false here.
      if (x1 > x2) {
         if (px > x1 || px < x2) {
            return false;
         }
      } else if (px < x1 || px > x2) {
         return false;
      }

      // Applied separately from the x test, so the x corners can be swapped without the y corners
      // being swapped.
      if (y1 > y2) {
         if (py > y1 || py < y2) {
            return false;
         }
      } else if (py < y1 || py > y2) {
         return false;
      }

      return true;
   }

   /**
    * Converts a pixel point to a cell using integer division by the tile size. For example, if
    * both sizes were 16, the point (40, 35) maps to column 2, row 2. A negative coordinate above
    * minus one tile truncates to cell 0, and a point beyond the grid throws
    * ArrayIndexOutOfBoundsException.
    */
   public static boolean isOccupied(int x, int y) {
      int row = y / MapRenderer.tileHeight;
      int column = x / MapRenderer.tileWidth;
      // Any nonzero cell value, including a negative one, counts as occupied.
      return MapRenderer.buildings[row][column] == 0 ? false : true;
   }

   public static void setTile(int x, int y, byte value) {
      // Uses the same divisors in the same roles as isOccupied, so a value written here is the one
      // isOccupied reads for the same point.
      int row = y / MapRenderer.tileHeight;
      int column = x / MapRenderer.tileWidth;
      // Overwrites the cell without any bounds check or check of the previous value. Writing 0
      // makes isOccupied return false for every point in that cell.
      MapRenderer.buildings[row][column] = value;
   }
}
