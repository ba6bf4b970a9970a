/*
 * A chain-reaction bomb game for up to four players, played on a 6-by-5 grid of Thinlet buttons.
 * The constructor loads the main layout, builds the cell buttons and icon sets, then leaves the
 * window in its game-over state; the New Game dialog creates players, and newGame resets the
 * board. A click goes through parseLocalTurn and parseTurn, which store the move and start a
 * thread running run(). That thread places the bomb, lets checkMap explode overloaded cells wave
 * by wave, uses countAndKill to eliminate players and find a winner, then advances the turn.
 * canWeGoNow refuses new moves while that thread is alive, because both threads use the board,
 * players and turn fields.
 */
package org.melvotra;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Random;

import thinlet.FrameLauncher;
import thinlet.Thinlet;

public class ChainReaction extends Thinlet implements Runnable {

// Static variables
	 private static final String VERSION = "22.04.2004";
	 /**
	  * Sets the size of the players array and the number of rows filled in the New Game dialog.
	  * setupDefaultPlayers takes icon sets 1 to MAX_PLAYERS, so ICON_SETS needs more than
	  * MAX_PLAYERS entries.
	  */
	 private static final byte MAX_PLAYERS = 4;
	 /**
	  * Board width and height; setupBoard builds button names like "Cell34" from single-digit
	  * coordinates.
	  */
	 private static final byte HORZ_CELLS = 6;
	 private static final byte VERT_CELLS = 5;
	 /**
	  * Base pause in milliseconds for redrawPause; the animations scale it by a multiple.
	  */
	 private static final int ANIM_DELAY = 100;
	 /**
	  * Index 0 is the blank set, which no player uses. Each name is also part of the icon file
	  * names, and its position must match the colour at the same index in ICON_COLORS.
	  */
	 private static final String[] ICON_SETS = {"Blank", "Blue", "Green", "Red", "Yellow", "Black", "White"};
	 private static final Color[] ICON_COLORS = {Color.black, new Color(95, 95, 255), new Color(95, 255, 95), new Color(255, 95, 95), new Color(255, 255, 95), new Color(95, 95, 95), new Color(255, 255, 255)};
	 /**
	  * Index of the blank icon set. It gives the game-over status icon and the flash frames in
	  * animateBoom, and getNewIconSet returns it when no set is free.
	  */
	 private static byte BLANK_SET = 0;

// Program variables
	 private Image emptyIcon;

// Thinlet dialog variables
	 private Object aboutDialog = null;
	 private Object chatDisplay;	// TODO - Make multiline
	 private Object chatEntry;
	 private Object confirmDialog = null;
	 private Object endItem;
	 private Object newGameDialog = null;
	 private Object quitItem;
	 private Object saveAsItem;
	 private Object saveItem;
	 private Object statusMenu;
	 private Object warningDialog = null;

// Program variables
	 private Player parserPlayer = null;
	 private Random numberFactory;
	 private String gameName = null;
	 private String localName;

// Private Threads
	 private Thread parserThread = null;

// Private data
	 private IconSet[] allIcons;
	 /**
	  * Indexed as board[x][y], with x below HORZ_CELLS and y below VERT_CELLS.
	  */
	 private Cell[][] board = new Cell[HORZ_CELLS][VERT_CELLS];
	 private Player[] players;
	
// Board data
	 private boolean inGame = false;
	 private byte currentPlayer = 0;
	 /**
	  * parserPlayer, parserX and parserY carry a move into run(), which takes no arguments.
	  */
	 private byte parserX = 0;
	 private byte parserY = 0;
	 /**
	  * Counts moves since newGame; countAndKill compares it with each player's index so that
	  * players who have not moved yet are not eliminated.
	  */
	 private int turns = 0;

	/**
	 * setupIcons must run before endGame, which reads the blank set's status icon. players is
	 * still null at that point, which endGame allows.
	 */
	public ChainReaction() throws IOException {
		add(parse("ChainReaction.xml"));
		statusMenu = find("StatusMenu");
		quitItem = find("QuitItem");
		endItem = find("EndItem");
		saveItem = find("SaveItem");
		saveAsItem = find("SaveAsItem");
		chatEntry = find("ChatEntry");
		chatDisplay = find("ChatDisplay");
		emptyIcon = getIcon("icons/Empty.png");
		setupBoard();
		setupIcons();
		endGame();
	}

