/*
 * Runs the game's menus as one MIDlet that is also the command listener for its screens.
 * commandAction tells the screens apart by identity and moves the display between menus, settings,
 * high scores, help and the GameDisplay canvas. Texts are translated lazily from the language file
 * named by GameSettings, so the first translate call also loads the settings. When no language is
 * stored, construction stops early and only the language list is offered; picking a language saves
 * it and exits. After a win, resolveGameEnd scores the game and, if the score qualifies, builds
 * the name-entry form.
 */
package com.dallador.mineseeker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * This MIDlet encompasses the whole game, including all menus.
 */
public class MineSeeker extends MIDlet implements CommandListener {
	/**
	 * Stays null while no language is stored; startApp uses this to show the language list instead
	 * of the main menu.
	 */
	protected GameSettings settings;
	private List languageList = new List("Language", Choice.IMPLICIT);
	/**
	 * Field initializers run before the constructor body, so this call already tries to build
	 * GameSettings and the translation table. If no language is stored, it returns the English
	 * text.
	 */
	protected List mainMenu = new List(translate("Mine Seeker"),Choice.IMPLICIT);
	protected List newGameList = new List(translate("New Game"),Choice.IMPLICIT);
	private Form highScoresForm = new Form(translate("High Scores"));
	private Form newHighScoreForm = new Form(translate("High Scores"));
	protected TextField newPlayerNameField;
	private ButtonItem saveScoreButton;
	private Form settingsForm = new Form(translate("Settings"));
	private ButtonItem languageButton;
	private ButtonItem deleteScoresButton;
	private TextField playerNameField;
	private ChoiceGroup optionsGroup;
	protected Alert questionAlert = new Alert(translate("Question"),translate("Are you sure?"), null, AlertType.WARNING);
	/**
	 * Numeric input of at most three characters; commandAction accepts only 1 to 255.
	 */
	private TextBox mineCountBox = new TextBox(translate("How many mines?"), "",3,TextField.NUMERIC);
	private List helpList = new List(translate("Help"),Choice.IMPLICIT);
	protected Command selectCommand;
	private Command exitCommand;
	protected Command backCommand;
	private Command cancelCommand;
	
	protected Display display;
	protected GameDisplay gameCanvas;
	/**
	 * Images array: 1,2,3,4,5,6,O,mine
	 */
	protected Image[] images = new Image[8];
	/**
	 * Error images array 
	 */
	private Image[] errorIcons = new Image[5];
	
	/**
	 * Translation table: String version of button labels and similar
	 */
	private Hashtable translations = null;
	/**
	 * Help forms
	 */
	private Vector helpForms = null;

	/**
	 * score and place describe the qualifying score found by resolveGameEnd for the name-entry
	 * form. difficulty is its category row, and -1 when the mine count matches no category.
	 */
	protected int score = 0, difficulty = -1, place = 0;
	
