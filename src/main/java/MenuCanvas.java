/*
 * Runs the front-end menus as one scene whose byte screenState picks which screen update reads
 * keys for and render draws: main menu, options, language choice, group and stage selection, a
 * shop for unlockable items, an item picker before a stage, yes/no prompts, scrolling help and
 * about text, and an operator screen. onStart must run first: it loads progress, strings, fonts
 * and animations, scales layout constants to the screen and applies operator properties. Each
 * frame, update moves the cursor and the row marker and changes screens through setState, which
 * resets cursor to 0 and swallows the next frame's input. render then reads the same cursor,
 * markerY and popup flags. A single StringBuffer, scrap, is refilled for most strings drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends GameScene {

	/**
	 * Scratch text for drawing. Most steps clear it first, but drawPopup draws whatever its caller
	 * left in it.
	 */
	private StringBuffer scrap = new StringBuffer(12);
	/**
	 * Row labels for the item picker: index 0 holds the start entry and index 1 + a slot constant
	 * holds that slot's item name, hence lastSlot + 2 entries.
	 */
	private StringBuffer[] menuStrings = new StringBuffer[lastSlot + 2];
	private String versionText;
	/**
	 * Current screen code. -100 means still loading and makes render draw only the loading bar.
	 */
	public byte screenState;
	/**
	 * Screen that setState left, restored by back on screens that have no back rule of their own.
	 */
	private byte previousState;
	/**
	 * Argument for the prompt and operator screens. On 42 it picks the confirm action (-2 quit,
	 * 125 and 126 operator link, any other value a state to enter); on 127 a value of 40 makes
	 * leaving go to the sound prompt.
	 */
	private byte lastArg;
	/**
	 * 1 after a left press, 2 after a right press, 0 otherwise. The stage and shop headers draw
	 * the matching arrow in its alternate region while cursorTimer counts down from 5 frames.
	 */
	private int cursorDir = 0;
	private int cursorTimer;

	/**
	 * Main-menu row indices of the operator entry, help (60) and about (61). 50 lies beyond the
	 * four default rows, so the operator entry can't be chosen until operator settings move these
	 * to 2, 3 and 4.
	 */
	private static byte row0 = 50;
	private static byte row1 = 2;
	private static byte row2 = 3;

	/**
	 * Layout constants in a large reference scale. scaleLayout divides them once by a rounded
	 * screen ratio.
	 */
	private int baseTable = 1760;
	private int baseHeight = 2080;
	private int baseGap = 200;
	private int baseOffset = 380;
	private int[] baseOffsets = new int[]{1200, 300};
	private boolean hasScaledData = false;
	private int gap = 5;
	private byte spacing = 5;

	/**
	 * One row per menu: starting y, row count, and the menuTexts index of the first row label.
	 * Rows 0 to 4 match screen codes 0 to 4, and update wraps cursor modulo the row count.
	 */
	private int[][] menuData = new int[][]{{1100, 4, 0}, {1200, 2, 7}, {1100, 5, 0}, {1100, 3, 12}, {1200, 2, 9}, {800, 3, 18}};
	/**
	 * When set, a menu whose last row would fall below height - limit is shifted up by the
	 * overflow.
	 */
	private boolean clipMenu = true;
	private int limit = 300;
	private byte menuSpacing = 5;

	private StringBuffer[] menuTexts = new StringBuffer[5];
	/**
	 * Order matches the language codes 0 to 4, which also choose the en, fr, it, de and es
	 * property suffixes.
	 */
	private String[] langStrings = new String[]{"English", "Français", "Italiano", "Deutsch", "Español"};
	private int cursor = 0;
	private boolean skipFrame = false;

	/**
	 * Left and right soft-key labels for the language screen, one pair per language, so they
	 * change as the cursor moves.
	 */
	private String[][] softStrings = new String[][]{{"Select", "Exit"}, {"Sélect.", "Retour"}, {"Seleziona", "Ind."}, {"Wählen", "Zurück"}, {"Seleccionar", "Volver"}};

	/**
	 * Set by a confirmed operator link so that finishLaunch runs again at the start of the next
	 * update.
	 */
	private boolean pendingLaunch;
	private Image logo;
	/**
	 * Three players on one animation. 0 and 1 flank the points total, 1 also marks costs and stage
	 * caps, and 2 is the row marker drawn at markerY.
	 */
	private AnimationPlayer[] aniPlayers = new AnimationPlayer[3];
	private SpriteAnimation subAnimation;
	/**
	 * Row of the group screen (3) that opened stage selection. Back restores it, and it indexes
	 * stageLimits to give that group's size.
	 */
	private int savedCursor;

	/**
	 * First stage index of the group being browsed.
	 */
	private int subMenuBase;
	/**
	 * Lines of wrapped text beyond the visible window, recomputed by render each frame. update
	 * limits scrollOffset to scrollMax times the line height.
	 */
	private int scrollMax;
	/**
	 * Pixel scroll of the help or about text, moved 8 at a time from 0.
	 */
	private int scrollOffset = 0;
	/**
	 * Help topic shown, from 0 to scrollRows. helpTexts[scrollRow] is its title and
	 * helpTexts[scrollRow + 18] its body.
	 */
	private byte scrollRow;

	private int scrollRows = 9;
	/**
	 * Y of the highlighted row. update eases it toward the cursor row, and setScrollForState snaps
	 * it there.
	 */
	private int markerY;
	/**
	 * Horizontal distance of each marker copy from the screen centre. applyOperatorPrompt resets
	 * it to width / 3.
	 */
	private int markerOffset = width >> 1;
	private BitmapFont dimFont;
	/**
	 * Shop popups: confirmBuy asks before spending points and cannotAfford reports too few. While
	 * either is open, left and right are ignored.
	 */
	private boolean confirmBuy;
	private boolean cannotAfford;
	/**
	 * Stage chosen on screen 33, kept while the item picker (35) is open so that select can start
	 * it and back can return to it.
	 */
	private int pendingLevel;

	// direction codes: 1 up, 2 right, 3 down, 4 left
	private int[] inputCode = new int[]{4, 4, 2, 2, 1, 3, 4, 2, 2};
	/**
	 * Count of sequence entries matched so far. inputTimer holds now at the last match.
	 */
	private byte inputProgress = 0;
	private long inputTimer = 0;

	private SpriteSheet misc;

	public final void onStart() {
		loadTotal = 8;
		loadProgress = 0;
		// -100 keeps render on the loading bar until another state is set.
		screenState = -100;
		splashImage = null;
		readProgress();
		try {
			// splashImage is only held across resetSession and is dropped right after it.
			splashImage = Image.createImage("/cs.png");
		} catch (Exception e) {
		}

		resetSession();
		splashImage = null;

		menuTexts = loadStrings("/m", 1);
		// Builds picker labels. Index 0 takes menuTexts[19], each slot constant s puts its name
		// from menuTexts[20..30] at 1 + s, and an index that matches no slot stays empty.
		// loadLanguage repeats this loop.
		for (int i = 0; i < lastSlot + 2; i++) {
			menuStrings[i] = new StringBuffer();
			menuStrings[i].setLength(0);
			if (i == 0) {
				menuStrings[i].append(menuTexts[19]);
			} else if (i == 1 + slotC1) {
				menuStrings[i].append(menuTexts[20]);
			} else if (i == 1 + slotC2) {
				menuStrings[i].append(menuTexts[21]);
			} else if (i == 1 + slotB1) {
				menuStrings[i].append(menuTexts[22]);
			} else if (i == 1 + slotB2) {
				menuStrings[i].append(menuTexts[23]);
			} else if (i == 1 + slotB3) {
				menuStrings[i].append(menuTexts[24]);
			} else if (i == 1 + slotD1) {
				menuStrings[i].append(menuTexts[25]);
			} else if (i == 1 + slotD2) {
				menuStrings[i].append(menuTexts[26]);
			} else if (i == 1 + slotA1) {
				menuStrings[i].append(menuTexts[27]);
			} else if (i == 1 + slotA2) {
				menuStrings[i].append(menuTexts[28]);
			} else if (i == 1 + slotA3) {
				menuStrings[i].append(menuTexts[29]);
			} else if (i == 1 + slotA4) {
				menuStrings[i].append(menuTexts[30]);
			}
		}
		optionStrings = loadStrings("/m", 4);
		// The operator logo loads only when operator settings were read, are still on and the mode
		// isn't 3. A failed or null load turns operator features off.
		if (operatorLoaded && operatorEnabled && operatorMode != 3) {
			try {
				logoImage = Image.createImage("/" + operatorLogo);
			} catch (Exception e) {
				operatorEnabled = false;
			}
			if (logoImage == null) {
				operatorEnabled = false;
			}
		}

		GameLoop.refresh();
		// Three fonts from the same glyph set "9", differing only in colour. The second is passed
		// to drawShadowed alongside plainFont, and dimFont draws locked group rows.
		plainFont = new BitmapFont("9", 16776960);
		blackFont = new BitmapFont("9", 0);
		dimFont = new BitmapFont("9", 6440724);

		GameLoop.refresh();
		GameLoop.refresh();
		try {
			logo = Image.createImage("/logo.png");
			subAnimation = new SpriteAnimation("/mm.csa2", true);
			// Each player runs one named sequence of the same animation. iconSheet is taken from
			// it, so onExit releases iconSheet and disposes subAnimation separately.
			aniPlayers[0] = new AnimationPlayer();
			aniPlayers[0].setAnimation(subAnimation);
			aniPlayers[0].playByNameOnce("sc");
			aniPlayers[1] = new AnimationPlayer();
			aniPlayers[1].setAnimation(subAnimation);
			aniPlayers[1].playByNameOnce("gc");
			aniPlayers[2] = new AnimationPlayer();
			aniPlayers[2].setAnimation(subAnimation);
			aniPlayers[2].playByNameOnce("torch");

			iconSheet = subAnimation.sheet;
			misc = new SpriteSheet("/ul.csp", true);
		} catch (Exception e) {
		}

		GameLoop.refresh();
		try {
			// Reloads the stage index and saves. Any failure here is ignored.
			tileMap.loadLevelIndex();
			saveData();
		} catch (Exception e) {
		}

		GameLoop.refresh();
		// scaleLayout divides the stored values in place, so this flag keeps a second onStart from
		// scaling them again.
		if (!hasScaledData) {
			scaleLayout();
		}

		GameLoop.refresh();
		// Runs last because it reads plainFont.lineHeight and the optionStrings loaded above.
		applyOperatorPrompt();
	}

	public final void onExit() {
		// Drops images, animations, sheets and fonts that onStart loaded, releasing the sheets and
		// disposing the animation before nulling them, then calls releaseResources.
		splashImage = null;
		logo = null;
		if (iconSheet != null) {
			iconSheet.release();
			iconSheet = null;
		}
		if (subAnimation != null) {
			subAnimation.dispose();
			subAnimation = null;
		}
		if (aniPlayers != null) {
			for (int i = 0; i < aniPlayers.length; i++) {
				aniPlayers[i] = null;
			}
		}
		if (misc != null) {
			misc.release();
			misc = null;
		}
		dimFont = null;
		logoImage = null;
		releaseResources();
	}

	/**
	 * Reapplies operator text and layout after onStart reloads optionStrings. It fills
	 * optionStrings[9] with the prompt for the current language, falling back to the gn property,
	 * and leaves promptMissing true when neither exists, which makes the operator row on the main
	 * menu skip its confirm screen.
	 */
	private void applyOperatorPrompt() {
		markerOffset = width / 3;

		GameLoop.refresh();
		if (operatorLoaded && operatorEnabled && operatorMode != 3) {
			optionStrings[9].setLength(0);
			String property;
			if (language == 0) {
				if ((property = app.getAppProperty("Operator-Prompt-en")) != null) {
					optionStrings[9].append(unescape(property.trim()));
				} else {
					promptMissing = true;
				}
			} else if (language == 1) {
				if ((property = app.getAppProperty("Operator-Prompt-fr")) != null) {
					optionStrings[9].append(unescape(property.trim()));
				} else {
					promptMissing = true;
				}
			} else if (language == 2) {
				if ((property = app.getAppProperty("Operator-Prompt-it")) != null) {
					optionStrings[9].append(unescape(property.trim()));
				} else {
					promptMissing = true;
				}
			} else if (language == 3) {
				if ((property = app.getAppProperty("Operator-Prompt-de")) != null) {
					optionStrings[9].append(unescape(property.trim()));
				} else {
					promptMissing = true;
				}
			} else if (language == 4) {
				if ((property = app.getAppProperty("Operator-Prompt-es")) != null) {
					optionStrings[9].append(unescape(property.trim()));
				} else {
					promptMissing = true;
				}
			}
			// promptMissing is cleared and set again only when the gn prompt is absent too.
			if (promptMissing) {
				promptMissing = false;
				if ((property = app.getAppProperty("Operator-Prompt-gn")) != null) {
					optionStrings[9].append(unescape(property.trim()));
				} else {
					promptMissing = true;
				}
			}
			// The operator row takes index 2, so help and about move to 3 and 4. The main menu
			// grows to five rows and its start y moves up by one line height.
			if (operatorEnabled) {
				row0 = 2;
				row1 = 3;
				row2 = 4;
				menuData[0][1] = 5;
				menuData[0][0] = menuData[0][0] - plainFont.lineHeight;
			}
		}
		GameLoop.refresh();
	}

	/**
	 * Saves, stops music, then asks the application to shut down. update calls it after the quit
	 * confirm and after opening an operator link in mode 1.
	 */
	private static void shutdown() {
		saveData();
		midi.stopPlayer();
		app.shutdown();
	}

	/**
	 * Switches every string table to the given language and rebuilds the derived texts.
	 * versionText must be set before aboutText goes through insertVersion, which reads it.
	 */
	private void loadLanguage(int index) {
		language = (byte) index;
		iconText = loadStrings("/m", 2);
		optionStrings = loadStrings("/m", 4);
		stageNames = loadStrings("/m", 5);
		menuTexts = loadStrings("/m", 1);

		for (int i = 0; i < lastSlot + 2; i++) {
			menuStrings[i] = new StringBuffer();
			menuStrings[i].setLength(0);
			if (i == 0) {
				menuStrings[i].append(menuTexts[19]);
			} else if (i == 1 + slotC1) {
				menuStrings[i].append(menuTexts[20]);
			} else if (i == 1 + slotC2) {
				menuStrings[i].append(menuTexts[21]);
			} else if (i == 1 + slotB1) {
				menuStrings[i].append(menuTexts[22]);
			} else if (i == 1 + slotB2) {
				menuStrings[i].append(menuTexts[23]);
			} else if (i == 1 + slotB3) {
				menuStrings[i].append(menuTexts[24]);
			} else if (i == 1 + slotD1) {
				menuStrings[i].append(menuTexts[25]);
			} else if (i == 1 + slotD2) {
				menuStrings[i].append(menuTexts[26]);
			} else if (i == 1 + slotA1) {
				menuStrings[i].append(menuTexts[27]);
			} else if (i == 1 + slotA2) {
				menuStrings[i].append(menuTexts[28]);
			} else if (i == 1 + slotA3) {
				menuStrings[i].append(menuTexts[29]);
			} else if (i == 1 + slotA4) {
				menuStrings[i].append(menuTexts[30]);
			}
		}

		versionText = "1.1.0";
		helpTexts = loadStrings("h", 1);
		aboutText = loadText("a", 1);
		String text = aboutText.toString();
		aboutText.setLength(0);
		aboutText.append(insertVersion(text));
	}

	// Replaces every "\v" marker with a space followed by the version text.
	private String insertVersion(String text) {
		int pos = 0;
		int length = text.length();
		StringBuffer result = new StringBuffer();

		while (pos < length) {
			char ch;
			// pos + 2 <= length ensures that charAt(pos + 1) exists. "Ver\v" becomes "Ver 1.1.0",
			// and a trailing lone backslash is copied as it is.
			if ((ch = text.charAt(pos)) == '\\' && pos + 2 <= length && text.charAt(pos + 1) == 'v') {
				result.append(' ').append(versionText);
				pos += 2;
			} else {
				result.append(ch);
				++pos;
			}
		}

		return result.toString();
	}

	// Decodes "\\uXXXX" escapes found in application properties.
	private static String unescape(String text) {
		int pos = 0;
		int length = text.length();
		StringBuffer result = new StringBuffer();

		while (pos < length) {
			char ch;
			if ((ch = text.charAt(pos)) == '\\' && pos + 6 <= length && text.charAt(pos + 1) == 'u') {
				result.append((char) Integer.parseInt(text.substring(pos + 2, pos + 6), 16));
				pos += 6;
			} else {
				result.append(ch);
				++pos;
			}
		}

		return result.toString();
	}

	/**
	 * Reads operator properties for the current language. Without Operator-Mode, or with mode 0,
	 * it returns early with operator features off and operatorLoaded unset. Modes other than 3
	 * need a prompt (otherwise promptMissing is set), an Operator-URL and a menu label, each
	 * language property falling back to its gn form. Every mode needs a loadable logo or a
	 * message, and a missing required value turns operatorEnabled off. A non-numeric mode makes
	 * parseInt throw, which the language screen swallows.
	 */
	private void loadOperatorSettings() {
		String property;
		operatorMode = 0;
		operatorEnabled = true;
		if ((property = app.getAppProperty("Operator-Mode")) != null) {
			operatorMode = Integer.parseInt(property.trim());
		} else {
			operatorEnabled = false;
		}

		if (operatorMode == 0) {
			operatorEnabled = false;
			return;
		}

		if (operatorMode != 3) {
			optionStrings[9].setLength(0);
			if (language == 0) {
				if ((property = app.getAppProperty("Operator-Prompt-en")) != null) {
					optionStrings[9].append(unescape(property.trim()));
				} else {
					promptMissing = true;
				}
			} else if (language == 1) {
				if ((property = app.getAppProperty("Operator-Prompt-fr")) != null) {
					optionStrings[9].append(unescape(property.trim()));
				} else {
					promptMissing = true;
				}
			} else if (language == 2) {
				if ((property = app.getAppProperty("Operator-Prompt-it")) != null) {
					optionStrings[9].append(unescape(property.trim()));
				} else {
					promptMissing = true;
				}
			} else if (language == 3) {
				if ((property = app.getAppProperty("Operator-Prompt-de")) != null) {
					optionStrings[9].append(unescape(property.trim()));
				} else {
					promptMissing = true;
				}
			} else if (language == 4) {
				if ((property = app.getAppProperty("Operator-Prompt-es")) != null) {
					optionStrings[9].append(unescape(property.trim()));
				} else {
					promptMissing = true;
				}
			}

			if (promptMissing) {
				promptMissing = false;
				if ((property = app.getAppProperty("Operator-Prompt-gn")) != null) {
					optionStrings[9].append(unescape(property.trim()));
				} else {
					promptMissing = true;
				}
			}

			if ((property = app.getAppProperty("Operator-URL")) != null) {
				operatorUrl = property.trim();
			} else {
				operatorEnabled = false;
			}

			// Unlike the prompt, a missing language label leaves operatorMenu as it was. The gn
			// check below runs only while operatorMenu is null or empty.
			if (language == 0) {
				if ((property = app.getAppProperty("Operator-Menu-en")) != null) {
					operatorMenu = unescape(property.trim());
				}
			} else if (language == 1) {
				if ((property = app.getAppProperty("Operator-Menu-fr")) != null) {
					operatorMenu = unescape(property.trim());
				}
			} else if (language == 2) {
				if ((property = app.getAppProperty("Operator-Menu-it")) != null) {
					operatorMenu = unescape(property.trim());
				}
			} else if (language == 3) {
				if ((property = app.getAppProperty("Operator-Menu-de")) != null) {
					operatorMenu = unescape(property.trim());
				}
			} else if (language == 4) {
				if ((property = app.getAppProperty("Operator-Menu-es")) != null) {
					operatorMenu = unescape(property.trim());
				}
			}

			if (operatorMenu == null || operatorMenu.length() == 0) {
				if ((property = app.getAppProperty("Operator-Menu-gn")) != null) {
					operatorMenu = unescape(property.trim());
				} else {
					operatorEnabled = false;
				}
			}
		}

		if ((property = app.getAppProperty("Operator-Logo")) != null) {
			operatorLogo = unescape(property.trim());
		}

		// A failed load is ignored. The check below then reads a message to show in place of the
		// logo.
		try {
			logoImage = Image.createImage("/" + operatorLogo);
		} catch (Exception e) {
		}
		if (operatorLogo == null || operatorLogo.length() == 0 || logoImage == null) {
			if (language == 0) {
				if ((property = app.getAppProperty("Operator-Message-en")) != null) {
					operatorMessage = unescape(property.trim());
				}
			} else if (language == 1) {
				if ((property = app.getAppProperty("Operator-Message-fr")) != null) {
					operatorMessage = unescape(property.trim());
				}
			} else if (language == 2) {
				if ((property = app.getAppProperty("Operator-Message-it")) != null) {
					operatorMessage = unescape(property.trim());
				}
			} else if (language == 3) {
				if ((property = app.getAppProperty("Operator-Message-de")) != null) {
					operatorMessage = unescape(property.trim());
				}
			} else if (language == 4) {
				if ((property = app.getAppProperty("Operator-Message-es")) != null) {
					operatorMessage = unescape(property.trim());
				}
			}

			if (operatorMessage == null || operatorMessage.length() == 0) {
				if ((property = app.getAppProperty("Operator-Message-gn")) != null) {
					operatorMessage = unescape(property.trim());
				} else {
					operatorEnabled = false;
				}
			}
		}

		if (operatorEnabled && operatorMode != 3) {
			row0 = 2;
			row1 = 3;
			row2 = 4;
			menuData[0][1] = 5;
			menuData[0][0] = menuData[0][0] - plainFont.lineHeight;
		}

		// Marks the settings as read. onStart and applyOperatorPrompt touch operator text and the
		// logo only once this is set.
		operatorLoaded = true;
	}

	private void drawOperatorScreen(Graphics g) {
		// Full-screen page for mode 3. The logo is centred (anchor 3 is HCENTER | VCENTER) when
		// one loaded; otherwise operatorMessage is wrapped to nine tenths of the width, starting
		// 10 px below the top.
		g.setColor(0);
		g.fillRect(left, top, width, height);
		if (logoImage != null) {
			g.drawImage(logoImage, left + width / 2, top + height / 2, 3);
			return;
		}
		scrap.setLength(0);
		scrap.append(operatorMessage);
		plainFont.drawTextBlock(g, scrap, left + (width >> 1), top + 10, width - width / 10, 0, true, true);
	}

	public final void update() {
		// Starts track 0 again when nothing is playing, except while paused and on screens 2, 40
		// and 42.
		if (midi.currentTrack == -1 && !pauseShown && screenState != 40 && screenState != 2 && screenState != 42) {
			resetCounter(0);
		}

		boolean rightPressed = isPressed(32);
		boolean leftPressed = isPressed(4);
		boolean upPressed = isPressed(2);
		boolean downPressed = isPressed(64);
		// Either key code counts as select here. The reset prompt (41) tells them apart: 65536
		// confirms and 256 cancels.
		boolean selectPressed = isPressed(256) || isPressed(65536);
		boolean backPressed = isPressed(131072);
		boolean mutePressed = isPressed(512);
		// Mute only turns music off; it never turns it on.
		if (mutePressed && midi.enabled != 0) {
			midi.setEnabled(0);
		}

		// Entering the operator screen clears skipFrame and the pause flag, so that screen reacts
		// in the same frame.
		if (screenState == 127) {
			skipFrame = false;
			if (pauseShown) {
				pauseShown = false;
			}
		}

		// setState sets skipFrame, so the key that changed screens is not handled again by the new
		// screen on the next frame.
		if (skipFrame) {
			skipFrame = false;
			return;
		}

		// Set by the operator confirm, so finishLaunch runs once more one frame after the link was
		// opened.
		if (pendingLaunch) {
			pendingLaunch = false;
			finishLaunch();
		}

		// While the pause screen is shown, only select is accepted. Select dismisses it and
		// starts the music.
		if (pauseShown) {
			if (selectPressed && pauseShown) {
				pauseShown = false;
				resetCounter(0);
				gameView.softLeftHeld = false;
				gameView.softRightHeld = false;
			}
			return;
		}

		// Animations advance only when the frame is neither skipped nor paused, since both cases
		// return above.
		for (int i = 0; i < aniPlayers.length; ++i) {
			aniPlayers[i].update();
		}

		// move the torch marker towards the selected row
		switch (screenState) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4: {
				// Uses the same clipped base as drawMenuOptions and setScrollForState. With base
				// 200, row height 15 and 4 rows, bottom is 260; with height 240 and limit 30 the
				// cut-off is 210, so base moves up by 50 to 150.
				int base = menuData[screenState][0];
				int rowHeight = plainFont.lineHeight + menuSpacing;
				int bottom;
				if (clipMenu && (bottom = base + rowHeight * menuData[screenState][1]) > height - limit) {
					base -= bottom - (height - limit);
				}

				// Steps half a line height per frame and clamps at the target. With line height
				// 10, spacing 5, base 100 and cursor 2 the target is 130, reached from 100 in six
				// steps of 5.
				if (markerY < base + (plainFont.lineHeight + menuSpacing) * cursor) {
					markerY += plainFont.lineHeight >> 1;
					if (markerY > base + (plainFont.lineHeight + menuSpacing) * cursor) {
						markerY = base + (plainFont.lineHeight + menuSpacing) * cursor;
					}
					break;
				}
				if (markerY > base + (plainFont.lineHeight + menuSpacing) * cursor) {
					markerY -= plainFont.lineHeight >> 1;
					if (markerY < base + (plainFont.lineHeight + menuSpacing) * cursor) {
						markerY = base + (plainFont.lineHeight + menuSpacing) * cursor;
					}
				}
				break;
			}
			default:
				break;
		}

		switch (screenState) {
			case 0:
			case 1:
			case 3:
			case 4:
				if (upPressed) {
					// Adding the row count before the modulo keeps the result non-negative: with 4
					// rows, up from 0 gives (0 + 4 - 1) % 4 = 3. Screen 2 wraps in its own case so
					// that language can follow the cursor.
					cursor = (byte) ((cursor + menuData[screenState][1] - 1) % menuData[screenState][1]);
					break;
				}
				if (downPressed) {
					cursor = (byte) ((cursor + menuData[screenState][1] + 1) % menuData[screenState][1]);
				}
				break;
			default:
				break;
		}

		// Screens 3, 4, 33, 34, 35 and 40 handle back in their own cases below. This switch covers
		// the others, and any unlisted screen returns to previousState.
		if (backPressed) {
			switch (screenState) {
				case 0:
				case 2:
					setStateWithArg((byte) 42, (byte) -2);
					break;
				case 1:
					// cursor is set after setState because setState resets it to 0, and the marker
					// is then snapped to the restored row.
					setState((byte) 0);
					cursor = 1;
					setScrollForState(screenState, cursor);
					break;
				case 3:
				case 4:
				case 33:
				case 34:
				case 35:
				case 40:
					break;
				case 60:
					setState((byte) 0);
					cursor = row1;
					setScrollForState(screenState, cursor);
					break;
				case 61:
					setState((byte) 0);
					cursor = row2;
					setScrollForState(screenState, cursor);
					break;
				case 127:
					setState((byte) 127);
					break;
				default:
					setState(previousState);
					break;
			}
		}

		switch (screenState) {
			case 0:
				if (selectPressed) {
					// Row 0 opens the play sub menu (4) and row 1 opens options. Help and about
					// start at the top of the text and on the first topic.
					if (cursor == 0) {
						setState((byte) 4);
						return;
					}
					if (cursor == 1) {
						setState((byte) 1);
						return;
					}
					if (cursor == row1) {
						hintFont.resetLineCount();
						scrollOffset = 0;
						scrollRow = 0;
						setState((byte) 60);
						return;
					}
					if (cursor == row2) {
						hintFont.resetLineCount();
						scrollOffset = 0;
						scrollRow = 0;
						setState((byte) 61);
						return;
					}
					// Operator row. Mode 3 shows the operator screen. Modes 1 and 2 open
					// operatorUrl at once when no prompt text exists; otherwise they ask on screen
					// 42 with 125 (mode 1, which then quits) or 126 (mode 2, which then
					// continues). A failed request falls back to the operator screen.
					if (cursor == row0) {
						if (operatorMode == 3) {
							setStateWithArg((byte) 127, (byte) 0);
							return;
						}
						if (operatorMode == 1) {
							if (promptMissing) {
								try {
									app.platformRequest(operatorUrl);
									shutdown();
									return;
								} catch (Exception e) {
									setStateWithArg((byte) 127, (byte) 0);
									return;
								}
							}
							setStateWithArg((byte) 42, (byte) 125);
							return;
						}
						if (operatorMode == 2) {
							if (promptMissing) {
								try {
									app.platformRequest(operatorUrl);
									finishLaunch();
									return;
								} catch (Exception e) {
									setStateWithArg((byte) 127, (byte) 0);
									return;
								}
							}
							setStateWithArg((byte) 42, (byte) 126);
							return;
						}
					}
				}
				break;
			case 1:
				// Options rows: row 0 toggles music with select, left or right and restarts track
				// 0; row 1 opens the reset prompt (41).
				switch (cursor) {
					case 0:
						if (!selectPressed && !leftPressed && !rightPressed) {
							break;
						}
						if (midi.enabled == 0) {
							midi.setEnabled(1);
						} else {
							midi.setEnabled(0);
						}
						resetCounter(0);
						break;
					case 1:
						if (selectPressed) {
							setStateWithArg((byte) 41, (byte) 0);
						}
						break;
					default:
						break;
				}
				return;
			case 2:
				// Moving the cursor sets language at once, so drawSoftKeys shows labels in the
				// highlighted language.
				if (upPressed) {
					cursor = (byte) ((cursor + menuData[screenState][1] - 1) % menuData[screenState][1]);
					language = (byte) cursor;
				}

				if (downPressed) {
					cursor = (byte) ((cursor + menuData[screenState][1] + 1) % menuData[screenState][1]);
					language = (byte) cursor;
				}

				if (selectPressed) {
					// Select loads every table for the language and rereads the operator
					// properties, ignoring any failure.
					try {
						loadLanguage(cursor);
						System.gc();
						loadOperatorSettings();
					} catch (Exception e) {
					}

					// Mode 3 goes through the operator screen with arg 40, so leaving that screen
					// lands on the sound prompt.
					if (operatorMode == 3) {
						setStateWithArg((byte) 127, (byte) 40);
						return;
					}
					setState((byte) 40);
					return;
				}
				break;
			case 3: {
				// Back on this screen is handled only here, since the general back switch does
				// nothing for 3.
				if (backPressed) {
					setState((byte) 4);
					cursor = 0;
				}

				int direction = 0;
				if (upPressed) {
					direction = 1;
				} else if (rightPressed) {
					direction = 2;
				} else if (downPressed) {
					direction = 3;
				} else if (leftPressed) {
					direction = 4;
				}

				// Only a direction that matches the next expected entry advances. A wrong
				// direction, or more than 33 units of now without a match, starts over. Direction
				// 0 never matches because the sequence holds only codes 1 to 4.
				if (inputCode[inputProgress] == direction) {
					++inputProgress;
					inputTimer = now;
				} else if (direction != 0 || inputTimer < now - 33L) {
					inputProgress = 0;
				}

				// secret sequence complete: unlock everything and add points
				if (inputProgress == 8) {
					inputProgress = 0;
					points += 1000000;
					groupOpenA = true;
					groupOpenB = true;
					groupOpenC = true;
					for (int i = 0; i < cleared.length; ++i) {
						cleared[i] = true;
					}
				}

				if (selectPressed) {
					// savedCursor keeps the group row, and cursor becomes the group's first stage,
					// the sum of stageLimits for the groups before it: if stageLimits starts 6 and
					// 5, group 2 starts at stage 11. Select does nothing on a locked group.
					switch (cursor) {
						case 0:
							savedCursor = cursor;
							setState((byte) 33);
							cursor = 0;
							subMenuBase = 0;
							break;
						case 1:
							if (groupOpenA) {
								savedCursor = cursor;
								setState((byte) 33);
								cursor = 0 + stageLimits[0];
								subMenuBase = cursor;
							}
							break;
						case 2:
							if (groupOpenB) {
								savedCursor = cursor;
								setState((byte) 33);
								cursor = 0 + stageLimits[0] + stageLimits[1];
								subMenuBase = cursor;
							}
							break;
						default:
							break;
					}
					return;
				}
				break;
			}
			case 4:
				// Back returns to the main menu on row 0. Select opens group selection (3) from
				// row 0 or the shop (34) from row 1.
				if (backPressed) {
					setState((byte) 0);
					cursor = 0;
				}

				if (selectPressed) {
					switch (cursor) {
						case 0:
							setState((byte) 3);
							break;
						case 1:
							setState((byte) 34);
							break;
						default:
							break;
					}
					return;
				}
				break;
			case 33:
				// cursorDir and a cursorTimer of 5 frames make drawLevelInfo show the alternate
				// arrow briefly.
				if (leftPressed) {
					--cursor;
					cursorDir = 1;
					cursorTimer = 5;
					// Left and right wrap within the chosen group only, from subMenuBase up to
					// subMenuBase + stageLimits[savedCursor] - 1.
					if (cursor < subMenuBase) {
						cursor = subMenuBase + stageLimits[savedCursor] - 1;
					}
				}

				if (rightPressed) {
					cursorDir = 2;
					cursorTimer = 5;
					++cursor;
					// With base 6 and 5 stages, right from 10 returns to 6 and left from 6 goes to
					// 10.
					if (cursor >= subMenuBase + stageLimits[savedCursor]) {
						cursor = subMenuBase;
					}
				}

				if (cursorDir != 0) {
					--cursorTimer;
					if (cursorTimer <= 0) {
						cursorDir = 0;
					}
				}

				// Sets screenState directly instead of calling setState, so previousState,
				// skipFrame and the marker snap are left as they were, and the group row is
				// restored.
				if (backPressed) {
					screenState = 3;
					cursor = savedCursor;
				}

				if (selectPressed) {
					// Stage 0 is always playable; other stages need cleared. Item choices are
					// reset. A stage with a nonzero cap goes through the item picker (35) only
					// once a purchase has set anyUnlocked; otherwise it starts directly.
					if (cleared[cursor] || cursor == 0) {
						subA = 0;
						subB = 0;
						subC = 0;
						subD = 0;
						dirty = false;
						if (levelCaps[cursor] != 0 && anyUnlocked) {
							pendingLevel = cursor;
							setState((byte) 35);
							cursor = 0;
							return;
						}

						gameLoop.startStage(cursor);
					}
					return;
				}
				break;
			case 34:
				if (cursorDir != 0) {
					--cursorTimer;
					if (cursorTimer <= 0) {
						cursorDir = 0;
					}
				}

				// Left and right wrap over 0 to lastSlot but are ignored while either popup is
				// open.
				if (leftPressed && !confirmBuy && !cannotAfford) {
					cursorDir = 1;
					cursorTimer = 5;
					--cursor;
					if (cursor < 0) {
						cursor = lastSlot;
					}
					break;
				}
				if (rightPressed && !confirmBuy && !cannotAfford) {
					cursorDir = 2;
					cursorTimer = 5;
					++cursor;
					if (cursor > lastSlot) {
						cursor = 0;
					}
					break;
				}
				// Back closes the buy popup. With no popup it saves and returns to the sub menu on
				// the shop row. While the cannotAfford popup is open it does nothing, so only
				// select dismisses it.
				if (backPressed) {
					if (confirmBuy) {
						confirmBuy = false;
						cannotAfford = false;
						return;
					}
					if (!cannotAfford) {
						setState((byte) 4);
						cursor = 1;
						saveData();
						return;
					}
					break;
				}
				if (selectPressed) {
					// Maps the cursor's slot constant to 0 to 10, the index into unlockCosts. The
					// unlocked array is indexed by cursor instead.
					int slot = 0;
					if (cursor == slotC1) {
						slot = 0;
					} else if (cursor == slotC2) {
						slot = 1;
					} else if (cursor == slotB1) {
						slot = 2;
					} else if (cursor == slotB2) {
						slot = 3;
					} else if (cursor == slotB3) {
						slot = 4;
					} else if (cursor == slotD1) {
						slot = 5;
					} else if (cursor == slotD2) {
						slot = 6;
					} else if (cursor == slotA1) {
						slot = 7;
					} else if (cursor == slotA2) {
						slot = 8;
					} else if (cursor == slotA3) {
						slot = 9;
					} else if (cursor == slotA4) {
						slot = 10;
					}

					// On a locked, affordable item, select opens the confirm popup, and a second
					// select buys it: 500 points and a cost of 300 leave 200. A cost above the
					// points opens cannotAfford, which the next select closes. An owned item does
					// nothing while affordable but still reports cannotAfford when it costs more
					// than the points held.
					if (confirmBuy) {
						anyUnlocked = true;
						unlocked[cursor] = true;
						points -= unlockCosts[slot];
						cannotAfford = false;
						confirmBuy = false;
					} else if (cannotAfford) {
						cannotAfford = false;
						confirmBuy = false;
					} else if (unlockCosts[slot] <= points && !unlocked[cursor]) {
						confirmBuy = true;
						cannotAfford = false;
					} else if (unlockCosts[slot] > points) {
						cannotAfford = true;
						confirmBuy = false;
					}
					return;
				}
				break;
			case 35:
				// Rows are 0 (start) and 1 + each slot. Up and down clamp at the ends instead of
				// wrapping.
				if (upPressed) {
					--cursor;
					if (cursor < 0) {
						cursor = 0;
					}
					break;
				}
				if (downPressed) {
					++cursor;
					if (cursor > lastSlot + 1) {
						cursor = lastSlot + 1;
					}
					break;
				}
				if (backPressed) {
					setState((byte) 33);
					cursor = pendingLevel;
					return;
				}
				if (!selectPressed && !leftPressed && !rightPressed) {
					break;
				}
				// Row 0: select starts pendingLevel and sets dirty when any category has a choice.
				// Right returns and left breaks, so neither one starts the stage.
				if (cursor == 0) {
					if (!leftPressed) {
						if (rightPressed) {
							return;
						}

						if (subC == 0 && subA == 0 && subB == 0 && subD == 0) {
							dirty = false;
						} else {
							dirty = true;
						}

						gameLoop.startStage(pendingLevel);
						return;
					}
					break;
				}

				// Item rows toggle with select, left or right, and only once bought. Each sub
				// field holds one choice per category, so picking another item replaces the old
				// choice and picking the same item clears it: on the slotB3 row subB goes from 1
				// to 3, then back to 0 on a second press.
				if (cursor == 1 + slotC1) {
					if (unlocked[cursor - 1]) {
						if (subC == 1) {
							subC = 0;
						} else {
							subC = 1;
						}
					}
				} else if (cursor == 1 + slotC2) {
					if (unlocked[cursor - 1]) {
						if (subC == 2) {
							subC = 0;
						} else {
							subC = 2;
						}
					}
				} else if (cursor == 1 + slotB1) {
					if (unlocked[cursor - 1]) {
						if (subB == 1) {
							subB = 0;
						} else {
							subB = 1;
						}
					}
				} else if (cursor == 1 + slotB2) {
					if (unlocked[cursor - 1]) {
						if (subB == 2) {
							subB = 0;
						} else {
							subB = 2;
						}
					}
				} else if (cursor == 1 + slotB3) {
					if (unlocked[cursor - 1]) {
						if (subB == 3) {
							subB = 0;
						} else {
							subB = 3;
						}
					}
				} else if (cursor == 1 + slotD1) {
					if (unlocked[cursor - 1]) {
						if (subD == 1) {
							subD = 0;
						} else {
							subD = 1;
						}
					}
				} else if (cursor == 1 + slotD2) {
					if (unlocked[cursor - 1]) {
						if (subD == 2) {
							subD = 0;
						} else {
							subD = 2;
						}
					}
				} else if (cursor == 1 + slotA1) {
					if (unlocked[cursor - 1]) {
						if (subA == 1) {
							subA = 0;
						} else {
							subA = 1;
						}
					}
				} else if (cursor == 1 + slotA2) {
					if (unlocked[cursor - 1]) {
						if (subA == 2) {
							subA = 0;
						} else {
							subA = 2;
						}
					}
				} else if (cursor == 1 + slotA3) {
					if (unlocked[cursor - 1]) {
						if (subA == 3) {
							subA = 0;
						} else {
							subA = 3;
						}
					}
				} else if (cursor == 1 + slotA4 && unlocked[cursor - 1]) {
					if (subA == 4) {
						subA = 0;
					} else {
						subA = 4;
					}
				}
				break;
			case 40:
				// Sound prompt, reached after the language screen. Select turns music on and plays
				// it, back turns it off, and both go to the main menu.
				if (selectPressed) {
					midi.setEnabled(1);
					resetCounter(0);
					setState((byte) 0);
				}

				if (backPressed) {
					midi.setEnabled(0);
					setState((byte) 0);
					return;
				}
				break;
			case 41:
				// Reset confirm: only key 65536 clears progress, reloads the stage index and
				// saves. Back or key 256 cancels to options.
				if (isPressed(65536)) {
					setState((byte) 1);
					clearProgress();
					try {
						tileMap.loadLevelIndex();
						saveData();
					} catch (Exception e) {
					}
					return;
				}
				if (backPressed || isPressed(256)) {
					setState((byte) 1);
				}
				break;
			case 42:
				if (selectPressed) {
					// -2 saves and quits. 126 opens the link, continues, and through pendingLaunch
					// calls finishLaunch again next frame. 125 continues, then opens the link and
					// quits. Any other arg is a state to enter. If the request throws for 126 the
					// screen stays on 42, while for 125 the state has already changed to 0.
					if (lastArg == -2) {
						shutdown();
					} else if (lastArg == 126) {
						try {
							app.platformRequest(operatorUrl);
							finishLaunch();
							pendingLaunch = true;
							setState((byte) 0);
						} catch (Exception e) {
						}
					} else if (lastArg == 125) {
						try {
							pendingLaunch = true;
							setState((byte) 0);
							finishLaunch();
							app.platformRequest(operatorUrl);
							shutdown();
						} catch (Exception e) {
						}
					} else {
						setState(lastArg);
					}
					return;
				}
				break;
			case 60:
			case 61:
				// Held up or down scrolls 8 px per frame, from 0 up to scrollMax lines, using
				// scrollMax from the previous render. Left and right step the help topic between 0
				// and scrollRows and return to the top of the text.
				if (keyHeld(2)) {
					if (scrollOffset > 0) {
						scrollOffset -= 8;
					}
				} else if (keyHeld(64) && scrollOffset < scrollMax * hintFont.lineHeight) {
					scrollOffset += 8;
				}

				if (isPressed(4)) {
					if (scrollRow > 0) {
						--scrollRow;
						scrollOffset = 0;
					}
				} else if (isPressed(32) && scrollRow < scrollRows) {
					++scrollRow;
					scrollOffset = 0;
				}
				break;
			case 127: {
				boolean leave = false;

				// Mode 3 waits for select; every other mode leaves at once because leave is forced
				// true. Leaving goes to the sound prompt when lastArg is 40 and to the main menu
				// otherwise, and it clears held and pending keys so none carry into the next
				// screen.
				if (operatorMode == 3) {
					if (selectPressed) {
						leave = true;
					}
				} else if (backPressed) {
					leave = true;
				}

				if (operatorMode != 3) {
					leave = true;
				}

				if (leave) {
					if (lastArg == 40) {
						setState((byte) 40);
					} else {
						setState((byte) 0);
					}

					gameView.lastKeyPressed = 0;
					gameView.lastKeyReleased = 0;
					gameView.softLeftHeld = false;
					gameView.softRightHeld = false;
					clearInput();
				}

				if (pauseShown) {
					pauseShown = false;
				}
				break;
			}
			default:
				break;
		}
	}

	private void setScrollForState(int state, int row) {
		// Snaps markerY to a row of the given menu using the same clipping as update: with base
		// 110 and row height 15, row 3 gives 155.
		int base = menuData[state][0];
		int rowHeight = plainFont.lineHeight + menuSpacing;
		int bottom;
		if (clipMenu && (bottom = base + rowHeight * menuData[state][1]) > height - limit) {
			base -= bottom - (height - limit);
		}

		markerY = base + rowHeight * row;
	}

	private void setStateWithArg(byte state, byte arg) {
		// lastArg must be set before setState, since enterState(127) reads it when operator
		// features are off.
		lastArg = arg;
		setState(state);
	}

	public final void setState(byte state) {
		// Every screen change goes through here except the direct back from stage selection.
		// cursor is reset to 0 before enterState, so callers set any other cursor afterwards.
		// enterState may call setState again (for -1, and for 127 when operator features are off),
		// which overwrites previousState.
		previousState = screenState;
		screenState = state;
		cursor = 0;
		skipFrame = true;
		enterState(screenState);
	}

	private void enterState(int state) {
		switch (state) {
			case -1:
				// -1 moves on to the language screen and then calls releaseResources.
				cursor = 0;
				skipFrame = true;
				setState((byte) 2);
				releaseResources();
				return;
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				// The group screen starts on the row of the group last played (1 for inGroupA, 2
				// for inGroupB) before the marker is snapped.
				if (screenState == 3) {
					if (inGroupA) {
						cursor = 1;
					} else if (inGroupB) {
						cursor = 2;
					}
				}
				setScrollForState(screenState, cursor);
				return;
			case 35:
				// Fixed marker for the item picker: markerY equals the y that drawUpgradeList uses
				// for the current row, which is 65 with line height 10.
				markerY = 50 - (plainFont.lineHeight >> 1) + 20;
				return;
			case 127:
				// Clears skipFrame so the operator screen acts at once. If operator features are
				// off, the screen passes straight on to lastArg.
				skipFrame = false;
				if (!operatorEnabled) {
					setState(lastArg);
				}
				break;
			default:
				break;
		}
	}

	private static void resetCounter(int track) {
		// All music restarts in this scene go through here with track 0.
		midi.play(track, -1);
	}

	public final void render(Graphics g) {
		// Draws only the loading bar while loading is partly done or the state is -100.
		// loadProgress * 100 / loadTotal is a percentage: 3 of 8 gives 37.
		if (loadProgress < loadTotal && loadProgress > 0 || screenState == -100) {
			drawLoading(g, loadProgress * 100 / loadTotal);
			return;
		}

		g.setClip(left, top, width, height);
		g.setColor(bgColor);
		g.fillRect(left, top, width, height);
		// Pause screen: the logo, iconText[9] below the centre and iconText[3] as the left soft
		// label, with nothing else drawn.
		if (pauseShown) {
			g.drawImage(logo, left + (width >> 1), top + 17, 3);
			scrap.setLength(0);
			scrap.append(iconText[9]);
			drawShadowed(g, scrap, left + width / 2, top + height / 2 + plainFont.lineHeight * 2, 1, plainFont, blackFont, true);
			hintFont.drawText(g, iconText[3], left + 5, top + height - hintFont.lineHeight - 2, 0);
			return;
		}

		// The logo is left off the help, stage, confirm and shop screens, whose headers sit at the
		// same height.
		if (screenState != 60 && screenState != 33 && screenState != 42 && screenState != 34) {
			g.drawImage(logo, left + (width >> 1), top + 17, 3);
		}

		switch (screenState) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4: {
				drawMenuOptions(g, screenState);
				if (screenState != 3 && screenState != 4) {
					break;
				}
				// The points line sits just below the logo, with animations 0 and 1 placed to its
				// left and right, 2 px from the text.
				int pointsY = top + height / 16 + logo.getHeight();
				scrap.setLength(0);
				scrap.append(points);
				drawShadowed(g, scrap, left + width / 2, pointsY, 1, plainFont, blackFont, true);
				aniPlayers[0].draw(g, left + (width >> 1) - (plainFont.measure(scrap) >> 1) - 8 - 2, pointsY);
				aniPlayers[1].draw(g, left + (width >> 1) + (plainFont.measure(scrap) >> 1) + 2, pointsY);
				int statsY = pointsY + (plainFont.lineHeight + spacing);
				scrap.setLength(0);
				scrap.append(completion).append("%");
				hintFont.drawText(g, scrap, left + width / 4 + 5, statsY, 1);
				// elapsed time as h:mm:ss
				int total = playTime;
				// playTime 3725 gives 62 minutes and 5 seconds, then 1 hour and 2 minutes, drawn
				// as 1:02:05. Hours are not padded.
				int totalMinutes = total / 60;
				int seconds = total - totalMinutes * 60;
				int hours = totalMinutes / 60;
				int minutes = totalMinutes - hours * 60;
				scrap.setLength(0);
				scrap.append(hours + ":");
				if (minutes < 10) {
					scrap.append("0");
				}
				scrap.append(minutes + ":");
				if (seconds < 10) {
					scrap.append("0");
				}
				scrap.append(seconds);
				hintFont.drawText(g, scrap, left + width / 2 + width / 4 - 5, statsY, 1);
				break;
			}
			case 33:
				drawLevelInfo(g);
				break;
			case 34:
				drawShopItem(g);
				if (confirmBuy) {
					scrap.setLength(0);
					scrap.append(menuTexts[34]);
					drawPopup(g);
					break;
				}
				if (cannotAfford) {
					scrap.setLength(0);
					scrap.append(menuTexts[33]);
					drawPopup(g);
				}
				break;
			case 35:
				drawUpgradeList(g);
				break;
			case 40:
			case 41:
			case 42:
				drawPromptScreen(g);
				break;
			case 60:
			case 61: {
				// Text box with margins of width / 12 on each side, centred on viewWidth.
				// visibleLines starts from two thirds of the height and loses two lines before
				// drawing.
				int marginX = left + width / 12;
				int textTop = top + height / 5 + 10;
				int visibleLines = (height - height / 3) / hintFont.lineHeight;
				int boxWidth = width - marginX - marginX;
				int lineStep = hintFont.lineHeight + 2 + 2;
				int boxX = (viewWidth - boxWidth) / 2;
				g.setColor(16776960);
				// Up chevron at the box top once the text is scrolled; down chevron near the
				// bottom while scrollOffset is short of scrollMax lines.
				if (scrollOffset != 0) {
					g.drawLine(boxX + boxWidth / 2, textTop, boxX + boxWidth / 2 + 3, textTop + 3);
					g.drawLine(boxX + boxWidth / 2, textTop, boxX + boxWidth / 2 - 3, textTop + 3);
				}

				if (scrollOffset < scrollMax * hintFont.lineHeight) {
					g.drawLine(boxX + boxWidth / 2, textTop + lineStep * (visibleLines - 2) + 4, boxX + boxWidth / 2 + 3, textTop + lineStep * (visibleLines - 2) + 4 - 3);
					g.drawLine(boxX + boxWidth / 2, textTop + lineStep * (visibleLines - 2) + 4, boxX + boxWidth / 2 - 3, textTop + lineStep * (visibleLines - 2) + 4 - 3);
				}

				if (screenState == 60) {
					// Help only: left and right chevrons at y 17 beside the title show whether a
					// previous or next topic exists.
					if (scrollRow != 0) {
						g.drawLine(boxX + boxWidth / 8, 17, boxX + boxWidth / 8 + 3, 20);
						g.drawLine(boxX + boxWidth / 8, 17, boxX + boxWidth / 8 + 3, 14);
					}

					if (scrollRow != scrollRows) {
						g.drawLine(boxX + boxWidth - boxWidth / 8, 17, boxX + boxWidth - boxWidth / 8 - 3, 20);
						g.drawLine(boxX + boxWidth - boxWidth / 8, 17, boxX + boxWidth - boxWidth / 8 - 3, 14);
					}

					scrap.setLength(0);
					// The body is helpTexts[scrollRow + 18]. Drawing starts scrollOffset /
					// lineHeight lines in, and scrollMax is the line count beyond the window,
					// which update reads next frame. resetLineCount then clears wrappedLines for
					// the next measurement.
					scrap.append(helpTexts[scrollRow + 18]);
					visibleLines -= 2;
					hintFont.drawWrappedText(g, scrap, boxX + 1, top + (textTop + 4) - scrollOffset + hintFont.lineHeight, boxWidth - 2, scrollOffset / hintFont.lineHeight, visibleLines);
					scrollMax = hintFont.wrappedLines - visibleLines;
					drawShadowed(g, helpTexts[scrollRow], left + (width >> 1), 17 - (plainFont.lineHeight >> 1), 1, plainFont, blackFont, true);
					hintFont.resetLineCount();
					break;
				}
				visibleLines -= 2;
				hintFont.drawWrappedText(g, aboutText, boxX + 1, top + (textTop + 4) - scrollOffset + hintFont.lineHeight, boxWidth - 2, scrollOffset / hintFont.lineHeight, visibleLines);
				scrollMax = hintFont.wrappedLines - visibleLines;
				hintFont.resetLineCount();
				break;
			}
			case 127:
				// The operator page is drawn only in mode 3. Other modes show the logo and soft
				// keys until update leaves the screen.
				if (operatorMode == 3) {
					drawOperatorScreen(g);
				}
				break;
			default:
				break;
		}
		drawSoftKeys(g);
	}

	private void drawLevelInfo(Graphics g) {
		// Header for the stage at cursor. The last stage of each of the three groups takes one of
		// the last three stageNames, and other stages combine nameIndex with suffixes. Below it
		// comes either the locked text or the stage's icons, best score, best time, cap total and
		// percentage, stacked with spacing.
		int titleY = top + 17 - (plainFont.lineHeight >> 1);
		scrap.setLength(0);
		if (cursor == stageCount - 1) {
			scrap.append(stageNames[stageNames.length - 1]);
		} else if (cursor == stageLimits[0] - 1) {
			scrap.append(stageNames[stageNames.length - 3]);
		} else if (cursor == stageLimits[0] + stageLimits[1] - 1) {
			scrap.append(stageNames[stageNames.length - 2]);
		} else {
			scrap.append(stageNames[nameIndex[cursor]]).append(suffixes[cursor]);
		}

		drawShadowed(g, scrap, left + width / 2, titleY, 1, plainFont, blackFont, true);
		// Centres the arrows vertically on the title line. Region 4's size is used for both
		// arrows.
		int arrowOffset = (plainFont.lineHeight - iconSheet.getRegionHeight(4)) / 2;
		if (cursorDir == 1) {
			iconSheet.drawRegion(g, 7, left + width / 16 + 0, titleY + arrowOffset);
		} else {
			iconSheet.drawRegion(g, 4, left + width / 16 + 0, titleY + arrowOffset);
		}

		if (cursorDir == 2) {
			iconSheet.drawRegion(g, 8, left + width - width / 16 - iconSheet.getRegionWidth(4) - 0, titleY + arrowOffset);
		} else {
			iconSheet.drawRegion(g, 5, left + width - width / 16 - iconSheet.getRegionWidth(4) - 0, titleY + arrowOffset);
		}

		// Stage 0 is never shown as locked.
		if (!cleared[cursor] && cursor != 0) {
			int lockedY = 90 - (plainFont.lineHeight >> 1);
			scrap.setLength(0);
			scrap.append(menuTexts[16]);
			drawShadowed(g, scrap, left + width / 2, lockedY, 1, plainFont, blackFont, true);
			return;
		}

		int infoY = 28 + plainFont.lineHeight * 2;
		// Three key icons, centred with 1 px gaps, each drawn in one of two regions depending on
		// its flag. Sizes come from region 9.
		if (levelFlags[cursor] == 1) {
			if (keyAUnlocked[cursor]) {
				iconSheet.drawRegion(g, 9, left + (width >> 1) - 1 - (iconSheet.getRegionWidth(9) >> 1) - iconSheet.getRegionWidth(9), top + infoY);
			} else {
				iconSheet.drawRegion(g, 10, left + (width >> 1) - 1 - (iconSheet.getRegionWidth(9) >> 1) - iconSheet.getRegionWidth(9), top + infoY);
			}

			if (keyBUnlocked[cursor]) {
				iconSheet.drawRegion(g, 11, left + (width >> 1) - (iconSheet.getRegionWidth(9) >> 1), top + infoY);
			} else {
				iconSheet.drawRegion(g, 12, left + (width >> 1) - (iconSheet.getRegionWidth(9) >> 1), top + infoY);
			}

			if (keyCUnlocked[cursor]) {
				iconSheet.drawRegion(g, 13, left + (width >> 1) + (iconSheet.getRegionWidth(9) >> 1) + 1, top + infoY);
			} else {
				iconSheet.drawRegion(g, 14, left + (width >> 1) + (iconSheet.getRegionWidth(9) >> 1) + 1, top + infoY);
			}

			infoY += iconSheet.getRegionHeight(9) + spacing;
		}

		scrap.setLength(0);
		scrap.append(menuTexts[17]).append(bestScores[cursor]);
		hintFont.drawText(g, scrap, left + width / 2, infoY, 1);
		int rowY = infoY + (hintFont.lineHeight + spacing);
		scrap.setLength(0);
		scrap.append(menuTexts[18]).append(bestTimes[cursor]);
		hintFont.drawText(g, scrap, left + width / 2, rowY, 1);
		// Stages with a cap show scoreTotals over the cap, such as 12/40, with animation 1 to the
		// left of the text.
		if (levelCaps[cursor] != 0) {
			rowY += hintFont.lineHeight + spacing;
			scrap.setLength(0);
			scrap.append(scoreTotals[cursor]).append('/').append(levelCaps[cursor]);
			hintFont.drawText(g, scrap, left + width / 2 + iconSheet.getRegionWidth(1) / 2, rowY, 1);
			aniPlayers[1].draw(g, left + width / 2 - hintFont.measure(scrap) / 2 - 16, rowY);
		}

		rowY += hintFont.lineHeight + spacing;
		scrap.setLength(0);
		scrap.append(progress[cursor]).append('%');
		hintFont.drawText(g, scrap, left + width / 2, rowY, 1);
	}

	private void drawPopup(Graphics g) {
		// Draws scrap in a framed box at the screen centre. The first drawTextBlock call runs
		// before the box so its wrappedLines can size it: the box starts 5 px per line above
		// centre and is lineHeight per line plus 10 tall, so 2 lines of 12 px give a top 10 px
		// above centre and a height of 34. The fill covers that area, then the text is drawn again
		// with its first line raised half a line per extra line.
		plainFont.resetLineCount();
		plainFont.drawTextBlock(g, scrap, left + width / 2, top + height / 2, width - width / 6 - 3, 0, false, true);
		int lines = plainFont.wrappedLines;
		plainFont.resetLineCount();
		g.setColor(0);
		g.drawRect(left + width / 12, top + height / 2 - 5 * lines, width - width / 6, plainFont.lineHeight * lines + 10);
		g.drawRect(left + width / 12, top + height / 2 - 5 * lines, width - width / 6 - 1, plainFont.lineHeight * lines + 9);
		g.setColor(bgColor);
		g.fillRect(left + width / 12 + 1, top + height / 2 - 5 * lines + 1, width - width / 6 - 2, plainFont.lineHeight * lines + 8);
		plainFont.drawTextBlock(g, scrap, left + width / 2, top + height / 2 - (lines - 1) * (plainFont.lineHeight / 2), width - width / 6 - 3, 0, true, true);
	}

	private void drawShopItem(Graphics g) {
		// Shop page for the slot at cursor: its name from menuStrings[cursor + 1], arrows as on
		// the stage screen, and points with both animations. Below them comes either the locked
		// picture (misc region slot + 11), menuTexts[32] and the cost, or the unlocked picture
		// (region slot) and menuTexts[31].
		int titleY = top + 17 - (plainFont.lineHeight >> 1);
		int slot = 0;
		scrap.setLength(0);
		if (cursor == slotC1) {
			slot = 0;
		} else if (cursor == slotC2) {
			slot = 1;
		} else if (cursor == slotB1) {
			slot = 2;
		} else if (cursor == slotB2) {
			slot = 3;
		} else if (cursor == slotB3) {
			slot = 4;
		} else if (cursor == slotD1) {
			slot = 5;
		} else if (cursor == slotD2) {
			slot = 6;
		} else if (cursor == slotA1) {
			slot = 7;
		} else if (cursor == slotA2) {
			slot = 8;
		} else if (cursor == slotA3) {
			slot = 9;
		} else if (cursor == slotA4) {
			slot = 10;
		}
		scrap.append(menuStrings[cursor + 1]);
		drawShadowed(g, scrap, left + width / 2, titleY, 1, plainFont, blackFont, true);
		int arrowOffset = (plainFont.lineHeight - iconSheet.getRegionHeight(4)) / 2;
		if (cursorDir == 1) {
			iconSheet.drawRegion(g, 7, left + width / 16 + 0, titleY + arrowOffset);
		} else {
			iconSheet.drawRegion(g, 4, left + width / 16 + 0, titleY + arrowOffset);
		}

		if (cursorDir == 2) {
			iconSheet.drawRegion(g, 8, left + width - width / 16 - iconSheet.getRegionWidth(4) - 0, titleY + arrowOffset);
		} else {
			iconSheet.drawRegion(g, 5, left + width - width / 16 - iconSheet.getRegionWidth(4) - 0, titleY + arrowOffset);
		}

		int pointsY = top + height / 16 + logo.getHeight() - 6;
		scrap.setLength(0);
		scrap.append(points);
		drawShadowed(g, scrap, left + width / 2, pointsY, 1, plainFont, blackFont, true);
		aniPlayers[0].draw(g, left + (width >> 1) - (plainFont.measure(scrap) >> 1) - 8 - 2, pointsY);
		aniPlayers[1].draw(g, left + (width >> 1) + (plainFont.measure(scrap) >> 1) + 2, pointsY);
		if (!unlocked[cursor]) {
			misc.drawRegion(g, slot + 10 + 1, left + (width >> 1) - (misc.getRegionWidth(slot + 10 + 1) >> 1), 50);
			int textY = 50 + (plainFont.lineHeight << 2);
			scrap.setLength(0);
			scrap.append(menuTexts[32]);
			hintFont.drawText(g, scrap, left + width / 2, textY, 1);
			int costY = textY + (plainFont.lineHeight + 2);
			scrap.setLength(0);
			scrap.append(unlockCosts[slot]);
			hintFont.drawText(g, scrap, left + width / 2 + iconSheet.getRegionWidth(1) / 2, costY, 1);
			aniPlayers[1].draw(g, left + width / 2 - hintFont.measure(scrap) / 2 - 16, costY);
			return;
		}
		misc.drawRegion(g, slot, left + (width >> 1) - (misc.getRegionWidth(slot) >> 1), 50);
		int textY = 50 + (plainFont.lineHeight << 2);
		scrap.setLength(0);
		scrap.append(menuTexts[31]);
		drawShadowed(g, scrap, left + width / 2, textY, 1, plainFont, blackFont, true);
	}

	private void drawUpgradeList(Graphics g) {
		// Shows a window of rows around cursor: two above, the current row, one status line, then
		// two below, each lineHeight + 2 apart and left out past either end. The status line shows
		// iconText[6] when the row's item is the chosen one in its category, iconText[7]
		// otherwise, or menuTexts[35] when the item is not bought; it is blank on the start row.
		// Both marker copies frame the current row at markerY.
		int y = 50 - (plainFont.lineHeight >> 1) - 4 - (plainFont.lineHeight << 1) + 20;
		if (cursor > 1) {
			scrap.setLength(0);
			scrap.append(menuStrings[cursor - 2]);
			drawShadowed(g, scrap, left + width / 2, y, 1, plainFont, blackFont, true);
		}

		y += plainFont.lineHeight + 2;
		if (cursor > 0) {
			scrap.setLength(0);
			scrap.append(menuStrings[cursor - 1]);
			drawShadowed(g, scrap, left + width / 2, y, 1, plainFont, blackFont, true);
		}

		y += plainFont.lineHeight + 2;
		scrap.setLength(0);
		scrap.append(menuStrings[cursor]);
		drawShadowed(g, scrap, left + width / 2, y, 1, plainFont, blackFont, true);
		if (cursor != 0) {
			if (unlocked[cursor - 1]) {
				scrap.setLength(0);
				y += plainFont.lineHeight + 2;
				if (cursor == 1 + slotC1) {
					if (subC == 1) {
						scrap.append(iconText[6]);
					} else {
						scrap.append(iconText[7]);
					}
				} else if (cursor == 1 + slotC2) {
					if (subC == 2) {
						scrap.append(iconText[6]);
					} else {
						scrap.append(iconText[7]);
					}
				} else if (cursor == 1 + slotB1) {
					if (subB == 1) {
						scrap.append(iconText[6]);
					} else {
						scrap.append(iconText[7]);
					}
				} else if (cursor == 1 + slotB2) {
					if (subB == 2) {
						scrap.append(iconText[6]);
					} else {
						scrap.append(iconText[7]);
					}
				} else if (cursor == 1 + slotB3) {
					if (subB == 3) {
						scrap.append(iconText[6]);
					} else {
						scrap.append(iconText[7]);
					}
				} else if (cursor == 1 + slotD1) {
					if (subD == 1) {
						scrap.append(iconText[6]);
					} else {
						scrap.append(iconText[7]);
					}
				} else if (cursor == 1 + slotD2) {
					if (subD == 2) {
						scrap.append(iconText[6]);
					} else {
						scrap.append(iconText[7]);
					}
				} else if (cursor == 1 + slotA1) {
					if (subA == 1) {
						scrap.append(iconText[6]);
					} else {
						scrap.append(iconText[7]);
					}
				} else if (cursor == 1 + slotA2) {
					if (subA == 2) {
						scrap.append(iconText[6]);
					} else {
						scrap.append(iconText[7]);
					}
				} else if (cursor == 1 + slotA3) {
					if (subA == 3) {
						scrap.append(iconText[6]);
					} else {
						scrap.append(iconText[7]);
					}
				} else if (cursor == 1 + slotA4) {
					if (subA == 4) {
						scrap.append(iconText[6]);
					} else {
						scrap.append(iconText[7]);
					}
				}

				hintFont.drawText(g, scrap, left + width / 2, y, 1);
			} else {
				y += plainFont.lineHeight + 2;
				scrap.setLength(0);
				scrap.append(menuTexts[35]);
				hintFont.drawText(g, scrap, left + width / 2, y, 1);
			}
		} else {
			y += plainFont.lineHeight + 2;
		}

		y += plainFont.lineHeight + 2;
		if (cursor < lastSlot + 1) {
			scrap.setLength(0);
			scrap.append(menuStrings[cursor + 1]);
			drawShadowed(g, scrap, left + width / 2, y, 1, plainFont, blackFont, true);
		}

		y += plainFont.lineHeight + 2;
		if (cursor < lastSlot) {
			scrap.setLength(0);
			scrap.append(menuStrings[cursor + 2]);
			drawShadowed(g, scrap, left + width / 2, y, 1, plainFont, blackFont, true);
		}

		aniPlayers[2].draw(g, left + width / 2 - markerOffset, top + markerY + (plainFont.lineHeight >> 1));
		aniPlayers[2].draw(g, left + width / 2 + markerOffset, top + markerY + (plainFont.lineHeight >> 1));
	}

	private void drawSoftKeys(Graphics g) {
		// Bottom corner labels: the left one from the first switch, the right one from the second,
		// right-aligned 5 px from the edge. An empty scrap leaves a side blank, so the shop shows
		// no left label on an owned item and no right label in the cannotAfford popup.
		scrap.setLength(0);
		switch (screenState) {
			case 0:
			case 1:
			case 3:
			case 4:
			case 33:
				scrap.append(iconText[0]);
				break;
			case 2:
				scrap.append(softStrings[cursor][0]);
				break;
			case 34:
				if (cannotAfford) {
					scrap.append(iconText[3]);
				} else if (confirmBuy) {
					scrap.append(iconText[10]);
				} else if (!unlocked[cursor]) {
					scrap.append(iconText[0]);
				}
				break;
			case 35:
				if (cursor == 0) {
					scrap.append(iconText[0]);
				} else if (unlocked[cursor - 1]) {
					scrap.append(iconText[0]);
				}
				break;
			case 127:
				if (operatorMode == 3) {
					scrap.append(iconText[3]);
				}
				break;
			default:
				break;
		}

		hintFont.drawText(g, scrap, left + 5, top + height - hintFont.lineHeight - 2, 0);
		scrap.setLength(0);
		switch (screenState) {
			case 0:
				scrap.append(iconText[1]);
				break;
			case 1:
			case 3:
			case 4:
			case 33:
			case 35:
			case 60:
			case 61:
				scrap.append(iconText[2]);
				break;
			case 2:
				scrap.append(softStrings[cursor][1]);
				break;
			case 34:
				if (confirmBuy) {
					scrap.append(iconText[11]);
				} else if (!cannotAfford) {
					scrap.append(iconText[2]);
				}
				break;
			case 127:
				if (operatorMode != 3) {
					scrap.append(iconText[2]);
				}
				break;
			default:
				break;
		}

		hintFont.drawText(g, scrap, left + width - hintFont.measure(scrap) - 5, top + height - hintFont.lineHeight - 2, 0);
	}

	private void drawMenuOptions(Graphics g, int menu) {
		// Draws each row of a menu at the clipped base plus rowHeight per row, centred, with the
		// marker pair on the cursor row. Options row 0 adds the music state, the language screen
		// shows langStrings, and locked groups on screen 3 use dimFont. Any exception ends the
		// pass and flushes graphics.
		try {
			int base = menuData[menu][0];
			int rowHeight = plainFont.lineHeight + menuSpacing;
			int bottom;
			if (clipMenu && (bottom = base + rowHeight * menuData[menu][1]) > height - limit) {
				base -= bottom - (height - limit);
			}

			for (int row = 0; row < menuData[menu][1]; ++row) {
				scrap.setLength(0);
				if (menu == 1 && row == 0) {
					scrap.append(menuTexts[menuData[menu][2] + row]);
					if (midi.enabled == 0) {
						scrap.append(": " + iconText[7]);
					} else {
						scrap.append(": " + iconText[6]);
					}
				} else if (screenState == 2) {
					scrap.append(langStrings[row]);
				} else if (screenState == 0) {
					if (row == 2) {
						if (operatorEnabled && operatorMode != 3) {
							scrap.append(operatorMenu);
						} else {
							scrap.append(menuTexts[menuData[menu][2] + row]);
						}
					} else if (row > 2) {
						if (operatorEnabled && operatorMode != 3) {
							scrap.append(menuTexts[menuData[menu][2] + row - 1]);
						} else {
							scrap.append(menuTexts[menuData[menu][2] + row]);
						}
					} else {
						scrap.append(menuTexts[menuData[menu][2] + row]);
					}
				} else {
					scrap.append(menuTexts[menuData[menu][2] + row]);
				}

				if (screenState == 3) {
					if (cursor == row) {
						aniPlayers[2].draw(g, left + width / 2 - markerOffset, top + markerY + (plainFont.lineHeight >> 1));
						aniPlayers[2].draw(g, left + width / 2 + markerOffset, top + markerY + (plainFont.lineHeight >> 1));
					}

					switch (row) {
						case 0:
							drawShadowed(g, scrap, left + width / 2 - plainFont.measure(scrap) / 2 + 1, top + base + rowHeight * row, 0, plainFont, blackFont, true);
							break;
						case 1:
							if (groupOpenA) {
								drawShadowed(g, scrap, left + width / 2 - plainFont.measure(scrap) / 2 + 1, top + base + rowHeight * row, 0, plainFont, blackFont, true);
								break;
							}
							drawShadowed(g, scrap, left + width / 2 - plainFont.measure(scrap) / 2 + 1, top + base + rowHeight * row, 0, dimFont, dimFont, true);
							break;
						case 2:
							if (groupOpenB) {
								drawShadowed(g, scrap, left + width / 2 - plainFont.measure(scrap) / 2 + 1, top + base + rowHeight * row, 0, plainFont, blackFont, true);
								break;
							}
							drawShadowed(g, scrap, left + width / 2 - plainFont.measure(scrap) / 2 + 1, top + base + rowHeight * row, 0, dimFont, dimFont, true);
							break;
						default:
							break;
					}
				} else {
					if (cursor == row) {
						aniPlayers[2].draw(g, left + width / 2 - markerOffset, top + markerY + (plainFont.lineHeight >> 1));
						aniPlayers[2].draw(g, left + width / 2 + markerOffset, top + markerY + (plainFont.lineHeight >> 1));
					}

					drawShadowed(g, scrap, left + width / 2 - plainFont.measure(scrap) / 2 + 1, top + base + rowHeight * row, 0, plainFont, blackFont, true);
				}
			}
		} catch (Exception e) {
			gameView.flushGraphics();
		}
	}

	private void drawPromptScreen(Graphics g) {
		// optionStrings holds triplets of body, left label and right label. Screens 40, 41 and 42
		// use indexes 0, 3 and 6, and the operator confirms (args 125 and 126) use 9 to 11, with 9
		// filled from the operator prompt. Ordinary bodies are drawn as a panel above five eighths
		// of the height; the operator prompt is wrapped from one line below the top.
		int index;
		if (lastArg != 126 && lastArg != 125) {
			index = (screenState - 40) * 3;
		} else {
			index = 9;
		}

		if (lastArg != 126 && lastArg != 125) {
			drawPanelText(g, optionStrings[index], left + width / 2, top + height * 5 / 8 - gap - plainFont.lineHeight, plainFont, blackFont, true, width - width / 3, true);
		} else if (lastArg != 126 && lastArg != 125) {
			hintFont.drawTextBlock(g, optionStrings[index], left + (width >> 1), top + (height >> 1) - gap - plainFont.lineHeight, width - width / 6, 0, true, true);
		} else {
			hintFont.drawTextBlock(g, optionStrings[index], left + (width >> 1), top + plainFont.lineHeight, width - width / 6, 0, true, true);
		}

		// Labels sit in the bottom corners, the right one aligned 5 px from the edge by its
		// measured width.
		drawShadowed(g, optionStrings[index + 1], left + 5, top + height - plainFont.lineHeight - 2, 0, plainFont, blackFont, true);
		drawShadowed(g, optionStrings[index + 2], left + width - plainFont.measure(optionStrings[index + 2]) - 5, top + height - plainFont.lineHeight - 2, 0, plainFont, blackFont, true);
	}

	private void scaleLayout() {
		// Converts reference-scale constants to pixels by dividing each by the ratio of a
		// reference size to the screen, with the remainder test rounding half up. For 240 by 320,
		// 1760 / 240 = 7 (remainder 80 < 120) and 2080 / 320 = 6 (remainder 160 >= 160, so 7);
		// menuData[0][0] 1100 becomes 157 and limit 300 becomes 42. Values are divided in place,
		// so it runs once.
		int scaleX = baseTable / width;
		int scaleY = baseHeight / height;
		if (baseTable % width >= width / 2) {
			++scaleX;
		}

		if (baseHeight % height >= height / 2) {
			++scaleY;
		}

		for (int i = 0; i < menuData.length; ++i) {
			menuData[i][0] /= scaleY;
		}

		baseGap /= scaleX;
		baseOffset /= scaleY;
		baseOffsets[0] /= scaleY;
		baseOffsets[1] /= scaleY;
		limit /= scaleY;
		hasScaledData = true;
	}

	/**
	 * The pause screen shows until Select, and any music playing is stopped.
	 */
	public final void onPause() {
		// update and render both check this flag. update restarts track 0 once select clears it.
		pauseShown = true;
		midi.stopPlayer();
	}
}