	public void checkForUpdate() {
		showWarningDialog("Update not yet implemented!");
	}

	public void checkNewGamePlayers() {
		// A turn of the last game that still animates would change the new board and player.
		if ((parserThread!=null) && parserThread.isAlive()) return;
		remove(newGameDialog);
		newGame();
	}

	public void closeAboutDialog() {
		if (aboutDialog != null) remove(aboutDialog);
	}

	public void closeConfirmDialog() {
		if (confirmDialog != null) remove(confirmDialog);
	}

	/**
	 * getConfirmation stored the public no-argument method to call in the OK button's "method"
	 * property; for example "restartGame" leads to restartGame() through reflection. Any lookup or
	 * call failure becomes a warning, and the dialog is removed either way.
	 */
	public void closeConfirmDialog(Object action) {
		try {
			String methodName = (String)getProperty(action, "method");
			Method method = ChainReaction.class.getMethod(methodName, null);
			method.invoke(this, null);
		} catch (Exception e) {
			showWarningDialog("Could not call the method "+getProperty(action, "method")+" you just confirmed. \n" + e);
		}
		if (confirmDialog != null) remove(confirmDialog);
	}

	public void closeNewGameDialog() {
		if (newGameDialog != null) remove(newGameDialog);
	}

	public void closeWarningDialog() {
		if (warningDialog != null) remove(warningDialog);
	}

	public void configurePreferences() {
		showWarningDialog("Preferences not yet implemented!");
	}

	/**
	 * Ends a running game with no winner and returns true.
	 */
	public boolean destroy() {
		if (inGame) endGame(null);
		return true;
	}

	public void endGame() {
		endGame(null);
	}

	public void exitProgram() {
		destroy();
		System.exit(0);
	}

	public static void main(String[] args) throws IOException {
		new FrameLauncher("ChainReaction", new ChainReaction(), 228, 278);
	}

	public void openGame() {
		showWarningDialog("Open not yet implemented!");
	}

	public void parseChatText(String text) {
		setString(chatEntry, "text", null);
		// TODO - format text
		text = getString(chatDisplay, "text") + localName + ": " + text + "\n";
		setString(chatDisplay, "text", text);
	}

	/**
	 * The cell's coordinates come from the "x" and "y" properties set in setupBoard. Clicks only
	 * count when the current player is local.
	 */
	public void parseLocalTurn(Object cell) {
		if (!canWeGoNow()) return;
		if (players[currentPlayer].isLocal()) {
			byte x = Byte.parseByte(getProperty(cell, "x").toString());
			byte y = Byte.parseByte(getProperty(cell, "y").toString());
			parseTurn(players[currentPlayer], x, y);
		}
	}

	/**
	 * Marks the current local player dead and recounts the board. If exactly one player is left
	 * alive, that player wins; otherwise the turn passes on.
	 */
	public void quitGame() {
		if (!canWeGoNow()) return;
		if (players[currentPlayer].isLocal()) players[currentPlayer].setDeadYet(true);
		Player winner = countAndKill();
		if (winner != null) {
			endGame(winner);
		} else {
			currentPlayer = nextPlayer(currentPlayer);
			updateStatus();
		}
	}

	public void restartGame() {
		endGame();
		showNewGameDialog();
	}

	/**
	 * Runs on the parser thread. turns is incremented first, so on the very first move (turns = 1)
	 * player 0 keeps their life through countAndKill while players 1 and up are still spared. If
	 * checkMap ends the game, the method returns before the turn advances.
	 */
	public void run() {
		if (parserPlayer == null) return;
		turns++;
		addBomb(parserPlayer, parserX, parserY);
		checkMap();
		if (!inGame) return;
		currentPlayer = nextPlayer(currentPlayer);
		updateStatus();
		parserPlayer = null;
	}

	public void saveGame() {
		if (gameName == null) {
			saveGameAs();
			return;
		}
		showWarningDialog("Save not yet implemented!");
	}

