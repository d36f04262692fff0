/*
 * Drives a map actor that alternates between waiting, patrolling back and forth and walking to a
 * set target, chosen by the mode in state[5]. Like Enemy, each move clears the actor's grid cell
 * with GameData.setTile and writes stats[0] at the new one. In walk mode it steps 4 pixels
 * diagonally until within 4 of the target, then decrements GameScreen.pendingActions and keeps the
 * camera (GameScreen.mapX/mapY) on its position.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Patroller implements Actor{

	// 0 sprite, 1-2 position, 3-4 target, 5 mode, 6 direction, 7 animation frame
	public int[] state;
	public int[] stats;
	/**
	 * Ticks since the last setMode or setDirection; patrol counts it and moveTowardTarget reverses
	 * on it.
	 */
	private int timer ; 
	public static Random random = new Random();
	
	private final int maxSteps = 5;
	/**
	 * Patrol ticks before the direction flips; since setDirection zeroes timer, a flip comes every
	 * 11 patrol ticks.
	 */
	private final int maxWait = 10;
	public int facing;
	
	public void setState(int[] data) {
		state = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			state[i] = data[i];
		}

	}

	public void setStats(int[] data) {
		stats = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			stats[i] = data[i];
		}
		
	}

	public void update(int delta) {
		switch (state[5]) {
		case 0:
			patrol();
			break;
		case 1:
			rollStart();
			break;
		case 2:
			rest();
			break;
		case 3:
			walk();
			break;
		}
	}
	public void setFacing(int direction){
		facing = direction;
	}
	public void walk() {
		// Arrival uses the fixed step of 4 rather than stats, so once within 4 on both axes the
		// actor snaps to the target.
		if ((Math.abs(state[1] - state[3]) <= 4)
				&& (Math.abs(state[2] - state[4]) <= 4)) {
			GameData.setTile(state[1], state[2],
					(byte) 0);
			state[1] = state[3];
			state[2] = state[4];
			GameData.setTile(state[1], state[2],
					(byte) stats[0]);
			state[5] = 1;
			// After arriving, the facing comes from setFacing.
			state[6] =facing ;
			GameScreen.pendingActions--;
		} else {
			stepToward();
		}		
		// Set on every walk tick, arrived or not.
		GameScreen.mapX = state[1];
		GameScreen.mapY = state[2];
	}
	 public void stepToward() {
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
				state[1] -= 4;
				state[2] -=4;
				break;
			case 1:
				state[1] += 4;
				state[2] += 4;
				break;
			case 2:
				state[1] += 4;
				state[2] -=4 ;
				break;
			case 3:
				state[1] -=4 ;
				state[2] += 4;
				break;
			}
			GameData.setTile(state[1], state[2],
					(byte) stats[0]);
    }

	public void draw(Graphics g, int x, int y) {
		int path = 0;
		// Walking reuses the mode-0 animation.
		if(state[5] == 3){
			 path = Settings.findFrame(state[0],
					 0, state[6],0);
		}else{
			 path = Settings.findFrame(state[0],
					state[5], state[6],0);		
		}
		state[7] = Midlet.drawSprite(g, state[0] - 1, path,
				x, y, state[7]);
		
	}
	
	public void rollStart() {
	    // Leaves the waiting mode with a 5-in-1000 chance per update.
	    if(Math.abs(random.nextInt()) % 1000 < 5) {
	    	setMode(0);
	    }
	}
	
	public void patrol() {
		timer++;
		// A 20-in-1000 chance per tick stops patrolling and returns to mode 1.
		if (Math.abs(random.nextInt()) % 1000 < 20){
			setMode(1);
		}else{
			moveTowardTarget();
		}
    }
	public void rest() {
	}

	public void moveTowardTarget() {
		GameData.setTile(state[1], state[2],
				(byte) 0);

		// turn around after walking one way for a while
		if(timer > maxWait)
			setDirection((state[6] == 0)?1:0);

		moveByPriority(state[6]);

			
		// step back onto the current position when the target is taken
		if (GameData.isOccupied(state[3], state[4]))
			setTarget(state[1], state[2]);

		setPosition(state[3], state[4]);
		GameData.setTile(state[1], state[2],
				(byte) stats[0]);
	}

	public void setPosition(int posX, int posY) {
		state[1] = posX;
		state[2] = posY;
	}

	public void setTarget(int pathX, int pathY) {
		state[3] = pathX;
		state[4] = pathY;
	}

	public void setMode(int mode) {
		timer = 0;
		state[5] = mode;
		state[7]=0;
	}

	public void setDirection(int dir) {
		timer = 0;
		state[6] = dir;

	}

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

	public void moveUp() {
		// Unlike Enemy.moveUp, the top bound is one step.
		if (state[4] > stats[2]) {
			state[4] -= stats[2];
		}
	}

	public void moveRight() {
		if (state[3] < MapRenderer.mapPixelWidth - stats[1]) {
			state[3] += stats[1];
		}
	}

	public void moveDown() {
		if (state[4] < MapRenderer.mapPixelHeight - stats[2]) {
			state[4] += stats[2];
		}
	}

	public void moveLeft() {
		if (state[3] > stats[1]) {
			state[3] -= stats[1];
		}
	}

	
}
