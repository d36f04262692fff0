/*
 * Runs one map enemy as a state machine: update dispatches on the mode in state[5] to a handler
 * that reads the shared GameScreen.player, may change mode through setMode, and moves the enemy by
 * shifting the target in state[3..4] and then copying it into the position. Each move clears the
 * enemy's cell with GameData.setTile and writes stats[0] at the new cell, so the map grid mirrors
 * where enemies stand. Attacks lower the player's hp in player.stats[4] and set its action. draw
 * renders the sprite for the current mode and direction plus a health bar and name label.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Enemy implements Actor{

	// 0 sprite, 1-2 position, 3-4 target, 5 mode, 6 direction, 7 animation frame, 8 kind
	public int[] state;
	// 0 tile id, 1-2 step, 3 hp, 4 max hp, 5-6 sight range, 7-8 damage, 13 element, 14 level
	public int[] stats;
	/**
	 * Counts update ticks since the last setMode or setDirection; ambush and die wait on it.
	 */
	private int timer ; 
	/**
	 * Shared by every Enemy for the percent rolls.
	 */
	public static Random random = new Random();
	
	private final int maxWidth = 10;
	private final int maxHeight = 10;
	private final int maxDepth = 10;
	private final int maxSteps = 10;
	private final int attackRadius = 2;
	private final int chaseRadius = 4;
	private int skillIndex = 0;
	
	/**
	 * Copies the elements, so later writes to the caller's array do not reach this enemy; setState
	 * copies the same way.
	 */
	public void setStats(int[] data) {
		stats = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			stats[i] = data[i];
		}
	}

	public void setState(int[] data) {
		state = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			state[i] = data[i];
		}

		
	}

	/**
	 * Mode 7 has no case, so an enemy put there by die() stops acting.
	 */
	public void update(int delta) {
		switch (state[5]) {
		case 0:
			watch();
			break;
		case 1:
			approach();
			break;
		case 2:
			idle();
			break;
		case 3:
			ambush();
			break;
	   case 4:
			die();
			break;
	   case 5:
			guard();
			break;
	   case 6:
			retreat();
			break;
	   case 8:
		roam();
		break;
	   case 9:
			followPath();
			break;
		}
	}

	public void draw(Graphics g, int x, int y) {
		int path = 0;
		// In mode 8 the frame is chosen per skill, so the attack animation matches skillIndex;
		// every other mode uses variant 0.
		if(state[5] == 8){
			path = Settings.findFrame(state[0],
					state[5], state[6],skillIndex);
		}else{
			path = Settings.findFrame(state[0],
					state[5], state[6],0);
		}
		// drawSprite returns the next animation frame, which is stored back so the animation
		// advances across draws; setMode resets it to 0.
		state[7] = Midlet.drawSprite(g, state[0] - 1, path,
				x, y, state[7]);
		drawHealthBar(g,x,y,0xff0000);
	}

	public void approach() {
		if (playerInRange()) {
			// Integer division makes this zero when hp is below a tenth of max hp: with max 100,
			// hp 9 gives 9/10 = 0 and the enemy retreats (mode 6), while hp 10 gives 1 and it
			// guards (mode 5).
			if (stats[3] / (stats[4] / 10) == 0)
				setMode(6);
			else
				setMode(5);
		}
	}
	public void watch() {
		timer++;
		if (playerInRange()) {
			// Same low-hp test as approach; watch also counts ticks.
			if (stats[3] / (stats[4] / 10) == 0)
				setMode(6);
			else
				setMode(5);
		}
	}
	
	public void roam() {
		// Acts only when the animation frame is back at 0, so the mode-8 attack animation plays
		// through before a 10% roll sends the enemy to retreat and otherwise to approach.
		if(state[7] == 0)
		if (Math.abs(random.nextInt()) % 100 < 10) {
			setMode(6);
		} else {
			setMode(1);
		}			
	}
	public void ambush() {
		timer++;
		// setMode zeroes timer, so this fires on the third update in ambush mode.
		if (timer > 2) {
			if (stats[3] / (stats[4] / 10) == 0)
				setMode(6);
			else {
				if (inAttackRange()){
					if (Math.abs(random.nextInt()) % 100 < 10){
						// Mode 8 plays the skill animation; roam picks the next mode once it ends.
						setMode(8);
						dealDamage(skillIndex);
					}
					else
						setMode(1);
				} else
					setMode(1);
			}
		}
    }
	public void die() {
		timer++;
		// The fifth update after entering mode 4 removes the enemy from the map grid.
		if (timer > 4) {
			GameData.setTile(state[1], state[2],
					(byte) 0);			
			setMode(7);
		}
    }
	public void guard() {
		timer++;
		if (playerInRange()) {
			chase();
		}else{
			setMode(1);
		}
    }
	public void retreat() {
		timer++;
		if (playerInRange()) {
			// In range, a 20% roll turns to guard and strikes once; otherwise the enemy moves away
			// from the player.
			if (Math.abs(random.nextInt()) % 100 < 20){
				setMode(5);
				dealDamage(skillIndex);
			}else{
				flee();
			}
		}else{
			setMode(1);
		}
    }
	public void idle() {
	}
	public void followPath() {
		// Arrived when within one step on both axes; snaps to the target and decrements the
		// shared pendingActions once per arrival.
		if ((Math.abs(state[1] - state[3]) <= stats[1])
				&& (Math.abs(state[2] - state[4]) <= stats[2])) {
			GameData.setTile(state[1], state[2],
					(byte) 0);
			state[1] = state[3];
			state[2] = state[4];
			GameData.setTile(state[1], state[2],
					(byte) stats[0]);
			// Written directly rather than through setMode, so timer and the animation frame are
			// kept.
			state[5] = 1;
			state[6] = facing;
			GameScreen.pendingActions--;
		} else {
			stepToward();
		}
		
	}
	public int facing;
	public void setFacing(int f){
		facing = f;
	}
	 public void stepToward() {
			// The four tests overlap on ties and later ones win, so a target equal to the position
			// ends on direction 1. Directions: 0 up-left, 1 down-right, 2 up-right, 3 down-left,
			// each moving stats[1] on x and stats[2] on y.
			if ((state[3] <= state[1])
					&& (state[4] <= state[2]))
				state[6] = 0;
			if ((state[3] >= state[1])
					&& (state[4] <= state[2]))
				state[6] = 2;
			if ((state[3] <= state[1])
					&& (state[4] >= state[2]))
				state[6] = 3;
			if ((state[3] >= state[1])
					&& (state[4] >= state[2]))
				state[6] = 1;
			GameData.setTile(state[1], state[2],
					(byte) 0);
			switch (state[6]) {
			case 0:
				state[1] -= stats[1];
				state[2] -= stats[2];
				break;
			case 1:
				state[1] += stats[1];
				state[2] += stats[2];
				break;
			case 2:
				state[1] += stats[1];
				state[2] -= stats[2];
				break;
			case 3:
				state[1] -= stats[1];
				state[2] += stats[2];
				break;
			}
			GameData.setTile(state[1], state[2],
					(byte) stats[0]);
    }
	public void flee(){
			GameData.setTile(state[1], state[2],
					(byte) 0);
			// Picks one of four diagonals from the quadrant the player is in; chase() uses the
			// opposite mapping.
			if ((state[1] >= GameScreen.player.state[1])
					&& (state[2] >= GameScreen.player.state[2]))
				setDirection(1);
			else if ((state[1] < GameScreen.player.state[1])
					&& (state[2] < GameScreen.player.state[2]))
				setDirection(0);
			else if ((state[1] <= GameScreen.player.state[1])
					&& (state[2] >= GameScreen.player.state[2]))
				setDirection(3);
			else
				setDirection(2);
	
			// Shifts the target away from the player starting from whatever target was left
			// before; the position is then set to it.
			moveByPriority(state[6]);
	
			// step back onto the current position when the target is taken
			if (GameData.isOccupied(state[3], state[4]))
				setTarget(state[1], state[2]);
	
			setPosition(state[3], state[4]);
			GameData.setTile(state[1], state[2],
					(byte) stats[0]);
	}
	public void chase(){
			GameData.setTile(state[1], state[2],
					(byte) 0);
			// Same quadrant test as flee with the directions swapped, so the enemy heads toward
			// the player.
			if ((state[1] >= GameScreen.player.state[1])
					&& (state[2] >= GameScreen.player.state[2]))
				setDirection(0);
			else if ((state[1] < GameScreen.player.state[1])
					&& (state[2] < GameScreen.player.state[2]))
				setDirection(1);
			else if ((state[1] <= GameScreen.player.state[1])
					&& (state[2] >= GameScreen.player.state[2]))
				setDirection(2);
			else
				setDirection(3);
	
			if (!inAttackRange()){
				// Far from the player (Manhattan distance over 50) it moves on both axes, near it
				// on one: dx 30 and dy 25 give 55, a diagonal step.
				if(Math.abs(state[1] - GameScreen.player.state[1]) + Math.abs(state[2] - GameScreen.player.state[2]) > 50)
				moveByPriority(state[6]);
				else
				moveSingle(state[6]);	
			}
			else{
				if (Math.abs(random.nextInt()) % 100 < 10){
					setMode(8);
					dealDamage(skillIndex);
				}
			}
			// Runs after an attack as well, where the target has not been moved.
			if (GameData.isOccupied(state[3], state[4]))
				setTarget(state[1], state[2]);
	
			setPosition(state[3], state[4]);
			GameData.setTile(state[1], state[2],
					(byte) stats[0]);
	}
	
	
	public void dealDamage(int damage) {
		// player.stats[21] acts as an evade chance: with 30, only rolls 31..99 hit, 69 in 100.
		if (Math.abs(random.nextInt())%100 > GameScreen.player.stats[21])
		{
			// The ternary is evaluated before -=, so damage is stats[7]+stats[8] minus
			// player.stats[9], floored at 0: 12+3-5 deals 10.
			GameScreen.player.stats[4] -= stats[7] + stats[8]
					- GameScreen.player.stats[9] < 0 ? 0 : stats[7] + stats[8]- GameScreen.player.stats[9];			
		}
		// The player's action is set on a miss too; hp of exactly 0 still gives action 2.
		if(GameScreen.player.stats[4] < 0)
		GameScreen.player.setAction(3);
		else
		GameScreen.player.setAction(2);
	}

	public void moveLeft() {
		// The move methods change only the target, and a step that would leave the bounds is
		// skipped rather than clamped; moveUp keeps y above six steps from the top.
		if (state[3] > stats[1]) {
			state[3] -= stats[1];
		}
	}

	public void moveRight() {
		if (state[3] < MapRenderer.mapPixelWidth - stats[1]) {
			state[3] += stats[1];
		}
	}

	public void moveUp() {
		if (state[4] > 6*stats[2]) {
			state[4] -= stats[2];
		}
	}

	public void moveDown() {
		if (state[4] < MapRenderer.mapPixelHeight - stats[2]) {
			state[4] += stats[2];
		}
	}

	/**
	 * Every mode change restarts timer and the animation frame.
	 */
	public void setMode(int mode) {
		timer = 0;
		state[5] = mode;
		state[7]=0;
	}

	public void setDirection(int dir) {
		timer = 0;
		state[6] = dir;

	}
 /**
  * Moves the target one step on both axes, with the same direction codes as stepToward.
  */
 public void moveByPriority(int direct) {
		switch (direct) {
		case 0:
			moveLeft();
			moveUp();
			break;
		case 1:
			moveRight();
			moveDown();
			break;
		case 2:
			moveUp();
			moveRight();
			break;
		case 3:
			moveDown();
			moveLeft();
			break;
		}
	}