	public void saveGameAs() {
		showWarningDialog("Save As not yet implemented!");
	}

	public void showAboutDialog() {
		try {
			if (aboutDialog == null) {
				aboutDialog = parse("ChainReactionAboutDialog.xml");
				setString(find(aboutDialog, "Version"), "text", "Version: "+VERSION);
			}
			add(aboutDialog);
		} catch (Exception e) {
			showWarningDialog("Couldn't load the About dialog XML file!" + "\n" + e);
		}
	}

	public void showHelpDialog() {
		try {
			showWarningDialog("Help not yet implemented!");
		} catch (Exception e) {
			showWarningDialog("Couldn't load the Help dialog XML file!" + "\n" + e);
		}
	}

	/**
	 * During a game this only asks for confirmation; the confirmed restartGame ends the game and
	 * calls this method again. Default players are created only once, so names and icon choices
	 * carry over between games. The dialog is filled with names and icon choices only on its first
	 * load.
	 */
	public void showNewGameDialog() {
		if (inGame) {
			getConfirmation("End this game to start a new one?", "restartGame");
			return;
		}
		if (players == null) setupDefaultPlayers();
		try {
			if (newGameDialog == null) {
				newGameDialog = parse("ChainReactionNewGameDialog.xml");
				setupNewGameDialog(true);
			}
			add(newGameDialog);
		} catch (Exception e) {
			showWarningDialog("Couldn't load the New Game dialog XML file!" + "\n" + e);
			return;
		}
		numberFactory = new Random();	// Before newGame()
	}

	public void showRulesDialog() {
		try {
			showWarningDialog("Rules not yet implemented!");
		} catch (Exception e) {
			showWarningDialog("Couldn't load the Rules dialog XML file!" + "\n" + e);
		}
	}

	public void showWarningDialog() {
		showWarningDialog("XML default value not overridden!");
	}

	public void showWebsiteDialog() {
		try {
			showWarningDialog("Website link not yet implemented!");
		} catch (Exception e) {
			showWarningDialog("Couldn't load the Website dialog XML file!" + "\n" + e);
		}
	}

	/**
	 * The player row comes from the combo box's "player" property. setIconSet hands back the old
	 * set and claims the new one; a player who already owned that set is moved on to a free set.
	 * All rows are then reselected.
	 */
	public void updateNewPlayerIcons(Object comboBox, int newIconIndex) {
		int player = Integer.parseInt(getProperty(comboBox, "player").toString());
		players[player].setIconSet(allIcons[newIconIndex]);
		updateNewGameDialog();
	}

	public void updateNewPlayerName(Object textField, String newName) {
		int player = Integer.parseInt(getProperty(textField, "player").toString());
		players[player].setName(newName);
	}

	/**
	 * The action name is stored on the OK button, where closeConfirmDialog(Object) reads it back.
	 */
	private void getConfirmation(String confirm, String action) {
		try {
			if (confirmDialog == null) confirmDialog = parse("ChainReactionConfirmationDialog.xml");
			setString(find(confirmDialog, "ConfirmText"), "text", confirm);
			putProperty(find(confirmDialog, "OkayButton"), "method", action);
			add(confirmDialog);
		} catch (Exception e) {
			showWarningDialog("Can't open the confirmation dialog!" + "\n" + e);
		}
	}

	/**
	 * Returns the first set from index 1 up that has no owner; for example, when sets 1 to 4 are
	 * taken it returns set 5. If none is free it warns and returns the blank set.
	 */
	private IconSet getNewIconSet() {
		int freeIconSet = BLANK_SET;
		for (int z = 1; z < allIcons.length; z++) {
			if (allIcons[z].getPlayer()==null) {
				freeIconSet = z;
				break;
			}
		}
		if (freeIconSet == BLANK_SET) showWarningDialog("No unused icon set found!");
		return allIcons[freeIconSet];
	}

	private void setStatus(String statusText, Image statusIcon) {
		setString(statusMenu, "text", statusText);
		setIcon(statusMenu, "icon", statusIcon);
	}

