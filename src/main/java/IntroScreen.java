/*
 * Runs the game's front-end menus as a state machine keyed by the byte field state, loading
 * assets, reading keys once per frame and drawing whichever screen that state selects. onEnter
 * must run before update or render, because it builds the fonts, string tables, animations and
 * sprite sheets both of them read; onExit closes and drops them again. update reads GameBase key
 * flags, moves the highlight and acts on the current state, and every transition goes through
 * changeState, which records prevState, resets cursor and lets onStateEntered redirect or place
 * the highlight. render switches on the same state, cursor and cursorX fields to choose a drawing
 * helper and finishes with drawSoftKeys. Operator settings come from MIDlet application properties
 * and can add a fifth main-menu row that opens a URL.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The inherited initialized flag acts as a pause overlay: onShow sets it, and while it is set
 * update waits only for a confirm key and render draws the logo and two text lines instead of the
 * current state's screen.
 */
public class IntroScreen extends Screen {
	
	/**
	 * Shared scratch buffer that every draw helper clears with setLength(0) before filling;
	 * drawMessageBox draws whatever its caller last put in it, so the caller must fill it first.
	 */
	private StringBuffer textBuffer = new StringBuffer(12);
	/**
	 * Holds itemCount + 2 labels: entry 0 is labelStrings[19] and entry 1 + upgradeSlotN holds
	 * that slot's label. drawMenuList reads it around cursor, and drawUpgradeItem reads entry
	 * cursor + 1.
	 */
	private StringBuffer[] menuLines = new StringBuffer[GameBase.itemCount + 2];
	/**
	 * Filled from the MIDlet-Version property in setLanguage and inserted by substituteVersion
	 * wherever "\v" appears.
	 */
	private String appVersion;
	/**
	 * Values seen in this class are -100 (loading), -1, 0 to 4 (row menus), 33 to 35, 40 to 42
	 * (prompt screens), 60, 61 (scrolling text) and 127 (operator screen).
	 */
	public byte state;
	/**
	 * Set by changeState from the outgoing state; the default cancel branch in update returns to
	 * it.
	 */
	private byte prevState;
	/**
	 * Set by changeStateWithParam. State 42 reads it as -2 (quit), 125 or 126 (operator URL) or a
	 * target state; state 127 goes to 40 when it is 40 and to 0 otherwise; drawEndScreen uses 125
	 * and 126 to pick the operator prompt.
	 */
	private byte pendingParam;
	/**
	 * 1 after a left press and 2 after a right press; drawLevelInfo and drawUpgradeItem draw the
	 * matching arrow in its pressed frame while this is non-zero.
	 */
	private int selectDirection = 0;
	/**
	 * Counts down from 5 once per update in states 33 and 34; at zero, selectDirection returns to
	 * 0 and the arrow frame returns to normal.
	 */
	private int selectTimer;
	/**
	 * Main-menu row that triggers the operator action. The default 50 is never reached because the
	 * main menu's cursor wraps within its row count, so the action stays hidden until the operator
	 * loaders set it to 2. Being static, the value persists across instances.
	 */
	private static byte optionFirstTab = 50;
	/**
	 * Main-menu row that opens text state 60, and the row cancel returns to from 60; moves from 2
	 * to 3 when the operator row is added.
	 */
	private static byte optionSecondTab = 2;
	/**
	 * Main-menu row that opens text state 61, and the row cancel returns to from 61; moves from 3
	 * to 4 when the operator row is added.
	 */
	private static byte optionThirdTab = 3;
	/**
	 * Reference width and height for the layout numbers below; scaleLayout divides by the rounded
	 * ratio of these to the view size.
	 */
	private int designWidth = 1760;
	private int designHeight = 2080;
	private int sideMargin = 200;
	private int topMargin = 380;
	private int[] gapSizes = new int[] {1200, 300};
	/**
	 * Stops scaleLayout from dividing the same values a second time when onEnter runs again on
	 * this instance.
	 */
	private boolean layoutScaled = false;
	/**
	 * Lifts the end-screen body text by this many pixels in drawEndScreen.
	 */
	private int textOffset = 5;
	/**
	 * Extra pixels between stacked rows on the info and level screens.
	 */
	private byte lineSpacing = 5;
	/**
	 * One row per menu state: [0] is the top y in design units (divided by scaleLayout), [1] is
	 * the row count that cursor wraps within, and [2] is the first labelStrings index. For
	 * example, state 3's {1100, 3, 12} gives three rows labelled labelStrings[12] to [14]. The
	 * operator loaders change row 0 to five rows and raise its top by one font height.
	 */
	private int[][] menuLayout = new int[][] {
			{1100, 4, 0},
			{1200, 2, 7},
			{1100, 5, 0},
			{1100, 3, 12},
			{1200, 2, 9},
			{800, 3, 18}
		};
	/**
	 * When true, a menu whose last row would pass viewH - bottomReserve is moved up by the
	 * overflow. drawMenuItems, setCursorTarget and the glide code in update all repeat this
	 * calculation so the rows and the highlight stay aligned.
	 */
	private boolean scrollEnabled = true;
	/**
	 * Pixels, after scaling, kept free below the last menu row for the soft-key labels.
	 */
	private int bottomReserve = 300;
	private byte itemPadding = 5;
	/**
	 * Replaced by loadStrings("/m", 1); indexes 16 to 35 are read as fixed labels in the draw
	 * helpers and menuLines.
	 */
	private StringBuffer[] labelStrings = new StringBuffer[5];
	/**
	 * Shown in state 2, where the row index becomes GameBase.language; the order en, fr, it, de,
	 * es matches the property suffixes used by the operator loaders.
	 */
	private String[] languageNames = new String[] {"English", "Français", "Italiano", "Deutsch", "Español"};
	/**
	 * Selection index whose meaning depends on state: a menu row, a level index in 33, an item
	 * slot in 34 or a list row in 35. changeState resets it to 0, so any preset must come after
	 * that call.
	 */
	private int cursor = 0;
	/**
	 * Set by changeState so that the whole next update returns at once, which keeps a key press
	 * from also acting on the screen just entered.
	 */
	private boolean stateChanged = false;
	/**
	 * Select and back labels per language. State 2 indexes them by cursor, so the soft keys switch
	 * language as the highlight moves, before anything is confirmed.
	 */
	private String[][] softKeyLabels = new String[][] {
			{"Select", "Exit"},
			{"Sélect.", "Retour"},
			{"Seleziona", "Ind."},
			{"Wählen", "Zurück"},
			{"Seleccionar", "Volver"}
		};
	/**
	 * Set by state 42's operator branches; the next update that gets past the stateChanged check
	 * calls onPlatformRequest before handling keys.
	 */
	private boolean pendingReturn;
	private Image logoImage;
	/**
	 * Animations "sc", "gc" and "torch" from resourcePack. Entries 0 and 1 flank money and price
	 * figures, and entry 2 marks the selected row on both sides. update advances all three each
	 * frame, so onEnter must have created them.
	 */
	private Animation[] sprites = new Animation[3];
	/**
	 * Its sheet is shared as GameBase.hudSprites; onExit closes the sheet first and then the pack.
	 */
	private ResourcePack resourcePack;
	/**
	 * Tier row (0 to 2) chosen in state 3; it indexes groupSizes in state 33 and is restored as
	 * cursor when 33 is cancelled.
	 */
	private int savedCursor;
	/**
	 * First level index of the current tier, so state 33 lets cursor range over [menuBase,
	 * menuBase + groupSizes[savedCursor]).
	 */
	private int menuBase;
	/**
	 * Lines of text that do not fit in the 60/61 text area. render sets it and update uses it on
	 * the next frame to cap scrollOffset.
	 */
	private int lineCapacity;
	/**
	 * Pixel scroll of the 60/61 text. It starts at 0 and moves by 12, so it is always a multiple
	 * of 12 and never negative.
	 */
	private int scrollOffset = 0;
	/**
	 * Page shown in state 60, 0 to pageCount: itemText[pageIndex] is the title and
	 * itemText[pageIndex + 18] the body.
	 */
	private byte pageIndex;
	/**
	 * Highest page index, so pages 0 to 9 can be reached.
	 */
	private int pageCount = 9;
	/**
	 * Despite its name, the vertical position of the highlight, in pixels below viewY. In states 0
	 * to 4 it glides toward the selected row; in state 35 onStateEntered fixes it.
	 */
	private int cursorX;
	/**
	 * Horizontal distance from the view centre to each torch sprite; loadOperatorPrompts resets it
	 * to a third of the width.
	 */
	private int arrowSpacing = GameBase.viewW >> 1;
	/**
	 * Draws the tier rows in state 3 that are not unlocked yet.
	 */
	private TextFont dimFont;
	/**
	 * Together with denyPending, tracks state 34's purchase dialog: a first confirm opens the
	 * confirm or refuse box, and the next confirm or cancel resolves it.
	 */
	private boolean confirmPending;
	private boolean denyPending;
	/**
	 * Level index chosen in state 33 when the loadout list opens; state 35 passes it to
	 * midi.setVolume and returns to it on cancel.
	 */
	private int selectedUnit;
	/**
	 * Key codes 1 up, 2 right, 3 down and 4 left, as mapped in state 3. The reward triggers at
	 * index 8, so only the first eight entries need to match.
	 */
	private int[] cheatSequence = new int[] {4, 4, 2, 2, 1, 3, 4, 2, 2};
	/**
	 * Count of keys matched so far; reset to 0 by a wrong key or a pause that is too long.
	 */
	private byte cheatIndex = 0;
	/**
	 * startTime of the last correct key; a gap of more than 33 of those units with no key resets
	 * the sequence.
	 */
	private long cheatTime = 0L;
	/**
	 * Item pictures for state 34: frame index is drawn for owned items and frame index + 11 for
	 * items not yet bought.
	 */
	private SpriteSheet spriteSheet;
	