	/**
	 * Picks the screen that follows a game: the main menu without a canvas, the name-entry form
	 * for a new high score, and otherwise the canvas's pause menu. Elapsed seconds come from
	 * counts[2], remaining mines from counts[0] and the starting count from startingMines.
	 */
	protected final Displayable resolveGameEnd(){
		if (gameCanvas==null)
			return mainMenu;
		//Get result
		int secondsPassed = this.gameCanvas.counts[2];
		int totalMines = this.gameCanvas.startingMines;
		int remainingMines = this.gameCanvas.counts[0];
		
		//Quick check: did we win?
		if (!this.gameCanvas.won)
			return this.gameCanvas.pauseMenu;
		
		//Now unset this flag, since we don't want to get into this code (it'll mess up high scores!)
		this.gameCanvas.won = false;
		
		//Check for sanity
		if (totalMines < remainingMines)
			return this.gameCanvas.pauseMenu;

		//Now let's see what category we're on (if any)
		difficulty=totalMines==15?0:totalMines==30?1:totalMines==45?2:-1;
		/**
		 * difficulty =
		 * -1: Unknown
		 * 0: 15 mines: Easy
		 * 1: 30 mines: Normal
		 * 2: 45 mines: Hard
		 */
		if (difficulty<0)
			return this.gameCanvas.pauseMenu;

		// Games lasting one second or less never rank.
		if (secondsPassed<=1)
			return this.gameCanvas.pauseMenu;
		//Calculate score
		int totalScore = (secondsPassed*10-remainingMines);
		
		// Lower is better: ten points per second minus one per remaining mine, e.g. 42 seconds
		// with 3 mines left gives 420-3=417.
		System.out.println("So far so good. Time:"+secondsPassed+", remaining mines:"+remainingMines+", score:"+totalScore);
		
		//So we got this far. Is it good enough to make us a member of HOF?
		if (totalScore<=settings.highScoreValues[difficulty][4]){
			// The score qualifies when it is at most the value at index 4 of its category row.
			System.out.println("We have a winner!");
			//We have a new member in HOF!
			score=totalScore;
			//Okay, name input dialog
			this.newPlayerNameField = new TextField(translate("Player Name:"),this.settings.playerName,16,TextField.ANY);
			this.saveScoreButton = new ButtonItem("",translate("OK"),translate("OK"));
			this.saveScoreButton.listener = new SaveScoreListener(this);
			// Stops at the first value not below the score, e.g. row 300,350,400,500,600 and score
			// 417 give place 3 (4th). The check above guarantees that the loop stops by index 4.
			for (this.place = 0;this.score>settings.highScoreValues[difficulty][this.place];this.place++);
			// If deleteAll runs out of memory, a fresh form gets the same Cancel command and
			// listener. It goes into the same field, so commandAction still matches it.
			try{newHighScoreForm.deleteAll();}
			catch (OutOfMemoryError e){
				newHighScoreForm = new Form(translate("High Scores"));
				newHighScoreForm.addCommand(this.cancelCommand);
				newHighScoreForm.setCommandListener(this);
			}
			newHighScoreForm.append(translate("A new High Score!"));
			// Shows the base part (seconds*10), the mine part and the total, with an ordinal from
			// place 0 to 4.
			newHighScoreForm.append(translate("Score:")+" "+secondsPassed*10+translate(". Additional bonus:")+" "+remainingMines+translate(". Total score:")+" "+score+translate(". Place:")+" "+(this.place==0?translate("1st"):this.place==1?translate("2nd"):this.place==2?translate("3rd"):this.place==3?translate("4th"):this.place==4?translate("5th"):translate("unknown"))+".");
			newHighScoreForm.append(saveScoreButton);
			newHighScoreForm.append(newPlayerNameField);
			
			//...load newHighScoreForm
			return newHighScoreForm;
		}
		return this.gameCanvas.pauseMenu;
	}
	