	/**
	 * Placing a bomb takes the cell for that player, which also captures an opponent's cell hit by
	 * an explosion. willCheck makes the next checkMap wave test the cell. Counts above five show
	 * the empty icon and raise a warning.
	 */
	private void addBomb(Player player, byte x, byte y) {
		board[x][y].player = player;
		board[x][y].bombs++;
		board[x][y].willCheck = true;
		setIcon(board[x][y].cell, "icon", player.getBombIcon(board[x][y].bombs));
		setColor(board[x][y].cell, "background", player.getColor());
	}

	/**
	 * Runs three flash rounds. The pauses shrink as index grows, for example 100, 66, 83, 66 and
	 * 83 ms in the first round and about 33, 22, 27, 22 and 27 ms in the third. It only blocks the
	 * parser thread.
	 */
	private void animateBoom(byte x, byte y) {
		for (byte index = 1; index < 4; index++) {
			setIcon(board[x][y].cell, "icon", board[x][y].player.getBombIcon(board[x][y].bombs));
			setColor(board[x][y].cell, "background", board[x][y].player.getColor().brighter());
			redrawPause(1F/index);
			setIcon(board[x][y].cell, "icon", allIcons[BLANK_SET].getBombIcon(board[x][y].bombs));
			setColor(board[x][y].cell, "background", board[x][y].player.getColor());
			redrawPause((float)(1/(index*1.5)));
			setIcon(board[x][y].cell, "icon", board[x][y].player.getExplodeIcon());
			setColor(board[x][y].cell, "background", board[x][y].player.getColor().darker());
			redrawPause((float)(1/(index*1.2)));
			setIcon(board[x][y].cell, "icon", allIcons[BLANK_SET].getBombIcon(board[x][y].bombs));
			setColor(board[x][y].cell, "background", board[x][y].player.getColor());
			redrawPause((float)(1/(index*1.5)));
			setIcon(board[x][y].cell, "icon", board[x][y].player.getExplodeIcon());
			setColor(board[x][y].cell, "background", Color.black);
			redrawPause((float)(1/(index*1.2)));
		}
		setIcon(board[x][y].cell, "icon", board[x][y].player.getBombIcon(board[x][y].bombs));
		setColor(board[x][y].cell, "background", null);	// TODO - draw square properly
		redrawPause(.1F);
	}

	private boolean canWeGoNow() {
		if ((parserThread!=null) && parserThread.isAlive()) return false;
		if (!inGame) return false;
		return true;
	}

	/**
	 * Each pass of the loop is one wave. shiftChecks promotes the cells marked in the previous
	 * wave, and each promoted cell holding more than its limit explodes into its neighbours. Those
	 * neighbours are only marked with willCheck, so they are tested in the next wave. The loop
	 * stops after a wave with no explosion, or as soon as countAndKill finds a winner. Without
	 * that check, a board owned by one player could keep exploding forever.
	 */
	private void checkMap() {
		boolean done = false;
		while (!done) {
			done = true;
			redrawPause();
			shiftChecks();
			for (byte y = (byte)(VERT_CELLS - 1); y > -1; y--) {
				for (byte x = 0; x < HORZ_CELLS; x++) {
					if (board[x][y].checking) {
						int allowed = numberAllowed(x, y);
						if (board[x][y].bombs > allowed) {
							animateBoom(x, y);
							// allowed + 1 equals the number of neighbours, and one bomb goes to
							// each. For example, an interior cell (limit 3) holding 5 bombs sends
							// out 4 and keeps 1.
							board[x][y].bombs -= (allowed + 1);
							setIcon(board[x][y].cell, "icon", board[x][y].player.getBombIcon(board[x][y].bombs));
							if (x!=0) addBomb(board[x][y].player, (byte)(x-1), y);
							if (y!=0) addBomb(board[x][y].player, x, (byte)(y-1));
							if (x!=(HORZ_CELLS-1)) addBomb(board[x][y].player, (byte)(x+1), y);
							if (y!=(VERT_CELLS-1)) addBomb(board[x][y].player, x, (byte)(y+1));
							// An emptied cell loses its owner so that countAndKill does not count
							// it.
							if (board[x][y].bombs == 0) board[x][y].player = null;
							done = false;
						}
						setColor(board[x][y].cell, "background", null);	// TODO - draw square properly
						redrawPause();
					}
				}
			}
			Player winner = countAndKill();
			if (winner == null) continue;
			done = true;
			endGame(winner);
		}
	}