	/**
	 * Loads every asset in a fixed order, calling midi.poll between the heavier steps. Setting
	 * state to -100 makes render draw only the progress bar until the state changes.
	 */
	public void onEnter() {
		// drawProgress receives progress * 100 / progressMax, so step 4 of 8 shows 50.
		GameBase.progressMax = 8;
		GameBase.progress = 0;
		state = -100;
		GameBase.splashImage = null;
		GameBase.initLoad();
		// The splash image is optional: if loading fails, the image stays null.
		try {
			GameBase.splashImage = Image.createImage("/cs.png");
		} catch (Exception exception) {
		}
		// The splash is drawn once here and released straight after.
		drawSplash();
		GameBase.splashImage = null;
		labelStrings = loadStrings("/m", 1);
		// index 0 takes labelStrings[19], and index 1 + upgradeSlotN takes labelStrings[19 + N].
		// For example, upgradeSlot3 == 0 puts labelStrings[22] into menuLines[1]. An index that
		// matches no slot stays empty, and if two slots are equal the earlier branch wins.
		for (int index = 0; index < GameBase.itemCount + 2; index++) {
			menuLines[index] = new StringBuffer();
			menuLines[index].setLength(0);
			if (index == 0) {
				menuLines[index].append(labelStrings[19]);
			} else if (index == 1 + GameBase.upgradeSlot1) {
				menuLines[index].append(labelStrings[20]);
			} else if (index == 1 + GameBase.upgradeSlot2) {
				menuLines[index].append(labelStrings[21]);
			} else if (index == 1 + GameBase.upgradeSlot3) {
				menuLines[index].append(labelStrings[22]);
			} else if (index == 1 + GameBase.upgradeSlot4) {
				menuLines[index].append(labelStrings[23]);
			} else if (index == 1 + GameBase.upgradeSlot5) {
				menuLines[index].append(labelStrings[24]);
			} else if (index == 1 + GameBase.upgradeSlot6) {
				menuLines[index].append(labelStrings[25]);
			} else if (index == 1 + GameBase.upgradeSlot7) {
				menuLines[index].append(labelStrings[26]);
			} else if (index == 1 + GameBase.upgradeSlot8) {
				menuLines[index].append(labelStrings[27]);
			} else if (index == 1 + GameBase.upgradeSlot9) {
				menuLines[index].append(labelStrings[28]);
			} else if (index == 1 + GameBase.upgradeSlot10) {
				menuLines[index].append(labelStrings[29]);
			} else if (index == 1 + GameBase.upgradeSlot11) {
				menuLines[index].append(labelStrings[30]);
			}
		}
		// promptLines[9] is overwritten later by loadOperatorPrompts when an operator prompt
		// exists.
		GameBase.promptLines = loadStrings("/m", 4);
		// Runs only after loadOperatorSettings has set operatorReady. A logo that throws or comes
		// back null turns the operator entry off.
		if (GameBase.operatorReady && GameBase.operatorOn && GameBase.operatorMode != 3) {
			try {
				GameBase.operatorImage = Image.createImage(new StringBuffer().append("/").append(GameBase.operatorLogoPath).toString());
			} catch (Exception exception) {
				GameBase.operatorOn = false;
			}
			if (GameBase.operatorImage == null) {
				GameBase.operatorOn = false;
			}
		}
		GameBase.midi.poll();
		GameBase.highlightFont = new TextFont("9", 16776960);
		GameBase.shadowFont = new TextFont("9", 0);
		dimFont = new TextFont("9", 6440724);
		GameBase.midi.poll();
		GameBase.midi.poll();
		// All of these loads share one try, so an exception skips the rest of the block and leaves
		// the later fields null.
		try {
			logoImage = Image.createImage("/logo.png");
			resourcePack = new ResourcePack("/mm.csa2", true);
			sprites[0] = new Animation();
			sprites[0].attach(resourcePack);
			sprites[0].select("sc");
			sprites[1] = new Animation();
			sprites[1].attach(resourcePack);
			sprites[1].select("gc");
			sprites[2] = new Animation();
			sprites[2].attach(resourcePack);
			sprites[2].select("torch");
			// Shares the pack's sheet rather than loading a second one; onExit closes it through
			// hudSprites.
			GameBase.hudSprites = resourcePack.sheet;
			spriteSheet = new SpriteSheet("/ul.csp", true);
		} catch (Exception exception) {
			
		}
		GameBase.midi.poll();
		// Errors from the level index or level load are ignored, and the menu still opens.
		try {
			GameBase.tileMap.loadLevelIndex();
			GameBase.loadLevel();
		} catch (Exception exception) {
			
		}
		GameBase.midi.poll();
		// layoutScaled keeps a second onEnter on the same instance from dividing the layout again.
		if (!layoutScaled) {
			scaleLayout();
		}
		GameBase.midi.poll();
		// Runs last because it needs highlightFont to lift the main menu and promptLines to hold
		// the prompt.
		loadOperatorPrompts();
	}

	/**
	 * Releases what onEnter built. The sprites array is kept but its entries are nulled, so
	 * onEnter must run again before the next update or render.
	 */
	public void onExit() {
		GameBase.splashImage = null;
		logoImage = null;
		if (GameBase.hudSprites != null) {
			GameBase.hudSprites.close();
			GameBase.hudSprites = null;
		}
		if (resourcePack != null) {
			resourcePack.close();
			resourcePack = null;
		}
		if (sprites != null) {
			for (int index = 0; index < sprites.length; index++) {
				sprites[index] = null;
			}
		}
		if (spriteSheet != null) {
			spriteSheet.close();
			spriteSheet = null;
		}
		dimFont = null;
		GameBase.operatorImage = null;
		GameBase.clearLevel();
	}
	
