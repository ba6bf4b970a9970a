/*
 * Exercises the chain reaction game end to end, building a fresh instance for each test. Widgets
 * are looked up by name and their text, enabled and icon properties are read back. Dialogs,
 * resignations, turns and chat are driven by calling the game's handlers directly. A turn runs on
 * its own thread, so each click is followed by joining that thread before anything is asserted.
 * Players move in the order Blue, Green, Red, Yellow, and each player's status label shows the
 * number of cells they hold, as two digits.
 */
package org.melvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/**
 * Drives the real game, with its XML views and icons, headless through its public methods.
 */
public class ChainReactionTest {

	private ChainReaction game;

	@Before
	public void setUp() throws IOException {
		// A new game for each test, so no board, players or open dialogs carry over between tests.
		game = new ChainReaction();
	}

	private String text(String name) {
		// Each helper resolves a widget by name on every call, so it reads the widget that is
		// current after dialogs have been opened or closed.
		return game.getString(game.find(name), "text");
	}

	private boolean enabled(String name) {
		return game.getBoolean(game.find(name), "enabled");
	}

	private Image icon(String name) {
		return game.getIcon(game.find(name), "icon");
	}

	private void startGame() {
		// Opens the new-game dialog and accepts it unchanged, which starts the default four-player
		// game.
		game.showNewGameDialog();
		game.checkNewGamePlayers();
	}

	/** Clicks a cell and waits for the turn's thread to end. */
	private void turn(int x, int y) throws InterruptedException {
		game.parseLocalTurn(game.find("Cell" + x + y));
		// Without this wait, the assertions could read the board and status while the turn is
		// still running.
		waitForTurn();
	}