	/**
	 * Recounts every owned cell. A living player z is killed only when turns > z and they hold no
	 * cells. For example, after two moves with four players, players 2 and 3 hold nothing but
	 * survive. It returns a winner only when exactly one player is left alive.
	 */
	private Player countAndKill() {
		Player winner = null;
		byte livePlayers = 0;
		for (byte z = 0; z < players.length; z++) players[z].resetCellCount();
		for (byte y = (byte)(VERT_CELLS - 1); y > -1; y--) {
			for (byte x = 0; x < HORZ_CELLS; x++) {
				if (board[x][y].player != null) board[x][y].player.addCellCount();
			}
		}
		for (byte z = 0; z < players.length; z++) {
			if (!players[z].getDeadYet()) {
				if ((turns > z) && (players[z].getCellCount() == 0)) {
					players[z].setDeadYet(true);
				} else {
					winner = players[z];
					livePlayers++;
				}
			}
		}
		if (livePlayers == 1) return winner; else return null;
	}

	/**
	 * Disables the game menu items and takes the player status items off the menu. A null winner
	 * shows "Game Over".
	 */
	private void endGame(Player winner) {
		inGame = false;
		gameName = null;
		setBoolean(quitItem, "enabled", false);
		setBoolean(endItem, "enabled", false);
		setBoolean(saveItem, "enabled", false);
		setBoolean(saveAsItem, "enabled", false);
		if (players != null) {
			for (byte z = 0; z < players.length; z++) {
				players[z].removeStatusItem();
			}
		}
		if (winner == null) setStatus("Game Over", allIcons[BLANK_SET].getStatusIcon());
		else setStatus(winner.getName()+" Won!", winner.getStatusIcon());
	}

	/**
	 * Each status item is inserted at index 0 while counting down from the last player, so the
	 * menu ends up listing player 0 first.
	 */
	private void newGame() {
		currentPlayer = 0;	// TODO - remove
		localName = "Local";
		setBoolean(chatEntry, "enabled", true);
		setBoolean(chatDisplay, "enabled", true);

		inGame = true;
		turns = 0;
		setBoolean(quitItem, "enabled", true);
		setBoolean(endItem, "enabled", true);
		setBoolean(saveItem, "enabled", true);
		setBoolean(saveAsItem, "enabled", true);
		for (byte z = (byte) (players.length - 1); z >= 0; z--) {
			players[z].setDeadYet(false);
			players[z].resetCellCount();
			players[z].addStatusItem();
		}
		resetBoard();
		updateStatus();
	}

	/**
	 * Steps round the table, skipping dead players. For example, with current player 3 and player
	 * 0 dead, it returns 1. If it comes all the way back to the current player, no one else is
	 * alive and the game ends with no winner.
	 */
	private byte nextPlayer(byte current) {
		byte safetyCheck = current;
		do {
			current++;
			if (current >= players.length) current = 0;
		} while ((players[current].getDeadYet()) & (current != safetyCheck));
		if (current == safetyCheck) endGame();
		return current;
	}

	/**
	 * Maximum bombs a cell can hold: 3 inside the board, 2 on an edge, 1 in a corner. For example,
	 * (0,0) gives 1 and (0,2) gives 2.
	 */
	private byte numberAllowed(byte x, byte y) {
		byte allowed = 3;
		if ((x == 0) || (x == (HORZ_CELLS - 1))) allowed--;
		if ((y == 0) || (y == (VERT_CELLS - 1))) allowed--;
		return allowed;
	}

	/**
	 * Cells owned by another player are refused. The move is stored in fields before the thread
	 * starts, because run() reads them.
	 */
	private void parseTurn(Player player, byte x, byte y) {
		if ((board[x][y].player != player) && (board[x][y].player != null)) return;
		parserPlayer = player;
		parserX = x;
		parserY = y;
		parserThread = new Thread(this, "Chain Reaction Turn Parser");
		parserThread.start();
	}

	private void redrawPause() {
		redrawPause(1.0F);
	}

