/*
 * Loads and saves the game's persistent settings in the MIDP record store, with one named store
 * per setting. The constructor reads each store in turn and falls back to defaults when one cannot
 * be read. The language store is the exception: without it the constructor throws, so the caller
 * must first write a language with the static saveLanguage. saveSettings rewrites only the stores
 * picked by its bit flags. High scores are kept as fifteen text records and parsed back with
 * nextToken.
 */
package com.dallador.mineseeker;

import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds game settings from the persistant storage.
 */
public final class GameSettings {
	/**
	 * Game language (not case sensitive)
	 */
	protected String language;
	/**
	 * Built in the constructor from the first three characters of the language, e.g. "English
	 * [EN]" gives "/lang/Eng.lng" and "/lang/Enghelp.txt".
	 */
	protected String langPath, helpPath;
	/**
	 * Player name
	 */
	protected String playerName;
	/**
	 * Highscores: Player name array
	 */
	protected String[][]highScoreNames;
	/**
	 * Highscores: Equivalent value array
	 */
	protected int[][]highScoreValues;
	/**
	 * Touch screen friendly mode
	 */
	protected boolean touchEnabled;
	/**
	 * Icons visible in game
	 */
	protected boolean iconsEnabled;
	/**
	 * Highlight color
	 */
	protected int highlightColor;
	/**
	 * Cursor color
	 */
	protected int cursorColor;
	
	/**
	 * Walks an unfiltered, unsorted enumeration and deletes each record, so the next addRecord
	 * leaves only the new data. Returns false if the store reports an error partway, and any
	 * deletions already made remain.
	 */
	private static boolean clearRecords(RecordStore rs){
		//Delete records
		try{
			RecordEnumeration records = rs.enumerateRecords(null, null, false);
			while (records.hasNextElement())
				rs.deleteRecord(records.nextRecordId());
		} catch (RecordStoreException e) {return false;}
		return true;
	}
	
	/**
	 * Flags: 1 language, 2 player name, 4 high scores, 8 touch screen, 16 icons
	 */
	public final boolean saveSettings(int flags){
		// Declared outside the try so the handler can close whichever store was open when an error
		// struck.
		RecordStore rs = null;
		byte[] b;
		int i,j;
		try{
			//Save language?
			if ((flags&1)==1){
				// Flags are tested bit by bit, e.g. 18 (2+16) rewrites only the name and icon
				// stores. Each store is opened with create=true and closed before the next block
				// reuses rs.
				rs = RecordStore.openRecordStore("language",true);
				//Delete records
				GameSettings.clearRecords(rs);
				b = this.language.getBytes("UTF-8");
				rs.addRecord(b,0,b.length);
				rs.closeRecordStore();
			}
			if ((flags&2)==2){
				//Save player's name
				rs = RecordStore.openRecordStore("playername",true);
				//Delete records first
				GameSettings.clearRecords(rs);
				//Use placeholder name if empty
				if (this.playerName.length()==0)
					this.playerName="<>";
				b = this.playerName.getBytes("UTF-8");
				rs.addRecord(b,0,b.length);
				rs.closeRecordStore();
			}
			if ((flags&4)==4){
				rs = RecordStore.openRecordStore("hof",true);
				GameSettings.clearRecords(rs);
				//Write HOF
				String rec;
				// Writes one record per category and place, e.g. "1 0 250 Player". The name goes
				// last because the loader keeps the whole rest of the record as the name, so names
				// containing spaces survive.
				for (i=0;i<3;i++)
					for (j=0;j<5;j++){
						//Record format: "category position value name"
						rec = i+" "+j+" "+this.highScoreValues[i][j]+" "+this.highScoreNames[i][j];
						b = rec.getBytes("UTF-8");
						rs.addRecord(b,0,b.length);
					}
				rs.closeRecordStore();
			}
			if ((flags&8)==8){
				rs = RecordStore.openRecordStore("tsenabled",true);
				GameSettings.clearRecords(rs);
				String s = this.touchEnabled?"1":"0";
				rs.addRecord(s.getBytes(), 0, s.length());
				rs.closeRecordStore();
			}
			if ((flags&16)==16){
				rs = RecordStore.openRecordStore("iconsenabled",true);
				GameSettings.clearRecords(rs);
				String s = this.iconsEnabled?"1":"0";
				rs.addRecord(s.getBytes(),0,s.length());
				rs.closeRecordStore();
			}
		}
		catch (RecordStoreException e){
			//The store being written, if any, is closed again
			try{if (rs!=null) rs.closeRecordStore();}catch (RecordStoreException ee){}
			return false;
		}
		catch (UnsupportedEncodingException e){return false;}
		return true;
	}
	
	/**
	 * Static so it can run before any GameSettings exists, which the constructor requires. Drops
	 * the whole store, ignoring the error if it does not exist yet, then writes one UTF-8 record.
	 */
	public static boolean saveLanguage(String lang){
		RecordStore rs;
		byte[] b;
		try{
			RecordStore.deleteRecordStore("language");
		}catch(RecordStoreException e){}
		try{
			//Save language
			rs = RecordStore.openRecordStore("language",true);
			b = lang.getBytes("UTF-8");
			rs.addRecord(b,0,b.length);
			rs.closeRecordStore();
		}
		catch (RecordStoreException e){return false;}
		catch (UnsupportedEncodingException e){return false;}
		return true;
	}
	
