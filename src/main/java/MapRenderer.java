/*
 * Loads a map from a packed resource into two static byte grids, ground and buildings, and draws
 * them around a focus point. The constructor reads every map's size into mapHeader. loadMap then
 * seeks to one map, reads its cells, turns spawn codes into Enemy and Patroller objects in
 * GameScreen's tables, and recreates the off-screen buffers. paint builds the ground in a buffer,
 * all at once when dirty is set and otherwise through scrollView, which shifts the last frame and
 * fills only the exposed edge. Buildings, the player, enemies and patrollers are then drawn
 * straight onto the screen graphics.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer implements Fonts
{
	/**
	 * Ground layer, indexed [row][column]. Value 0 draws nothing; any other value v draws the
	 * image at Midlet.tileIndex[(v - 1) * 2].
	 */
	public static byte[][] ground;
	/**
	 * Building layer, indexed [row][column]. In paint, a positive v draws spriteTable entry v - 1
	 * and a cell holding -1 draws the player. Codes of -4 or below (except -128) mark spawn cells,
	 * whose Enemy or Patroller is stored under the code as a string.
	 */
	public static byte[][] buildings;
	
	public int mapColumns;
	public int mapRows;
	
	/**
	 * paint and scrollView place tiles with << 4, which is the same as multiplying by 16, so these
	 * sizes and those shifts must change together.
	 */
	public static int tileWidth = 16;
	public static int tileHeight = 16;
	public int viewColumns;
	public int viewRows;
	/**
	 * Map size in pixels, used by paint to clamp the view; for example, 20 columns give 320.
	 */
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	public static int visibleColumns;//实际显示列数
	public static int visibleRows;//实际显示行数
	
	
	/**
	 * Start coordinates handed to loadMap.
	 */
	public static int viewX = 0;
	public static int viewY = 0;
	
	/**
	 * View offset of the previous frame in map pixels, stored by setScroll after each paint.
	 * scrollView subtracts it from the new offset to get how far the view moved.
	 */
	public static int scrollX =0;
	public static int scrollY =0;
	
    /**
     * One (columns, rows) byte pair per map, in file order, filled by readMapHeader before any
     * loadMap call.
     */
    public byte[] mapHeader;
    
    public Random random = new Random();
	
	public MapRenderer(){
	    mapHeader = null;
	    readMapHeader("/res/mapdata.map");
        // Counts the tiles needed to span the 176×208 drawing area, rounded up. With 16-pixel
        // tiles this gives 11 columns and 13 rows, so visibleColumns becomes 12 and visibleRows
        // 14.
        viewColumns = 176/ tileWidth;             // Width of map portion Displayed
        viewRows = 208/ tileHeight;            // Height of map portion Displayed
        if((176 % tileWidth )!= 0)  viewColumns++;
        if((208 % tileHeight)!= 0)  viewRows++;  
        visibleColumns = viewColumns + 1;//格子没对齐的情况下，要画多余一格
        visibleRows = viewRows + 1;       
    }
	
    
	public void loadMap(String name, int mapIdx, int x, int y)
	{
		viewX = x;
		viewY = y;
		
	    buildings = null;
	    InputStream in = name.getClass().getResourceAsStream(name);
	    byte buildByte = 0x7e;
        mapColumns = mapHeader[mapIdx * 2];
        mapRows = mapHeader[mapIdx * 2 + 1];
        mapPixelWidth = mapColumns * tileWidth;
        mapPixelHeight = mapRows * tileHeight;
        ground = new byte[mapRows][mapColumns];
        buildings = new byte[mapRows][mapColumns];
        // Each earlier map takes columns × rows bytes twice (ground, then buildings), and all of
        // it is skipped. For example, for mapIdx 2 with a 10×8 and a 12×12 map before it, offset
        // is 160 + 288 = 448.
        long offset = 0x00;
        for(int i = 1; i <= mapIdx; i++)
        {
            offset = (offset) + mapHeader[(i - 1) * 2] * mapHeader[(i - 1) * 2 + 1] * 2;
        }
	  //地面数据
        try{
	        // The extra 1 + mapHeader.length skips the count byte and the header pairs that come
	        // before all map data.
	        in.skip(offset + (1 + mapHeader.length));
	    }catch(IOException ex){System.out.println("loadMap-1" + ex.toString());}
	    // Cells are read row by row, one byte each, so the file layout must match this order.
	    for(int i = 0 ;i < ground.length;i++){
	        for(int j = 0; j< ground[0].length; j++){
	            try
	            {
	                ground[i][j] = (byte)in.read();
	            }catch(Exception ex) { System.out.println("loadMap1+m_ground"	+ ex.toString()); }
            }
	    }
	    
	    //数据初始化
	    GameScreen.enemyMap = new Hashtable();
        // Both spawn tables are replaced before the buildings are read, so objects from a map
        // loaded earlier are dropped.
        GameScreen.patrollerMap = new Hashtable();
        //建筑物数据
        for(int i = 0 ;i < buildings.length;i++){
            for(int j = 0; j < buildings[0].length; j++){
                try{ buildByte = (byte)in.read(); }
                catch(Exception ex) { System.out.println("loadMap1+m_build" + ex.toString());}
                buildings[i][j] = buildByte;

                // A 0xFF byte, or the end of the stream (read returns -1, which casts to -1),
                // leaves an empty cell.
                if(buildings[i][j] == -1)
                {
                    buildings[i][j] = 0;
                }
                
                // A code of -4 or below selects row -code - 4 of this map's
                // GameData.tileProperties: -4 uses row 0 and -10 uses row 6. Element 0 of that row
                // picks a Patroller when it is 0 and an Enemy otherwise. The spawn point is the
                // cell center, so row 2, column 3 gives x 56, y 40. The code stays in the grid so
                // paint can look the object up again.
                if(buildings[i][j] <= -4 && buildings[i][j] != -128)
                {
                    byte[] temp = GameData.tileProperties[mapIdx][-buildings[i][j] - 4];
                    byte index = GameData.tileProperties[mapIdx][-buildings[i][j] - 4][0];
                    if(index == 0)
                        addPatroller(buildings[i][j], j*tileWidth + tileWidth/2, i*tileHeight + tileHeight/2, temp);
                    else
                        addEnemy(buildings[i][j], j*tileWidth + tileWidth/2, i*tileHeight + tileHeight/2, temp);
                    
                }
            }
        }
        
        try{ in.close(); }
        catch (IOException ex) { System.out.println("loadMap-3" + ex.toString()); }
        
        // Makes paint redraw all the ground into the new buffers on the next frame, since there is
        // no previous frame to shift yet.
        dirty = true;
        initBuffers();
	}
	
	/**
	 * Reads a count byte, then one (columns, rows) pair per map. A failed read is only printed,
	 * which leaves mapHeader partly filled or null.
	 */
	public void readMapHeader(String name){
	    InputStream in = name.getClass().getResourceAsStream(name);
	    int mapNum = 0;
	    try{
	        mapNum = (byte)in.read();
	        
	        mapHeader = new byte[2 * mapNum];
	        
	        for(int i = 0; i < mapNum; i++)
	        {
	            mapHeader[i * 2] = (byte)in.read();
	            mapHeader[i * 2 + 1] = (byte)in.read();
	        }
	    }catch(IOException ex) { System.out.println("readMap-1" + ex.toString()); }
	    
	    try{
	        in.close();
	    }catch (IOException ex) { System.out.println("readMap-2"  + ex.toString()); }
	}
    
    /**
     * Does nothing when gameTileImgArray is null. The offsets are the focus point in map pixels,
     * which is kept at the center of the area unless that would show past a map edge. loadMap must
     * have run first, because it creates the buffers used here.
     */
    public void paint(Graphics graphics, int xDisplaceLen, int yDisplaceLen, Image[] gameTileImgArray)
	{
        if(gameTileImgArray != null)
        {
            int yDisplaceLen1 = yDisplaceLen;//Y轴方向偏移象素
            int xDisplaceLen1 = xDisplaceLen;//X轴方向偏移象素
            // The clamps keep the focus at least half the area (104 vertically, 88 horizontally)
            // from each edge. On a 320-pixel-wide map, x 50 becomes 88 (dx 0) and x 300 becomes
            // 232 (dx 144).
            if(yDisplaceLen1 < 104)
			{
            	yDisplaceLen1 = 104;
			}
            if(yDisplaceLen1 > mapPixelHeight - 104)
			{
            	yDisplaceLen1 = mapPixelHeight - 104;
			}
            if(xDisplaceLen1 < 88)
			{
            	xDisplaceLen1 = 88;
			}
            if(xDisplaceLen1 > mapPixelWidth - 88)
			{
            	xDisplaceLen1 = mapPixelWidth - 88;
			}
            // A small map is centered instead, which makes the offset negative; a map 80 pixels
            // wide gives x 40 and dx -48.
            if(mapPixelWidth <= 88)
			{
            	xDisplaceLen1 = mapPixelWidth >>> 1;
			}
            if(mapPixelHeight <= 88)
			{
            	yDisplaceLen1 = mapPixelHeight >>> 1;
			}
            
            // dx and dy are the map pixel at the top-left of the area, split into a whole tile and
            // a pixel remainder. dx 100 gives startCol 6 and tx 4, so column 6 starts at screen x
            // -4.
            int dy = yDisplaceLen1 - 104;
            int dx = xDisplaceLen1 - 88;
            int startRow = dy / tileHeight;//开始行
            int startCol = dx / tileWidth;//开始列
            int ty = dy % tileHeight;//y轴上不能整除的余数
            int tx = dx % tileWidth;//x轴上不能整除的余数
            
            graphics.setColor(0);//用黑色填充
            graphics.fillRect(0, 0, 88, 104);
            
            // Full redraw: the background color depends on the stage, then every visible ground
            // cell is drawn, including the extra row and column that cover a partial tile.
            if(dirty)
            {
            	//填充buffer背景
            	if(GameScreen.stageIndex == 0)
            	{
            		bufferGraphics.setColor(0x333399);
            	}
            	else
            	{
            		bufferGraphics.setColor(0x000000);
            	}
            	bufferGraphics.fillRect(0, 0, 176, 208);
            	
            	//将可见的地面图块画到buffer
            	for(int i = startRow; i < startRow + visibleRows && i < mapRows; i++) 
            	{
            		for(int j = startCol; j < startCol + visibleColumns && j < mapColumns; j++)
            		{
            			int x = ((j - startCol) << 4) - tx;
                        int y = ((i - startRow) << 4) - ty;
                        // The i >= 0 and j >= 0 checks cover the negative start that a centered
                        // small map produces.
                        if(i >= 0 && j >= 0 && ground[i][j] != 0)
                        {
                            byte index = ground[i][j];
                            // Ground value 3, for example, reads tileIndex[4], which holds image
                            // 2.
                            bufferGraphics.drawImage(gameTileImgArray[Midlet.tileIndex[( index - 1 ) << 1]], x, y, 0);
                        }
            		}
            	}
            		
            		
            	dirty = false;
            	
            	//将buffer拷贝到frame
            	frameGraphics.drawImage(groundImage, 0, 0, 0);
            	graphics.drawImage(frameImage, 0, 0, 0);
            }
            else
            {
            	// Otherwise only the edges uncovered by the move are drawn again.
            	scrollView(dx, dy, startCol, startRow, tx, ty, gameTileImgArray);
            	frameGraphics.drawImage(groundImage, 0, 0, 0);
            	graphics.drawImage(frameImage, 0, 0, 0);
        	}
            
            // Must come after the ground is drawn, because scrollView reads the previous offset
            // from scrollX and scrollY.
            setScroll(dx, dy);
            int j, _tx, _ty;
            
            //在可见范围外再多画5行5列的建筑和角色
            for(int i = startRow - 5; i < startRow + 5 + visibleRows; i++)   
            {
            	// Buildings and characters cover five extra rows and columns on each side, so an
            	// object whose spawn cell is up to five tiles off screen is still drawn at its
            	// current position. A row past the map's end returns from paint, since every later
            	// row is larger; a column past the end breaks to the next row.
            	if (i >= 0)
                {
                	if (i < mapRows)
                    {
	                    for (j = startCol - 5; j < startCol + visibleColumns + 5; j++)
	                    {
	                        if (j >= 0)
	                        {
	                        	if (j < mapColumns) 
	                            {
		                            // j - startCol << 4 parses as (j - startCol) << 4 because
		                            // shift binds more loosely than minus. The + 8 moves the point
		                            // to the cell center, the same center used for spawn
		                            // positions.
		                            _tx = (j - startCol << 4) - tx + 8;//因为8 是一半的16啊， 以整格计算， 会走样
		                            _ty = (i - startRow << 4) - ty + 8;
		                            
		                            if (buildings[i][j] > 0)
	                                {
		                            	// Building value v draws frame 0 of spriteTable entry v -
		                            	// 1.
		                            	drawTileSprite(graphics, gameTileImgArray, _tx, _ty, buildings[i][j] - 1, 0, Midlet.spriteTable);
	                                }
	                                else
	                                {
		                                // Non-positive codes are looked up as strings, the same
		                                // keys addEnemy and addPatroller store; -6 becomes "-6".
		                                // The object is drawn at its own position (state[1],
		                                // state[2]) minus the view offset, not at the cell.
		                                String _xy = String.valueOf(buildings[i][j]);
		                                if(buildings[i][j] == -1)
                                        {
                                            int xdraw = GameScreen.player.state[1] - dx;
                                            int ydraw = GameScreen.player.state[2] - dy;
                                            GameScreen.player.draw(graphics, xdraw, ydraw);
                                        }
                                        // enemyMap is checked first, so a patroller under the same
                                        // key would not be drawn.
                                        if (GameScreen.enemyMap.containsKey(_xy))
                                        {
                                            Enemy e = (Enemy)GameScreen.enemyMap.get(_xy);
                                            e.draw(graphics, e.state[1]-dx, e.state[2]-dy);
                                        }
                                        else if(GameScreen.patrollerMap.containsKey(_xy))
                                        {
                                            Patroller p = (Patroller)GameScreen.patrollerMap.get(_xy);
                                            p.draw(graphics, p.state[1] - dx,
                                                    p.state[2] - dy);
                                        }
	                                }
	                               
	                            }
	                            else
	                            {
	                                break;
	                            }
	                        } 
	                    }
                    } else{return;}
                }
            	
            }
        }
	}

    /**
     * Draws each (image, x offset, y offset) triple of spriteTable[idxOne][idxTwo] in order,
     * centering the image on the offset point with half of imageRects columns 3 and 4. A 16×16
     * image with offsets 0, 0 at x 40 lands at x 32.
     */
    public static void drawTileSprite(Graphics graphics, Image[] gameTileImgArray, int x, int y, int idxOne, int idxTwo, short[][][] spriteTable)
    {
        int _m = spriteTable[idxOne][idxTwo].length / 3;
       
        for(int k = 0; k < _m; k++)
        {
        	graphics.drawImage(gameTileImgArray[spriteTable[idxOne][idxTwo][k * 3]], 
                                x + 
                                spriteTable[idxOne][idxTwo][k * 3 + 1] 
                                        - Settings.imageRects[spriteTable[idxOne][idxTwo][k * 3]][3] / 2,
                                        y + spriteTable[idxOne][idxTwo][k * 3 + 2] - 
                                        Settings.imageRects[spriteTable[idxOne][idxTwo][k * 3]][4] / 2, 
                                        0);
            
        }
    }
    
    /**
     * Builds an Enemy from a tileProperties row. data[1] and data[3] index GameData.monsterStats,
     * data[2] goes into state[6] and data[1] into state[8]. state begins with the id from
     * monsterStats column 0, then the position twice, then 1 and 0.
     */
    public void addEnemy(int buildType, int x, int y, byte[] data)
    {
        short id = GameData.monsterStats[data[1]][data[3]][0];
        int[] state = new int[]{
                                id,  //id
                                x,
                                y,
                                x,
                                y,
                                1,
                                data[2],
                                0,
                                data[1]
                             };
        
        // stats holds the building code, monsterStats columns 1 through 12, a random number
        // reduced modulo 5, and data[3].
        int[] stats = new int[]{
                                buildType,
                                GameData.monsterStats[data[1]][data[3]][1],
                                GameData.monsterStats[data[1]][data[3]][2],
                                GameData.monsterStats[data[1]][data[3]][3],
                                GameData.monsterStats[data[1]][data[3]][4],
                                GameData.monsterStats[data[1]][data[3]][5],
                                GameData.monsterStats[data[1]][data[3]][6],
                                GameData.monsterStats[data[1]][data[3]][7],
                                GameData.monsterStats[data[1]][data[3]][8],
                                GameData.monsterStats[data[1]][data[3]][9],
                                GameData.monsterStats[data[1]][data[3]][10],
                                GameData.monsterStats[data[1]][data[3]][11],
                                GameData.monsterStats[data[1]][data[3]][12],
                                    
                                Math.abs(random.nextInt()) % 5,
                                data[3]
        };
        
        Enemy enemy = new Enemy();
        enemy.setState(state);
        enemy.setStats(stats);
        
        // The key is the code as text, so a later cell with the same code replaces the earlier
        // enemy in the table.
        GameScreen.enemyMap.put(String.valueOf(buildType), enemy);
    }
    
    /**
     * Creates a Patroller from patrollerStats row data[1]. Its state[5] is 2, where addEnemy
     * uses 1.
     */
    public void addPatroller(int buildType, int x, int y, byte[] data)
    {
        // state matches the first eight values of addEnemy's state, with the id taken from
        // patrollerStats column 0. stats holds the code and patrollerStats columns 1 and 2.
        byte id = GameData.patrollerStats[data[1]][0];
        int[] state = new int[]{
                id,
                x,
                y,
                x,
                y,
                2,
                data[2],
                0
        };
        
        int stats[] = new int[]{
                buildType,
                GameData.patrollerStats[data[1]][1],
                GameData.patrollerStats[data[1]][2]
        };
        Patroller pa = new Patroller();
        pa.setState(state);
        pa.setStats(stats);
        GameScreen.patrollerMap.put(String.valueOf(buildType), pa);
    }
    
    
    /**
     * Off-screen image where the ground is built before it reaches the screen.
     */
    private Image groundImage;
    /**
     * Copy of the last finished ground, which scrollView shifts to reuse the pixels still on
     * screen.
     */
    private Image frameImage;
    public Graphics bufferGraphics;
    public Graphics frameGraphics;
    public boolean dirty = true;//为真时整屏重画地面
    
    public void setScroll(int scrollx, int scrolly)
    {
    	scrollX = scrollx;
    	scrollY = scrolly;
    }
    
    /**
     * Creates both 176×208 images. MIDP mutable images start white and opaque, so the shifted
     * frameImage fully covers whatever it overlaps.
     */
    public void initBuffers()
    {
    	groundImage = Image.createImage(176, 208);
		bufferGraphics = groundImage.getGraphics();
		
    	frameImage = Image.createImage(176, 208);
		frameGraphics = frameImage.getGraphics();
    }
    
    /**
     * Paints the background, then only the two rows or columns on the side the view moved toward,
     * then draws the previous frame shifted back by the move. A diagonal move fills both a column
     * strip and a row strip.
     */
    public void scrollView(int x, int y, int startCol, int startRow, int tx, int ty, Image[] gameTileImgArray)
    {
    	int differx = x - scrollX;
    	int differy = y - scrollY;
    	int startRowTmp = 0;
    	int startColTmp = 0;
    	int endRow = 0;
    	int endCol = 0;
    	
    	if(GameScreen.stageIndex == 0)
    	{
    		bufferGraphics.setColor(0x333399);
    	}
    	else
    	{
    		bufferGraphics.setColor(0, 0, 0);
    	}
        bufferGraphics.fillRect(0, 0, 176, 208);
        
        if(differx != 0 || differy != 0)
        {
        	// Moving right uncovers the right edge: columns startCol + 10 and + 11. If dx goes
        	// from 12 to 16, differx is 4, column 11 draws at x 160..175, and the old frame,
        	// shifted to x -4, leaves 172..175 showing it.
        	if(differx > 0)//right
        	{
        		startRowTmp = startRow;
        		startColTmp = startCol + 10;
        		
            	for(int i = startRowTmp; i < startRow + visibleRows && i < mapRows; i++) 
            	{
            		for(int j = startColTmp; j < startCol + visibleColumns && j < mapColumns; j++)
            		{
            			int screenX = ((j - startCol) << 4) - tx;
                        int screenY = ((i - startRow) << 4) - ty;
                        if(i >= 0 && j >= 0 && ground[i][j] != 0)
                        {
                            byte index = ground[i][j];
                            bufferGraphics.drawImage(gameTileImgArray[Midlet.tileIndex[( index - 1 ) << 1]], screenX, screenY, 0);
                        }
            		}
            	}
        	}
        	else if(differx < 0)//left
        	{
        		startRowTmp = startRow;
        		startColTmp = startCol;
        		// Moving left uncovers the left edge; endCol is startCol + 12 - 10, so the first
        		// two columns are drawn.
        		endCol = startCol + visibleColumns - 10;
            	for(int i = startRowTmp; i < startRow + visibleRows && i < mapRows; i++) 
            	{
            		for(int j = startColTmp; j < endCol && j < mapColumns; j++)
            		{
            			int screenX = ((j - startCol) << 4) - tx;
                        int screenY = ((i - startRow) << 4) - ty;
                        if(i >= 0 && j >= 0 && ground[i][j] != 0)
                        {
                            byte index = ground[i][j];
                            bufferGraphics.drawImage(gameTileImgArray[Midlet.tileIndex[( index - 1 ) << 1]], screenX, screenY, 0);
                        }
            		}
            	}
        	}
        	// Checked apart from the horizontal case. Moving down draws rows startRow + 12 and +
        	// 13, the last two of visibleRows.
        	if(differy > 0)//bottom
        	{
        		startRowTmp = startRow + 12;
        		startColTmp = startCol;
        		
            	for(int i = startRowTmp; i < startRow + visibleRows && i < mapRows; i++) 
            	{
            		for(int j = startColTmp; j < startCol + visibleColumns && j < mapColumns; j++)
            		{
            			int screenX = ((j - startCol) << 4) - tx;
                        int screenY = ((i - startRow) << 4) - ty;
                        if(i >= 0 && j >= 0 && ground[i][j] != 0)
                        {
                            byte index = ground[i][j];
                            bufferGraphics.drawImage(gameTileImgArray[Midlet.tileIndex[( index - 1 ) << 1]], screenX, screenY, 0);
                        }
            		}
            	}
        	}
        	else if(differy < 0)//up
        	{
        		startRowTmp = startRow;
        		startColTmp = startCol;
        		// Moving up draws the first two rows.
        		endRow = startRow + visibleRows - 12;
            	for(int i = startRowTmp; i < endRow && i < mapRows; i++) 
            	{
            		for(int j = startColTmp; j < startCol + visibleColumns && j < mapColumns; j++)
            		{
            			int screenX = ((j - startCol) << 4) - tx;
                        int screenY = ((i - startRow) << 4) - ty;
                        if(i >= 0 && j >= 0 && ground[i][j] != 0)
                        {
                            byte index = ground[i][j];
                            bufferGraphics.drawImage(gameTileImgArray[Midlet.tileIndex[( index - 1 ) << 1]], screenX, screenY, 0);
                        }
            		}
            	}
        	}
        }
        // Drawn last, so the old opaque frame covers the new strips everywhere except where the
        // move uncovered them.
        bufferGraphics.drawImage(frameImage, -differx, -differy, 0);
    }
}