	/**
	 * Sleeps for ANIM_DELAY times multiple; for example, 1/3 gives 33 ms.
	 */
	private void redrawPause(float multiple) {
		try {
			Thread.sleep((int) (ANIM_DELAY * multiple));
		} catch (InterruptedException e) {
			showWarningDialog("Interupted while paused for display redraw!" + "\n" + e);
		}
	}

	private void resetBoard() {
		for (int x = 0; x < HORZ_CELLS; x++) {
			for (int y = 0; y < VERT_CELLS; y++) {
				board[x][y].player = null;
				setColor(board[x][y].cell, "background", null);
				board[x][y].bombs = 0;
				setIcon(board[x][y].cell, "icon", emptyIcon);
			}
		}
	}

	/**
	 * Buttons are added starting with row y = VERT_CELLS - 1, each row from x = 0 upward. Each
	 * button's action passes the button itself to parseLocalTurn.
	 */
	private void setupBoard() {
		Object panel = find("ChainReactionBoardPanel");
		for (byte y = (byte) (VERT_CELLS - 1); y > -1; y--) {
			for (byte x = 0; x < HORZ_CELLS; x++) {
				board[x][y] = new Cell(Thinlet.create("button"));
				setString(board[x][y].cell, "name", "Cell" + Integer.toString(x) + Integer.toString(y));
				putProperty(board[x][y].cell, "x", Byte.toString(x));
				putProperty(board[x][y].cell, "y", Byte.toString(y));
				setMethod(board[x][y].cell, "action", "parseLocalTurn(this)", "ChainReactionBoardPanel", this);
				setInteger(board[x][y].cell, "width", 38);
				setInteger(board[x][y].cell, "height", 38);
				add(panel, board[x][y].cell);
			}
		}
	}

	/**
	 * Player i is named after and uses icon set i + 1, so players[0] is "Blue". Each Player
	 * constructor claims its set.
	 */
	private void setupDefaultPlayers() {
		players = new Player[MAX_PLAYERS];
		int index = 0;
		try {
			for (index=1; index<=MAX_PLAYERS; index++) {
				players[index-1] = new Player(allIcons[index].getName(), allIcons[index], true, this);
			}
		} catch (Exception e) {
			showWarningDialog("Couldn't create player object number " + (index - 1) + "!\n" + e);
		}
	}

	private void setupIcons() {
		allIcons = new IconSet[ICON_SETS.length];
		for (int index = 0; index < ICON_SETS.length; index++) {
			allIcons[index] = new IconSet(ICON_SETS[index], ICON_COLORS[index]);
		}
	}

	private void setupNewGameDialog() {
		setupNewGameDialog(false);
	}

	/**
	 * Each player row gets one choice for every icon set, including the blank one, so choice
	 * positions match allIcons indexes. updateNewGameDialog relies on this.
	 */
	private void setupNewGameDialog(boolean updateNames) {
		if (players == null) showWarningDialog("Tried to add Icons to the New Game Dialog without any players!");
		if (newGameDialog == null) showWarningDialog("Tried to add Icons to the New Game Dialog before it was loaded!");
		for (int y=0; y<MAX_PLAYERS; y++) {
			if (updateNames) 	
				setString(find(newGameDialog, "NameTextfield" + y), "text", players[y].getName());
			Object comboBox = find(newGameDialog, "IconSetCombobox" + y);
			for (int x = 0; x < ICON_SETS.length; x++) {
				Object choice = create("choice");
				setString(choice, "name", "IconSetChoice" + y + allIcons[x].getName());
				setIcon(choice, "icon", allIcons[x].getStatusIcon());
				add(comboBox, choice);
			}
		}
		updateNewGameDialog();
	}

	/**
	 * Moving the flags across separates the waves: cells that get a bomb during a scan are not
	 * tested until the following wave.
	 */
	private void shiftChecks() {
		for (byte y = 0;y<VERT_CELLS;y++) {
			for (byte x = 0; x<HORZ_CELLS; x++) {
				board[x][y].checking = board[x][y].willCheck;
				board[x][y].willCheck = false;
			}
		}
	}

