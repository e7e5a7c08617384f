package com.dallador.mineseeker;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameDisplay extends Canvas implements CommandListener {
	protected MineSeeker midlet;
	private static GameDisplay instance = null;
	//Auxiliar
	private int screenWidth, screenHeight;
	private boolean initialized;
	private Image bufferImage;
	protected Graphics bufferGraphics;
	//Cache
	private int cellSize;
	private Image[] tileImages = new Image[15];
	protected Image[][] digitImages = new Image[3][10];
	private Image menuIcon;
	private Image markerImage;
	private Image otherMarkerImage;
	private Image chatIcon;
	//Game data
	protected int cursorX, cursorY;
	private int gameMode;
	private Timer repeatTimer, clockTimer, popupTimer, blinkTimer;
	
	protected boolean active = true;
	protected boolean won = false;
	private long randomSeed;
	protected int[] layout;
	//Game data: board state
	private int[][] board = new int[16][16];
	private int[][] revealed = new int[16][16];
	private int currentPlayer;
	protected int[] counts = new int[3];
	protected int startingMines = 0;
	//Game data: online state
	private boolean bigCursor = false;
	protected boolean chatEnabled = true;
	protected String popupText = null;
	//Menus
	private TextBox inputBox = new TextBox(this.localize("Input"), "", 100, TextField.ANY);
	protected List pauseMenu = new List(this.localize("Game"), List.IMPLICIT);
	private List gameOverMenu = new List(this.localize("Game"), List.IMPLICIT);
	//Input
	private boolean[] playerReady = new boolean[3];
	private boolean selectHeld = false;
	/**
	 * Translates a text through the MIDlet, or returns it unchanged if there is no MIDlet yet.
	 * @param text Base text, based on the English language
	 * @return The translated localized string
	 */
	private String localize(String text){
		if(midlet==null)
			return text;
		else return midlet.translate(text);
	}
	//Game
	public GameDisplay(MineSeeker base) {
		//Checks
		if(instance!=null)throw new RuntimeException("Already initialized! Call getInstance() instead!");
		if(base==null)throw new RuntimeException("Base needed!");
		if(!(base instanceof MineSeeker))throw new RuntimeException("Base of type MineSeeker needed!");
		midlet = base;
		instance = this;
		// Full screen before the first paint, so the host never paints this canvas at the size
		// of the normal screen.
		setFullScreenMode(true);
		//Data
		synchronized(this){
			for(int yy=0; yy<16; yy++){
				for(int xx=0; xx<16; xx++){
					board[xx][yy] = revealed[xx][yy] = 0;
				}		
			}
		}
		//Menus
		//Input box
		inputBox.addCommand(midlet.selectCommand);
		inputBox.addCommand(midlet.backCommand);
		inputBox.setCommandListener(this);
		//Pause menu
		pauseMenu.append(this.localize("Continue"), midlet.images[0]);
		pauseMenu.append(this.localize("Restart"), midlet.images[1]);
		pauseMenu.append(this.localize("Main Menu"), midlet.images[6]);
		pauseMenu.addCommand(midlet.selectCommand);
		pauseMenu.addCommand(midlet.backCommand);
		pauseMenu.setCommandListener(this);
		gameOverMenu.append(this.localize("Continue"), midlet.images[0]);
		gameOverMenu.append(this.localize("Restart"), midlet.images[1]);
		gameOverMenu.append(this.localize("Reconnect"), midlet.images[2]);
		gameOverMenu.append(this.localize("Main Menu"), midlet.images[6]);
		gameOverMenu.addCommand(midlet.selectCommand);
		gameOverMenu.addCommand(midlet.backCommand);
		gameOverMenu.setCommandListener(this);
	}
	public static GameDisplay getInstance(){
		if(instance==null){
			throw new RuntimeException("Not yet initialized! Initialize first!");
		}
		return instance;
	}
	protected final synchronized void paint(Graphics g){
		if(!initialized){
			// Set before loading so that the nested repaint and serviceRepaints below do not start
			// the loading again.
			initialized = true;
			//Get running screen size
			screenWidth = getWidth();
			screenHeight = getHeight();
			//Initialize buffer
			bufferImage = Image.createImage(screenWidth, screenHeight << 1);
			bufferGraphics = bufferImage.getGraphics(); //Warning! Buffer is now painted over
			bufferGraphics.setColor(0x000000);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight << 1);
			this.repaint();
			this.serviceRepaints();
			//Loading
			//Calculate best cell size
			//Get a first value
			cellSize = Math.min(screenWidth, screenHeight)/16;
			//Shrink the size until the size fits correctly
			while(screenHeight - (cellSize<<4) < 30){
				cellSize -= 1;
			}
			//Make sure the size is not lower than 10
			if(cellSize<10){
				cellSize = 10;
			}
			//Replace cell size 14 by 13
			if(cellSize==14){
				cellSize = 13;
			}
			//Cell sizes between 16 and 21 become 15
			if(cellSize>15 && cellSize<22){
				cellSize = 15;
			}
			//Limit the size to 22
			if(cellSize>22){
				cellSize = 22;
			}
			//Load the tile images for the chosen cell size
			String dir = "/"+cellSize+"/";
			try{
				//Digit tiles 0 to 8
				for (int i = 0; i < 9; i++) {
					tileImages[i] = Image.createImage(dir+i+".gif");
				}
				tileImages[9] = Image.createImage(dir+"M.gif");
				tileImages[10] = Image.createImage(dir+"O.gif");
				tileImages[11] = Image.createImage(dir+"Mine.gif");
				tileImages[12] = Image.createImage(dir+"NoMine.gif");
				tileImages[13] = Image.createImage(dir+"Left.gif");
				tileImages[14] = Image.createImage(dir+"Right.gif");
				//Build digits symbols arrays
				String[] digitSymbols = {"","M","O"};
				for(int i = 0; i<3; i++){
					for(int j = 0; j<10; j++){
						digitImages[i][j] = Image.createImage("/Symbols/"+digitSymbols[i]+j+".gif");
					}
				}
				//Misc symbols
				markerImage = Image.createImage("/Symbols/MM.gif");
				otherMarkerImage = Image.createImage("/Symbols/OM.gif");
				menuIcon = Image.createImage("/Symbols/Menu.png");
				chatIcon = Image.createImage("/Symbols/Chat.png");
			}catch (IOException e) {
				e.printStackTrace();
			}
			//Calculate layout
			layout = new int[20];
			bufferGraphics.setColor(0,255,255);
			layout[0] = screenHeight - 31;
			layout[1] = (cellSize<<4) + 1;
			layout[2] = (cellSize<<4) + 16 - (cellSize>>1);
			layout[3] = 3;
			layout[4] = cellSize<<1;
			layout[5] = (cellSize<<2) - 10;
			layout[6] = cellSize<<2;
			layout[7] = cellSize*5;
			layout[8] = (cellSize<<3) - 18;
			layout[9] = cellSize<<3;
			layout[10] = cellSize*10;
			layout[11] = cellSize*12 - 10;
			layout[12] = cellSize*12;
			layout[13] = cellSize*14 - 10;
			layout[14] = screenWidth - 20;
			layout[15] = 8; //Message box x axis
			layout[16] = layout[1] + 38; //Message box y axis
			layout[17] = screenWidth - 16; //Message box x width (axis plus layout[15])
			layout[18] = screenHeight - 76; //Message box y height (axis plus layout[16])
			layout[19] = bufferGraphics.getFont().getHeight(); //line height
			//Initial scroll state
			scrollY = 0;
			//Draw message background
			bufferGraphics.setColor(midlet.settings.highlightColor);
			bufferGraphics.fillRect(layout[15] - 6, layout[16] - 6, layout[17] + 12, layout[18] + 12);
			bufferGraphics.setColor(0xFFFFFF);
			bufferGraphics.fillRect(layout[15] - 3, layout[16] - 3, layout[17] + 6, layout[18] + 6);
			//Initial messages
			addMessage(0, this.localize("New Game"));
			if(gameMode==3){
				addMessage(3, this.localize("Hello and welcome!"));
				addMessage(3, this.localize("Here you will see game messages and talk with your opponent."));
				addMessage(3, this.localize("Press # at any time to say something to your opponent."));
			}else{
				addMessage(3, this.localize("Hello and welcome!"));
				addMessage(3, this.localize("Here you will see game messages."));
				addMessage(3, this.localize("Press * to mark a mine."));
			}
			redraw();
		}
		g.drawImage(bufferImage, 0, -scrollY, Graphics.LEFT | Graphics.TOP);
		try{synchronized(this){
			g.setColor(0x000000);
			//Render HUD
			if(midlet.settings.iconsEnabled){
				g.drawImage(menuIcon, layout[3], layout[0], 0);
				if(chatEnabled){
					g.drawImage(chatIcon, layout[14], layout[0], 0);
				}else{
					g.fillRect(layout[14], layout[0],16,30);
				}
			}
			//Render cursor only if scrollY==0 (UP!)
			if(scrollY==0){
				if(bigCursor){
					g.drawRect((cursorX-1)*cellSize,(cursorY-1)*cellSize,cellSize*3,cellSize*3);
					g.drawRect((cursorX-1)*cellSize-1,(cursorY-1)*cellSize-1,cellSize*3+2,cellSize*3+2);
				}else{
					g.drawRect(cursorX*cellSize,cursorY*cellSize,cellSize,cellSize);
					g.drawRect(cursorX*cellSize-1,cursorY*cellSize-1,cellSize+2,cellSize+2);
				}
			}
			//Render pop-ups
			Font defaultFont;
			if(popupText!=null){
				defaultFont = g.getFont();
				int textWidth = defaultFont.stringWidth(popupText);
				int xx = (screenWidth>>1) - (textWidth/2);
				int yy = (screenHeight>>1) - (defaultFont.getHeight()/2);
				g.setColor(0x000000);
				g.fillRect(xx - 9, yy - 9, textWidth + 18, defaultFont.getHeight() + 18);
				g.setColor(0xFFFFFF);
				g.fillRect(xx - 4, yy - 2, textWidth + 8, defaultFont.getHeight() + 4);
				g.setColor(0x000000);
				g.drawString(popupText, xx, yy, 0);
			}
		}}catch(NullPointerException e){
			g.setColor(0xFFFFFF);
			g.drawString(this.localize("Loading..."), screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.TOP);
		}
	}
	/**
	 * Adds a message to the message area of this Game.
	 * The message area scrolls up by one line and the new line is drawn at its bottom.
	 * Messages wider than the area are wrapped into further lines.
	 * @see #paint(Graphics)
	 * @param type Type of message
	 * <ul>
	 * <li>A negative value is a continuation line of the type <CODE>-type</CODE>; no prefix is prepended</li>
	 * <li><CODE>0</CODE> means a plain game message in black, without prefix</li>
	 * <li><CODE>1</CODE> means the message is from the local player, prepended by "Me:"</li>
	 * <li><CODE>2</CODE> means from opponent, prepended by "Opp.:"</li>
	 * <li>Any other value means from game, prepended by "Game:"</li>
	 * </ul>
	 * @param content Text of the message.
	 */
	private synchronized void addMessage(int type, String content){
		//Preserve color
		int redComponent = bufferGraphics.getRedComponent();
		int greenComponent = bufferGraphics.getGreenComponent();
		int blueComponent = bufferGraphics.getBlueComponent();
		//Set flags
		boolean continuation;
		int theType;
		// A negative type means a continuation line: the same colour, but no prefix is prepended.
		if(type<0){
			continuation = true;
			theType = -type;
		}else{
			continuation = false;
			theType = type;
		}
		//Move message area up
		Image image = Image.createImage(bufferImage, layout[15], layout[16] + layout[19], layout[17], layout[18]-layout[19], 0);
		bufferGraphics.drawImage(image, layout[15], layout[16], 0);
		bufferGraphics.setColor(0xFFFFFF);
		bufferGraphics.fillRect(layout[15], layout[16]+layout[18]-layout[19], layout[17], layout[19]);
		//Check emitter color
		if(theType==1){
			//Local player color
			bufferGraphics.setColor(0, 192, 255);
		}else if(theType==2){
			//Opponent color
			bufferGraphics.setColor(0xFF0000);
		}else if(theType==0){
			//Purely game message:
			bufferGraphics.setColor(0x000000);
		}else{
			//Game - default color
			bufferGraphics.setColor(0x808080);
		}
		//Prepend who says
		if(!continuation){
			content = (theType==1?this.localize("Me:"):theType==2?this.localize("Opp.:"):theType==0?"":this.localize("Game:")) + " " + content;
		}
		//Check if message is long enough to break it
		Font font = bufferGraphics.getFont();
		if(font.stringWidth(content) > layout[17]){
			//Find on which side the content should be wrapped (so far)
			int w = content.length() ;
			// Finds the longest leading part that fits the message width. The full string does not
			// fit, so w stays below content.length().
			while(w>0 && font.stringWidth(content.substring(0,w)) > layout[17]){
				w--;
			}
			//Try to wrap in space
			if(content.charAt(w)!=' '){
				int cand = w;
				// Backs up to the last space after index 3 so words are not split. If there is no
				// such space, the cut at w stays.
				while(cand>3 && content.charAt(cand)!=' '){
					cand--;
				}
				if(cand>3){
					w = cand;
				}
			}else{//If we were lucky, then ++ to not show the space
				// The space stays at the end of the first line, so the continuation does not start
				// with it.
				w++;
			}
			//Draw the first part of the message
			bufferGraphics.drawString(content.substring(0,w), layout[15], layout[16]+layout[18]-layout[19], 0);
			//Process the rest
			bufferGraphics.setColor(redComponent, greenComponent, blueComponent);
			// Continuation lines are indented by two spaces.
			this.addMessage(-theType, "  "+content.substring(w));
		}else{
			//Draw
			bufferGraphics.drawString(content, layout[15], layout[16]+layout[18]-layout[19], 0);
			//Turn back color
			bufferGraphics.setColor(redComponent, greenComponent, blueComponent);
			//Set blink
			if(theType==2){
				if(blinkTimer!=null){
					blinkTimer.cancel();
				}
				blinkTimer = new Timer();
				blinkTimer.scheduleAtFixedRate(new BlinkTask(this), 0, 250);
			}
		}
		//Repaint to show user the new message and scroll and blink and all that
		this.repaint();
	}
	private void redraw(){
			//Draw Background
			bufferGraphics.setColor(midlet.settings.highlightColor);
			bufferGraphics.fillRect(0, 0, 16*cellSize, 16*cellSize);
			//Render board tiles
			bufferGraphics.setColor(midlet.settings.cursorColor);
			synchronized(this){for(int yy=0; yy<16; yy++){
				for(int xx=0; xx<16; xx++){
					if(revealed[xx][yy]==4){
						bufferGraphics.drawImage(tileImages[11], xx*cellSize, yy*cellSize, 0);
					}else if(revealed[xx][yy]==3){
						bufferGraphics.drawImage(tileImages[9], xx*cellSize, yy*cellSize, 0);
					}else if(revealed[xx][yy]==0){
						bufferGraphics.drawImage(tileImages[0], xx*cellSize, yy*cellSize, Graphics.TOP | Graphics.LEFT);
					}else{
						if(board[xx][yy]<9){
							bufferGraphics.fillRect(xx*cellSize,yy*cellSize,cellSize,cellSize);
							bufferGraphics.drawImage(tileImages[board[xx][yy]], xx*cellSize, yy*cellSize, Graphics.TOP | Graphics.LEFT);
						}else{
							//Uncovered mine: state 1 shows 'M', state 2 shows 'O'
							bufferGraphics.drawImage(tileImages[8 + revealed[xx][yy]], xx*cellSize, yy*cellSize, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
			//Render markers and counts
			//and current player
			bufferGraphics.setColor(0x000000);
			if(playerReady[1]){
				bufferGraphics.drawImage(markerImage, layout[4], layout[1], 0);
			}else{
				bufferGraphics.fillRect(layout[4], layout[1], 11, 30);
			}
			if(playerReady[2]){
				bufferGraphics.drawImage(otherMarkerImage, layout[13], layout[1], 0);
			}else{
				bufferGraphics.fillRect(layout[13], layout[1], 11, 30);
			}
			if(gameMode>1){
				// Two digits only, so counts[0] must stay below 100 in combat modes or the digit
				// index runs past 9.
				bufferGraphics.drawImage(digitImages[0][counts[0]/10], layout[8], layout[1], 0);
				bufferGraphics.drawImage(digitImages[0][counts[0]%10], layout[9], layout[1], 0);
			}else{
				// Outside combat, the second digit group shows the remaining mine count.
				counts[1] = counts[0];
				bufferGraphics.fillRect(layout[8], layout[1], 36, 30);
			}
			if(gameMode==1){
				// In single mode the mine and clock counters get a third digit, so values up to
				// 999 are shown.
				bufferGraphics.drawImage(digitImages[1][(counts[1]/100)%10], layout[5]-10, layout[1], 0);
			}
			bufferGraphics.drawImage(digitImages[1][(counts[1]/10)%10], layout[5], layout[1], 0);
			bufferGraphics.drawImage(digitImages[1][counts[1]%10], layout[6], layout[1], 0);
			if(gameMode==1){
				bufferGraphics.drawImage(digitImages[2][(counts[2]/100)%10], layout[11], layout[1], 0);
				bufferGraphics.drawImage(digitImages[2][(counts[2]/10)%10], layout[12], layout[1], 0);
				bufferGraphics.drawImage(digitImages[2][counts[2]%10], layout[12]+10, layout[1], 0);
			}else{
				bufferGraphics.drawImage(digitImages[2][(counts[2]/10)%10], layout[11], layout[1], 0);
				bufferGraphics.drawImage(digitImages[2][counts[2]%10], layout[12], layout[1], 0);
			}
			if(currentPlayer==1){
				bufferGraphics.drawImage(tileImages[13], layout[7], layout[2], 0);
				bufferGraphics.fillRect(layout[10], layout[2], cellSize,cellSize);
			}else{
				bufferGraphics.drawImage(tileImages[14], layout[10], layout[2], 0);
				bufferGraphics.fillRect(layout[7], layout[2], cellSize,cellSize);
			}
		}
		this.repaint();
	}
	public final synchronized void startGame(int difficulty){
		gameMode = 1;
		won = false;
		// Keeps the requested mine count before counts[0] starts counting down as mines are
		// marked.
		startingMines = counts[0];
		for(int yy=0; yy<16; yy++){
			for(int xx=0; xx<16; xx++){
				board[xx][yy] = revealed[xx][yy] = 0;
			}		
		}
		//Set up bombs
		randomSeed = (new Date()).getTime();
		int xx,yy;
		// Each placement retries until it hits a free cell, so counts[0] must not exceed 256 or
		// this loop never ends.
		for(int nn=0; nn<counts[0]; nn++){
			do{
				xx = nextRandom(4);
				yy = nextRandom(4);
			}while(board[xx][yy]!= 0);
			board[xx][yy] = 9;
		}
		for(yy=0; yy<16; yy++){
			for(xx=0; xx<16; xx++){
				if(board[xx][yy]!=9){
					board[xx][yy] = countAdjacentMines(xx,yy);
				}
			}
		}
		playerReady[1] = playerReady[2] = false;
		currentPlayer = 1;
		if(clockTimer!=null)
			clockTimer.cancel();
		clockTimer = new Timer();
		counts[2] = 0;
		active = true;
		// The clock ticks once per second, starting one second after the game starts.
		clockTimer.scheduleAtFixedRate(new CounterDisplayTask(this), 1000, 1000);
		// Starts the cursor near the centre of the 16x16 board.
		cursorX = cursorY = 7;
		// Messages and redraw need the buffer and layout, which exist only after the first paint.
		if(initialized){
			addMessage(0, "");
			addMessage(0, this.localize("New Game"));
			bufferGraphics.setColor(0x000000);
			// Clears the HUD row before redraw fills it again.
			bufferGraphics.fillRect(layout[3],layout[1],screenWidth,30);
			redraw();
		}
	}
	private synchronized void stopTimers(){
		if(clockTimer!=null)
			clockTimer.cancel();
		if(repeatTimer!=null)
			repeatTimer.cancel();
		repeatTimer = null;
		clockTimer = null;
	}
	/**
	 * Returns a random number with the specified amount of bits set as random,
	 * the other bits are zero.
	 * @param bits Amount of randomness.
	 * @return Random number.
	 */
	private int nextRandom(int bits){
		//Linear congruential pseudorandom function
		randomSeed = (randomSeed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
		// Returns the top bits of the 48-bit state, so the result is in 0 to 2^bits-1. With bits=4
		// it is 0..15, a valid board index, and with bits=2 it is 0..3, matching the four replies
		// in commandAction.
		return (int)(randomSeed >>> (48 - bits));
	}
	/**
	 * Flood-reveals the empty area around a tile and uncovers the tiles bordering it.
	 * @param xx X position from which to flood reveal.
	 * @param yy Y position from which to flood reveal.
	 */
	private synchronized void revealFrom(int xx, int yy){
		int[][] filledTiles = new int[16][16];
		for(int y=0; y<16; y++){
			for(int x=0; x<16; x++){
				filledTiles[x][y] = 0;
			}
		}
		floodFill(xx,yy,filledTiles);
		for(int y=0; y<16; y++){
			for(int x=0; x<16; x++){
				if(filledTiles[x][y]!=0){
					for(int yStep = -1; yStep <=1; yStep++){
						for(int xStep = -1; xStep <=1; xStep++){
							if(!(yStep==0 && xStep==0)){
								// Neighbours off the board throw ArrayIndexOutOfBoundsException
								// and are skipped, so edge tiles need no bounds checks.
								try{
									if(board[x+xStep][y+yStep]==0){
										// Recursing before setting the tile to 1 matters:
										// floodFill stops on any tile whose revealed value is not
										// 0, so a zero neighbour marked first would never be
										// flooded. Already flooded zero tiles return at once,
										// which ends the recursion.
										revealFrom(x+xStep,y+yStep);
									}
									revealed[x+xStep][y+yStep] = 1;
								}catch(ArrayIndexOutOfBoundsException e){}
							}
						}
					}
				}
			}
		}
	}
	private synchronized void floodFill(int xx, int yy, int[][] filledTiles){
		//Check if it's revealed, if so then stop
		if(revealed[xx][yy]!=0) return;
		int xO, xF;
		/*
		 * Let (xx,yy) be the point from which to start.
		 * First, find the horizontal run of empty tiles around (xx,yy).
		 * For this we use two loops: the first moves xx to the left end of the run,
		 * the second reveals the run and marks it in the filledTiles array.
		 */
		//Orientate in X axis
		while(xx!=0 && board[xx-1][yy] == 0){
			xx--;
		}
		xO = xx;
		while(xx!=16 && board[xx][yy] == 0){
			revealed[xx][yy] = 1;
			filledTiles[xx][yy] = 1;
			xx++;
		}
		//Use previously found range to search for adjacent rooms
		//First, above
		for(xF=xO; xF!=16; xF++){
			if(board[xF][yy] != 0) break;
			if(yy>0){ //Not on top line
				if(board[xF][yy-1] == 0){
					floodFill(xF, yy-1, filledTiles);
				}
			}
		}
		//Then, under
		for(xF=xO; xF!=16; xF++){
			if(board[xF][yy] != 0) break;
			if(yy<15){ // Not on bottom line
				if(board[xF][yy+1] == 0){
					floodFill(xF, yy+1, filledTiles);
				}
			}
		}
	}
	private synchronized int countAdjacentMines(int xx, int yy){
		int result = 0;
		boolean left = xx>0;
		boolean up = yy>0;
		boolean right = xx<15;
		boolean down = yy<15;
		if(up&left){//Upleft corner
			if(board[xx-1][yy-1] == 9) result++;
		}
		if(up){//Above
			if(board[xx][yy-1] == 9) result++;
		}
		if(up&right){//Upright corner
			if(board[xx+1][yy-1] == 9) result++;
		}
		if(left){//Left
			if(board[xx-1][yy] == 9) result++;
		}
		if(right){//Right
			if(board[xx+1][yy] == 9) result++;
		}
		if(down&left){//Downleft corner
			if(board[xx-1][yy+1] == 9) result++;
		}
		if(down){//Below
			if(board[xx][yy+1] == 9) result++;
		}
		if(down&right){//Downright corner
			if(board[xx+1][yy+1] == 9) result++;
		}
		return result;
	}
	//Scroll data
	private int scrollY;
	// Not synchronized: the scroll below waits in serviceRepaints for paint, which takes this lock.
	protected final void keyPressed(int keyCode) {
		switch(keyCode){
		//Menu
		case -6: case 'm': case 'M':
			if(gameMode == 1 || gameMode == 2){
				// A null clock means the game has ended or been stopped, so Restart is preselected
				// instead of Continue.
				if(clockTimer==null) pauseMenu.setSelectedIndex(1, true); //Restart
				else pauseMenu.setSelectedIndex(0, true); //Continue
				active = false;
				if(gameMode == 1 &&
					won && clockTimer==null){//If winner and clock null then finished
					midlet.display.setCurrent(midlet.resolveGameEnd());
				}else{
					midlet.display.setCurrent(pauseMenu);
				}
			}else{
				//Network
				if(clockTimer==null) gameOverMenu.setSelectedIndex(1, true); //Restart
				else gameOverMenu.setSelectedIndex(0, true); //Continue
				midlet.display.setCurrent(gameOverMenu);
			}
			return;
		//Select button
		case -5: case '5':
			if(repeatTimer!=null){
				repeatTimer.cancel();
				repeatTimer = null;
			}
			if(clockTimer==null || !active) return;
			// With touch enabled the fire key only arms marking for the next tap; '5' always acts
			// at once.
			if((keyCode == -5 && midlet.settings.touchEnabled)){
				selectHeld = true;
			}else{
				if(gameMode==1){
					//Begin single player game code
					if(revealed[cursorX][cursorY]!=0) return;
					if(board[cursorX][cursorY]==9){
						//Reveal mines
						for(int yy=0; yy<16; yy++){
							for(int xx=0; xx<16; xx++){
								if(board[xx][yy]==9){
									revealed[xx][yy] = 4;
								}
								//Make wrong guesses reveal them
								if(revealed[xx][yy]==3 &&
									board[xx][yy]!=9){
									// Wrong marks are turned into mines with state 2, so redraw
									// shows them with the 'O' tile rather than a number.
									board[xx][yy] = 9;
									revealed[xx][yy] = 2;
								}
							}
						}
						//Menu/game over stuff
						if(clockTimer!=null){
							clockTimer.cancel();
							clockTimer = null;
						}
						addMessage(3,this.localize("You loose!"));
						this.showPopup(this.localize("You loose!"),2000);
					}else if(board[cursorX][cursorY]==0){
						// Marks uncovered by the flood are counted before and after, and the
						// difference is returned to the remaining-mine counter.
						int totalMarkedBefore = 0, totalMarkedAfter = 0;
						//Count marks before
						for(int yy=0; yy<16; yy++){
							for(int xx=0; xx<16; xx++){
								if(revealed[xx][yy]==3){
									totalMarkedBefore++;
								}
							}
						}
						//Make board uncover tiles as necessary
						revealFrom(cursorX, cursorY);
						//Count marks after
						for(int yy=0; yy<16; yy++){
							for(int xx=0; xx<16; xx++){
								if(revealed[xx][yy]==3){totalMarkedAfter++;}
							}
						}
						//Give back the marks removed by uncovering
						counts[0] += totalMarkedBefore - totalMarkedAfter;
					}else{
						revealed[cursorX][cursorY] = 1;
					}
					//Verify winning condition
					boolean seekerFoundAllMines = true;
					for(int yy=0; yy<16; yy++){
						for(int xx=0; xx<16; xx++){
							// Winning needs every non-mine tile uncovered; marks are not required.
							// The break only leaves the inner loop, but the result is the same.
							if(revealed[xx][yy]==0 && board[xx][yy]!=9){
								seekerFoundAllMines = false;
								break;
							}
						}
					}
					if(seekerFoundAllMines){
						for(int yy=0; yy<16; yy++){
							for(int xx=0; xx<16; xx++){
								revealed[xx][yy] = 1;
							}
						}
						//Stop timer
						if(clockTimer!=null){
							clockTimer.cancel();
							clockTimer = null;
						}
						addMessage(3,this.localize("You win!"));
						this.showPopup(this.localize("You win!"), 2000);
						won = true;
					}
				//Combat mode!
				}else if(gameMode == 2 || gameMode == 3){
					int found = 0;
					int sent = 0;
					int yBegin = cursorY, yEnd = cursorY, xBegin = cursorX, xEnd = cursorX;
					if(bigCursor){
						xBegin--;
						xEnd++;
						yBegin--;
						yEnd++;
					}
					for(int yy = yBegin; yy<=yEnd; yy++){
						for(int xx = xBegin; xx<=xEnd; xx++){
							if(clockTimer!=null){
								try{
								if(revealed[xx][yy]==0){
									if(board[xx][yy]==9){
										counts[0]--;
										//Mark for player
										counts[currentPlayer]++;
										revealed[xx][yy] = currentPlayer;
										//Check winning condition
										if(counts[0] + counts[
										                    currentPlayer == 1 ? 2 : 1
										            ] < counts[currentPlayer]){
											if(currentPlayer==1){
												this.showPopup(this.localize("Blue player wins!"), 5000);
												addMessage(3, this.localize("Blue player wins!"));
											}else{
												this.showPopup(this.localize("Red player wins!"), 5000);
												addMessage(3, this.localize("Red player wins!"));
											}
											if(clockTimer!=null){
												clockTimer.cancel();
												clockTimer = null;
											}
										}
										sent++;
									}else if(board[xx][yy] == 0){
										this.revealFrom(xx, yy);
									}else{
										revealed[xx][yy] = 1;
									}
									found++;
								}
								}catch(IndexOutOfBoundsException e){}
							}
						}
					}
					if(found!=0){
						if(bigCursor){
							playerReady[currentPlayer] = false;
							bigCursor = false;
						}
						// The turn passes only when something was uncovered and no mine was among
						// it. Finding a mine keeps the same player.
						if(sent==0){
							currentPlayer = currentPlayer == 1 ? 2 : 1;
						}
					}
				}
				//End combat mode
				this.redraw();
			}
			return;
		//Cursor move right
		case -4: case KEY_NUM6:
			// In network mode (3) player 2 is the remote side, so local moves are blocked during
			// that turn.
			if(gameMode>=3 && currentPlayer == 2){
				this.showPopup(this.localize("Not your turn!"), 1000);
				return;
			}
			if(cursorX<15){
				cursorX++;
				repaint();
				if(repeatTimer!=null)
					repeatTimer.cancel();
				repeatTimer = new Timer();
				// Auto-repeat starts after 250 ms and then repeats every 50 ms until keyReleased
				// cancels it.
				repeatTimer.scheduleAtFixedRate(new CursorRightTask(this), 250, 50);
			}
			return;
		//Cursor move left
		case -3: case KEY_NUM4:
			if(gameMode>=3 && currentPlayer == 2){
				this.showPopup(this.localize("Not your turn!"), 1000);
				return;
			}
			if(cursorX>0){
				cursorX--;
				repaint();
				if(repeatTimer!=null)
					repeatTimer.cancel();
				repeatTimer = new Timer();
				repeatTimer.scheduleAtFixedRate(new CursorLeftTask(this), 250, 50);
			}
			return;
		//Cursor move down
		case -2: case KEY_NUM8:
			if(gameMode>=3 && currentPlayer == 2){
				this.showPopup(this.localize("Not your turn!"), 1000);
				return;
			}
			if(cursorY<15){
				cursorY++;
				repaint();
				if(repeatTimer!=null)
					repeatTimer.cancel();
				repeatTimer = new Timer();
				repeatTimer.scheduleAtFixedRate(new CursorDownTask(this), 250, 50);
			}
			return;
		//Cursor move up
		case -1: case KEY_NUM2:
			if(gameMode>=3 && currentPlayer == 2){
				this.showPopup(this.localize("Not your turn!"), 1000);
				return;
			}
			if(cursorY>0){
				cursorY--;
				repaint();
				if(repeatTimer!=null)
					repeatTimer.cancel();
				repeatTimer = new Timer();
				repeatTimer.scheduleAtFixedRate(new CursorUpTask(this), 250, 50);
			}
			return;
		//Select held
		case '\n': case '\r': case ' ':
			selectHeld = true;
			return;
		//Set flag
		case '*': case 'j': case 'J':
			if(gameMode>=3 && currentPlayer == 2){
				return;
			}
			if(gameMode==1){
				if(clockTimer==null)
					return;
				if(revealed[cursorX][cursorY]==0 &&
					counts[0]>0){//Set mine
					counts[0]--;
					revealed[cursorX][cursorY] = 3;
				}else if(revealed[cursorX][cursorY]==3){//Unset mine
					counts[0]++;
					revealed[cursorX][cursorY] = 0;
				}
			}else{
				//Dual player code
				
				//Look for mine availability
				int mineDiff = counts[currentPlayer] - counts[currentPlayer==1?2:1];
				if(mineDiff>0){
					//Cannot
					this.showPopup(this.localize("Not possible"), 1000);
				}else{
					//Get mine(s)
					if(playerReady[currentPlayer]){
						// The 3x3 cursor can be toggled only while the player has a marker ready;
						// uncovering with it spends the marker.
						bigCursor = !bigCursor;
					}
				}
				this.repaint();
			}
			this.redraw();
			return;
		//Scroll overlap
		case -7: case 'C': case 'c':
			if(scrollY==0){
				// Steps 10 pixels per frame, painting each one, then clamps the overshoot to the
				// exact end position.
				while(scrollY<16*cellSize){
					//Transition
					repaint();
					serviceRepaints();
					scrollY+=10;
				}
				scrollY = 16*cellSize;
				repaint();
			}else{
				//Transition the opposite way
				while(scrollY>0){
					//Transition
					repaint();
					serviceRepaints();
					scrollY-=10;
				}
				scrollY = 0;
				repaint();
			}
			return;
		case '#': case 'T': case 't':
			inputBox.setString("");
			midlet.display.setCurrent(inputBox);
			return;
		}
	}
	private synchronized void showPopup(String message, int time){
		if(popupTimer!=null)
			popupTimer.cancel();
		popupText = message;
		this.repaint();
		popupTimer = new Timer();
		// Pop-ups stay for at most 10 seconds.
		popupTimer.schedule(new ClearMessageTask(this), time>10000?10000:time);
	}
	protected final void keyReleased(int keyCode) {
		if(repeatTimer!=null){
			repeatTimer.cancel();
			repeatTimer = null;
		}
		if((keyCode == '\n' || keyCode == '\r' || keyCode == ' ' || keyCode == -5)){
			selectHeld = false;
		}
		return;
	}
	protected final void pointerReleased(int x, int y) {
		//Check for on-grid click
		
		// The board scrolls up with the messages, so the tap is placed on the scrolled buffer.
		int xx = x/cellSize;
		int yy = (y+scrollY)/cellSize;
		if(xx<16 && yy<16){
			cursorX = xx;
			cursorY = yy;
			// While select is held, a tap marks the tile instead of revealing it.
			if(selectHeld){
				this.keyPressed('*');
			}else{
				// '5' is used instead of -5 so the touch branch that only sets selectHeld is
				// skipped and the tap reveals the tile.
				this.keyPressed('5');
			}
			repaint();
		}
		//Check for menu icon
		if(x<layout[3]+16 && y>=layout[0]){
			this.keyPressed(-6);
		}
		//Check for text icon
		if(x>=layout[14] && y>=layout[0]){
			this.keyPressed(-7);
		}
		return;
	}
	public final synchronized void commandAction(Command command, Displayable disp) {
		if(disp==inputBox){
			if(command==midlet.selectCommand){
				String gotText = inputBox.getString();
				if(gotText.length()==0) return;
				//Check for commands
				if(gotText.charAt(0)=='/'){
					if(gotText.equalsIgnoreCase("/mem")){
						addMessage(3, this.localize("Memory:"));
						addMessage(0, " "+this.localize("Total")+" - "+Runtime.getRuntime().totalMemory());
						addMessage(0, " "+this.localize("Free")+" - "+Runtime.getRuntime().freeMemory());
					}else if(gotText.equalsIgnoreCase("/quit")){
						try{
							midlet.destroyApp(false);
						}catch(MIDletStateChangeException e){}
						midlet.notifyDestroyed();
					}else if(gotText.equalsIgnoreCase("/me")){
						addMessage(0, this.localize("Quick help"));
						addMessage(3, this.localize("Type something like..."));
						addMessage(3, this.localize("/me rocks."));
						addMessage(3, this.localize("...and your opponent will get a message like..."));
						addMessage(3, midlet.settings.playerName + " " + this.localize("rocks."));
					}else if(gotText.toUpperCase().startsWith("/ME ")){
						if(gameMode == 1){
							addMessage(3, this.localize("Your other self")+gotText.substring(3));
						}else{
							addMessage(3, this.localize("Message sent."));
						}
					}else if(gotText.equalsIgnoreCase("/?") || gotText.equalsIgnoreCase("/help")){
							addMessage(3, this.localize("Commands:")+" /mem /quit /me /? /help");
					}else if(gotText.equalsIgnoreCase("/mask")){
						addMessage(3, this.localize("Mask of")+" ("+cursorX+", "+cursorY+") "+this.localize("is")+" "+revealed[cursorX][cursorY]+".");
					}else if(gotText.equalsIgnoreCase("/threads")){
						addMessage(3, this.localize("Threads running:")+" "+Thread.activeCount());
					}else if(gotText.equalsIgnoreCase("/gc")){
						System.gc();
						addMessage(3, this.localize("Garbage Collector called."));
					}else{
						// Two random bits give 0..3, one of the four replies below. This advances
						// the same seed used for mine placement.
						int rand = nextRandom(2);
						switch(rand){
							case 0: addMessage(3, this.localize("What?")); break;
							case 1: addMessage(3, this.localize("Excuse me?")); break;
							case 2: addMessage(3, this.localize("I don't get it.")); break;
							case 3: addMessage(3, this.localize("Qu\u00e9? No entiendo.")); break;
						}
					}
				}else{
					if(gameMode == 1){
						addMessage(3, this.localize("Are you thinking aloud?"));
						addMessage(3, this.localize("Or are you trying to tell me something?"));
					}else if(gameMode == 2){
						addMessage(3, this.localize("Oh come on! Your opponent is right beside you! :)"));
					}else{
						addMessage(1, gotText);
					}
				}
			}
			midlet.display.setCurrent(this);
		}else if(disp == pauseMenu){
			if(command == midlet.backCommand){
				active = true;
				midlet.display.setCurrent(this);
				return;
			}
			switch(pauseMenu.getSelectedIndex()){
			case 0:
				midlet.display.setCurrent(this);
				active = true;
				break;
			case 1:
				// Restart stops the timers; only single mode opens the new game list.
				stopTimers();
				if(gameMode == 1){
					midlet.display.setCurrent(midlet.newGameList);
				}
				break;
			//Main menu
			default:
				stopTimers();
				midlet.display.setCurrent(midlet.mainMenu);
			}
		}else if(disp == gameOverMenu){
			if(command == midlet.backCommand){
				midlet.display.setCurrent(this);
				return;
			}
			switch(gameOverMenu.getSelectedIndex()){
			case 0:
				midlet.display.setCurrent(this);
				break;
			case 2:
				break;
			default:
				stopTimers();
				midlet.display.setCurrent(midlet.mainMenu);
			}
		}
	}
}