	/**
	 * Commands, images and the menus are built first. The settings form is built only after
	 * GameSettings loads, because it shows stored values.
	 */
	public MineSeeker(){
		super();
		//General init
		this.display = Display.getDisplay(this);
		
		//Init commands
		this.selectCommand = new Command(translate("Select"),Command.OK,1);
		this.exitCommand =  new Command(translate("Exit"),Command.EXIT,1);
		this.backCommand =  new Command(translate("Back"),Command.BACK,1);
		this.cancelCommand =  new Command(translate("Cancel"),Command.CANCEL,1);
		
		//Load images
		try {
			// If a load fails, the stack trace is printed and the slots after the failing image
			// stay null, so those menu entries get no icon.
			this.images[0] = Image.createImage("/10/1.gif");
			this.images[1] = Image.createImage("/10/2.gif");
			this.images[2] = Image.createImage("/10/3.gif");
			this.images[3] = Image.createImage("/10/4.gif");
			this.images[4] = Image.createImage("/10/5.gif");
			this.images[5] = Image.createImage("/10/6.gif");
			this.images[6] = Image.createImage("/10/O.gif");
			this.images[7] = Image.createImage("/10/Mine.gif");
		} catch (IOException e) {e.printStackTrace();}
		
		//Language List
		this.languageList.addCommand(this.selectCommand);
		this.languageList.addCommand(this.exitCommand);
		this.languageList.setCommandListener(this);

		//High score entry screen gets the Cancel command
		this.newHighScoreForm.addCommand(this.cancelCommand);
		this.newHighScoreForm.setCommandListener(this);
		
		//Main menu
		this.mainMenu.append(translate("New Game"),this.images[0]);
		this.mainMenu.append(translate("High Scores"),this.images[1]);
		this.mainMenu.append(translate("Settings"), this.images[2]);
		this.mainMenu.append(translate("Help/About"), this.images[3]);
		this.mainMenu.append(translate("Exit"), this.images[7]);
		//Add commands to the menu and register self as command listener
		this.mainMenu.addCommand(this.selectCommand);
		this.mainMenu.addCommand(this.exitCommand);
		this.mainMenu.setCommandListener(this);
		
		//newGamelist
		this.newGameList.append(translate("Easy"),this.images[0]);
		this.newGameList.append(translate("Normal"),this.images[1]);
		this.newGameList.append(translate("Hard"),this.images[2]);
		this.newGameList.append(translate("Custom..."),this.images[3]);
		this.newGameList.append(translate("Back"),this.images[6]);
		//Add commands to the menu
		this.newGameList.addCommand(this.selectCommand);
		this.newGameList.addCommand(this.backCommand);
		this.newGameList.setCommandListener(this);
		
		//Add commands to the high scores screen
		this.highScoresForm.addCommand(this.backCommand);
		this.highScoresForm.setCommandListener(this);
		
		//Add commands to the TextBox
		this.mineCountBox.addCommand(this.selectCommand);
		this.mineCountBox.addCommand(this.backCommand);
		this.mineCountBox.setCommandListener(this);
		
		//Help items set commands
		this.helpList.addCommand(this.selectCommand);
		this.helpList.addCommand(this.backCommand);
		this.helpList.setCommandListener(this);
		
		this.deleteScoresButton = new ButtonItem(translate("High score deletion"),translate("Delete"),translate("Delete"));
		this.deleteScoresButton.listener = new DeleteScoresListener(this);
		
		//Settings, questionAlert
		this.questionAlert.addCommand(this.selectCommand);
		this.questionAlert.addCommand(this.backCommand);
		this.questionAlert.setCommandListener(this);
		
		// Created before the settings check, so the canvas exists even on the language-only path,
		// where pauseApp and startApp use it.
		this.gameCanvas = new GameDisplay(this);
		
		//It's possible that settings already got loaded (returning from an exception)
		try{
			if (this.settings==null)
				this.settings = new GameSettings();
		}
		catch (RuntimeException e){
			e.printStackTrace();
			//Any exception here means that language needs to be chosen
			loadLanguageList();
			// Returning here leaves the settings form empty and languageButton, playerNameField
			// and optionsGroup unset. Only the language list is reachable, and choosing a language
			// exits.
			return;
		}
		
		this.languageButton= new ButtonItem(translate("Language:")+" "+settings.language,translate("Set"),translate("Set"));
		this.languageButton.listener = new LanguageChangeListener(this);

		//Settings item set commands
		//Language button
		this.settingsForm.append(this.languageButton);
		//Player name
		this.playerNameField = new TextField(translate("Player Name:"), this.settings.playerName, 16, TextField.ANY);
		this.settingsForm.append(this.playerNameField);
		//Options list
		this.optionsGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
		//Graphics subgroup
		this.optionsGroup.append(translate("Icons visible in game"), null);
		// Option 0 is the icons toggle. The touch toggle is added as option 1 only when the canvas
		// reports pointer events, which is why commandAction checks optionsGroup.size().
		this.optionsGroup.setSelectedIndex(0,this.settings.iconsEnabled);
		//Touch screen friendly screen-related options
		if (this.gameCanvas.hasPointerEvents()){
			this.optionsGroup.append(translate("Touch Screen friendly"), null);
			this.optionsGroup.setSelectedIndex(1,this.settings.touchEnabled);
		}
		this.settingsForm.append(this.optionsGroup);

		this.settingsForm.append(this.deleteScoresButton);
		
		this.settingsForm.addCommand(this.backCommand);
		this.settingsForm.setCommandListener(this);
	}
	
