/*
 * Starts the game as a MIDP application and holds the static tables that turn cell values into
 * images. The constructor records the running MIDlet in instance, startApp creates the GameScreen
 * and passes this MIDlet to it, and exitApp destroys and releases it. drawSprite steps a timed
 * animation over Settings frame data and returns the next tick, so callers keep that count and
 * pass it back each frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    /**
     * Created by startApp.
     */
    public GameScreen gameView;

    /**
     * Set by the constructor and cleared by exitApp; lets static code reach the running MIDlet.
     */
    public static Midlet instance;

    /**
     * Indexed by building code minus 1 (see MapRenderer.paint), then by frame. Each frame is a flat
     * list of triples: an image index, an x offset and a y offset. Each image is centered on its
     * offset point. Triples draw in list order, so later images cover earlier ones.
     */
    public static short[][][] spriteTable = {
			{
				{
				9,
				0,
				0
				}
			},
			
			
			
		
			{
				{
				10,
				0,
				0
				}
			},
			
			
		
		
			{
				{
				11,
				0,
				0
				}
			},
			
			
			
			{
				{
				12,
				0,
				0
				}
			},
			
		
			{
				{
				13,
				0,
				0
				}
			},
			
			
		
			{
				{
				14,
				0,
				0
				}
			},
			
			
			{
				{
				15,
				0,
				0
				}
			},
			
			
		
			{
				{
				16,
				0,
				0
				}
			},
			
			
			{
				{
				17,
				0,
				0
				}
			},
			
			{
				{
				18,
				0,
				0
				}
			},
			
		
			{
				{
				19,
				0,
				0
				}
			},
			
			
			{
				{
				20,
				0,
				0
				}
			},
			
			{
				{
				21,
				0,
				0
				}
			},
			{
				{
				22,
				19,
				6,
				22,
				16,
				3,
				22,
				14,
				9,
				22,
				13,
				6,
				22,
				10,
				3,
				22,
				8,
				9,
				22,
				3,
				8,
				22,
				7,
				6,
				22,
				4,
				3,
				22,
				0,
				5,
				22,
				-1,
				2,
				22,
				17,
				8,
				22,
				10,
				11,
				22,
				-8,
				5,
				22,
				-7,
				8,
				22,
				-3,
				6,
				22,
				0,
				9,
				22,
				-4,
				11,
				22,
				1,
				12,
				22,
				3,
				6,
				22,
				6,
				9,
				22,
				7,
				12,
				22,
				9,
				6,
				22,
				12,
				9,
				23,
				-1,
				-12
				}
			},
			
			{
				{
				22,
				13,
				7,
				22,
				-5,
				1,
				22,
				-4,
				4,
				22,
				0,
				2,
				22,
				3,
				5,
				22,
				-1,
				7,
				22,
				4,
				8,
				22,
				6,
				2,
				22,
				9,
				5,
				22,
				10,
				8,
				22,
				12,
				2,
				22,
				15,
				5,
				24,
				1,
				-35
				}
			},
			
			{
				{
				22,
				14,
				7,
				22,
				11,
				4,
				22,
				9,
				10,
				22,
				8,
				7,
				22,
				5,
				4,
				22,
				3,
				10,
				22,
				-2,
				9,
				22,
				2,
				7,
				22,
				-1,
				4,
				22,
				-5,
				6,
				22,
				-6,
				3,
				22,
				12,
				9,
				25,
				-1,
				-11
				}
			},
			
			{
				{
				26,
				0,
				-1
				}
			},
			
		
			{
				{
				630,
				0,
				0
				}
			},
			
			{
				{
				631,
				0,
				0
				}
			},
			
			{
				{
				632,
				0,
				0
				}
			},
			
			{
				{
				633,
				0,
				0
				}
			},
			
			{
				{
				22,
				15,
				5,
				22,
				12,
				2,
				22,
				10,
				8,
				22,
				9,
				5,
				22,
				6,
				2,
				22,
				4,
				8,
				22,
				-1,
				7,
				22,
				3,
				5,
				22,
				0,
				2,
				22,
				-4,
				4,
				22,
				-5,
				1,
				22,
				13,
				7,
				24,
				1,
				-35
				}
			},
			
			{
				{
				22,
				12,
				9,
				22,
				-6,
				3,
				22,
				-5,
				6,
				22,
				-1,
				4,
				22,
				2,
				7,
				22,
				-2,
				9,
				22,
				3,
				10,
				22,
				5,
				4,
				22,
				8,
				7,
				22,
				9,
				10,
				22,
				11,
				4,
				22,
				14,
				7,
				25,
				-1,
				-11
				}
			},
			
			{
				{
				634,
				0,
				0
				}
			},
			
			{
				{
				635,
				0,
				0
				}
			},
			
			{
				{
				636,
				0,
				0
				}
			},
			
		
			{
				{
				637,
				0,
				0
				}
			},
			
			{
				{
				22,
				12,
				12,
				22,
				-6,
				6,
				22,
				-5,
				9,
				22,
				-1,
				7,
				22,
				2,
				10,
				22,
				-2,
				12,
				22,
				3,
				13,
				22,
				5,
				7,
				22,
				8,
				10,
				22,
				9,
				13,
				22,
				11,
				7,
				22,
				14,
				10,
				638,
				1,
				-33
				}
			},
			
			
			
			{
				{
				639,
				1,
				-10,
				640,
				-2,
				-11
				}
			},
			
			{
				{
				641,
				-11,
				-27
				}
			},
			
		
			{
				{
				642,
				10,
				-4
				}
			},
			
			
			{
				{
				643,
				0,
				-8
				}
			},
			
			{
				{
				639,
				1,
				-10,
				644,
				-2,
				-11
				}
			},
			
		
			{
				{
				689,
				0,
				0
				}
			},
			
		
			{
				{
				690,
				1,
				-52
				}
			},
			
			{
				{
				691,
				-1,
				-13
				}
			},
			
		
			{
				{
				692,
				0,
				0
				}
			},
			
			{
				{
				693,
				0,
				0
				}
			},
			
		
			{
				{
				694,
				-2,
				-13
				}
			},
			
			{
				{
				714,
				0,
				0
				}
			},
			
			{
				{
				715,
				0,
				0
				}
			},
			
		
			{
				{
				716,
				0,
				0
				}
			},
			
		
			{
				{
				717,
				0,
				5,
				718,
				0,
				-15
				},
				{
				717,
				0,
				5,
				719,
				0,
				-13
				},
				{
				717,
				0,
				5,
				720,
				0,
				-14
				},
				{
				717,
				0,
				5,
				721,
				0,
				-13
				}
			},
			
			{
				{
				722,
				0,
				0
				}
			},
			
		
			{
				{
				723,
				0,
				0
				}
			},
			
		
			{
				{
				724,
				0,
				0
				}
			},
			
			{
				{
				725,
				0,
				0
				}
			},
			
			{
				{
				736,
				0,
				0
				}
			},
			
			{
				{
				737,
				0,
				-24
				}
			},
			
			{
				{
				738,
				0,
				0
				}
			},
			
			{
				{
				741,
				0,
				0
				}
			},
			
			{
				{
				742,
				0,
				0
				}
			},
			
		
			{
				{
				743,
				0,
				0
				}
			},
			
			{
				{
				22,
				14,
				10,
				22,
				11,
				7,
				22,
				9,
				13,
				22,
				8,
				10,
				22,
				5,
				7,
				22,
				3,
				13,
				22,
				-2,
				12,
				22,
				2,
				10,
				22,
				-1,
				7,
				22,
				-5,
				9,
				22,
				-6,
				6,
				22,
				12,
				12,
				638,
				1,
				-33
				}
			},
			
			{
				{
				637,
				-21,
				5
				}
			},
			
		
			{
				{
				24,
				1,
				-35,
				22,
				15,
				5,
				22,
				12,
				2,
				22,
				10,
				8,
				22,
				9,
				5,
				22,
				6,
				2,
				22,
				4,
				8,
				22,
				-1,
				7,
				22,
				3,
				5,
				22,
				0,
				2,
				22,
				-4,
				4,
				22,
				-5,
				1,
				22,
				13,
				7
				}
			},
			
			{
				{
				757,
				0,
				0,
				22,
				-7,
				57,
				22,
				-25,
				51,
				22,
				-24,
				54,
				22,
				-20,
				52,
				22,
				-17,
				55,
				22,
				-21,
				57,
				22,
				-16,
				58,
				22,
				-14,
				52,
				22,
				-11,
				55,
				22,
				-10,
				58,
				22,
				-8,
				52,
				22,
				-5,
				55
				}
			},
			
			{
				{
				758,
				0,
				-4
				}
			},
			
			{
				{
				759,
				0,
				-4
				}
			},
			
			{
				{
				760,
				0,
				-4
				}
			}
		};

	/**
	 * MapRenderer reads this at (ground value - 1) * 2, so only the even slots are drawn: value 1
	 * reads slot 0 and value 2 reads slot 2. Every odd slot holds 0.
	 */
	public static short tileIndex[] = {
					       0, 0, 1, 0, 2, 0, 3, 0,
						   4, 0, 3, 0, 5, 0, 6, 0,
						   7, 0, 8, 0, 614, 0, 615, 0,
						   616, 0, 617, 0, 618, 0, 619, 0,
						   620, 0, 621, 0, 622, 0, 623, 0,
						   624, 0, 625, 0, 626, 0, 627, 0,
						   628, 0, 629, 0, 645, 0, 646, 0,
						   647, 0, 648, 0, 649, 0, 650, 0,
						   651, 0, 652, 0, 653, 0, 654, 0,
						   655, 0, 656, 0, 657, 0, 658, 0,
						   659, 0, 660, 0, 661, 0, 662, 0,
						   663, 0, 664, 0, 665, 0, 666, 0,
						   667, 0, 668, 0, 669, 0, 670, 0,
						   671, 0, 672, 0, 673, 0, 674, 0,
						   675, 0, 676, 0, 677, 0, 678, 0,
						   679, 0, 680, 0, 681, 0, 682, 0,
						   683, 0, 684, 0, 685, 0, 686, 0,
						   687, 0, 688, 0, 695, 0, 696, 0,
						   697, 0, 698, 0, 699, 0, 700, 0,
						   701, 0, 702, 0, 703, 0, 704, 0,
						   705, 0, 706, 0, 707, 0, 708, 0,
						   709, 0, 710, 0, 711, 0, 712, 0,
						   713, 0, 726, 0, 727, 0, 728, 0,
						   729, 0, 730, 0, 731, 0, 732, 0,
						   733, 0, 734, 0, 735, 0, 739, 0,
						   740, 0, 744, 0, 745, 0, 746, 0,
						   747, 0, 748, 0, 749, 0, 750, 0,
						   751, 0, 752, 0, 753, 0, 754, 0,
						   755, 0, 756, 0
	};	
	
	
	/**
	 * Runs before startApp, so instance is already set when GameScreen is created.
	 */
	public Midlet() {
		instance = this;
	}
	
	/**
	 * The platform calls this at the first start and again when resuming after a pause. Each call
	 * builds a new GameScreen.
	 */
	public void startApp() {
		gameView = new GameScreen(this);
	}
	
	public void pauseApp(){
	}
	
	public void destroyApp(boolean unconditional){
	    
	}
	
	/**
	 * destroyApp runs first because notifyDestroyed ends the MIDlet without the platform calling
	 * destroyApp. instance is null afterward, so any later use of Midlet.instance finds no MIDlet.
	 */
	public static void exitApp(){
	    instance.destroyApp(true);
	    instance.notifyDestroyed();
	    instance = null;
	}

	/**
	 * Draws the current frame of animation typeId in groupIndex at (x, y) and returns frameCount
	 * advanced by one tick, or 0 after the last tick. Settings.frameLengths gives each frame's
	 * length in ticks and Settings.frameData each frame's (image, x offset, y offset) triples,
	 * with images taken from GameScreen.mapTileImages.
	 */
	public static int drawSprite(Graphics graphics, int groupIndex, int typeId, int x, int y, int frameCount) {
        int cur = 0;
        int curIdx = 0;
        // Picks the last frame whose start tick is not past frameCount. Lengths {2, 3, 1} start at
        // 0, 2 and 5, so frameCount 3 selects frame 1, and cur ends at the total of 6.
        for(int i = 0; i < Settings.frameLengths[groupIndex][typeId].length; i++){
            if( frameCount >= cur )
                curIdx = i;
            cur += Settings.frameLengths[groupIndex][typeId][i];
        }
		
		// The cycle wraps when frameCount reaches cur - 1. With lengths {2, 3, 1}, count 5 draws
		// frame 2 and returns 0, while count 3 returns 4. The frame drawn always comes from the
		// count passed in.
		if (frameCount >= cur-1)
			frameCount = 0;
		else
			frameCount++;
        
        int _x;
        int _y;
        // A frame shorter than one triple counts as one image. A one-element frame is just an
        // image index, drawn at offset 0, 0.
        int _m = (Settings.frameData[groupIndex][typeId][curIdx].length / 3 == 0 ? 1 : Settings.frameData[groupIndex][typeId][curIdx].length / 3);
        
		for(int k = 0; k < _m; k++){
		    _x = (Settings.frameData[groupIndex][typeId][curIdx].length == 1 ? 0 : Settings.frameData[groupIndex][typeId][curIdx][k * 3 + 1]);
		    _y = (Settings.frameData[groupIndex][typeId][curIdx].length == 1 ? 0 : Settings.frameData[groupIndex][typeId][curIdx][k * 3 + 2]);
		    
            // Half the width and height, from imageRects columns 3 and 4, are subtracted so the
            // offset point is the image center.
            graphics.drawImage(GameScreen.mapTileImages[Settings.frameData[groupIndex][typeId][curIdx][k * 3]], 
                    x + _x - Settings.imageRects[Settings.frameData[groupIndex][typeId][curIdx][k * 3]][3] / 2, 
                    y + _y - Settings.imageRects[Settings.frameData[groupIndex][typeId][curIdx][k * 3]][4] / 2,
                    0);
		}
		// The caller stores this and passes it back on the next call to keep the animation moving.
		return frameCount;
	}

}