	/**
	 * Re-reads the operator prompt for the current language into promptLines[9] and falls back to
	 * the "-gn" key when that language's key is missing. needPrompt ends up true only when both
	 * keys are missing, and state 0 then opens the operator URL without a prompt screen. For
	 * example, language 1 with no Operator-Prompt-fr reads Operator-Prompt-gn.
	 */
	public void loadOperatorPrompts() {
		arrowSpacing = GameBase.viewW / 3;
		GameBase.midi.poll();
		if (GameBase.operatorReady && GameBase.operatorOn && GameBase.operatorMode != 3) {
			GameBase.promptLines[9].setLength(0);
			if (GameBase.language == 0) {
				String valueEn;
				if ((valueEn = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Prompt-en")) != null) {
					GameBase.promptLines[9].append(decodeUnicodeEscapes(valueEn.trim()));
				} else {
					GameBase.needPrompt = true;
				}
			} else if (GameBase.language == 1) {
				String valueFr;
				if ((valueFr = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Prompt-fr")) != null) {
					GameBase.promptLines[9].append(decodeUnicodeEscapes(valueFr.trim()));
				} else {
					GameBase.needPrompt = true;
				}
			} else if (GameBase.language == 2) {
				String valueIt;
				if ((valueIt = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Prompt-it")) != null) {
					GameBase.promptLines[9].append(decodeUnicodeEscapes(valueIt.trim()));
				} else {
					GameBase.needPrompt = true;
				}
			} else if (GameBase.language == 3) {
				String valueDe;
				if ((valueDe = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Prompt-de")) != null) {
					GameBase.promptLines[9].append(decodeUnicodeEscapes(valueDe.trim()));
				} else {
					GameBase.needPrompt = true;
				}
			} else if (GameBase.language == 4) {
				String valueEs;
				if ((valueEs = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Prompt-es")) != null) {
					GameBase.promptLines[9].append(decodeUnicodeEscapes(valueEs.trim()));
				} else {
					GameBase.needPrompt = true;
				}
			}
			if (GameBase.needPrompt) {
				GameBase.needPrompt = false;
				String valueGn;
				if ((valueGn = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Prompt-gn")) != null) {
					GameBase.promptLines[9].append(decodeUnicodeEscapes(valueGn.trim()));
				} else {
					GameBase.needPrompt = true;
				}
			}
			// Switches the main menu to five rows, with the operator row at 2, and raises the
			// first row by one font height to make room.
			if (GameBase.operatorOn) {
				optionFirstTab = 2;
				optionSecondTab = 3;
				optionThirdTab = 4;
				menuLayout[0][1] = 5;
				menuLayout[0][0] -= GameBase.highlightFont.height();
			}
		}
		GameBase.midi.poll();
	}
	
	/**
	 * Loads the level, then stops the main loop and the MIDlet. Used by the quit confirmation
	 * (pendingParam -2) and by operator mode 1 after the URL request.
	 */
	private void exitToMenu() {
		GameBase.loadLevel();
		GameBase.mainLoop.stop();
		GameBase.midlet.stop();
	}
	
	/**
	 * Stores the new language code, then reloads string tables 1, 2, 4 and 5 and rebuilds
	 * menuLines the same way onEnter does.
	 */
	private void setLanguage(int languageCode) {
		GameBase.language = (byte) languageCode;
		GameBase.uiText = loadStrings("/m", 2);
		GameBase.promptLines = loadStrings("/m", 4);
		GameBase.levelNames = loadStrings("/m", 5);
		labelStrings = loadStrings("/m", 1);
		for (int index = 0; index < GameBase.itemCount + 2; index++) {
			menuLines[index] = new StringBuffer();
			menuLines[index].setLength(0);
			if (index == 0) {
				menuLines[index].append(labelStrings[19]);
			} else if (index == 1 + GameBase.upgradeSlot1) {
				menuLines[index].append(labelStrings[20]);
			} else if (index == 1 + GameBase.upgradeSlot2) {
				menuLines[index].append(labelStrings[21]);
			} else if (index == 1 + GameBase.upgradeSlot3) {
				menuLines[index].append(labelStrings[22]);
			} else if (index == 1 + GameBase.upgradeSlot4) {
				menuLines[index].append(labelStrings[23]);
			} else if (index == 1 + GameBase.upgradeSlot5) {
				menuLines[index].append(labelStrings[24]);
			} else if (index == 1 + GameBase.upgradeSlot6) {
				menuLines[index].append(labelStrings[25]);
			} else if (index == 1 + GameBase.upgradeSlot7) {
				menuLines[index].append(labelStrings[26]);
			} else if (index == 1 + GameBase.upgradeSlot8) {
				menuLines[index].append(labelStrings[27]);
			} else if (index == 1 + GameBase.upgradeSlot9) {
				menuLines[index].append(labelStrings[28]);
			} else if (index == 1 + GameBase.upgradeSlot10) {
				menuLines[index].append(labelStrings[29]);
			} else if (index == 1 + GameBase.upgradeSlot11) {
				menuLines[index].append(labelStrings[30]);
			}
		}
		// Reads the version before the text tables so that substituteVersion has it when
		// processing the "a" text.
		try {
			appVersion = ((MIDlet) GameBase.midlet).getAppProperty("MIDlet-Version");
		} catch (Exception exception) {
			appVersion = "1.0.0";
		}
		GameBase.itemText = loadStrings("h", 1);
		// The "a" text is rewritten in place, so each "\v" in it becomes a space and the version.
		// For example, "Ver\v" with version 1.2.0 becomes "Ver 1.2.0".
		GameBase.itemBuffer = loadText("a", 1);
		String header = GameBase.itemBuffer.toString();
		GameBase.itemBuffer.setLength(0);
		GameBase.itemBuffer.append(substituteVersion(header));
		header = null;
	}
	
	// Replaces each "\v" marker with a space followed by the application version
	private String substituteVersion(String text) {
		int index = 0;
		int length = text.length();
		StringBuffer buffer = new StringBuffer();
		while (index < length) {
			char character = text.charAt(index);
			// index + 2 <= length makes sure the 'v' exists; a lone trailing backslash is copied
			// unchanged.
			if (character == '\\' && index + 2 <= length && text.charAt(index + 1) == 'v') {
				buffer.append(' ').append(appVersion);
				index += 2;
				continue;
			}
			buffer.append(character);
			index++;
		}
		return buffer.toString();
	}

	private String decodeUnicodeEscapes(String text) {
		int index = 0;
		int length = text.length();
		StringBuffer buffer = new StringBuffer();
		while (index < length) {
			char character = text.charAt(index);
			// index + 6 <= length keeps the substring inside the text; a shorter tail is copied as
			// plain characters.
			if (character == '\\' && index + 6 <= length && text.charAt(index + 1) == 'u') {
				buffer.append((char) Integer.parseInt(text.substring(index + 2, index + 6), 16));
				index += 6;
				continue;
			}
			buffer.append(character);
			index++;
		}
		return buffer.toString();
	}

	/**
	 * Reads every Operator-* property. A missing or zero Operator-Mode disables the entry and
	 * returns early. Modes other than 3 also need a prompt, a URL and a menu label, and the label
	 * falls back to "-gn". Every mode then tries the logo, and if the logo is missing it needs a
	 * message. A missing URL, a missing label or a missing message turns operatorOn off. A
	 * non-numeric mode throws from parseInt before operatorReady is set.
	 */
	private void loadOperatorSettings() {
		GameBase.operatorMode = 0;
		GameBase.operatorOn = true;
		String mode;
		if ((mode = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Mode")) != null) {
			GameBase.operatorMode = Integer.parseInt(mode.trim());
		} else {
			GameBase.operatorOn = false;
		}
		if (GameBase.operatorMode == 0) {
			GameBase.operatorOn = false;
			return;
		}
		if (GameBase.operatorMode != 3) {
			String propertyValue = null;
			GameBase.promptLines[9].setLength(0);
			if (GameBase.language == 0) {
				if ((propertyValue = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Prompt-en")) != null) {
					GameBase.promptLines[9].append(decodeUnicodeEscapes(propertyValue.trim()));
				} else {
					GameBase.needPrompt = true;
				}
			} else if (GameBase.language == 1) {
				if ((propertyValue = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Prompt-fr")) != null) {
					GameBase.promptLines[9].append(decodeUnicodeEscapes(propertyValue.trim()));
				} else {
					GameBase.needPrompt = true;
				}
			} else if (GameBase.language == 2) {
				if ((propertyValue = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Prompt-it")) != null) {
					GameBase.promptLines[9].append(decodeUnicodeEscapes(propertyValue.trim()));
				} else {
					GameBase.needPrompt = true;
				}
			} else if (GameBase.language == 3) {
				if ((propertyValue = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Prompt-de")) != null) {
					GameBase.promptLines[9].append(decodeUnicodeEscapes(propertyValue.trim()));
				} else {
					GameBase.needPrompt = true;
				}
			} else if (GameBase.language == 4) {
				if ((propertyValue = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Prompt-es")) != null) {
					GameBase.promptLines[9].append(decodeUnicodeEscapes(propertyValue.trim()));
				} else {
					GameBase.needPrompt = true;
				}
			}
			if (GameBase.needPrompt) {
				GameBase.needPrompt = false;
				if ((propertyValue = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Prompt-gn")) != null) {
					GameBase.promptLines[9].append(decodeUnicodeEscapes(propertyValue.trim()));
				} else {
					GameBase.needPrompt = true;
				}
			}
			// Cleared so that a null result from the URL lookup cannot be confused with the prompt
			// value read above.
			propertyValue = null;
			if ((propertyValue = ((MIDlet) GameBase.midlet).getAppProperty("Operator-URL")) != null) {
				GameBase.operatorUrl = propertyValue.trim();
			} else {
				GameBase.operatorOn = false;
			}
			if (GameBase.language == 0) {
				if ((propertyValue = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Menu-en")) != null) {
					GameBase.operatorMenu = decodeUnicodeEscapes(propertyValue.trim());
				}
			} else if (GameBase.language == 1) {
				if ((propertyValue = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Menu-fr")) != null) {
					GameBase.operatorMenu = decodeUnicodeEscapes(propertyValue.trim());
				}
			} else if (GameBase.language == 2) {
				if ((propertyValue = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Menu-it")) != null) {
					GameBase.operatorMenu = decodeUnicodeEscapes(propertyValue.trim());
				}
			} else if (GameBase.language == 3) {
				if ((propertyValue = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Menu-de")) != null) {
					GameBase.operatorMenu = decodeUnicodeEscapes(propertyValue.trim());
				}
			} else if (GameBase.language == 4) {
				if ((propertyValue = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Menu-es")) != null) {
					GameBase.operatorMenu = decodeUnicodeEscapes(propertyValue.trim());
				}
			}
			// The generic menu label is read only when the language-specific key left operatorMenu
			// null or empty.
			if (GameBase.operatorMenu == null || GameBase.operatorMenu.length() == 0) {
				if ((propertyValue = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Menu-gn")) != null) {
					GameBase.operatorMenu = decodeUnicodeEscapes(propertyValue.trim());
				} else {
					GameBase.operatorOn = false;
				}
			}
		}
		String logoPath;
		if ((logoPath = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Logo")) != null) {
			GameBase.operatorLogoPath = decodeUnicodeEscapes(logoPath.trim());
		}
		// Any failure is ignored here; the check below treats a missing path or image as having no
		// logo.
		try {
			GameBase.operatorImage = Image.createImage(new StringBuffer().append("/").append(GameBase.operatorLogoPath).toString());
		} catch (Exception exception) {
			
		}
		// Without a usable logo, a text message is required instead: first the language key, then
		// "-gn", and without either the operator entry is disabled.
		if (GameBase.operatorLogoPath == null || GameBase.operatorLogoPath.length() == 0 || GameBase.operatorImage == null) {
			String messagePath;
			if (GameBase.language == 0) {
				if ((messagePath = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Message-en")) != null) {
					GameBase.operatorMessage = decodeUnicodeEscapes(messagePath.trim());
				}
			} else if (GameBase.language == 1) {
				if ((messagePath = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Message-fr")) != null) {
					GameBase.operatorMessage = decodeUnicodeEscapes(messagePath.trim());
				}
			} else if (GameBase.language == 2) {
				if ((messagePath = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Message-it")) != null) {
					GameBase.operatorMessage = decodeUnicodeEscapes(messagePath.trim());
				}
			} else if (GameBase.language == 3) {
				if ((messagePath = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Message-de")) != null) {
					GameBase.operatorMessage = decodeUnicodeEscapes(messagePath.trim());
				}
			} else if (GameBase.language == 4) {
				if ((messagePath = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Message-es")) != null) {
					GameBase.operatorMessage = decodeUnicodeEscapes(messagePath.trim());
				}
			}
			if (GameBase.operatorMessage == null || GameBase.operatorMessage.length() == 0) {
				if ((messagePath = ((MIDlet) GameBase.midlet).getAppProperty("Operator-Message-gn")) != null) {
					GameBase.operatorMessage = decodeUnicodeEscapes(messagePath.trim());
				} else {
					GameBase.operatorOn = false;
				}
			}
		}
		// Same menu expansion as loadOperatorPrompts. It applies only when every required property
		// was found and the mode is not 3.
		if (GameBase.operatorOn && GameBase.operatorMode != 3) {
			optionFirstTab = 2;
			optionSecondTab = 3;
			optionThirdTab = 4;
			menuLayout[0][1] = 5;
			menuLayout[0][0] -= GameBase.highlightFont.height();
		}
		// Lets onEnter and loadOperatorPrompts reuse these settings on later entries.
		GameBase.operatorReady = true;
		System.out.println(new StringBuffer().append("GMG : MODE : ").append(GameBase.operatorMode).toString());
		System.out.println(new StringBuffer().append("GMG : PROMPT : ").append(GameBase.needPrompt).toString());
		System.out.println(new StringBuffer().append("GMG : URL : ").append(GameBase.operatorUrl).toString());
		System.out.println(new StringBuffer().append("GMG : off : ").append(GameBase.operatorOn).toString());
	}
	
	/**
	 * Clears the view to black and centres the operator image (anchor 3 is HCENTER | VCENTER).
	 * Without an image, it wraps operatorMessage in the highlight font from the top, in 90 percent
	 * of the width.
	 */
	private void drawOperatorLogo(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(GameBase.viewX, GameBase.viewY, GameBase.viewW, GameBase.viewH);
		if (GameBase.operatorImage != null) {
			graphics.drawImage(GameBase.operatorImage, GameBase.viewX + GameBase.viewW / 2, GameBase.viewY + GameBase.viewH / 2, 3);
		} else {
			textBuffer.setLength(0);
			textBuffer.append(GameBase.operatorMessage);
			GameBase.highlightFont.drawWrapped(graphics, textBuffer, GameBase.viewX + (GameBase.viewW >> 1), GameBase.viewY + 10, GameBase.viewW - GameBase.viewW / 10, 0, true, true);
		}
	}
	
	/**
	 * Called once per frame. The steps run in this order: sound mode, key sampling, the skip after
	 * a state change, pendingReturn, the pause overlay, sprite animation, highlight glide, up/down
	 * wrap, the shared cancel handling, and finally each state's own keys.
	 */
	public void update() {
		// Resets the sound mode on every frame, except in states 40, 2 and 42 or while paused.
		if (state != 40 && state != 2 && state != 42 && !initialized) {
			setSoundMode(0);
		}
		// Key bits sampled once so that every branch below sees the same frame's input.
		boolean right = GameBase.keyPressed(32);
		boolean left = GameBase.keyPressed(4);
		boolean up = GameBase.keyPressed(2);
		boolean down = GameBase.keyPressed(64);
		// Either of two keys counts as confirm; state 41 tells them apart.
		boolean confirm = GameBase.keyPressed(256) || GameBase.keyPressed(65536);
		boolean cancel = GameBase.keyPressed(131072);
		// State 127 clears both stateChanged and the pause flag before the checks below, so
		// neither can stop it from handling keys.
		if (state == 127) {
			stateChanged = false;
			if (initialized) {
				initialized = false;
			}
		}
		if (stateChanged) {
			stateChanged = false;
			return;
		}
		if (pendingReturn) {
			pendingReturn = false;
			onPlatformRequest();
		}
		// While paused, only confirm does anything: it clears the pause and resets the current
		// screen's flags, and every other key is ignored until then.
		if (initialized) {
			if (confirm && initialized) {
				initialized = false;
				setSoundMode(0);
				GameBase.currentScreen.initialized = false;
				GameBase.currentScreen.pendingState = false;
				int unusedIndex = 0;
			}
			return;
		}
		for (int index = 0; index < sprites.length; index++) {
			sprites[index].attachedFrame();
		}
		switch (state) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				// Moves the highlight toward start + step * cursor by half a font height per frame
				// and clamps it at the target. Example: with a font height of 12 and padding of 5,
				// step is 17; going from row 0 to row 2 the highlight moves 6 pixels per frame and
				// lands on 34 after six frames.
				int start = menuLayout[state][0];
				int step = GameBase.highlightFont.height() + itemPadding;
				if (scrollEnabled) {
					int total = start + step * menuLayout[state][1];
					if (total > GameBase.viewH - bottomReserve) {
						start -= total - (GameBase.viewH - bottomReserve);
					}
				}
				if (cursorX < start + (GameBase.highlightFont.height() + itemPadding) * cursor) {
					cursorX += GameBase.highlightFont.height() >> 1;
					if (cursorX > start + (GameBase.highlightFont.height() + itemPadding) * cursor) {
						cursorX = start + (GameBase.highlightFont.height() + itemPadding) * cursor;
					}
				} else if (cursorX > start + (GameBase.highlightFont.height() + itemPadding) * cursor) {
					cursorX -= GameBase.highlightFont.height() >> 1;
					if (cursorX < start + (GameBase.highlightFont.height() + itemPadding) * cursor) {
						cursorX = start + (GameBase.highlightFont.height() + itemPadding) * cursor;
					}
				}
				break;
		}
		switch (state) {
			case 0:
			case 1:
			case 3:
			case 4:
				// Adding the row count before subtracting keeps the modulo from going negative:
				// with 4 rows, up from 0 gives (0 + 4 - 1) % 4 = 3. State 2 wraps separately
				// because it also changes the language.
				if (up) {
					cursor = (byte) ((cursor + menuLayout[state][1] - 1) % menuLayout[state][1]);
				} else if (down) {
					cursor = (byte) ((cursor + menuLayout[state][1] + 1) % menuLayout[state][1]);
				}
				break;
		}
		// Cancel handling shared by all states. States 3, 4, 33, 34 and 40 handle cancel in their
		// own cases further down.
		if (cancel) {
			switch (state) {
				case 0:
				case 2:
					// Quit confirmation: state 42 with pendingParam -2 calls exitToMenu on
					// confirm.
					changeStateWithParam((byte) 42, (byte) -2);
					break;
				case 1:
					changeState((byte) 0);
					// cursor is set after changeState, which resets it to 0, and setCursorTarget
					// then snaps the highlight to that row instead of letting it glide.
					cursor = 1;
					setCursorTarget(state, cursor);
					break;
				case 3:
				case 4:
				case 33:
				case 34:
				case 40:
					break;
				case 60:
					changeState((byte) 0);
					cursor = optionSecondTab;
					setCursorTarget(state, cursor);
					break;
				case 61:
					changeState((byte) 0);
					cursor = optionThirdTab;
					setCursorTarget(state, cursor);
					break;
				case 127:
					// Re-entering 127 runs onStateEntered again, which moves on to pendingParam at
					// once when the operator entry is off.
					changeState((byte) 127);
					break;
				default:
					changeState(prevState);
					break;
			}
		}
		switch (state) {
			case 0:
				if (confirm) {
					// Rows 0 and 1 are fixed. The other rows are matched against the tab fields,
					// so their meaning shifts when the operator row is inserted.
					if (cursor == 0) {
						changeState((byte) 4);
					} else if (cursor == 1) {
						changeState((byte) 1);
					} else if (cursor == optionSecondTab) {
						// Resets the body font, page and base before a text page opens, so each
						// visit starts at page 0.
						GameBase.bodyFont.reset();
						menuBase = 0;
						pageIndex = 0;
						changeState((byte) 60);
					} else if (cursor == optionThirdTab) {
						GameBase.bodyFont.reset();
						menuBase = 0;
						pageIndex = 0;
						changeState((byte) 61);
					} else if (cursor == optionFirstTab) {
						// Mode 3 shows the logo screen. Modes 1 and 2 open the URL directly when
						// no prompt text was found; otherwise they ask first through state 42 with
						// 125 or 126. Mode 1 exits after the request, mode 2 keeps running, and a
						// failed request falls back to screen 127.
						if (GameBase.operatorMode == 3) {
							changeStateWithParam((byte) 127, (byte) 0);
						} else if (GameBase.operatorMode == 1) {
							if (GameBase.needPrompt) {
								try {
									((MIDlet) GameBase.midlet).platformRequest(GameBase.operatorUrl);
									exitToMenu();
								} catch (Exception exception) {
									changeStateWithParam((byte) 127, (byte) 0);
								}
							} else {
								changeStateWithParam((byte) 42, (byte) 125);
							}
						} else if (GameBase.operatorMode == 2) {
							if (GameBase.needPrompt) {
								try {
									((MIDlet) GameBase.midlet).platformRequest(GameBase.operatorUrl);
									onPlatformRequest();
								} catch (Exception exception) {
									changeStateWithParam((byte) 127, (byte) 0);
								}
							} else {
								changeStateWithParam((byte) 42, (byte) 126);
							}
						}
					}
				}
				break;
			case 1:
				switch (cursor) {
					case 0:
						if (confirm || left || right) {
							// Passes 1 when the sound mode is 0 and 0 otherwise; drawMenuItems
							// labels this row from getSoundMode, so the label shows whatever value
							// results.
							if (GameBase.mainLoop.getSoundMode() == 0) {
								GameBase.mainLoop.loadGameScreen(1);
							} else {
								GameBase.mainLoop.loadGameScreen(0);
							}
							setSoundMode(0);
						}
						break;
					case 1:
						if (confirm) {
							changeStateWithParam((byte) 41, (byte) 0);
						}
						break;
				}
				break;
			case 2:
				if (up) {
					cursor = (byte) ((cursor + menuLayout[state][1] - 1) % menuLayout[state][1]);
					// GameBase.language follows the highlight even before the choice is confirmed.
					GameBase.language = (byte) cursor;
				}
				if (down) {
					cursor = (byte) ((cursor + menuLayout[state][1] + 1) % menuLayout[state][1]);
					GameBase.language = (byte) cursor;
				}
				// Confirm reloads every text table and the operator settings for the chosen
				// language. An exception in any step is swallowed, and the state still moves on.
				// Mode 3 passes 40 so that the logo screen continues to state 40.
				if (confirm) {
					try {
						setLanguage(cursor);
						System.gc();
						loadOperatorSettings();
						MainLoop.resumeNoticed = true;
					} catch (Exception exception) {
						
					}
					if (GameBase.operatorMode == 3) {
						changeStateWithParam((byte) 127, (byte) 40);
					} else {
						changeState((byte) 40);
					}
				}
				break;
			case 3:
				if (cancel) {
					changeState((byte) 4);
					cursor = 0;
				}
				// Directional key sequence that grants money and unlocks all levels
				int cheatKey = 0;
				// Only one direction counts per frame, in this priority, and a frame with no key
				// gives 0.
				if (up) {
					cheatKey = 1;
				} else if (right) {
					cheatKey = 2;
				} else if (down) {
					cheatKey = 3;
				} else if (left) {
					cheatKey = 4;
				}
				if (cheatSequence[cheatIndex] == cheatKey) {
					cheatIndex += (byte) 1;
					cheatTime = GameBase.startTime;
				} else if (cheatKey != 0 || cheatTime < GameBase.startTime - 33L) {
					cheatIndex = 0;
				}
				if (cheatIndex == 8) {
					cheatIndex = 0;
					GameBase.money += 1000000;
					GameBase.tier1Unlocked = true;
					GameBase.tier2Unlocked = true;
					GameBase.tier3Unlocked = true;
					for (int index = 0; index < GameBase.levelOpen.length; index++) {
						GameBase.levelOpen[index] = true;
					}
				}
				// Each tier row starts the level picker at the first level of its group. Example:
				// with groupSizes {5, 4, 3}, row 2 sets cursor and menuBase to 9. Rows 1 and 2 do
				// nothing until their tier is unlocked, and changeState comes first because it
				// resets cursor.
				if (confirm) {
					switch (cursor) {
						case 0:
							savedCursor = cursor;
							changeState((byte) 33);
							cursor = 0;
							menuBase = 0;
							break;
						case 1:
							if (GameBase.tier1Unlocked) {
								savedCursor = cursor;
								changeState((byte) 33);
								cursor = 0 + GameBase.groupSizes[0];
								menuBase = cursor;
							}
							break;
						case 2:
							if (GameBase.tier2Unlocked) {
								savedCursor = cursor;
								changeState((byte) 33);
								cursor = 0 + GameBase.groupSizes[0] + GameBase.groupSizes[1];
								menuBase = cursor;
							}
							break;
					}
				}
				break;
			case 4:
				if (cancel) {
					changeState((byte) 0);
					cursor = 0;
				}
				if (confirm) {
					switch (cursor) {
						case 0:
							changeState((byte) 3);
							break;
						case 1:
							changeState((byte) 34);
							break;
					}
				}
				break;
			case 33:
				// Wraps inside the current tier: with menuBase 5 and a group size of 4, left from
				// 5 goes to 8 and right from 8 goes to 5.
				if (left) {
					cursor -= 1;
					selectDirection = 1;
					selectTimer = 5;
					if (cursor < menuBase) {
						cursor = menuBase + GameBase.groupSizes[savedCursor] - 1;
					}
				}
				if (right) {
					selectDirection = 2;
					selectTimer = 5;
					cursor += 1;
					if (cursor >= menuBase + GameBase.groupSizes[savedCursor]) {
						cursor = menuBase;
					}
				}
				if (selectDirection != 0) {
					selectTimer--;
					if (selectTimer <= 0) {
						selectDirection = 0;
					}
				}
				// Assigns state directly instead of calling changeState, so prevState,
				// stateChanged and the highlight position are left as they were.
				if (cancel) {
					state = 3;
					cursor = savedCursor;
				}
				// Only open levels, or level 0, can be chosen; this clears the four loadout
				// choices. A level with a non-zero maxCount opens the loadout list when anything
				// has been bought; otherwise the level index goes straight to midi.setVolume. The
				// return skips the rest of this update.
				if (confirm) {
					if (GameBase.levelOpen[cursor] || cursor == 0) {
						GameBase.choiceA = 0;
						GameBase.choiceC = 0;
						GameBase.choiceB = 0;
						GameBase.choiceD = 0;
						GameBase.choiceDirty = false;
						if (GameBase.maxCount[cursor] != 0 && GameBase.anyBought) {
							selectedUnit = cursor;
							changeState((byte) 35);
							cursor = 0;
						} else {
							GameBase.midi.setVolume(cursor);
						}
					}
					return;
				}
				break;
			case 34:
				if (selectDirection != 0) {
					selectTimer--;
					if (selectTimer <= 0) {
						selectDirection = 0;
					}
				}
				// Item slots wrap over 0 to itemCount, which is itemCount + 1 positions.
				if (left) {
					selectDirection = 1;
					selectTimer = 5;
					cursor -= 1;
					if (cursor < 0) {
						cursor = GameBase.itemCount;
					}
				} else if (right) {
					selectDirection = 2;
					selectTimer = 5;
					cursor += 1;
					if (cursor > GameBase.itemCount) {
						cursor = 0;
					}
				} else if (cancel) {
					// Cancel first closes an open confirm box. With a refuse box open, cancel does
					// nothing, and only with no box open does it leave to state 4, row 1.
					if (confirmPending) {
						confirmPending = false;
						denyPending = false;
						return;
					}
					if (!denyPending) {
						changeState((byte) 4);
						cursor = 1;
						GameBase.loadLevel();
					}
				} else if (confirm) {
					// Maps the selected slot to its price index by matching it against
					// upgradeSlot1 to 11; an unmatched slot uses price 0.
					int index = 0;
					if (cursor == GameBase.upgradeSlot1) {
						index = 0;
					} else if (cursor == GameBase.upgradeSlot2) {
						index = 1;
					} else if (cursor == GameBase.upgradeSlot3) {
						index = 2;
					} else if (cursor == GameBase.upgradeSlot4) {
						index = 3;
					} else if (cursor == GameBase.upgradeSlot5) {
						index = 4;
					} else if (cursor == GameBase.upgradeSlot6) {
						index = 5;
					} else if (cursor == GameBase.upgradeSlot7) {
						index = 6;
					} else if (cursor == GameBase.upgradeSlot8) {
						index = 7;
					} else if (cursor == GameBase.upgradeSlot9) {
						index = 8;
					} else if (cursor == GameBase.upgradeSlot10) {
						index = 9;
					} else if (cursor == GameBase.upgradeSlot11) {
						index = 10;
					}
					// Second confirm completes the purchase. Example: a price of 300 with 1000
					// money opens the confirm box on the first press, and the second press marks
					// the item bought and leaves 700.
					if (confirmPending) {
						GameBase.anyBought = true;
						GameBase.bought[cursor] = true;
						GameBase.money -= GameBase.price[index];
						denyPending = false;
						confirmPending = false;
						return;
					}
					if (denyPending) {
						denyPending = false;
						confirmPending = false;
						return;
					}
					// An item that is already bought but affordable opens no box; any price above
					// money opens the refuse box, even for an owned item.
					if (GameBase.price[index] <= GameBase.money && !GameBase.bought[cursor]) {
						confirmPending = true;
						denyPending = false;
						return;
					} else if (GameBase.price[index] > GameBase.money) {
						denyPending = true;
						confirmPending = false;
						return;
					}
				} else {
					// A frame with none of the handled keys returns before the break.
					return;
				}
				break;
			case 35:
				// The loadout list is clamped rather than wrapped, over rows 0 to itemCount + 1.
				if (up) {
					cursor--;
					if (cursor < 0) {
						cursor = 0;
					}
				} else if (down) {
					cursor++;
					if (cursor > GameBase.itemCount + 1) {
						cursor = GameBase.itemCount + 1;
					}
				} else if (cancel) {
					changeState((byte) 33);
					cursor = selectedUnit;
				} else if (confirm || left || right) {
					// Row 0 starts with the current choices: choiceDirty records whether any of
					// them is non-zero, and left or right on this row does nothing.
					if (cursor == 0) {
						if (!left && !right) {
							if (GameBase.choiceB == 0 && GameBase.choiceA == 0 && GameBase.choiceC == 0 && GameBase.choiceD == 0) {
								GameBase.choiceDirty = false;
							} else {
								GameBase.choiceDirty = true;
							}
							GameBase.midi.setVolume(selectedUnit);
						}
					} else if (cursor == 1 + GameBase.upgradeSlot1) {
						if (GameBase.bought[cursor - 1]) {
							if (GameBase.choiceB == 1) {
								GameBase.choiceB = 0;
							} else {
								GameBase.choiceB = 1;
							}
						}
					} else if (cursor == 1 + GameBase.upgradeSlot2) {
						if (GameBase.bought[cursor - 1]) {
							if (GameBase.choiceB == 2) {
								GameBase.choiceB = 0;
							} else {
								GameBase.choiceB = 2;
							}
						}
					} else if (cursor == 1 + GameBase.upgradeSlot3) {
						if (GameBase.bought[cursor - 1]) {
							if (GameBase.choiceC == 1) {
								GameBase.choiceC = 0;
							} else {
								GameBase.choiceC = 1;
							}
						}
					} else if (cursor == 1 + GameBase.upgradeSlot4) {
						if (GameBase.bought[cursor - 1]) {
							if (GameBase.choiceC == 2) {
								GameBase.choiceC = 0;
							} else {
								GameBase.choiceC = 2;
							}
						}
					} else if (cursor == 1 + GameBase.upgradeSlot5) {
						if (GameBase.bought[cursor - 1]) {
							if (GameBase.choiceC == 3) {
								GameBase.choiceC = 0;
							} else {
								GameBase.choiceC = 3;
							}
						}
					} else if (cursor == 1 + GameBase.upgradeSlot6) {
						if (GameBase.bought[cursor - 1]) {
							if (GameBase.choiceD == 1) {
								GameBase.choiceD = 0;
							} else {
								GameBase.choiceD = 1;
							}
						}
					} else if (cursor == 1 + GameBase.upgradeSlot7) {
						if (GameBase.bought[cursor - 1]) {
							if (GameBase.choiceD == 2) {
								GameBase.choiceD = 0;
							} else {
								GameBase.choiceD = 2;
							}
						}
					} else if (cursor == 1 + GameBase.upgradeSlot8) {
						if (GameBase.bought[cursor - 1]) {
							if (GameBase.choiceA == 1) {
								GameBase.choiceA = 0;
							} else {
								GameBase.choiceA = 1;
							}
						}
					} else if (cursor == 1 + GameBase.upgradeSlot9) {
						if (GameBase.bought[cursor - 1]) {
							if (GameBase.choiceA == 2) {
								GameBase.choiceA = 0;
							} else {
								GameBase.choiceA = 2;
							}
						}
					} else if (cursor == 1 + GameBase.upgradeSlot10) {
						if (GameBase.bought[cursor - 1]) {
							if (GameBase.choiceA == 3) {
								GameBase.choiceA = 0;
							} else {
								GameBase.choiceA = 3;
							}
						}
					} else if (cursor == 1 + GameBase.upgradeSlot11) {
						if (GameBase.bought[cursor - 1]) {
							if (GameBase.choiceA == 4) {
								GameBase.choiceA = 0;
							} else {
								GameBase.choiceA = 4;
							}
						}
					}
				} else {
					return;
				}
				break;
			case 40:
				if (confirm) {
					GameBase.mainLoop.loadGameScreen(1);
					setSoundMode(0);
					changeState((byte) 0);
				}
				if (cancel) {
					GameBase.mainLoop.loadGameScreen(0);
					changeState((byte) 0);
				}
				break;
			case 41:
				// One of the two confirm keys saves and reloads the level data before returning to
				// state 1; the other returns without saving.
				if (GameBase.keyPressed(65536)) {
					changeState((byte) 1);
					GameBase.saveState();
					try {
						GameBase.tileMap.loadLevelIndex();
						GameBase.loadLevel();
						break;
					} catch (Exception exception) {
						break;
					}
				} else if (cancel || GameBase.keyPressed(256)) {
					changeState((byte) 1);
				}
				break;
			case 42:
				// Only confirm acts here; cancel has already returned to prevState through the
				// default branch above.
				if (confirm) {
					if (pendingParam == -2) {
						exitToMenu();
					} else if (pendingParam == 126) {
						// Requests the URL and keeps running: it returns to state 0 and sets
						// pendingReturn so onPlatformRequest runs again on the next handled frame.
						// If the request throws, the state stays 42.
						try {
							((MIDlet) GameBase.midlet).platformRequest(GameBase.operatorUrl);
							onPlatformRequest();
							pendingReturn = true;
							changeState((byte) 0);
							break;
						} catch (Exception exception) {
							break;
						}
					} else if (pendingParam == 125) {
						// The state change and pendingReturn come before the request, so a request
						// that throws still leaves the menu in state 0; on success the game exits.
						try {
							pendingReturn = true;
							changeState((byte) 0);
							onPlatformRequest();
							((MIDlet) GameBase.midlet).platformRequest(GameBase.operatorUrl);
							exitToMenu();
							break;
						} catch (Exception exception) {
							break;
						}
					} else {
						changeState(pendingParam);
					}
				}
				break;
			case 60:
			case 61:
				// Held keys scroll 12 pixels per frame up to lineCapacity font heights, so the
				// offset can pass that limit by less than 12. Pressed left and right change the
				// page and reset the scroll; only state 60's screen shows pageIndex.
				if (GameBase.keyHeld(2)) {
					if (scrollOffset > 0) {
						scrollOffset -= 12;
					}
				} else if (GameBase.keyHeld(64)) {
					if (scrollOffset < lineCapacity * GameBase.bodyFont.height()) {
						scrollOffset += 12;
					}
				}
				if (GameBase.keyPressed(4)) {
					if (pageIndex > 0) {
						pageIndex--;
						scrollOffset = 0;
					}
				} else if (GameBase.keyPressed(32) && pageIndex < pageCount) {
					pageIndex++;
					scrollOffset = 0;
				}
				break;
			case 127:
				// Mode 3 waits for confirm. For any other mode the screen passes on the first
				// frame it is handled.
				boolean confirmed = false;
				if (GameBase.operatorMode == 3) {
					if (confirm) {
						confirmed = true;
					}
				} else if (cancel) {
					confirmed = true;
				}
				if (GameBase.operatorMode != 3) {
					confirmed = true;
				}
				if (confirmed) {
					if (pendingParam == 40) {
						changeState((byte) 40);
					} else {
						changeState((byte) 0);
					}
					GameBase.currentScreen.offsetX = 0;
					GameBase.currentScreen.offsetY = 0;
					GameBase.currentScreen.initialized = false;
					GameBase.currentScreen.pendingState = false;
					GameBase.resetState();
				}
				if (initialized) {
					initialized = false;
				}
				break;
		}
	}
	
	/**
	 * Snaps the highlight to row target, using the same upward shift as drawMenuItems. Example:
	 * with a scaled top of 98, step 17, five rows and viewH - bottomReserve 178, the total 183
	 * lifts start to 93, so row 2 lands at 127.
	 */
	private void setCursorTarget(int stateValue, int target) {
		int x = menuLayout[stateValue][0];
		int step = GameBase.highlightFont.height() + itemPadding;
		if (scrollEnabled) {
			int total = x + step * menuLayout[stateValue][1];
			if (total > GameBase.viewH - bottomReserve) {
				x -= total - (GameBase.viewH - bottomReserve);
			}
		}
		cursorX = x + step * target;
	}

	/**
	 * pendingParam is stored before the change because onStateEntered for 127 may read it at once.
	 */
	public void changeStateWithParam(byte newState, byte param) {
		pendingParam = param;
		changeState(newState);
	}

	/**
	 * onStateEntered can call changeState again, as -1 does for 2 and 127 does with the operator
	 * off; prevState then ends up as the intermediate state.
	 */
	public void changeState(byte newState) {
		prevState = state;
		state = newState;
		cursor = 0;
		stateChanged = true;
		onStateEntered(state);
	}

	/**
	 * Runs the entry side effects for the state just set, and may redirect to another state or
	 * place the highlight.
	 */
	private void onStateEntered(int stateValue) {
		switch (stateValue) {
			case -1:
				cursor = 0;
				stateChanged = true;
				changeState((byte) 2);
				GameBase.clearLevel();
				break;
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				// Checks state, which equals stateValue here. The tier menu opens on the first of
				// tier1Open or tier2Open that is set, and on row 0 otherwise.
				if (state == 3) {
					if (GameBase.tier1Open) {
						cursor = 1;
					} else if (GameBase.tier2Open) {
						cursor = 2;
					}
				}
				setCursorTarget(state, cursor);
				break;
			case 35:
				// Equals drawMenuList's middle row (top + 2 * (h + 2)), so the torches mark the
				// current row while the list moves under them; state 35 is not in the glide code,
				// so this value stays fixed.
				cursorX = 100 - (GameBase.highlightFont.height() >> 1) + 20;
				break;
			case 127:
				// Clears the skip so the logo screen handles keys on the next frame; with the
				// operator entry off, it moves straight on to pendingParam.
				stateChanged = false;
				if (!GameBase.operatorOn) {
					changeState(pendingParam);
				}
				break;
		}
	}
	
	private void setSoundMode(int mode) {
		GameBase.mainLoop.setSoundMode(mode, -1);
	}

	/**
	 * Draws the progress bar while loading is part-way done or state is -100. Otherwise it clips
	 * and clears the view, then draws either the pause overlay or the current state's screen
	 * followed by the soft keys.
	 */
	public void render(Graphics graphics) {
		if (GameBase.progress < GameBase.progressMax && GameBase.progress > 0 || state == -100) {
			drawProgress(graphics, GameBase.progress * 100 / GameBase.progressMax);
		} else {
			graphics.setClip(GameBase.viewX, GameBase.viewY, GameBase.viewW, GameBase.viewH);
			graphics.setColor(GameBase.bgColor);
			graphics.fillRect(GameBase.viewX, GameBase.viewY, GameBase.viewW, GameBase.viewH);
			if (initialized) {
				int titleY = 27;
				graphics.drawImage(logoImage, GameBase.viewX + (GameBase.viewW >> 1), GameBase.viewY + titleY, 3);
				textBuffer.setLength(0);
				textBuffer.append(GameBase.uiText[9]);
				GameBase.drawText(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, GameBase.viewY + GameBase.viewH / 2 + GameBase.highlightFont.height() * 2, 1, GameBase.highlightFont, GameBase.shadowFont, true);
				GameBase.bodyFont.draw(graphics, GameBase.uiText[3], GameBase.viewX + 5, GameBase.viewY + GameBase.viewH - GameBase.bodyFont.height() - 2, 0);
			} else {
				// States 33, 34 and 60 use the top strip for their own title, so the logo is not
				// drawn there.
				if (state != 60 && state != 33 && state != 34) {
					int titleY = 27;
					graphics.drawImage(logoImage, GameBase.viewX + (GameBase.viewW >> 1), GameBase.viewY + titleY, 3);
				}
				switch (state) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
						drawMenuItems(graphics, state);
						if (state == 3 || state == 4) {
							// The info block sits below the logo: money flanked by the two
							// animations, then completion and play time on one row.
							int infoY = GameBase.viewY + GameBase.viewH / 8 + logoImage.getHeight() + (GameBase.highlightFont.height() >> 1);
							textBuffer.setLength(0);
							textBuffer.append(GameBase.money);
							GameBase.drawText(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, infoY, 1, GameBase.highlightFont, GameBase.shadowFont, true);
							sprites[0].draw(graphics, GameBase.viewX + (GameBase.viewW >> 1) - (GameBase.highlightFont.width(textBuffer) >> 1) - 16 - 2, infoY);
							sprites[1].draw(graphics, GameBase.viewX + (GameBase.viewW >> 1) + (GameBase.highlightFont.width(textBuffer) >> 1) + 2, infoY);
							int rowY = infoY + (GameBase.highlightFont.height() + lineSpacing);
							textBuffer.setLength(0);
							textBuffer.append(GameBase.percentDone).append("%");
							GameBase.bodyFont.draw(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 4 + 5, rowY, 1);
							// Splits the seconds into h:mm:ss; for example, 3725 gives
							// totalMinutes 62, seconds 5, hours 1, minutes 2, drawn as "1:02:05".
							int totalSeconds = GameBase.playTime;
							int totalMinutes = totalSeconds / 60;
							int seconds = totalSeconds - totalMinutes * 60;
							int hours = totalMinutes / 60;
							int minutes = totalMinutes - hours * 60;
							textBuffer.setLength(0);
							textBuffer.append(new StringBuffer().append(hours).append(":").toString());
							if (minutes < 10) {
								textBuffer.append("0");
							}
							textBuffer.append(new StringBuffer().append(minutes).append(":").toString());
							if (seconds < 10) {
								textBuffer.append("0");
							}
							textBuffer.append(seconds);
							GameBase.bodyFont.draw(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2 + GameBase.viewW / 4 - 5, rowY, 1);
							if (state == 3) {
								
							}
						}
						break;
					case 33:
						drawLevelInfo(graphics);
						break;
					case 34:
						drawUpgradeItem(graphics);
						if (confirmPending) {
							textBuffer.setLength(0);
							textBuffer.append(labelStrings[34]);
							drawMessageBox(graphics);
						} else if (denyPending) {
							textBuffer.setLength(0);
							textBuffer.append(labelStrings[33]);
							drawMessageBox(graphics);
						}
						break;
					case 35:
						drawMenuList(graphics);
						break;
					case 40:
					case 41:
					case 42:
						drawEndScreen(graphics);
						break;
					case 60:
					case 61:
						// Text area with a twelfth of the width as margin on each side, starting a
						// fifth of the way down. rows is two thirds of the height in body-font
						// lines, and x centres the area on screenW.
						int left = GameBase.viewX + GameBase.viewW / 12;
						int top = GameBase.viewY + GameBase.viewH / 5 + 10;
						int rows = (GameBase.viewH - GameBase.viewH / 3) / GameBase.bodyFont.height();
						int pad = 2;
						int width = GameBase.viewW - left - left;
						int lineH = GameBase.bodyFont.height() + pad + pad;
						int x = (GameBase.screenW - width) / 2;
						int y = top;
						graphics.setColor(16776960);
						// The up marker shows once the text is scrolled, and the down marker while
						// more text is left.
						if (scrollOffset != 0) {
							graphics.drawLine(x + width / 2, y, x + width / 2 + 3, y + 3);
							graphics.drawLine(x + width / 2, y, x + width / 2 - 3, y + 3);
						}
						if (scrollOffset < lineCapacity * GameBase.bodyFont.height()) {
							graphics.drawLine(x + width / 2, y + lineH * (rows - 2) + 4, x + width / 2 + 3, y + lineH * (rows - 2) + 4 - 3);
							graphics.drawLine(x + width / 2, y + lineH * (rows - 2) + 4, x + width / 2 - 3, y + lineH * (rows - 2) + 4 - 3);
						}
						if (state == 60) {
							if (pageIndex != 0) {
								graphics.drawLine(x + width / 8, 27, x + width / 8 + 3, 30);
								graphics.drawLine(x + width / 8, 27, x + width / 8 + 3, 24);
							}
							if (pageIndex != pageCount) {
								graphics.drawLine(x + width - width / 8, 27, x + width - width / 8 - 3, 30);
								graphics.drawLine(x + width - width / 8, 27, x + width - width / 8 - 3, 24);
							}
							textBuffer.setLength(0);
							textBuffer.append(GameBase.itemText[pageIndex + 18]);
							rows -= 2;
							GameBase.bodyFont.drawScrolled(graphics, textBuffer, x + 1, GameBase.viewY + (y + 4) - scrollOffset + GameBase.bodyFont.height(), width - 2, scrollOffset / GameBase.bodyFont.height(), rows);
							// Stores the lines that do not fit, for update to cap the scroll.
							// Example: font height 10 and pad 2 give lineH 14; with 11 rows, (154
							// - 1 - 16) / 10 = 13 lines fit, so 30 lines give 17. It is read
							// before bodyFont.reset.
							lineCapacity = GameBase.bodyFont.lineCount() - (lineH * rows - 1 - pad * 8) / GameBase.bodyFont.height();
							GameBase.drawText(graphics, GameBase.itemText[pageIndex], GameBase.viewX + (GameBase.viewW >> 1), 27 - (GameBase.highlightFont.height() >> 1), 1, GameBase.highlightFont, GameBase.shadowFont, true);
							GameBase.bodyFont.reset();
						} else {
							rows -= 2;
							GameBase.bodyFont.drawScrolled(graphics, GameBase.itemBuffer, x + 1, GameBase.viewY + (y + 4) - scrollOffset + GameBase.bodyFont.height(), width - 2, scrollOffset / GameBase.bodyFont.height(), rows);
							lineCapacity = GameBase.bodyFont.lineCount() - (lineH * rows - 1 - pad * 8) / GameBase.bodyFont.height();
							GameBase.bodyFont.reset();
						}
						break;
					case 127:
						if (GameBase.operatorMode == 3) {
							drawOperatorLogo(graphics);
						}
						break;
				}
				drawSoftKeys(graphics);
			}
		}
	}
	
	/**
	 * Draws the level picker: the title with tier arrows, then either a lock message or the
	 * level's stats and icons stacked downward by font height plus lineSpacing.
	 */
	private void drawLevelInfo(Graphics graphics) {
		int labelY = GameBase.viewY + 27 - (GameBase.highlightFont.height() >> 1);
		textBuffer.setLength(0);
		// The last level of the whole list and the last level of each of the first two groups take
		// special names from the end of levelNames. Example: with groupSizes {5, 4, ...}, cursor 4
		// uses length - 3 and cursor 8 uses length - 2.
		if (cursor == GameBase.levelCount - 1) {
			textBuffer.append(GameBase.levelNames[GameBase.levelNames.length - 1]);
		} else if (cursor == GameBase.groupSizes[0] - 1) {
			textBuffer.append(GameBase.levelNames[GameBase.levelNames.length - 3]);
		} else if (cursor == GameBase.groupSizes[0] + GameBase.groupSizes[1] - 1) {
			textBuffer.append(GameBase.levelNames[GameBase.levelNames.length - 2]);
		} else {
			textBuffer.append(GameBase.levelNames[GameBase.levelNameIdx[cursor]]).append(GameBase.levelSuffix[cursor]);
		}
		GameBase.drawText(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, labelY, 1, GameBase.highlightFont, GameBase.shadowFont, true);
		int iconY = (GameBase.highlightFont.height() - GameBase.hudSprites.frameHeight(4)) / 2;
		int iconOffset = 0;
		if (selectDirection == 1) {
			GameBase.hudSprites.drawFrame(graphics, 7, GameBase.viewX + GameBase.viewW / 16 + iconOffset, labelY + iconY);
		} else {
			GameBase.hudSprites.drawFrame(graphics, 4, GameBase.viewX + GameBase.viewW / 16 + iconOffset, labelY + iconY);
		}
		if (selectDirection == 2) {
			GameBase.hudSprites.drawFrame(graphics, 8, GameBase.viewX + GameBase.viewW - GameBase.viewW / 16 - GameBase.hudSprites.frameWidth(4) - iconOffset, labelY + iconY);
		} else {
			GameBase.hudSprites.drawFrame(graphics, 5, GameBase.viewX + GameBase.viewW - GameBase.viewW / 16 - GameBase.hudSprites.frameWidth(4) - iconOffset, labelY + iconY);
		}
		int bottomY = 72;
		if (!GameBase.levelOpen[cursor] && cursor != 0) {
			int lockY = 118 - (GameBase.highlightFont.height() >> 1);
			textBuffer.setLength(0);
			textBuffer.append(labelStrings[16]);
			GameBase.drawText(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, lockY, 1, GameBase.highlightFont, GameBase.shadowFont, true);
		} else {
			int rowY = bottomY + GameBase.highlightFont.height() * 2;
			// Items of kind 1 show three flags side by side, each drawn in its set frame (9, 11,
			// 13) or its unset frame (10, 12, 14).
			if (GameBase.itemKind[cursor] == 1) {
				if (GameBase.upgradeA[cursor]) {
					GameBase.hudSprites.drawFrame(graphics, 9, GameBase.viewX + (GameBase.viewW >> 1) - 1 - (GameBase.hudSprites.frameWidth(9) >> 1) - GameBase.hudSprites.frameWidth(9), GameBase.viewY + rowY);
				} else {
					GameBase.hudSprites.drawFrame(graphics, 10, GameBase.viewX + (GameBase.viewW >> 1) - 1 - (GameBase.hudSprites.frameWidth(9) >> 1) - GameBase.hudSprites.frameWidth(9), GameBase.viewY + rowY);
				}
				if (GameBase.upgradeB[cursor]) {
					GameBase.hudSprites.drawFrame(graphics, 11, GameBase.viewX + (GameBase.viewW >> 1) - (GameBase.hudSprites.frameWidth(9) >> 1), GameBase.viewY + rowY);
				} else {
					GameBase.hudSprites.drawFrame(graphics, 12, GameBase.viewX + (GameBase.viewW >> 1) - (GameBase.hudSprites.frameWidth(9) >> 1), GameBase.viewY + rowY);
				}
				if (GameBase.upgradeC[cursor]) {
					GameBase.hudSprites.drawFrame(graphics, 13, GameBase.viewX + (GameBase.viewW >> 1) + (GameBase.hudSprites.frameWidth(9) >> 1) + 1, GameBase.viewY + rowY);
				} else {
					GameBase.hudSprites.drawFrame(graphics, 14, GameBase.viewX + (GameBase.viewW >> 1) + (GameBase.hudSprites.frameWidth(9) >> 1) + 1, GameBase.viewY + rowY);
				}
				rowY += GameBase.hudSprites.frameHeight(9) + lineSpacing;
			}
			textBuffer.setLength(0);
			textBuffer.append(labelStrings[17]).append(GameBase.itemValue[cursor]);
			GameBase.bodyFont.draw(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, rowY, 1);
			rowY += GameBase.bodyFont.height() + lineSpacing;
			textBuffer.setLength(0);
			textBuffer.append(labelStrings[18]).append(GameBase.effectValue[cursor]);
			GameBase.bodyFont.draw(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, rowY, 1);
			// The count/maxCount row is drawn only for levels whose maxCount is non-zero, matching
			// the condition that opens the loadout list in update.
			if (GameBase.maxCount[cursor] != 0) {
				rowY += GameBase.bodyFont.height() + lineSpacing;
				textBuffer.setLength(0);
				textBuffer.append(GameBase.count[cursor]).append('/').append(GameBase.maxCount[cursor]);
				GameBase.bodyFont.draw(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2 + GameBase.hudSprites.frameWidth(1) / 2, rowY, 1);
				sprites[1].draw(graphics, GameBase.viewX + GameBase.viewW / 2 - GameBase.bodyFont.width(textBuffer) / 2 - 16, rowY);
			}
			rowY += GameBase.bodyFont.height() + lineSpacing;
			textBuffer.setLength(0);
			textBuffer.append(GameBase.effectPercent[cursor]).append('%');
			GameBase.bodyFont.draw(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, rowY, 1);
		}
	}
	
	/**
	 * Draws textBuffer, as set by the caller, inside a framed box centred on the view's
	 * mid-height.
	 */
	private void drawMessageBox(Graphics graphics) {
		int unused = 0;
		// First pass only measures the wrapped line count
		GameBase.highlightFont.reset();
		GameBase.highlightFont.drawWrapped(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, GameBase.viewY + GameBase.viewH / 2, GameBase.viewW - GameBase.viewW / 6 - 3, 0, false, true);
		int lines = GameBase.highlightFont.lineCount();
		// The box height is lines * h + 10, starting 5 * lines above the middle. For example, 2
		// lines at height 12 give a box 34 pixels tall starting 10 above the middle.
		GameBase.highlightFont.reset();
		int lineHeight = GameBase.highlightFont.height();
		graphics.setColor(0);
		graphics.drawRect(GameBase.viewX + GameBase.viewW / 12, GameBase.viewY + GameBase.viewH / 2 - 5 * lines, GameBase.viewW - GameBase.viewW / 6, GameBase.highlightFont.height() * lines + 10);
		graphics.drawRect(GameBase.viewX + GameBase.viewW / 12, GameBase.viewY + GameBase.viewH / 2 - 5 * lines, GameBase.viewW - GameBase.viewW / 6 - 1, GameBase.highlightFont.height() * lines + 9);
		graphics.setColor(GameBase.bgColor);
		graphics.fillRect(GameBase.viewX + GameBase.viewW / 12 + 1, GameBase.viewY + GameBase.viewH / 2 - 5 * lines + 1, GameBase.viewW - GameBase.viewW / 6 - 2, GameBase.highlightFont.height() * lines + 8);
		// Started half a line up per extra line so the wrapped block sits centred in the box.
		GameBase.highlightFont.drawWrapped(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, GameBase.viewY + GameBase.viewH / 2 - (lines - 1) * (GameBase.highlightFont.height() / 2), GameBase.viewW - GameBase.viewW / 6 - 3, 0, true, true);
	}
	
	/**
	 * Draws one shop item: its name, the slot arrows, current money, and either its locked picture
	 * with price or its owned picture with the owned label.
	 */
	private void drawUpgradeItem(Graphics graphics) {
		int labelY = GameBase.viewY + 27 - (GameBase.highlightFont.height() >> 1);
		int index = 0;
		textBuffer.setLength(0);
		if (cursor == GameBase.upgradeSlot1) {
			index = 0;
		} else if (cursor == GameBase.upgradeSlot2) {
			index = 1;
		} else if (cursor == GameBase.upgradeSlot3) {
			index = 2;
		} else if (cursor == GameBase.upgradeSlot4) {
			index = 3;
		} else if (cursor == GameBase.upgradeSlot5) {
			index = 4;
		} else if (cursor == GameBase.upgradeSlot6) {
			index = 5;
		} else if (cursor == GameBase.upgradeSlot7) {
			index = 6;
		} else if (cursor == GameBase.upgradeSlot8) {
			index = 7;
		} else if (cursor == GameBase.upgradeSlot9) {
			index = 8;
		} else if (cursor == GameBase.upgradeSlot10) {
			index = 9;
		} else if (cursor == GameBase.upgradeSlot11) {
			index = 10;
		}
		// menuLines is offset by one because entry 0 is the loadout start row, so slot cursor uses
		// entry cursor + 1.
		textBuffer.append(menuLines[cursor + 1]);
		GameBase.drawText(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, labelY, 1, GameBase.highlightFont, GameBase.shadowFont, true);
		int iconY = (GameBase.highlightFont.height() - GameBase.hudSprites.frameHeight(4)) / 2;
		int iconOffset = 0;
		if (selectDirection == 1) {
			GameBase.hudSprites.drawFrame(graphics, 7, GameBase.viewX + GameBase.viewW / 16 + iconOffset, labelY + iconY);
		} else {
			GameBase.hudSprites.drawFrame(graphics, 4, GameBase.viewX + GameBase.viewW / 16 + iconOffset, labelY + iconY);
		}
		if (selectDirection == 2) {
			GameBase.hudSprites.drawFrame(graphics, 8, GameBase.viewX + GameBase.viewW - GameBase.viewW / 16 - GameBase.hudSprites.frameWidth(4) - iconOffset, labelY + iconY);
		} else {
			GameBase.hudSprites.drawFrame(graphics, 5, GameBase.viewX + GameBase.viewW - GameBase.viewW / 16 - GameBase.hudSprites.frameWidth(4) - iconOffset, labelY + iconY);
		}
		int coinY = GameBase.viewY + GameBase.viewH / 8 + logoImage.getHeight() + (GameBase.highlightFont.height() >> 1);
		textBuffer.setLength(0);
		textBuffer.append(GameBase.money);
		GameBase.drawText(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, coinY, 1, GameBase.highlightFont, GameBase.shadowFont, true);
		sprites[0].draw(graphics, GameBase.viewX + (GameBase.viewW >> 1) - (GameBase.highlightFont.width(textBuffer) >> 1) - 16 - 2, coinY);
		sprites[1].draw(graphics, GameBase.viewX + (GameBase.viewW >> 1) + (GameBase.highlightFont.width(textBuffer) >> 1) + 2, coinY);
		if (!GameBase.bought[cursor]) {
			int frameY = 100;
			// Unbought items use frame index + 11 and owned items use frame index, so one sheet
			// holds both sets of pictures.
			spriteSheet.drawFrame(graphics, index + 10 + 1, GameBase.viewX + (GameBase.viewW >> 1) - (spriteSheet.frameWidth(index + 10 + 1) >> 1), frameY);
			int textY = frameY + (GameBase.highlightFont.height() << 2);
			textBuffer.setLength(0);
			textBuffer.append(labelStrings[32]);
			GameBase.bodyFont.draw(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, textY, 1);
			int priceY = textY + (GameBase.highlightFont.height() + 2);
			textBuffer.setLength(0);
			textBuffer.append(GameBase.price[index]);
			GameBase.bodyFont.draw(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2 + GameBase.hudSprites.frameWidth(1) / 2, priceY, 1);
			sprites[1].draw(graphics, GameBase.viewX + GameBase.viewW / 2 - GameBase.bodyFont.width(textBuffer) / 2 - 16, priceY);
		} else {
			int frameY = 100;
			spriteSheet.drawFrame(graphics, index, GameBase.viewX + (GameBase.viewW >> 1) - (spriteSheet.frameWidth(index) >> 1), frameY);
			int textY = frameY + (GameBase.highlightFont.height() << 2);
			textBuffer.setLength(0);
			textBuffer.append(labelStrings[31]);
			GameBase.drawText(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, textY, 1, GameBase.highlightFont, GameBase.shadowFont, true);
		}
	}
	
	/**
	 * Shows a five-row window around cursor: two rows above, the current row, a status line for
	 * it, and two rows below; rows past either end are skipped.
	 */
	private void drawMenuList(Graphics graphics) {
		int top = 100 - (GameBase.highlightFont.height() >> 1) - 4 - (GameBase.highlightFont.height() << 1) + 20;
		int fourthY = 0;
		int fifthY = 0;
		int sixthY = 0;
		if (cursor > 1) {
			textBuffer.setLength(0);
			textBuffer.append(menuLines[cursor - 2]);
			GameBase.drawText(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, top, 1, GameBase.highlightFont, GameBase.shadowFont, true);
		}
		int secondY = top + (GameBase.highlightFont.height() + 2);
		if (cursor > 0) {
			textBuffer.setLength(0);
			textBuffer.append(menuLines[cursor - 1]);
			GameBase.drawText(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, secondY, 1, GameBase.highlightFont, GameBase.shadowFont, true);
		}
		int thirdY = secondY + (GameBase.highlightFont.height() + 2);
		textBuffer.setLength(0);
		textBuffer.append(menuLines[cursor]);
		GameBase.drawText(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, thirdY, 1, GameBase.highlightFont, GameBase.shadowFont, true);
		// Row 0 gets no status line but still reserves its space, so the rows below keep their
		// positions.
		if (cursor != 0) {
			if (GameBase.bought[cursor - 1]) {
				textBuffer.setLength(0);
				fourthY = thirdY + (GameBase.highlightFont.height() + 2);
				// Shows uiText[6] when the slot's group value selects this slot and uiText[7]
				// otherwise; the same pair labels the sound row in drawMenuItems.
				if (cursor == GameBase.upgradeSlot1 + 1) {
					if (GameBase.choiceB == 1) {
						textBuffer.append(GameBase.uiText[6]);
					} else {
						textBuffer.append(GameBase.uiText[7]);
					}
				} else if (cursor == GameBase.upgradeSlot2 + 1) {
					if (GameBase.choiceB == 2) {
						textBuffer.append(GameBase.uiText[6]);
					} else {
						textBuffer.append(GameBase.uiText[7]);
					}
				} else if (cursor == GameBase.upgradeSlot3 + 1) {
					if (GameBase.choiceC == 1) {
						textBuffer.append(GameBase.uiText[6]);
					} else {
						textBuffer.append(GameBase.uiText[7]);
					}
				} else if (cursor == GameBase.upgradeSlot4 + 1) {
					if (GameBase.choiceC == 2) {
						textBuffer.append(GameBase.uiText[6]);
					} else {
						textBuffer.append(GameBase.uiText[7]);
					}
				} else if (cursor == GameBase.upgradeSlot5 + 1) {
					if (GameBase.choiceC == 3) {
						textBuffer.append(GameBase.uiText[6]);
					} else {
						textBuffer.append(GameBase.uiText[7]);
					}
				} else if (cursor == GameBase.upgradeSlot6 + 1) {
					if (GameBase.choiceD == 1) {
						textBuffer.append(GameBase.uiText[6]);
					} else {
						textBuffer.append(GameBase.uiText[7]);
					}
				} else if (cursor == GameBase.upgradeSlot7 + 1) {
					if (GameBase.choiceD == 2) {
						textBuffer.append(GameBase.uiText[6]);
					} else {
						textBuffer.append(GameBase.uiText[7]);
					}
				} else if (cursor == GameBase.upgradeSlot8 + 1) {
					if (GameBase.choiceA == 1) {
						textBuffer.append(GameBase.uiText[6]);
					} else {
						textBuffer.append(GameBase.uiText[7]);
					}
				} else if (cursor == GameBase.upgradeSlot9 + 1) {
					if (GameBase.choiceA == 2) {
						textBuffer.append(GameBase.uiText[6]);
					} else {
						textBuffer.append(GameBase.uiText[7]);
					}
				} else if (cursor == GameBase.upgradeSlot10 + 1) {
					if (GameBase.choiceA == 3) {
						textBuffer.append(GameBase.uiText[6]);
					} else {
						textBuffer.append(GameBase.uiText[7]);
					}
				} else if (cursor == GameBase.upgradeSlot11 + 1) {
					if (GameBase.choiceA == 4) {
						textBuffer.append(GameBase.uiText[6]);
					} else {
						textBuffer.append(GameBase.uiText[7]);
					}
				}
				GameBase.bodyFont.draw(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, fourthY, 1);
			} else {
				fourthY = thirdY + (GameBase.highlightFont.height() + 2);
				textBuffer.setLength(0);
				textBuffer.append(labelStrings[35]);
				GameBase.bodyFont.draw(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, fourthY, 1);
			}
		} else {
			fourthY = thirdY + (GameBase.highlightFont.height() + 2);
		}
		fifthY = fourthY + (GameBase.highlightFont.height() + 2);
		// These bounds keep the lookahead inside menuLines, whose last index is itemCount + 1.
		if (cursor < GameBase.itemCount + 1) {
			textBuffer.setLength(0);
			textBuffer.append(menuLines[cursor + 1]);
			GameBase.drawText(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, fifthY, 1, GameBase.highlightFont, GameBase.shadowFont, true);
		}
		sixthY = fifthY + (GameBase.highlightFont.height() + 2);
		if (cursor < GameBase.itemCount) {
			textBuffer.setLength(0);
			textBuffer.append(menuLines[cursor + 2]);
			GameBase.drawText(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2, sixthY, 1, GameBase.highlightFont, GameBase.shadowFont, true);
		}
		sprites[2].draw(graphics, GameBase.viewX + GameBase.viewW / 2 - arrowSpacing, GameBase.viewY + cursorX + (GameBase.highlightFont.height() >> 1));
		sprites[2].draw(graphics, GameBase.viewX + GameBase.viewW / 2 + arrowSpacing, GameBase.viewY + cursorX + (GameBase.highlightFont.height() >> 1));
	}
	
	/**
	 * Draws the left label and then the right-aligned label for the current state; states with no
	 * case draw an empty buffer.
	 */
	private void drawSoftKeys(Graphics graphics) {
		textBuffer.setLength(0);
		switch (state) {
			case 0:
			case 1:
			case 3:
			case 4:
			case 33:
				textBuffer.append(GameBase.uiText[0]);
				break;
			case 2:
				textBuffer.append(softKeyLabels[cursor][0]);
				break;
			case 34:
				// The shop's left key shows the dialog's label while a box is open, and the select
				// label only for items not yet bought.
				if (denyPending) {
					textBuffer.append(GameBase.uiText[3]);
				} else if (confirmPending) {
					textBuffer.append(GameBase.uiText[10]);
				} else if (!GameBase.bought[cursor]) {
					textBuffer.append(GameBase.uiText[0]);
				}
				break;
			case 35:
				if (cursor == 0) {
					textBuffer.append(GameBase.uiText[0]);
				} else if (GameBase.bought[cursor - 1]) {
					textBuffer.append(GameBase.uiText[0]);
				}
				break;
			case 127:
				if (GameBase.operatorMode == 3) {
					textBuffer.append(GameBase.uiText[3]);
				}
				break;
		}
		GameBase.bodyFont.draw(graphics, textBuffer, GameBase.viewX + 5, GameBase.viewY + GameBase.viewH - GameBase.bodyFont.height() - 2, 0);
		textBuffer.setLength(0);
		switch (state) {
			case 0:
				textBuffer.append(GameBase.uiText[1]);
				break;
			case 1:
			case 3:
			case 4:
			case 33:
			case 35:
			case 60:
			case 61:
				textBuffer.append(GameBase.uiText[2]);
				break;
			case 2:
				textBuffer.append(softKeyLabels[cursor][1]);
				break;
			case 34:
				if (confirmPending) {
					textBuffer.append(GameBase.uiText[11]);
				} else if (!denyPending) {
					textBuffer.append(GameBase.uiText[2]);
				}
				break;
			case 127:
				if (GameBase.operatorMode != 3) {
					textBuffer.append(GameBase.uiText[2]);
				}
				break;
		}
		GameBase.bodyFont.draw(graphics, textBuffer, GameBase.viewX + GameBase.viewW - GameBase.bodyFont.width(textBuffer) - 5, GameBase.viewY + GameBase.viewH - GameBase.bodyFont.height() - 2, 0);
	}
	
	/**
	 * Lays out menuIndex's rows from menuLayout, lifted by the same overflow rule as
	 * setCursorTarget, and draws the torches beside the row that matches cursor. An exception
	 * while drawing ends this menu's drawing with a flushGraphics call.
	 */
	private void drawMenuItems(Graphics graphics, int menuIndex) {
		try {
			int start = menuLayout[menuIndex][0];
			int step = GameBase.highlightFont.height() + itemPadding;
			if (scrollEnabled) {
				int total = start + step * menuLayout[menuIndex][1];
				if (total > GameBase.viewH - bottomReserve) {
					start -= total - (GameBase.viewH - bottomReserve);
				}
			}
			for (int index = 0; index < menuLayout[menuIndex][1]; index++) {
				textBuffer.setLength(0);
				// The sound row shows its label plus ": " and the text for the current sound mode.
				if (menuIndex == 1 && index == 0) {
					textBuffer.append(labelStrings[menuLayout[menuIndex][2] + index]);
					if (GameBase.mainLoop.getSoundMode() == 0) {
						textBuffer.append(new StringBuffer().append(": ").append(GameBase.uiText[7]).toString());
					} else {
						textBuffer.append(new StringBuffer().append(": ").append(GameBase.uiText[6]).toString());
					}
				} else if (state == 2) {
					textBuffer.append(languageNames[index]);
				} else if (state == 0) {
					// The operator entry takes slot 2 and shifts the following labels down
					if (index == 2) {
						if (GameBase.operatorOn && GameBase.operatorMode != 3) {
							textBuffer.append(GameBase.operatorMenu);
						} else {
							textBuffer.append(labelStrings[menuLayout[menuIndex][2] + index]);
						}
					} else if (index > 2) {
						// Example: with the operator row added and 5 rows, rows 0 and 1 show
						// labels 0 and 1, row 2 shows operatorMenu, and rows 3 and 4 show labels 2
						// and 3.
						if (GameBase.operatorOn && GameBase.operatorMode != 3) {
							textBuffer.append(labelStrings[menuLayout[menuIndex][2] + index - 1]);
						} else {
							textBuffer.append(labelStrings[menuLayout[menuIndex][2] + index]);
						}
					} else {
						textBuffer.append(labelStrings[menuLayout[menuIndex][2] + index]);
					}
				} else {
					textBuffer.append(labelStrings[menuLayout[menuIndex][2] + index]);
				}
				// The tier menu draws tiers that are not unlocked in dimFont; only its three rows
				// have cases.
				if (state == 3) {
					if (cursor == index) {
						sprites[2].draw(graphics, GameBase.viewX + GameBase.viewW / 2 - arrowSpacing, GameBase.viewY + cursorX + (GameBase.highlightFont.height() >> 1));
						sprites[2].draw(graphics, GameBase.viewX + GameBase.viewW / 2 + arrowSpacing, GameBase.viewY + cursorX + (GameBase.highlightFont.height() >> 1));
					}
					switch (index) {
						case 0:
							GameBase.drawText(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2 - GameBase.highlightFont.width(textBuffer) / 2 + 1, GameBase.viewY + start + step * index, 0, GameBase.highlightFont, GameBase.shadowFont, true);
							break;
						case 1:
							if (GameBase.tier1Unlocked) {
								GameBase.drawText(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2 - GameBase.highlightFont.width(textBuffer) / 2 + 1, GameBase.viewY + start + step * index, 0, GameBase.highlightFont, GameBase.shadowFont, true);
							} else {
								GameBase.drawText(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2 - GameBase.highlightFont.width(textBuffer) / 2 + 1, GameBase.viewY + start + step * index, 0, dimFont, dimFont, true);
							}
							break;
						case 2:
							if (GameBase.tier2Unlocked) {
								GameBase.drawText(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2 - GameBase.highlightFont.width(textBuffer) / 2 + 1, GameBase.viewY + start + step * index, 0, GameBase.highlightFont, GameBase.shadowFont, true);
							} else {
								GameBase.drawText(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2 - GameBase.highlightFont.width(textBuffer) / 2 + 1, GameBase.viewY + start + step * index, 0, dimFont, dimFont, true);
							}
							break;
					}
				} else {
					if (cursor == index) {
						sprites[2].draw(graphics, GameBase.viewX + GameBase.viewW / 2 - arrowSpacing, GameBase.viewY + cursorX + (GameBase.highlightFont.height() >> 1));
						sprites[2].draw(graphics, GameBase.viewX + GameBase.viewW / 2 + arrowSpacing, GameBase.viewY + cursorX + (GameBase.highlightFont.height() >> 1));
					}
					GameBase.drawText(graphics, textBuffer, GameBase.viewX + GameBase.viewW / 2 - GameBase.highlightFont.width(textBuffer) / 2 + 1, GameBase.viewY + start + step * index, 0, GameBase.highlightFont, GameBase.shadowFont, true);
				}
			}
		} catch (Exception exception) {
			GameBase.currentScreen.flushGraphics();
		}
	}
	
	/**
	 * States 40, 41 and 42 share this layout, reading three prompt lines from index (state - 40) *
	 * 3: a message, a left label and a right label. For example, 41 uses 3, 4 and 5. The operator
	 * prompts use 9, 10 and 11, wrapped in the body font.
	 */
	private void drawEndScreen(Graphics graphics) {
		int unused = 0;
		int index;
		if (pendingParam == 126 || pendingParam == 125) {
			index = 9;
		} else {
			index = (state - 40) * 3;
		}
		if (pendingParam == 126 || pendingParam == 125) {
			GameBase.bodyFont.drawWrapped(graphics, GameBase.promptLines[index], GameBase.viewX + (GameBase.viewW >> 1), GameBase.viewY + (GameBase.viewH >> 1) - textOffset - GameBase.highlightFont.height(), GameBase.viewW - GameBase.viewW / 6, 0, true, true);
		} else {
			GameBase.drawText(graphics, GameBase.promptLines[index], GameBase.viewX + GameBase.viewW / 2, GameBase.viewY + GameBase.viewH * 5 / 8 - textOffset - GameBase.highlightFont.height(), GameBase.highlightFont, GameBase.shadowFont, true, GameBase.viewW - GameBase.viewW / 3, true);
		}
		GameBase.drawText(graphics, GameBase.promptLines[index + 1], GameBase.viewX + 5, GameBase.viewY + GameBase.viewH - GameBase.highlightFont.height() - 2, 0, GameBase.highlightFont, GameBase.shadowFont, true);
		GameBase.drawText(graphics, GameBase.promptLines[index + 2], GameBase.viewX + GameBase.viewW - GameBase.highlightFont.width(GameBase.promptLines[index + 2]) - 5, GameBase.viewY + GameBase.viewH - GameBase.highlightFont.height() - 2, 0, GameBase.highlightFont, GameBase.shadowFont, true);
	}
	
	// Divides the design-resolution layout values by the rounded screen ratio
	private void scaleLayout() {
		// Rounds each ratio to the nearest integer. Example: viewH 240 gives 2080 / 240 = 8 with
		// remainder 160, which is at least 120, so the divisor is 9; viewW 176 gives exactly 10.
		int widthScale = designWidth / GameBase.viewW;
		int heightScale = designHeight / GameBase.viewH;
		if (designWidth % GameBase.viewW >= GameBase.viewW / 2) {
			widthScale++;
		}
		if (designHeight % GameBase.viewH >= GameBase.viewH / 2) {
			heightScale++;
		}
		for (int index = 0; index < menuLayout.length; index++) {
			menuLayout[index][0] /= heightScale;
		}
		sideMargin /= widthScale;
		topMargin /= heightScale;
		gapSizes[0] /= heightScale;
		gapSizes[1] /= heightScale;
		bottomReserve /= heightScale;
		layoutScaled = true;
	}

	/**
	 * Sets the pause flag read by update and render, then stops the main loop.
	 */
	public void onShow() {
		initialized = true;
		GameBase.mainLoop.stop();
	}
}