	/**
	 * Adds a built-in English entry and one entry per line of /lang/index, then shows the list
	 * once readLine signals the end of the stream. Any other read error becomes a
	 * RuntimeException.
	 */
	protected final void loadLanguageList(){
		//Translations
		this.languageList.append("English [EN]",null);
		InputStream languageIndex = this.getClass().getResourceAsStream("/lang/index");
		try{
			// The loop ends only through the IOException that readLine throws.
			while (true)
			this.languageList.append(MineSeeker.readLine(languageIndex),null);
		} catch (IOException e) {
			try{languageIndex.close();} catch (IOException ee) {}
			//If this isn't just EOF, go back in order to create an exception
			if (!e.getMessage().equals("EOF")){
				throw new RuntimeException("Init failed! Error while accessing and processing language index!");
			}
			this.display.setCurrent(this.languageList);
		}
	}
	
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException{
		//Currently does nothing
	}
	
	/**
	 * The canvas is marked inactive while paused; startApp sets it active again.
	 */
	protected void pauseApp(){
		if (this.gameCanvas!=null)
			this.gameCanvas.active=false;
	}
	
	protected void startApp(){
		// The first start shows the main menu, or the language list while no language is stored.
		// A resume keeps whatever screen was current.
		if (this.display.getCurrent()==null)
			display.setCurrent(this.settings==null?this.languageList:this.mainMenu);
		if (this.gameCanvas!=null)
			this.gameCanvas.active=true;
	}
	
	/**
	 * Returns one line without its terminator and turns each byte into one char with no decoding.
	 * After "\r" the next byte is skipped unchecked. A final line with no terminator is dropped
	 * when the "EOF" exception is thrown.
	 */
	private static String readLine(InputStream in) throws IOException{
		int i;
		String all = "";
		while (true){
		if ((i = in.read())==-1)
			throw new IOException("EOF");
		if (i=='\n')
			return all;
		if (i=='\r'){
			in.read();
			return all;
		}
		all+=(char)i;
		}
	}
	
