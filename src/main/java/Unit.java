/*
 * Drives one player unit through a small state machine run once per tick. act turns the key into a
 * command with setMode, then runs the handler for the current action stored in state[5]. Moves,
 * skills and items change the action with setAction, and the waiting actions return to action 0
 * only after draw stores 0 from Midlet.drawSprite into state[7], so draw and act must alternate.
 * attack scores hits against GameScreen.enemyMap and reports rewards through the static reward
 * fields, which all units share.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Unit implements Fonts
{
    /**
     * Indexes used here: 0 sprite kind (1-based), 1-2 position, 3-4 movement target, 5 current
     * action, 6 facing 0-3, 7 the value draw keeps from Midlet.drawSprite, which actions 2, 3, 4,
     * 6 and 9 wait to see as 0.
     */
    public int[] state;
    /**
     * Indexes used here: 1 level 1-10, 2-3 step sizes on x and y, 4 health capped by 6, 5 the pool
     * skills spend, capped by 7, 8 added to skill damage, 11 gold, 12 points earned from kills,
     * 13-16 equipped ids, where 14 is a weapon id counted from 30.
     */
    public int[] stats;
    /**
     * Set by setMode on every act call: 0-3 directions, 4-6 skills, 7-8 items, 9 no key.
     */
    private int command;
    private int timer;
    private final int stepLimit = 4;
    private int stage = 1;
    private int group = 1;
    /**
     * Skill of the current attack; draw passes it to Settings.findFrame only while the action is
     * 9.
     */
    private int skill = 0;
    private int item = 0;
    private int result = 0;
    /**
     * Static, so shared by every unit: set once kill points pass 25, and it unlocks the key-9
     * skill from hotkeys[2].
     */
    public static boolean tier1Given = false;
    /**
     * Set once kill points pass 45; it unlocks the key-7 skill from hotkeys[1].
     */
    public static boolean tier2Given = false;
    /**
     * Raised by attack together with rewardType (0 gold, 1 herb, 2 equipment, 3 and 4 the two
     * unlocks, 5 level up) and rewardValue; nothing here clears it.
     */
    public static boolean rewardPending = false;
    public static byte rewardType;
    public static int rewardValue;
    /**
     * Facing copied back into state[6] when moveToTarget reaches its target.
     */
    public int facing;

    public Unit()
    {
    }

    /**
     * Copies the values, so later writes to the caller's array do not reach this unit.
     */
    public void setStats(int[] values)
    {
        this.stats = new int[values.length];

        for (int i = 0; i < values.length; ++i)
        {
            this.stats[i] = values[i];
        }
    }

    public void setState(int[] values)
    {
        this.state = new int[values.length];

        for (int i = 0; i < values.length; ++i)
        {
            this.state[i] = values[i];
        }
    }

    /**
     * Resets result first, so it returns 0 except when action 3 sees state[7] at 0 and returns 1.
     * Actions 5 and 7 do nothing, and values outside 0-9 fall through with no handler.
     */
    public int act(int keyCode)
    {
        this.result = 0;
        this.setMode(keyCode);

        switch (this.state[5])
        {
        case 0:
            this.handleCommand();
            break;

        case 1:
            this.executeCommand();
            break;

        case 2:
            this.waitOther();
            break;

        case 3:
            this.finish();
            break;

        case 4:
            this.loadStats();
            break;

        case 5:
            this.pause();
            break;

        case 6:
            this.waitAgain();
            break;

        case 7:
            this.stop();
            break;

        case 8:
            this.moveToTarget();
            break;

        case 9:
            this.waitIdle();
        }

        return this.result;
    }

    /**
     * The amount comes from GameScreen.supplyCount. Unknown kinds are ignored.
     */
    public void addSupply(byte kind, int index)
    {
        // Kind 0 adds to gem levels, kind 1 to column 5 of itemStats and kind 2 to column 4 of
        // herbStats; an index outside the table throws ArrayIndexOutOfBoundsException.
        switch (kind)
        {
        case 0:
            GameData.gemLevels[index] += GameScreen.supplyCount;
            break;

        case 1:
            GameData.itemStats[index][5] += GameScreen.supplyCount;
            break;

        case 2:
            GameData.herbStats[index][4] += GameScreen.supplyCount;
            break;

        default:
        }
    }

    /**
     * Subtracts GameScreen.supplyCount from the same cell addSupply adds to for that kind and
     * index.
     */
    public void removeSupply(byte kind, int index)
    {
        switch (kind)
        {
        case 0:
            GameData.gemLevels[index] -= GameScreen.supplyCount;
            break;

        case 1:
            GameData.itemStats[index][5] -= GameScreen.supplyCount;
            break;

        case 2:
            GameData.herbStats[index][4] -= GameScreen.supplyCount;
            break;

        default:
        }
    }

    /**
     * Writes stats[4] directly, with none of the cap at stats[6] that useItem applies.
     */
    public void addHealth(int amount)
    {
        this.stats[4] += amount;
    }

    public void removeHealth(int amount)
    {
        this.stats[4] -= amount;
    }

    /**
     * Same field that 60% of kills add the enemy's gold to in attack.
     */
    public void addGold(int amount)
    {
        this.stats[11] += amount;
    }

    public void removeGold(int amount)
    {
        this.stats[11] -= amount;
    }

    /**
     * The frame depends on kind, action and facing, plus the skill only while attacking. state[0]
     * - 1 turns the 1-based kind into a sprite index, and the value drawSprite returns is what the
     * waiting actions test.
     */
    public void draw(Graphics graphics, int x, int y)
    {
        int frame = 0;

        if (this.state[5] == 9)
        {
            frame = Settings.findFrame(this.state[0], this.state[5], this.state[6], this.skill);
        }
        else
        {
            frame = Settings.findFrame(this.state[0], this.state[5], this.state[6], 0);
        }

        this.state[7] = Midlet.drawSprite(graphics, this.state[0] - 1, frame, x, y, this.state[7]);
    }

    /**
     * Handler for action 1. A direction key only turns the unit and goes back to action 0 without
     * moving; skill and item keys act as in handleCommand, and no key leaves the unit in action 1.
     */
    public void executeCommand()
    {
        switch (this.command)
        {
        case 0:
        case 1:
        case 2:
        case 3:
            if (this.state[6] != this.command)
            {
                this.state[6] = this.command;
            }

            this.setAction(0);
            break;

        case 4:
            this.skill = Settings.hotkeys[0];
            this.setAction(9);
            this.attack(this.skill);
            break;

        case 5:
            // Without the second unlock the key does nothing and the action stays 1.
            if (tier2Given)
            {
                this.skill = Settings.hotkeys[1];
                this.setAction(9);
                this.attack(this.skill);
            }

            break;

        case 6:
            if (tier1Given)
            {
                this.skill = Settings.hotkeys[2];
                this.setAction(9);
                this.attack(this.skill);
            }

            break;

        case 7:
            this.item = Settings.hotkeys[3];
            this.setAction(6);
            this.useItem(this.item);
            break;

        case 8:
            this.item = Settings.hotkeys[4];
            this.setAction(6);
            this.useItem(this.item);
        }
    }

    public void setFacing(int facing)
    {
        this.facing = facing;
    }

    /**
     * Action 8: once the unit is within one step (stats[2] by stats[3]) of the target, it snaps
     * onto it, moves its tile mark, switches to action 1 facing this.facing and decrements
     * GameScreen.pendingActions. Otherwise it takes one more step. Example: at (10,10) aiming for
     * (14,10) with steps 4 and 4, it arrives at once.
     */
    public void moveToTarget()
    {
        if (Math.abs(this.state[1] - this.state[3]) <= this.stats[2] && Math.abs(this.state[2] - this.state[4]) <= this.stats[3])
        {
            GameData.setTile(this.state[1], this.state[2], (byte)0);
            this.state[1] = this.state[3];
            this.state[2] = this.state[4];
            GameData.setTile(this.state[1], this.state[2], (byte) -1);
            this.state[5] = 1;
            this.state[6] = this.facing;
            --GameScreen.pendingActions;
        }
        else
        {
            this.stepTowardTarget();
        }
    }

    /**
     * The four checks run in order and later ones override earlier ones on ties. Example: at
     * (10,10) with target (10,20), facing 3 is set and then replaced by 1, so the unit moves +x
     * and +y. Every step moves both axes by the full step, so movement is always diagonal.
     */
    public void stepTowardTarget()
    {
        if (this.state[3] <= this.state[1] && this.state[4] <= this.state[2])
        {
            this.state[6] = 0;
        }

        if (this.state[3] >= this.state[1] && this.state[4] <= this.state[2])
        {
            this.state[6] = 2;
        }

        if (this.state[3] <= this.state[1] && this.state[4] >= this.state[2])
        {
            this.state[6] = 3;
        }

        if (this.state[3] >= this.state[1] && this.state[4] >= this.state[2])
        {
            this.state[6] = 1;
        }

        // The old tile is cleared before the move and the new one marked -1 after it, so only the
        // tile the unit ends on stays marked.
        GameData.setTile(this.state[1], this.state[2], (byte)0);

        switch (this.state[6])
        {
        case 0:
            this.state[1] -= this.stats[2];
            this.state[2] -= this.stats[3];
            break;

        case 1:
            this.state[1] += this.stats[2];
            this.state[2] += this.stats[3];
            break;

        case 2:
            this.state[1] += this.stats[2];
            this.state[2] -= this.stats[3];
            break;

        case 3:
            this.state[1] -= this.stats[2];
            this.state[2] += this.stats[3];
        }

        GameData.setTile(this.state[1], this.state[2], (byte) -1);
    }

    /**
     * Handler for action 0. Directions face and step at once. Keys 5, 7 and 9 start action 9 and
     * attack, keys 1 and 3 start action 6 and use an item, and no key moves to action 1. setAction
     * runs before attack or useItem, so the setAction(1) they call on failure, or setAction(4) on
     * a level up, wins.
     */
    public void handleCommand()
    {
        switch (this.command)
        {
        case 0:
        case 1:
        case 2:
        case 3:
            if (this.state[6] != this.command)
            {
                this.state[6] = this.command;
            }

            this.stepInDirection(this.command);
            break;

        case 4:
            this.skill = Settings.hotkeys[0];
            this.setAction(9);
            this.attack(this.skill);
            break;

        case 5:
            if (tier2Given)
            {
                this.skill = Settings.hotkeys[1];
                this.setAction(9);
                this.attack(this.skill);
            }

            break;

        case 6:
            if (tier1Given)
            {
                this.skill = Settings.hotkeys[2];
                this.setAction(9);
                this.attack(this.skill);
            }

            break;

        case 7:
            this.item = Settings.hotkeys[3];
            this.setAction(6);
            this.useItem(this.item);
            break;

        case 8:
            this.item = Settings.hotkeys[4];
            this.setAction(6);
            this.useItem(this.item);
            break;

        case 9:
            this.setAction(1);
        }
    }

    /**
     * Action 9 returns to action 0 once the attack animation reports 0.
     */
    public void waitIdle()
    {
        if (this.state[7] == 0)
        {
            this.setAction(0);
        }
    }

    public void waitOther()
    {
        if (this.state[7] == 0)
        {
            this.setAction(0);
        }
    }

    /**
     * Action 3 never leaves on its own; act keeps returning 1 as long as state[7] stays 0.
     */
    public void finish()
    {
        if (this.state[7] == 0)
        {
            this.result = 1;
        }
    }

    /**
     * Level in stats[1] is 1-based, item ids start at 11 and weapon ids at 30 in groups of 5. For
     * example, weapon 37 reads weaponStats[1].
     */
    public void loadStats()
    {
        // Each stat is the base from the level row plus equipment: column 3 of the slot-15 item
        // adds 3 per point to stats[6], the slot-13 item does the same for stats[7], and column 2
        // of the weapon group adds to stats[8].
        this.stats[6] = GameData.levelStats[this.stats[1] - 1][0] + GameData.itemStats[this.stats[15] - 11][3] * 3;
        // Health and stats[5] are refilled to their new maxima on every call.
        this.stats[4] = this.stats[6];
        this.stats[7] = GameData.levelStats[this.stats[1] - 1][1] + GameData.itemStats[this.stats[13] - 11][3] * 3;
        this.stats[5] = this.stats[7];
        this.stats[8] = GameData.levelStats[this.stats[1] - 1][2] + GameData.weaponStats[(this.stats[14] - 30) / 5][2];
        this.stats[9] = GameData.levelStats[this.stats[1] - 1][3] + GameData.itemStats[this.stats[15] - 11][4];
        this.stats[10] = GameData.levelStats[this.stats[1] - 1][4] + GameData.itemStats[this.stats[15] - 11][4];
        this.stats[17] = GameData.levelStats[this.stats[1] - 1][5];
        this.stats[18] = GameData.levelStats[this.stats[1] - 1][6] + GameData.itemStats[this.stats[13] - 11][3];
        this.stats[19] = GameData.levelStats[this.stats[1] - 1][7] + GameData.itemStats[this.stats[15] - 11][3];
        this.stats[20] = GameData.levelStats[this.stats[1] - 1][8];
        this.stats[21] = GameData.levelStats[this.stats[1] - 1][9] + GameData.itemStats[this.stats[16] - 11][3];

        // Action 4 lasts until the animation reports 0, and the stats are recomputed on each tick
        // until then.
        if (this.state[7] == 0)
        {
            this.setAction(0);
        }
    }

    public void pause()
    {
    }

    public void stop()
    {
    }

    public void waitAgain()
    {
        if (this.state[7] == 0)
        {
            this.setAction(0);
        }
    }

    /**
     * Moves only the target, not the unit, and only while the new x would stay above 0.
     */
    public void moveLeft()
    {
        if (this.state[3] > this.stats[2])
        {
            this.state[3] = this.state[3] - this.stats[2];
        }
    }

    public void moveRight()
    {
        // Keeps the new target x below MapRenderer.mapPixelWidth.
        if (this.state[3] < MapRenderer.mapPixelWidth - this.stats[2])
        {
            this.state[3] = this.state[3] + this.stats[2];
        }
    }

    public void moveUp()
    {
        // Keeps the new target y above 7 steps, so a top band is never entered. Example: with step
        // 4 the target must stay above y 28.
        if (this.state[4] > 8 * this.stats[3])
        {
            this.state[4] = this.state[4] - this.stats[3];
        }
    }

    public void moveDown()
    {
        if (this.state[4] < MapRenderer.mapPixelHeight - this.stats[3])
        {
            this.state[4] = this.state[4] + this.stats[3];
        }
    }

    public void moveDirection(int direction)
    {
        // All four directions are diagonal: 0 up-left, 1 down-right, 2 up-right, 3 down-left. Each
        // axis is checked on its own, so at an edge only the other axis changes.
        switch (direction)
        {
        case 0:
            this.moveLeft();
            this.moveUp();
            break;

        case 1:
            this.moveRight();
            this.moveDown();
            break;

        case 2:
            this.moveUp();
            this.moveRight();
            break;

        case 3:
            this.moveDown();
            this.moveLeft();
        }
    }

    /**
     * When GameData.isOccupied is true for the new target, the target is set back to the current
     * position, so the unit stays put. Otherwise the unit jumps to the target. The old tile is
     * cleared first and the final tile marked -1.
     */
    public void stepInDirection(int direction)
    {
        GameData.setTile(this.state[1], this.state[2], (byte)0);
        this.moveDirection(direction);

        if (GameData.isOccupied(this.state[3], this.state[4]))
        {
            this.setTarget(this.state[1], this.state[2]);
        }

        // After the check the target is either the free new spot or the old position, and the unit
        // jumps to it.
        this.setPosition(this.state[3], this.state[4]);
        GameData.setTile(this.state[1], this.state[2], (byte) -1);
    }

    public void setPosition(int x, int y)
    {
        this.state[1] = x;
        this.state[2] = y;
    }

    public void setTarget(int x, int y)
    {
        this.state[3] = x;
        this.state[4] = y;
    }

    public void setDirection(int direction)
    {
        this.state[6] = direction;
    }

    /**
     * Every change of action sets state[7] and timer back to 0, so a waiting action sees 0 until
     * draw stores a new value.
     */
    public void setAction(int action)
    {
        this.state[7] = 0;
        this.timer = 0;
        this.state[5] = action;
    }

    // Maps a key code (soft keys or number keys) to a command; 9 means no command
    public void setMode(int keyCode)
    {
        this.command = 9;

        switch (keyCode)
        {
        // Codes -5 to -1 map to the same commands as keys 5, 6, 4, 8 and 2 respectively.
        case -5:
        case Canvas.KEY_NUM5:
            this.command = 4;
            break;

        case -4:
        case Canvas.KEY_NUM6:
            this.command = 1;
            break;

        case -3:
        case Canvas.KEY_NUM4:
            this.command = 0;
            break;

        case -2:
        case Canvas.KEY_NUM8:
            this.command = 3;
            break;

        case -1:
        case Canvas.KEY_NUM2:
            this.command = 2;
            break;

        case Canvas.KEY_NUM1:
            this.command = 7;
            break;

        case Canvas.KEY_NUM3:
            this.command = 8;
            break;

        case Canvas.KEY_NUM7:
            this.command = 5;
            break;

        case Canvas.KEY_NUM9:
            this.command = 6;
        }
    }

    /**
     * canSpend is checked first, and a failure switches to action 1. Otherwise a rectangle is
     * built from the skillTable row for this kind and skill: columns 0-1 offset the near corner
     * from the position, columns 2-3 give the size, and facing sets the signs. Example: facing 1
     * at (100,50) with offsets 8,8 and size 16,16 gives corners (108,58) and (124,74).
     */
    public void attack(int skillIndex)
    {
        if (this.canSpend(skillIndex))
        {
            int x1 = 0;
            int y1 = 0;
            int x2 = 0;
            int y2 = 0;

            switch (this.state[6])
            {
            case 0:
                x1 = this.state[1] - Settings.skillTable[this.state[0] - 1][skillIndex][0];
                y1 = this.state[2] - Settings.skillTable[this.state[0] - 1][skillIndex][1];
                x2 = x1 - Settings.skillTable[this.state[0] - 1][skillIndex][2];
                y2 = y1 - Settings.skillTable[this.state[0] - 1][skillIndex][3];
                break;

            case 1:
                x1 = this.state[1] + Settings.skillTable[this.state[0] - 1][skillIndex][0];
                y1 = this.state[2] + Settings.skillTable[this.state[0] - 1][skillIndex][1];
                x2 = x1 + Settings.skillTable[this.state[0] - 1][skillIndex][2];
                y2 = y1 + Settings.skillTable[this.state[0] - 1][skillIndex][3];
                break;

            case 2:
                x1 = this.state[1] + Settings.skillTable[this.state[0] - 1][skillIndex][0];
                y1 = this.state[2] - Settings.skillTable[this.state[0] - 1][skillIndex][1];
                x2 = x1 + Settings.skillTable[this.state[0] - 1][skillIndex][2];
                y2 = y1 - Settings.skillTable[this.state[0] - 1][skillIndex][3];
                break;

            case 3:
                x1 = this.state[1] - Settings.skillTable[this.state[0] - 1][skillIndex][0];
                y1 = this.state[2] + Settings.skillTable[this.state[0] - 1][skillIndex][1];
                x2 = x1 - Settings.skillTable[this.state[0] - 1][skillIndex][2];
                y2 = y1 + Settings.skillTable[this.state[0] - 1][skillIndex][3];
            }

            Enumeration keys = GameScreen.enemyMap.keys();

            while (keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                Enemy enemy = (Enemy)GameScreen.enemyMap.get(key);

                // Only enemies in actions 0, 1, 5 or 6 can be hit; others are skipped.
                switch (enemy.state[5])
                {
                case 0:
                case 1:
                case 5:
                case 6:
                    if (GameData.isInsideRect(enemy.state[1], enemy.state[2], x1, y1, x2, y2))
                    {
                        // Element of the equipped gem: +40% or -40% damage depending on the enemy's element
                        int element = (this.stats[14] - 30) % 5;

                        // The test groups as (element 4 and enemy 0) or enemy equal to element +
                        // 1, so 4 wraps to 0, and the next branch wraps 0 to 4 the same way.
                        // Example: skill damage 10 plus stats[8] 5 gives 15, raised by 15*40/100 =
                        // 6 to 21, or cut to 9.
                        if (element == 4 && enemy.stats[13] == 0 || enemy.stats[13] == element + 1)
                        {
                            enemy.stats[3] -= Settings.skillTable[this.state[0] - 1][skillIndex][6] + this.stats[8] + (Settings.skillTable[this.state[0] - 1][skillIndex][6] + this.stats[8]) * 40 / 100;
                        }
                        else if (element == 0 && enemy.stats[13] == 4 || enemy.stats[13] == element - 1)
                        {
                            enemy.stats[3] -= Settings.skillTable[this.state[0] - 1][skillIndex][6] + this.stats[8] - (Settings.skillTable[this.state[0] - 1][skillIndex][6] + this.stats[8]) * 40 / 100;
                        }
                        else
                        {
                            enemy.stats[3] -= Settings.skillTable[this.state[0] - 1][skillIndex][6] + this.stats[8];
                        }

                        // At 0 or below, health is clamped to 0 and the enemy is set to mode 4; a
                        // surviving enemy is set to mode 3.
                        if (enemy.stats[3] <= 0)
                        {
                            enemy.stats[3] = 0;
                            enemy.setMode(4);
                            // roll is 0-99: under 60 gives gold from enemy.stats[11], 60-79 a
                            // herb, 80-89 equipment, and 90-99 no drop.
                            int roll = Math.abs(Enemy.random.nextInt() % 100);

                            if (roll < 60)
                            {
                                rewardPending = true;
                                rewardType = 0;
                                rewardValue = enemy.stats[11];
                                this.stats[11] += rewardValue;
                            }
                            else
                            {
                                int dropGroup;

                                if (roll < 80)
                                {
                                    rewardPending = true;
                                    rewardType = 1;
                                    // The drop group is 1-based in enemy.stats[12].
                                    dropGroup = enemy.stats[12] - 1;
                                    rewardValue = GameData.herbDrops[dropGroup][Math.abs(Enemy.random.nextInt()) % GameData.herbDrops[dropGroup].length];
                                    ++GameData.herbStats[rewardValue][4];
                                }
                                else if (roll < 90)
                                {
                                    rewardPending = true;
                                    rewardType = 2;
                                    dropGroup = enemy.stats[12] - 1;
                                    int pick = Math.abs(Enemy.random.nextInt()) % GameData.equipmentDrops[dropGroup].length;
                                    rewardValue = GameData.equipmentDrops[dropGroup][pick];

                                    if (rewardValue < 11)
                                    {
                                        // Values under 11 become weapon ids from 30 upward. Value 2
                                        // with random 3 gives 35, counted in weaponCounts[1][0].
                                        rewardValue = rewardValue + 30 + Math.abs(Enemy.random.nextInt()) % 5;
                                        ++GameData.weaponCounts[(rewardValue - 30) / 5][(rewardValue - 30) % 5];
                                    }
                                    else
                                    {
                                        ++GameData.itemStats[rewardValue - 11][5];
                                    }
                                }
                            }

                            // Kill points are added on every kill, whether or not anything
                            // dropped.
                            this.stats[12] += enemy.stats[10];

                            // Each unlock fires once because its flag is set here. One kill can
                            // trigger several rewards, and the rewardType set last is the one
                            // left.
                            if (!tier1Given && this.stats[12] > 25)
                            {
                                rewardPending = true;
                                rewardType = 3;
                                tier1Given = true;
                            }

                            if (!tier2Given && this.stats[12] > 45)
                            {
                                rewardPending = true;
                                rewardType = 4;
                                tier2Given = true;
                            }

                            // The level stops at 10. The threshold is read with the current level
                            // minus 1, so a kill gives at most one level, and action 4 makes
                            // loadStats recompute the stats.
                            if (this.stats[1] < 10 && this.stats[12] >= GameData.levelThresholds[this.stats[1] - 1])
                            {
                                ++this.stats[1];
                                rewardPending = true;
                                rewardType = 5;
                                this.setAction(4);
                            }
                        }
                        else
                        {
                            enemy.setMode(3);
                        }
                    }
                }
            }
        }
        else
        {
            this.setAction(1);
        }
    }

    /**
     * Skill 0 is free. Any other skill costs weaponStats[weapon group][3] from stats[5], and a true
     * result has already deducted it.
     */
    public boolean canSpend(int skillIndex)
    {
        boolean enough = true;

        // The cost is column 3 of the weapon group, (stats[14] - 30) / 5. Example: with cost 3, a
        // stats[5] of 2 fails and nothing is taken, and 5 leaves 2.
        if (skillIndex != 0 && this.stats[5] < GameData.weaponStats[(this.stats[14] - 30) / 5][3])
        {
            enough = false;
        }

        if (enough && skillIndex != 0)
        {
            this.stats[5] -= GameData.weaponStats[(this.stats[14] - 30) / 5][3];
        }

        return enough;
    }

    /**
     * herbStats[itemIndex][4] is the owned count. itemEffects[1][0] lists herbStats columns and
     * itemEffects[1][1] the stats they add to. Health is capped at stats[6] and stats[5] at
     * stats[7], and one use consumes one item.
     */
    public void useItem(int itemIndex)
    {
        if (GameData.herbStats[itemIndex][4] != 0)
        {
            // Each pair is added in order and capped right after it is added; stats other than 4
            // and 5 get no cap.
            for (int i = 0; i < Settings.itemEffects[1][0].length; ++i)
            {
                this.stats[Settings.itemEffects[1][1][i]] += GameData.herbStats[itemIndex][Settings.itemEffects[1][0][i]];

                if (Settings.itemEffects[1][1][i] == 4 && this.stats[4] > this.stats[6])
                {
                    this.stats[4] = this.stats[6];
                }
                else if (Settings.itemEffects[1][1][i] == 5 && this.stats[5] > this.stats[7])
                {
                    this.stats[5] = this.stats[7];
                }
            }

            --GameData.herbStats[itemIndex][4];
        }
        else
        {
            // With none owned, the unit switches to action 1 in place of the action 6 already set.
            this.setAction(1);
        }
    }
}