	/**
	 * Decodes a record written by saveSettings or saveLanguage, which store their text as UTF-8.
	 */
	private static String bytesToString(byte[] b){
		if (b==null)
			return null;
		try{return new String(b,"UTF-8");}
		catch (UnsupportedEncodingException e){return null;}
	}
	
    /**
     * Single-value stores are read by their first record only. An empty store makes nextRecord
     * throw a RecordStoreException, which takes the same fallback as a missing store.
     */
    public GameSettings(){
		RecordStore rs;
		RecordEnumeration records;
		try{
			//Load language
			rs = RecordStore.openRecordStore("language",false);
			records = rs.enumerateRecords(null, null, false);
			this.language=GameSettings.bytesToString(records.nextRecord());
			this.langPath = "/lang/"+this.language.substring(0,3)+".lng";
			this.helpPath = "/lang/"+this.language.substring(0,3)+"help.txt";
			records.destroy();
			rs.closeRecordStore();
		}
		// A missing, empty or unreadable language store means the language must be chosen again.
		catch (RecordStoreException e){throw new RuntimeException("Init is needed! Call static saveLanguage(String)!");}
		try{
			//Load player name
			rs = RecordStore.openRecordStore("playername",false);
			records = rs.enumerateRecords(null, null, false);
			this.playerName=GameSettings.bytesToString(records.nextRecord());
			records.destroy();
			rs.closeRecordStore();
		}
		catch (RecordStoreException e){this.playerName="<>";}
		// Allocated before the store is read, so slots with no matching record keep null names and
		// zero values.
		this.highScoreNames = new String[3][5];
		this.highScoreValues = new int[3][5];
		MessageHolder message = new MessageHolder(null);
		try {
			//Load HOF
			rs = RecordStore.openRecordStore("hof",false);
			records = rs.enumerateRecords(null, null, false);
			while (records.hasNextElement()){
				message.text = GameSettings.bytesToString(records.nextRecord());
				// Cuts off the category, the place and the value in turn, e.g. "2 4 310 Player"
				// sets highScoreValues[2][4] to 310 and leaves "Player" as the name.
				int i = Integer.parseInt(GameSettings.nextToken(message,' '));
				int j = Integer.parseInt(GameSettings.nextToken(message,' '));
				this.highScoreValues[i][j] = Integer.parseInt(GameSettings.nextToken(message,' '));
				this.highScoreNames[i][j] = message.text;
			}
			records.destroy();
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			// With no stored table every slot holds 99999 and a placeholder name, so any score up
			// to 99999 ranks.
			for (int i=0;i<3;i++)
				for (int j=0;j<5;j++){
					this.highScoreNames[i][j] = "<>";
					this.highScoreValues[i][j] = 99999;
				}
		}
		try{
			//Load touchscreen enabler
			rs = RecordStore.openRecordStore("tsenabled",false);
			records = rs.enumerateRecords(null, null, false);
			this.touchEnabled = GameSettings.bytesToString(records.nextRecord()).equals("1");
			records.destroy();
			rs.closeRecordStore();
		}
		catch (RecordStoreException e){this.touchEnabled = new BlankCanvas(this).hasPointerEvents();}
		try{
			//Load icon enabler
			rs = RecordStore.openRecordStore("iconsenabled",false);
			records = rs.enumerateRecords(null, null, false);
			this.iconsEnabled = GameSettings.bytesToString(records.nextRecord()).equals("1");
			records.destroy();
			rs.closeRecordStore();
		}
		catch (RecordStoreException e){this.iconsEnabled = true;}
		this.highlightColor = 0xc0ff;
		this.cursorColor = 0xffff00;
	}
    
    /**
     * Uses the same defaults as the constructor's fallback, then rewrites the stored table with
     * flag 4.
     */
    protected final void resetHighScores(){
    	for (int i=0;i<3;i++)
			for (int j=0;j<5;j++){
				this.highScoreNames[i][j] = "<>";
				this.highScoreValues[i][j] = 99999;
			}
    	//Permanently delete high scores
    	this.saveSettings(4);
    }
	/**
	 * Returns the text before the first separator and removes that text and the separator from
	 * str.text, e.g. "3 7 x" yields "3" and leaves "7 x". With no separator the whole text is
	 * returned and str.text becomes empty.
	 */
	private static String nextToken(MessageHolder str,char separator){
		if (str.text==null)
			return null;
		if (str.text.length()==0)
			return "";
		//Find next separator
		int i;
		for (i=0;i<str.text.length()&&str.text.charAt(i)!=separator;i++);
		String t = str.text.substring(0,i);
		if (i<str.text.length())
			str.text = str.text.substring(i+1);
		else
			str.text = "";
		return t;
	}
}