	/**
	 * Returns the stored translation, or the input itself when none is found. The table is loaded
	 * on first use from settings.langPath. If settings cannot be built, translations stays null
	 * and the next call tries again.
	 */
	public final String translate(String toTranslate){
		if (this.translations==null){
			//Give it a try
			try{
				if (this.settings==null)
					this.settings = new GameSettings();
			}
			catch (RuntimeException e){
				return toTranslate;
			}
			InputStream lang = this.getClass().getResourceAsStream(this.settings.langPath);
			if (lang==null)
				return toTranslate;
			//Now let's get translations then
			this.translations = new Hashtable(10);
			try{
				while (true){
					// Lines alternate key and value. If the file ends after a key line, that key
					// is dropped because put never runs.
					this.translations.put(MineSeeker.readLine(lang), MineSeeker.readLine(lang));
				}
			}
			catch (IOException e) {
				//EOF reached - close quietly
				try{lang.close();} catch (IOException ee) {}
			}
		}
		Enumeration keys = this.translations.keys();
		//Linear search over the keys
		for (String key;keys.hasMoreElements();){
			key=(String)keys.nextElement();
			if (toTranslate.equals(key))
				return (String)this.translations.get(key);
		}
		return toTranslate;
	}
	/**
	 * Builds one Form per topic from settings.helpPath. A ";" line opens a form titled with the
	 * rest of the line, an empty line adds a spacer, "[img]name" adds /help/name, and any other
	 * line adds text. Lines before the first ";" are ignored. The About form and a Back entry are
	 * added last.
	 */
	private void loadHelp(){
		int imgID=-1;
		try{this.helpList.deleteAll();}
		catch (OutOfMemoryError e){
			this.helpList=new List(translate("Help"),Choice.IMPLICIT);
			this.helpList.addCommand(this.selectCommand);
			this.helpList.addCommand(this.backCommand);
			this.helpList.setCommandListener(this);
		}
		this.helpForms = new Vector();
		InputStream helpIndex = this.getClass().getResourceAsStream(this.settings.helpPath);
		if (helpIndex==null)
			return;
		
		Form currentForm = null;
		//Load it to custom initialized String
		try{
			String line;
			while (true){
				line = MineSeeker.readLine(helpIndex);
				if (line.length()==0){
					if (currentForm!=null)
						currentForm.append(new Spacer(160,20));
					continue;
				}
				if (line.substring(0,1).equals(";")){
					currentForm = new Form(line.substring(1));
					currentForm.addCommand(this.backCommand);
					currentForm.setCommandListener(this);
					this.helpForms.addElement(currentForm);
					// imgID starts at -1 and is incremented inside the test, so successive entries
					// get images 0 through 6 and then images[5] for every later entry.
					this.helpList.append(currentForm.getTitle(), this.images[imgID++<=5?imgID:5]);
					continue;
				}
				if (line.length()>=5 && line.substring(0,5).equalsIgnoreCase("[img]")){
					if (currentForm!=null){
						// A missing image throws IOException, which ends parsing the same way the
						// end of the file does.
						currentForm.append(Image.createImage("/help/"+line.substring(5)));
						currentForm.append(new Spacer(0,0));
					}
					continue;
				}
				if (currentForm!=null){
					currentForm.append(line);
					currentForm.append(new Spacer(0,0));
				}
			}
		} catch (IOException e) {
			try{helpIndex.close();} catch (IOException ee) {}
		}
		//About form
		Form startForm = new Form(translate("About this game"));
		startForm.addCommand(this.backCommand);
		startForm.setCommandListener(this);
		this.helpForms.addElement(startForm);
		this.helpList.append(translate("About this game"), this.images[imgID++<=5?imgID:5]);
		startForm.append("Game created by Example Studio. Freeware 2008.");
		startForm.append(new Spacer(0,0));
		try {
			// If this image cannot be loaded, the MIDlet shuts down.
			startForm.append(Image.createImage("/Symbols/ccp.png"));
		} catch (IOException e) {
			try{this.destroyApp(false);}catch (Exception ex) {}
			//Make sure MIDlet is destroyed
            this.notifyDestroyed();
		}
		startForm.append(new Spacer(0,0));
		startForm.append("http://www.game-studio.example/");
		startForm.append(new Spacer(0,0));
		startForm.append(translate("You are free to distribute this game to your friends as long as it remains in its original form."));
		startForm.append(new Spacer(0,0));
		// Back sits at index helpForms.size(), which commandAction maps to the main menu.
		this.helpList.append(translate("Back"), this.images[6]);
	}
	