/**
 * Moves on one axis only, and here 2 means up and 3 down, not the diagonals moveByPriority uses.
 */
public void moveSingle(int direct) {
		switch (direct) {
		case 0:
			moveLeft();
			break;
		case 1:
			moveRight();
			break;
		case 2:
			moveUp();
			break;
		case 3:
			moveDown();
			break;
		}
	}

public void setPosition(int posX, int posY) {
		state[1] = posX;
		state[2] = posY;
	}

public void setTarget(int pathX, int pathY) {
		state[3] = pathX;
		state[4] = pathY;
	}
public void drawHealthBar(Graphics g,int x,int y,int color){
	final int barWidth = 20;
	final int barHeight = 2;
	final int offsetX = x - 10;
	final int offsetY = y - 40;
	
	// The bar is 20 pixels at full hp, rounded up so any hp left shows: hp 7 of 30 gives 140/30 =
	// 4 remainder 20, so 5 pixels.
	int hp = stats[3] * barWidth / stats[4];
	if(stats[3] * barWidth % stats[4] >0)
		hp += 1;
	g.setColor(color);
	g.fillRect(offsetX, offsetY, hp, barHeight);
	g.setColor(0x00);
	g.drawRect(offsetX - 1, offsetY - 1, barWidth + 1, barHeight + 1);
	g.setColor(color);
	g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	// Anchor 0 counts as TOP|LEFT in MIDP; the label is the name for kind state[8] and level
	// stats[14] with the element in brackets.
	g.drawString(GameData.monsterNames[state[8]][stats[14]]+"["+GameData.fiveElements[stats[13]]+"]",
			offsetX - 10, offsetY - 15,0);
}

	public boolean playerInRange() {
		// A box reaching stats[5] on x and stats[6] on y from the enemy on each side.
		int left = state[1] - stats[5];
		int top = state[2] - stats[6];
		int right = state[1] + stats[5];
		int bottom = state[2] + stats[6];

		return GameData.isInsideRect(GameScreen.player.state[1], GameScreen.player.state[2],
				left, top, right, bottom);
	}

	/**
	 * The box is taken from skillTable row state[8]+1 and column skillIndex and mirrored per
	 * direction, so for some directions right or bottom lie before left or top.
	 */
	public boolean inAttackRange() {
		int left = 0, top = 0, right = 0, bottom = 0;

		switch (state[6]) {
		case 0:
			// Offsets come from columns 0-1 and box size from columns 2-3; direction 0 subtracts
			// all four.
			left = state[1] -Settings.skillTable[state[8]+1][skillIndex][0];
			top = state[2] -Settings.skillTable[state[8]+1][skillIndex][1];
			right = left - Settings.skillTable[state[8]+1][skillIndex][2];
			bottom = top - Settings.skillTable[state[8]+1][skillIndex][3];
			break;
		case 1:
			left = state[1] + Settings.skillTable[state[8]+1][skillIndex][0];
			top = state[2] + Settings.skillTable[state[8]+1][skillIndex][1];
			right = left + Settings.skillTable[state[8]+1][skillIndex][2];
			bottom = top + Settings.skillTable[state[8]+1][skillIndex][3];
			break;
		case 2:
			left = state[1] + Settings.skillTable[state[8]+1][skillIndex][0];
			top = state[2] - Settings.skillTable[state[8]+1][skillIndex][1];
			right = left + Settings.skillTable[state[8]+1][skillIndex][2];
			bottom = top - Settings.skillTable[state[8]+1][skillIndex][3];
			break;
		case 3:
			left = state[1] - Settings.skillTable[state[8]+1][skillIndex][0];
			top = state[2] + Settings.skillTable[state[8]+1][skillIndex][1];
			right = left - Settings.skillTable[state[8]+1][skillIndex][2];
			bottom = top + Settings.skillTable[state[8]+1][skillIndex][3];
			break;
		}
		return GameData.isInsideRect(GameScreen.player.state[1], GameScreen.player.state[2],
				left, top, right, bottom);
	}

}