	/**
	 * If the dialog layout cannot be loaded, the message and the error go to standard output
	 * instead.
	 */
	private void showWarningDialog(String warning) {
		try {
			if (warningDialog == null) warningDialog = parse("ChainReactionWarningDialog.xml");
			setString(find(warningDialog, "WarningText"), "text", warning);
			add(warningDialog);
		} catch (Exception e) {
			System.out.println(warning);
			System.out.println(e);
		}
	}

	/**
	 * Selects the combo entry whose index holds the same set name as the player's current set, and
	 * shows that set's icon on the combo box.
	 */
	private void updateNewGameDialog() {
		if (newGameDialog == null) showWarningDialog("Tried to update the New Game Dialog when it wasn't loaded!");
		for (int y=0; y<MAX_PLAYERS; y++) {
			Object comboBox = find(newGameDialog, "IconSetCombobox" + y);
			for (int x=0; x<ICON_SETS.length; x++) {
				find(comboBox, "IconSetChoice"+y+allIcons[x].getName());
				if (allIcons[x].getName() == players[y].getIconSet().getName()) {
					setInteger(comboBox, "selected", x);
					setIcon(comboBox, "icon", allIcons[x].getStatusIcon());
				}
			}
		}
	}

	/**
	 * Once play has stopped, a random current player is chosen; otherwise it shows whose turn it
	 * is and refreshes every player's cell count.
	 */
	private void updateStatus() {
		if (!inGame) {
			currentPlayer = (byte)numberFactory.nextInt(players.length);	// Before endGame()
			setStatus("Game Over", allIcons[BLANK_SET].getStatusIcon());
		}
		else {
			setStatus(players[currentPlayer].getName()+"'s Turn", players[currentPlayer].getStatusIcon());
			for (byte z = 0; z < players.length; z++) players[z].updateStatusItem();
		}
	}

	// Private Classes
	private class Cell {
		public Object cell;
		public Player player = null;
		/**
		 * checking marks cells tested in the current wave, and willCheck marks cells for the next
		 * one; shiftChecks moves one into the other.
		 */
		public boolean checking = false;
		public boolean willCheck = false;
		public byte bombs = 0;
		public Cell(Object button) {
			cell = button;
		}
	}