	private void waitForTurn() throws InterruptedException {
		// Takes a snapshot of the live threads and joins each one with the turn's name. If the
		// turn has already ended, none matches and the loop returns at once.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("Chain Reaction Turn Parser".equals(thread.getName())) thread.join();
		}
	}

	@Test
	public void startsWithNoGame() {
		assertEquals("Game Over", text("StatusMenu"));
		for (String item : new String[] {"SaveItem", "SaveAsItem", "QuitItem", "EndItem"}) {
			// The item name is the assertion message, so a failure names the menu item.
			assertFalse(item, enabled(item));
		}
	}

	@Test
	public void newGameStartsWithFourPlayers() {
		game.showNewGameDialog();
		assertEquals("Blue", text("NameTextfield0"));
		assertEquals("Yellow", text("NameTextfield3"));
		game.checkNewGamePlayers();
		// Accepting the dialog removes its widgets, so lookups of them return null.
		assertNull(game.find("NameTextfield0"));
		assertEquals("Blue's Turn", text("StatusMenu"));
		assertEquals(" 00:Blue", text("playerStatusBlue"));
		assertEquals(" 00:Yellow", text("playerStatusYellow"));
		assertTrue(enabled("QuitItem"));
		assertTrue(enabled("ChatEntry"));
	}

	@Test
	public void newGameDialogRenamesAndMovesIconSets() {
		game.showNewGameDialog();
		game.updateNewPlayerName(game.find("NameTextfield0"), "Ann");
		// Ann takes Green's set (index 2); Green moves to the set Ann left (Blue, index 1).
		game.updateNewPlayerIcons(game.find("IconSetCombobox0"), 2);
		assertEquals(2, game.getInteger(game.find("IconSetCombobox0"), "selected"));
		assertEquals(1, game.getInteger(game.find("IconSetCombobox1"), "selected"));
		game.checkNewGamePlayers();
		assertEquals("Ann's Turn", text("StatusMenu"));
		assertEquals(" 00:Ann", text("playerStatusBlue"));
	}

	@Test
	public void turnPlacesBombAndRefusesAnotherPlayersCell() throws InterruptedException {
		startGame();
		Image empty = icon("Cell00");
		turn(0, 0);
		assertEquals("Green's Turn", text("StatusMenu"));
		assertEquals(" 01:Blue", text("playerStatusBlue"));
		// Placing a bomb swaps the cell's image object.
		assertNotSame(empty, icon("Cell00"));
		// Green clicks Blue's cell: the move is refused, the turn stays with Green, and Green
		// still holds no cells.
		turn(0, 0);
		assertEquals("Green's Turn", text("StatusMenu"));
		assertEquals(" 00:Green", text("playerStatusGreen"));
	}

	@Test
	public void overflowingCornerCapturesNeighboursAndEliminates() throws InterruptedException {
		startGame();
		turn(0, 0);
		turn(1, 0);
		turn(5, 4);
		turn(5, 3);
		turn(0, 0);
		// The corner takes one bomb, so the second one overflows. The corner becomes empty and
		// shares the image of the untouched cell Cell22, while (1,0) and (0,1) become Blue's,
		// giving two cells.
		assertSame(icon("Cell22"), icon("Cell00"));
		assertEquals(" 02:Blue", text("playerStatusBlue"));
		// Green lost its only cell after its first turn: it is out and the turn skips it.
		assertEquals(" 00:Green", text("playerStatusGreen"));
		assertFalse(enabled("playerStatusGreen"));
		assertEquals("Red's Turn", text("StatusMenu"));
	}

	@Test
	public void resignLeavesLastPlayerWinner() {
		startGame();
		// Resigning disables the current player and passes the turn on. After three resignations
		// only Yellow is left and wins.
		game.quitGame();
		assertFalse(enabled("playerStatusBlue"));
		assertEquals("Green's Turn", text("StatusMenu"));
		game.quitGame();
		game.quitGame();
		assertEquals("Yellow Won!", text("StatusMenu"));
		assertFalse(enabled("QuitItem"));
	}

	@Test
	public void endGameAndCloseStopTheGame() {
		startGame();
		game.endGame();
		assertEquals("Game Over", text("StatusMenu"));
		assertFalse(enabled("EndItem"));
		// Ending the game removes the per-player status widgets.
		assertNull(game.find("playerStatusBlue"));
		startGame();
		assertTrue(game.destroy());
		assertEquals("Game Over", text("StatusMenu"));
	}

	@Test
	public void newGameDuringGameAsksForConfirmation() throws IOException {
		// This confirmation dialog is not opened by the game, so pressing OK only shows a warning
		// whose text is still the XML default.
		Object defaultDialog = game.parse("ChainReactionConfirmationDialog.xml");
		game.closeConfirmDialog(game.find(defaultDialog, "OkayButton"));
		assertEquals("XML default value not overridden!", text("WarningText"));
		startGame();
		game.showNewGameDialog();
		// During a game, asking for a new one shows a confirmation first. Pressing OK ends the
		// game and opens the new-game dialog.
		assertEquals("End this game to start a new one?", text("ConfirmText"));
		game.closeConfirmDialog(game.find("OkayButton"));
		assertNull(game.find("ConfirmText"));
		assertEquals("Game Over", text("StatusMenu"));
		assertNotNull(game.find("NameTextfield0"));
	}

	@Test
	public void newGameWaitsForTheLastTurnToEnd() throws InterruptedException {
		startGame();
		Image empty = icon("Cell10");
		round(0, 0, 4);
		// The corner overflows; the game is ended and OK pressed while that turn still animates.
		game.parseLocalTurn(game.find("Cell00"));
		game.restartGame();
		game.checkNewGamePlayers();
		waitForTurn();
		// The first accept was ignored while the old turn ran. The second accept starts a board
		// without that turn's spread into (1,0).
		assertEquals("Game Over", text("StatusMenu"));
		game.checkNewGamePlayers();
		assertEquals("Blue's Turn", text("StatusMenu"));
		assertSame(empty, icon("Cell10"));
	}

	@Test
	public void chatAppendsLocalLine() {
		startGame();
		game.setString(game.find("ChatEntry"), "text", "hi");
		game.parseChatText("hi");
		// The entry text is echoed with a "Local: " prefix and a newline, and the entry field is
		// cleared.
		assertEquals("Local: hi\n", text("ChatDisplay"));
		assertEquals("", text("ChatEntry"));
	}

	@Test
	public void aboutAndWarningDialogsOpenAndClose() {
		game.showAboutDialog();
		assertEquals("Version: 22.04.2004", text("Version"));
		game.closeAboutDialog();
		assertNull(game.find("Version"));
		game.saveGame();
		// Saving opens a warning dialog, and closing it removes the warning's widgets.
		assertEquals("Save As not yet implemented!", text("WarningText"));
		game.closeWarningDialog();
		assertNull(game.find("WarningText"));
	}

	// The rules the jobs rest on

	/** Blue plays x, y; Green, Red and Yellow each take a fresh cell in row r, away from Blue. */
	private void round(int x, int y, int r) throws InterruptedException {
		turn(x, y);
		turn(5, r);
		turn(4, r);
		turn(3, r);
	}

	@Test
	public void edgeHoldsTwoAndInteriorThree() throws InterruptedException {
		startGame();
		round(2, 0, 4);
		round(2, 0, 3);
		assertEquals(" 01:Blue", text("playerStatusBlue"));
		turn(2, 0);
		// The edge cell (2,0) takes two bombs. The third one spreads to its three neighbours, so
		// Blue holds three cells.
		assertEquals(" 03:Blue", text("playerStatusBlue"));
		game.endGame();
		startGame();
		round(1, 2, 4);
		round(1, 2, 3);
		round(1, 2, 2);
		assertEquals(" 01:Blue", text("playerStatusBlue"));
		turn(1, 2);
		// The interior cell takes three bombs. The fourth one spreads to its four neighbours.
		assertEquals(" 04:Blue", text("playerStatusBlue"));
	}

	@Test
	public void turnWrapsPastPlayersWhoAreOut() throws InterruptedException {
		startGame();
		game.quitGame();
		turn(0, 0);
		turn(5, 4);
		turn(5, 0);
		// Blue resigned, so after Yellow the turn wraps past Blue to Green.
		assertEquals("Green's Turn", text("StatusMenu"));
	}

	@Test
	public void captureOfLastRivalWinsDuringTheTurn() throws InterruptedException {
		startGame();
		game.quitGame();
		turn(0, 0);
		game.quitGame();
		turn(1, 0);
		turn(5, 4);
		turn(1, 0);
		// Green's corner overflows into (1,0), Yellow's only cell. With Red and Blue resigned,
		// Green is the last player left.
		turn(0, 0);
		assertEquals("Green Won!", text("StatusMenu"));
	}
}