	/**
	 * Rebuilt on every visit from the settings arrays. Each category gets a heading and separator
	 * spacers 90% of the canvas width wide, e.g. 216 for a 240-pixel canvas, plus five lines of
	 * place, name and value.
	 */
	private void loadHighScores(){
		int i,j;
		try{this.highScoresForm.deleteAll();}
		catch (OutOfMemoryError e){
			this.highScoresForm = new Form(translate("High Scores"));
			this.highScoresForm.addCommand(this.backCommand);
			this.highScoresForm.setCommandListener(this);
		}
		String[]categories = new String[]{
				translate("Easy Category:"),
				translate("Normal Category:"),
				translate("Hard Category:")
		};
		for (i=0;i<3;i++){
			this.highScoresForm.append(new StringItem(categories[i],null));
			int w=(int)(0.9*this.gameCanvas.getWidth());
			this.highScoresForm.append(new Spacer(w,1));
			for (j=0;j<5;j++){
				this.highScoresForm.append(new StringItem("  "+(j+1)+". "+this.settings.highScoreNames[i][j],"("+this.settings.highScoreValues[i][j]+" "+translate("p")+")"));
				this.highScoresForm.append(new Spacer(w,1));
			}
		}
	}
	
	/**
	 * Branches on the screen that raised the command, compared by identity, and each branch
	 * returns. Only commands from other screens reach the help-form check at the end.
	 */
	public void commandAction(Command c, Displayable d) {
		if (d==this.languageList){
			if (c==this.exitCommand){
				try{this.destroyApp(false);}catch (MIDletStateChangeException ex) {}
				//Make sure MIDlet is destroyed
				this.notifyDestroyed();
				return;
			}
			//selectCommand
			String lang = this.languageList.getString(this.languageList.getSelectedIndex());
			if (!GameSettings.saveLanguage(lang))
				throw new RuntimeException("Init failed! Not possible to write to persistant memory!");
			//Exit after the language has been saved
			try{this.destroyApp(false);}catch (MIDletStateChangeException ex) {}
			//Make sure MIDlet is destroyed
			this.notifyDestroyed();
			return;
		}
		if (d==this.mainMenu){
			if (c==this.exitCommand){
				try{this.destroyApp(false);}catch (MIDletStateChangeException ex) {}
				//Make sure MIDlet is destroyed
                this.notifyDestroyed();
                return;
			}
			switch (this.mainMenu.getSelectedIndex()){
			case 0://New Game list
				// Normal is preselected each time the list opens.
				this.newGameList.setSelectedIndex(1,true);
				this.display.setCurrent(this.newGameList);
				break;
			case 1://High Scores
				//Setup High Scores
				this.loadHighScores();
				//Set current displayable
				this.display.setCurrent(this.highScoresForm);
				break;
			case 2://Settings
				this.display.setCurrent(this.settingsForm);
				break;
			case 3://Help
				this.display.setCurrent(this.helpList);
				// Help is parsed only on the first visit and kept in helpForms.
				if (this.helpForms==null)
					this.loadHelp();
				break;
			case 4://Exit
				try{this.destroyApp(false);}catch (MIDletStateChangeException ex) {}
                //Make sure MIDlet is destroyed
                this.notifyDestroyed();
			}
			return;
		}
		if (d==this.newGameList){
			if (c==this.backCommand){
				this.display.setCurrent(this.mainMenu);
				return;
			}
			switch (this.newGameList.getSelectedIndex()){
			case 0://Easy
				// counts[0] must hold the mine count before startGame runs. resolveGameEnd maps
				// 15, 30 and 45 mines to the Easy, Normal and Hard rows, so a custom game with one
				// of those counts also ranks.
				this.gameCanvas.counts[0]=15;
				this.display.setCurrent(this.gameCanvas);
				this.gameCanvas.startGame(1);
				break;
			case 1://Normal
				this.gameCanvas.counts[0]=30;
				this.display.setCurrent(this.gameCanvas);
				this.gameCanvas.startGame(1);
				break;
			case 2://Hard
				this.gameCanvas.counts[0]=45;
				this.display.setCurrent(this.gameCanvas);
				this.gameCanvas.startGame(1);
				break;
			case 3://How many mines-requester
				this.display.setCurrent(this.mineCountBox);
				break;
			// Index 4 is the Back entry.
			default:
				this.display.setCurrent(this.mainMenu);
				break;		
			}
			return;
		}
		if (d==this.mineCountBox){
			if (c==this.backCommand){
				this.display.setCurrent(this.newGameList);
				return;
			}
			int mineCount;
			try{
				mineCount = Integer.parseInt(this.mineCountBox.getString());
			} catch (NumberFormatException e) {
				//Empty input is treated as out of range
				mineCount = 0;
			}
			// Shows a two-second error alert and then returns to the box. The icon is loaded once
			// into errorIcons[1] and stays null if loading fails.
			if (mineCount<1 || mineCount>255){
				if (this.errorIcons[1]==null)
					try {
						this.errorIcons[1]=Image.createImage("/icon.png");
					} catch (IOException iOException) {}
				Alert errorAlert = new Alert(translate("Error"),translate("Only 1-255 mines!"),this.errorIcons[1],AlertType.ERROR);
				errorAlert.setTimeout(2000);
				this.display.setCurrent(errorAlert, this.mineCountBox);
				return;
			}
			this.gameCanvas.counts[0] =mineCount;
			this.display.setCurrent(this.gameCanvas);
			this.gameCanvas.startGame(1);
			return;
		}
		if (d==this.settingsForm){
			if (c==this.backCommand){
				// Collects saveSettings bits for changed values only, e.g. a new name plus a
				// changed icon option gives 2+16=18. With no change, 0 is passed and nothing is
				// written.
				int saveFlag = 0;
				if (!this.playerNameField.getString().equals(this.settings.playerName)){
					//Use placeholder name if empty
					if (this.playerNameField.getString().length()>0)
						this.settings.playerName=this.playerNameField.getString();
					else {
						this.settings.playerName="<>";
						this.playerNameField.setString("<>");
					}
					saveFlag+=2;
				}					
				//Check graphics subgroup
				if (this.settings.iconsEnabled!=this.optionsGroup.isSelected(0)){
					this.settings.iconsEnabled=this.optionsGroup.isSelected(0);
					saveFlag+=16;
				}
				// The touch option exists only when the canvas reports pointer events.
				if (this.optionsGroup.size()>=2){
					if (this.settings.touchEnabled!=this.optionsGroup.isSelected(1)){
						this.settings.touchEnabled=this.optionsGroup.isSelected(1);
						saveFlag+=8;
					}
				}
				this.settings.saveSettings(saveFlag);
				this.display.setCurrent(this.mainMenu);
				return;
			}
			return;
		}
		if (d==this.newHighScoreForm){
			// Leaving this form goes to the pause menu without saving the score.
			if (c==this.backCommand || c==this.cancelCommand){
				this.display.setCurrent(this.gameCanvas.pauseMenu);
				return;
			}
			return;
		}
		if (d==this.helpList){
			if (c==this.backCommand){
				this.display.setCurrent(this.mainMenu);
				return;
			}
			// Indexes past the last form are the Back entry.
			if (this.helpList.getSelectedIndex()>=this.helpForms.size()){
				this.display.setCurrent(this.mainMenu);
				return;
			}
			this.display.setCurrent((Form)this.helpForms.elementAt(this.helpList.getSelectedIndex()));
			return;
		}
		if (d==this.highScoresForm){
			if (c==this.backCommand)
				this.display.setCurrent(this.mainMenu);
			return;
		}
		if (d==this.questionAlert){
			if (c==this.cancelCommand || c==this.backCommand){
				this.display.setCurrent(this.settingsForm);
				return;
			}
			// Any command other than Cancel or Back confirms the deletion, wiping the high scores
			// in memory and in storage.
			this.settings.resetHighScores();
			this.display.setCurrent(this.settingsForm);
			return;
		}
		// Any remaining screen is a help topic form, and its command returns to the help list.
		if (this.helpForms.contains(d)){
			this.display.setCurrent(this.helpList);
			return;
		}
		return;
	}
}