	private class IconSet {
		// Static Variables
		private static final String ICON_PREFIX = "icons/";
		private static final String ICON_SUFFIX = "Bomb.png";
		// Private variables
		private Color color;
		private String name;
		/**
		 * Index 0 is the status icon and indexes 1 to 5 show bomb counts. icons has one more slot,
		 * for the generated explosion image.
		 */
		private final String[] ICON_NAMES = {"Status", "One", "Two", "Three", "Four",
				"Five"};
		private Player owner = null;
		private Image[] icons = new Image[ICON_NAMES.length + 1];
		/**
		 * Loads files such as "icons/TwoRedBomb.png", then draws a 26×26 explosion image in the
		 * set's colour. Each pixel's brightness is a Manhattan-distance falloff from centre
		 * (12,12) multiplied by a weight that is highest on the diagonals. For example, the centre
		 * gets 100%, corner (0,0) gets 7 * 100 / 100 = 7%, and (0,12) gets 53 * 7 / 100 = 3%,
		 * which gives an X-shaped glow.
		 */
		public IconSet(String iconSetName, Color iconSetColor) {
			name = iconSetName;
			color = iconSetColor;
			for (int index = 0; index < ICON_NAMES.length; index++) {
				icons[index] = getIcon(ICON_PREFIX + ICON_NAMES[index] + name
						+ ICON_SUFFIX);
			}
			int size = 26;
			int[] pixel = new int[size*size];
			int index = 0;
			int tx, ty, wx, wy;
			int tz, wz;
			int red, green, blue;
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					tx = x-(size-1)/2;
					tx = Math.abs(tx);
					ty = y-(size-1)/2;
					ty = Math.abs(ty);
					tz = size-(tx+ty);
					tz = tz*100/size;
					wx = Math.abs(tx)-Math.abs(ty);
					wx = Math.abs(wx);
					wy = Math.abs(size-tx)-Math.abs(size-ty);
					wy = Math.abs(wy);
					wz = size-(wx+wy);
					wz = wz*100/size;
					tz = (tz*wz)/100;
					red = (color.getRed()*tz)/100;
					green = (color.getGreen()*tz)/100;
					blue = (color.getBlue()*tz)/100;
					pixel[index++] = (new Color(red, green, blue)).getRGB();
				}
			}
			icons[ICON_NAMES.length] = createImage(new MemoryImageSource(size, size, pixel, 0, size));
		}
		/**
		 * Only counts 1 to 5 have an icon. A count of 0 returns the empty icon silently; counts
		 * above 5 return it with a warning.
		 */
		public Image getBombIcon(byte bombs) {
			if (bombs > ICON_NAMES.length-1)
				showWarningDialog("Asked to display "+bombs+" when I only have "+(ICON_NAMES.length-1));
			if ((bombs<1)||(bombs>(ICON_NAMES.length-1)))
				return emptyIcon;
			else
				return icons[bombs];
		}
		public Color getColor() {
			return color;
		}
		public Image getExplodeIcon() {
			return icons[ICON_NAMES.length];
		}
		public String getName() {
			return name;
		}
		/**
		 * When a different player claims a set that is already owned, the previous owner is first
		 * moved to a free set through getNewIconSet.
		 */
		public void setPlayer(Player newOwner) {
			if ((newOwner!=null)&(owner!=null)&(owner!=newOwner)) owner.getNewIconSet();
			owner = newOwner;
		}
		public Player getPlayer() {
			return owner;
		}
		public Image getStatusIcon() {
			return icons[0];
		}
	}

	private class Player {
		// Private variables
		private ChainReaction game;
		private IconSet icons;
		private Object statusItem;
		private String name;
		private boolean deadYet = false;
		private boolean local;
		private byte cellCount = 0;
		/**
		 * Claims the icon set and builds a status menu item; newGame puts the item on the menu
		 * later.
		 */
		public Player(String playerName, IconSet playerIconSet, boolean localPlayer, ChainReaction thisGame) {
			name = playerName;
			icons = playerIconSet;
			local = localPlayer;
			game = thisGame;
			icons.setPlayer(this);
			statusItem = create("menuitem");
			setString(statusItem, "name", "playerStatus"+name);
			setIcon(statusItem, "icon", icons.getStatusIcon());
			updateStatusItem();
		}
		public Image getBombIcon(byte bombs) {
			return icons.getBombIcon(bombs);
		}
		public byte getCellCount() {
			return cellCount;
		}
		public Color getColor() {
			return icons.getColor();
		}
		public void setDeadYet(boolean state) {
			deadYet = state;
			if (deadYet) setBoolean(statusItem, "enabled", false); else setBoolean(statusItem, "enabled", true);
		}
		public boolean getDeadYet() {
			return deadYet;
		}
		public Image getExplodeIcon() {
			return icons.getExplodeIcon();
		}
		/**
		 * The old set is released only if this player still owns it, because a set may already
		 * have been taken by another player.
		 */
		public void setIconSet(IconSet newIconSet) {
			if (icons.getPlayer()==this) icons.setPlayer(null);
			icons = newIconSet;
			setIcon(statusItem, "icon", icons.getStatusIcon());
			icons.setPlayer(this);
		}
		public IconSet getIconSet() {
			return icons;
		}
		public boolean isLocal() {
			return local;
		}
		public void setName(String newName) {
			name = newName;
		}
		public String getName() {
			return name;
		}
		public void getNewIconSet() {
			setIconSet(game.getNewIconSet());
		}
		public Image getStatusIcon() {
			return icons.getStatusIcon();
		}
		public void addCellCount() {
			cellCount++;
		}
		public void addStatusItem() {
			add(statusMenu, statusItem, 0);
		}
		public void removeStatusItem() {
			remove(statusItem);
		}
		public void resetCellCount() {
			cellCount = 0;
		}
		/**
		 * Pads counts below ten with a zero; for example, 7 cells for "Blue" shows " 07:Blue".
		 */
		public void updateStatusItem() {
			String justifiedName = " ";
			if (cellCount < 10) justifiedName += "0";
			setString(statusItem, "text",justifiedName + cellCount + ":" + name);
		}
	}
}
