/*
 * Implements a keypad-driven form or menu widget for MIDP screens. It holds a fixed number of item
 * slots (buttons, text fields, spinners, choices, grids, labels) in parallel per-index arrays,
 * measures them into pixel bounds, draws them with bitmap fonts and sprites, and turns key events
 * into results. A caller runs reset, then the set*Item methods, then layout, and afterwards calls
 * tick, paint and handleKey each frame; layout turns item text into line arrays and bounds that
 * paint, focusItem and the marquee code read. handleKey stores at most one result pair, which the
 * next tick hands back once. Fonts, scroll arrows and carousel side sprites are static and shared
 * by every instance; setArrows must run before layout or tick, and carousel mode also relies on
 * setSideViews.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormList {
	/**
	 * Item type codes stored in itemTypes; isFocusable accepts only button, text, spinner and
	 * choice, so focus movement skips grids and labels.
	 */
	public static final int TYPE_BUTTON = 0;
	public static final int TYPE_TEXT = 3;
	public static final int TYPE_SPINNER = 4;
	public static final int TYPE_CHOICE = 5;
	public static final int TYPE_GRID = 6;
	/**
	 * Label doubles as the empty-slot marker: reset fills every slot with it, and setItem only
	 * calls clearItem for slots not holding it.
	 */
	public static final int TYPE_LABEL = -1;
	
	/**
	 * MODE_NORMAL moves a highlighted focus row by row, MODE_SCROLLABLE scrolls wrapped text by
	 * pixels while up or down is held, and MODE_CAROUSEL draws only the focused item with side
	 * sprites, switching items with left and right.
	 */
	public static final int MODE_NORMAL = 0;
	public static final int MODE_SCROLLABLE = 1;
	public static final int MODE_CAROUSEL = 100;
	
	/**
	 * States pick the image slot in paintItemImage: idle uses slot 0, or slot 1 when focused, and
	 * disabled uses slot 2; disabled items also refuse select and value changes in handleKey.
	 */
	public static final int ITEM_STATE_IDLE = 0;
	public static final int ITEM_STATE_DISABLED = 1;
	
	/**
	 * Written to result[0] by handleKey; RESULT_CHANGED pairs with the focused item's flags in
	 * result[1], RESULT_CLICKED with a key or command code.
	 */
	public static final int RESULT_CHANGED = 1;
	public static final int RESULT_CLICKED = 0;
	
	/**
	 * Styles accepted by setFrameStyle, which turns them into the hasBackground and hasBorder
	 * switches read by paint.
	 */
	public static final int FRAME_NONE = 0;
	public static final int FRAME_BORDERED = 1;
	public static final int FRAME_IMAGE_HOLLOW = 2;
	public static final int FRAME_IMAGE = 3;
	
	// Item index the paint helpers use for the title bar
	private static final int TITLE_INDEX = -2;
	
	/**
	 * Padding in pixels put on each side of text, icon and grid cell areas; most uses double it
	 * with a shift of one.
	 */
	private static final int TEXT_LEFT_MARGIN = 4;
	/**
	 * Gap between the form edge and the content column on both sides, used as the starting
	 * paddingLeft in layout.
	 */
	private static final int CONTENT_LEFT_MARGIN = 3;
	/**
	 * Anchor passed to the draw calls; 20 is Graphics.TOP | Graphics.LEFT in MIDP, so coordinates
	 * name the top-left corner.
	 */
	private static final int TEXT_DRAW_MASK = 20;
	/**
	 * A column weight of this value sizes the grid column to its widest cell plus padding instead
	 * of a percentage of the remaining width.
	 */
	private static final int GRID_COLUMN_AUTOFIT = -1;
	
	private int mode;
	/**
	 * Index of the focused item, or -1 when none; handleKey and releaseKeys index the item arrays
	 * with it directly.
	 */
	public int focusIndex;
	private int itemCount;
	private int titleFlags;
	/**
	 * Reused two-int buffer: tick returns this same array, so a caller that keeps it sees it
	 * overwritten by the next result.
	 */
	private final int[] result = new int[2];
	private boolean hasTitle;
	/**
	 * Set when handleKey produces a result and cleared when tick returns it; while set, handleKey
	 * ignores every event.
	 */
	private boolean resultReady;
	/**
	 * Cleared by a character key in handleKey and set again by each tick, so the tick right after
	 * such a keypress does not count blinkTimer down.
	 */
	private boolean dirty;
	/**
	 * 0 idle, 1 scrolling down, 2 scrolling up; only MODE_SCROLLABLE sets it from keys.
	 */
	private int scrollState;
	/**
	 * Press and release handshake: 0 after a press, 1 once a tick has scrolled, 2 if the key was
	 * released before that tick, which makes the next tick scroll once and stop.
	 */
	private int scrollPhase;
	private int scrollOffset;
	/**
	 * Milliseconds of held scrolling not yet converted into whole pixels.
	 */
	private int scrollAccum;
	private int foreColor;
	public int normalColor;
	/**
	 * Total milliseconds seen by tick; its remainder modulo 1000 drives caret blinking.
	 */
	private int timeAccum;
	/**
	 * Marquee state for the focused item's first text line, copied in and out of the shared
	 * physics fields; focusItem resets it.
	 */
	private int cursorScrollDelay;
	private int cursorScrollX;
	private int cursorScrollDir;
	/**
	 * Bit 0x1 centres items horizontally, bit 0x2 centres the whole content vertically when it is
	 * shorter than the view.
	 */
	private int layoutFlags;
	/**
	 * Height reserved above the items for the title bar, 0 without a title.
	 */
	private int titleBarHeight;
	public int width;
	public int height;
	/**
	 * Physical screen size and soft-key bar height read from KeyInput in reset; they cap the view
	 * height and the title width.
	 */
	private int screenWidth;
	private int screenHeight;
	private int bottomReserve;
	/**
	 * Width of the item column after side margins (and carousel side sprites) are taken out;
	 * contentHeight is the bottom edge of the last item.
	 */
	private int contentWidth;
	private int contentHeight;
	private int textFontHeight;
	private int labelFontHeight;
	private int plainFontHeight;
	private BitmapFont textFont;
	private BitmapFont labelFont;
	private BitmapFont plainFont;
	private boolean hasBorder;
	private boolean hasBackground;
	/**
	 * Y of the first item row relative to the form top, below the title, any top gap and any up
	 * arrow.
	 */
	private int contentTop;
	/**
	 * Whole rows that fit in the view, set only in MODE_NORMAL and used by focusItem to centre the
	 * focused row.
	 */
	private int visibleRows;
	private int viewHeight;
	/**
	 * Marquee state for the title line, mirrored into the shared physics fields by
	 * updateTitleScroll.
	 */
	private int titleScrollDelay;
	private int titleScrollDir;
	private int titleScrollX;
	private int titleTextWidth;
	private int titleIconWidth;
	private int paddingLeft;
	/**
	 * Title box as x, y, width, height; x is centred when bit 1 of titleFlags is set.
	 */
	private int[] titleBounds;
	private String titleText;
	private String[] titleLines;
	private Image titleImage;
	private Sprite titleView;
	/**
	 * Shared height of every non-empty row in normal and carousel modes, including the text field
	 * strip when any text item exists.
	 */
	private int rowHeight;
	private int[] itemTypes;
	/**
	 * Four ints per item at index i << 2: x, y, width, height relative to the content area.
	 */
	private int[] itemBounds;
	/**
	 * For MODE_SCROLLABLE, how many text rows an item's icon covers; those leading lines are
	 * shifted right past the icon.
	 */
	private int[] itemRowSpans;
	private int[] itemTextWidths;
	/**
	 * Width of the choice icon area or spinner bars; itemValueWidths holds the width of the choice
	 * text drawn to the right of it.
	 */
	private int[] itemMarkerWidths;
	/**
	 * Icon column width per item, padding included.
	 */
	private int[] itemIconAreas;
	private int[] itemFlags;
	private int[] itemStates;
	private String[] itemTexts;
	private String[][] itemLines;
	private Image[][] itemImages;
	private int[] itemValueWidths;
	private Sprite[] itemViews;
	private String[][] choiceTexts;
	private Image[][] choiceImages;
	/**
	 * Selected option and option count per choice or spinner item, allocated together in
	 * setItemOptions.
	 */
	private int[] choiceIndexes;
	private int[] choiceCounts;
	private Sprite[] choiceViews;
	/**
	 * Per grid item: column weights in percent of the width left after autofit columns, or
	 * GRID_COLUMN_AUTOFIT.
	 */
	private int[][] columnWeights;
	/**
	 * Grid cells in row-major order; the first non-null array among text, image and view cells
	 * decides the cell count.
	 */
	private String[][] textCells;
	private Image[][] imageCells;
	private Sprite[][] viewCells;
	/**
	 * Per grid item, the measured lines of each text cell, plus the column widths and row heights
	 * computed by measureGridItem.
	 */
	private String[][][] cellLines;
	private int[][] columnWidths;
	private int[][] rowHeights;
	/**
	 * Entered text per text item; the buffer capacity is the maximum length, and handleKey stops
	 * inserting once it is reached.
	 */
	private StringBuffer[] entryBuffers;
	/**
	 * Scratch copy of one buffer for drawing, grown to the largest maxLength passed to
	 * setTextItem.
	 */
	private char[] charBuffer;
	/**
	 * Insertion point in the focused buffer, from 0 to its length.
	 */
	private int caretIndex;
	private boolean editing;
	/**
	 * Milliseconds after a character key during which the same key cycles its character and the
	 * caret stays hidden.
	 */
	private int blinkTimer;
	private int charCycleIndex;
	private int lastKey;
	private int textFieldHeight;
	/**
	 * Per text item input mode passed to KeyInput.getKeyChars; mode 3 also draws a '+' prefix.
	 */
	private int[] inputModes;
	/**
	 * Command codes: [0] the select command, [1] the back command; -1 means none is registered.
	 */
	private final int[] keyCodes = new int[2];
	/**
	 * Arrow centre positions, set only on the layout pass that reserves room for the arrows.
	 */
	private int arrowX;
	private int upArrowY;
	private int downArrowY;
	/**
	 * Scratch in and out values for updateScrollPhysics, shared by the title and focused item
	 * marquees.
	 */
	private int physicsOffset;
	private int physicsDir;
	private int physicsTime;
	/**
	 * Defaults copied into each instance by reset; set through setDefaultFonts.
	 */
	private static BitmapFont defaultFont;
	private static BitmapFont boldFont;
	private static BitmapFont smallFont;
	private static Sprite upArrow;
	private static Sprite downArrow;
	private static Sprite leftView;
	private static Sprite rightView;
	/**
	 * Widest frame of each carousel side sprite plus 2, reserved as side margins by layout.
	 */
	private static int maxLeftWidth;
	private static int maxRightWidth;
	private int[][] itemColors;
	/**
	 * Set by requestScrollReset and consumed by the next tick of any instance.
	 */
	public static boolean resetPending;
	/**
	 * Font the static wrapText measures with; each wrapper sets it before the call and wrapText
	 * clears it.
	 */
	private static BitmapFont wrapFont;
	/**
	 * Titles given one per item; measureTitle turns each into a one-line entry of multiLineTexts,
	 * and paintItemText shows the focused item's entry.
	 */
	private String[] pendingTitleTexts;
	private String[][] multiLineTexts;
	
	/**
	 * Starts a new form with itemCount empty slots and clears focus, scroll and editing state;
	 * fonts and frame style are reset to defaults, so custom ones must be set after this call.
	 */
	public final void reset(int mode, int itemCount, int layoutFlags) {
		this.mode = mode;
		
		// -1 lets layout pick the first focusable item.
		focusIndex = -1;
		scrollOffset = 0;
		scrollState = 0;
		this.layoutFlags = layoutFlags;
		scrollAccum = 0;
		// titleFlags starts as the layout flags, so a layout flag of 0x1 also centres the title
		// until setTitle replaces the flags.
		titleFlags = layoutFlags;
		editing = false;
		itemTypes = new int[itemCount];
		// Every slot starts as a label so the first setItem on it skips clearItem.
		for (int i = 0; i < itemCount; i++) {
			itemTypes[i] = TYPE_LABEL;
		}
		itemTexts = new String[itemCount];
		itemLines = new String[itemCount][];
		itemFlags = new int[itemCount];
		itemStates = new int[itemCount];
		itemImages = new Image[itemCount][];
		itemViews = new Sprite[itemCount];
		this.itemCount = itemCount;
		titleScrollDir = 1;
		hasTitle = false;
		cursorScrollDir = 1;
		// No select or back command until setKeyCode is called.
		keyCodes[0] = keyCodes[1] = -1;
		// Null statics leave the fonts of a previous reset in place because setFonts skips null
		// arguments.
		setFonts(defaultFont, boldFont, smallFont);
		setFrameStyle(FRAME_NONE);
		// Carousel mode drops vertical centring (bit 0x2) and gets a background and foreground
		// color pair per item for setItemColors.
		if (mode == MODE_CAROUSEL) {
			this.layoutFlags = layoutFlags & ~0x2;
			itemColors = new int[itemCount][2];
		}

		screenWidth = KeyInput.screenWidth();
		screenHeight = KeyInput.screenHeight();
		bottomReserve = KeyInput.softKeyHeight();
	}
	
	/**
	 * Side 0 sets the select command, side 1 the back command; releaseKeys registers them with
	 * KeyInput and handleKey compares incoming commands against them.
	 */
	public final void setKeyCode(int keyCode, int side) {
		keyCodes[side] = keyCode;
	}
	
	/**
	 * Either argument may be null; the title is shown when at least one is set. layout must
	 * follow, since measureTitle turns the text into titleLines and then drops titleText.
	 */
	public final void setTitle(String text, Image image, int flags) {
		titleText = text;
		titleImage = image;
		hasTitle = (text != null || image != null);
		titleFlags = flags;
	}
	
	/**
	 * Like setTitle but with a sprite; measureTitle lets the sprite's size win over an image's.
	 */
	public final void setTitleView(String text, Sprite view, int flags) {
		titleText = text;
		titleView = view;
		hasTitle = (text != null || view != null);
		titleFlags = flags;
	}
	
	/**
	 * Stores an item's raw data; layout later wraps the text into itemLines and clears itemTexts.
	 * Multiple images are the idle, focused and disabled variants picked by paintItemImage, and in
	 * scrollable mode the first one sets the icon size.
	 */
	public final void setItem(int index, int type, String text, Image[] imgs, int flags) {
		// Replacing a used slot runs clearItem first so focus moves off it and old images, views
		// and lines are dropped.
		if (itemTypes[index] != TYPE_LABEL) {
			clearItem(index);
		}
		itemTypes[index] = type;
		itemFlags[index] = flags;
		itemImages[index] = imgs;
		itemTexts[index] = text;
	}
	
	public final void setItemWithView(int index, int type, String text, Sprite view, int flags) {
		setItem(index, type, text, null, flags);
		// The sprite takes the place of images; paintItemImage chooses its animation by state and
		// focus.
		itemViews[index] = view;
	}
	
	/**
	 * Adds an editable field; maxLength becomes the buffer capacity and the limit handleKey
	 * enforces.
	 */
	public final void setTextItem(int index, int charMode, String initialText, String text, Image[] imgs, int maxLength, int flags) {
		setItem(index, TYPE_TEXT, text, imgs, flags);
		// Text arrays are created on the first text item, sized to the whole form.
		if (inputModes == null || inputModes.length < itemCount) {
			inputModes = new int[itemCount];
			entryBuffers = new StringBuffer[itemCount];
		}
		// The scratch buffer only grows, so it fits the longest field.
		if (charBuffer == null || maxLength > charBuffer.length) {
			charBuffer = new char[maxLength];
		}
		entryBuffers[index] = new StringBuffer(maxLength);
		// Maps the caller's character mode to a KeyInput input mode: 0 to 1, 2 to 3, 3 to 2, 5 to
		// 0; any other value leaves the slot's previous mode, 0 for a fresh array.
		switch (charMode) {
		case 0:
			inputModes[index] = 1;
			break;
		case 2:
			inputModes[index] = 3;
			break;
		case 3:
			inputModes[index] = 2;
			break;
		case 5:
			inputModes[index] = 0;
			break;
		}
		
		// Initial text fills the buffer; setEditing later puts the caret after it.
		if (initialText != null) {
			entryBuffers[index].append(initialText);
		}
	}
	
	public final void setTextItemWithView(int index, int charMode, String initialText, String text, Sprite view, int maxLength, int flags) {
		setTextItem(index, charMode, initialText, text, null, maxLength, flags);
		itemViews[index] = view;
	}
	
	public final void setChoiceItem(int index, String text, Image[] imgs, String[] dropdown, Image[] dropdownImgs, int flags) {
		// The option count is the longer of the text and image lists, so an option may have only a
		// label or only an icon; selection starts at option 0.
		int itemCount = Math.max(dropdown != null ? dropdown.length : 0, dropdownImgs != null ? dropdownImgs.length : 0);
		setItem(index, TYPE_CHOICE, text, imgs, flags);
		setItemOptions(index, dropdown, dropdownImgs, 0, itemCount);
	}
	
	public final void setChoiceItemWithView(int index, String text, Sprite view, String[] dropdown, Sprite dropdownView, int flags) {
		// Each sprite animation counts as one option, and paintChoiceMarker plays the animation
		// matching the selection.
		int itemCount = Math.max(dropdown != null ? dropdown.length : 0, dropdownView != null ? dropdownView.getAnimationCount() : 0);
		setItemWithView(index, TYPE_CHOICE, text, view, flags);
		setItemOptions(index, dropdown, null, 0, itemCount);
		// Stored after setItemOptions because that call may allocate choiceViews.
		choiceViews[index] = dropdownView;
	}
	
	/**
	 * Spinner values run from 0 to maxIndex, so maxIndex 4 gives five values drawn as four bars.
	 */
	public final void setSpinnerItem(int index, String text, Image[] imgs, int initialIndex, int maxIndex, int flags) {
		setItem(index, TYPE_SPINNER, text, imgs, flags);
		setItemOptions(index, null, null, initialIndex, maxIndex + 1);
	}
	
	public final void setSpinnerItemWithView(int index, String text, Sprite view, int initialIndex, int maxIndex, int flags) {
		setItemWithView(index, TYPE_SPINNER, text, view, flags);
		setItemOptions(index, null, null, initialIndex, maxIndex + 1);
	}
	
	/**
	 * Empties a slot back to a label.
	 */
	public final void clearItem(int index) {
		int type = itemTypes[index];
		// If the focus was here, move it to the next focusable item; a search that wraps to a
		// lower index means nothing focusable follows, so the previous focusable item is used
		// instead. With no other focusable item the search ends on this index itself.
		if (type != TYPE_LABEL && focusIndex == index) {
			focusIndex = findNextFocusable(index);
			if (focusIndex < index) {
				focusIndex = findPreviousFocusable(index);
			}
		}
		if (itemImages != null) {
			itemImages[index] = null;
		}
		// Choice arrays exist only after a choice or spinner was added, so they are checked for
		// null.
		if (choiceImages != null) {
			choiceImages[index] = null;
		}
		if (itemViews != null) {
			itemViews[index] = null;
		}
		if (choiceViews != null) {
			choiceViews[index] = null;
		}
		itemLines[index] = null;
		itemTypes[index] = TYPE_LABEL;
	}
	
	/**
	 * Computes every bound for a form of the given size; must follow the set*Item calls and
	 * precede paint, tick and handleKey.
	 */
	public final void layout(int width, int height) {
		this.width = width;
		this.height = height;
		paddingLeft = CONTENT_LEFT_MARGIN;
		// Example: width 176 gives contentWidth 170 with paddingLeft 3; in carousel mode side
		// margins of 12 and 12 reduce it to 146 and move paddingLeft to 15.
		contentWidth = width - (CONTENT_LEFT_MARGIN << 1);
		if (mode == MODE_CAROUSEL) {
			contentWidth -= maxLeftWidth + maxRightWidth;
			paddingLeft += maxLeftWidth;
		}
		// Title first, since measureItems places the content below titleBarHeight.
		measureTitle();
		measureItems();
		if (mode == MODE_NORMAL) {
			visibleRows = viewHeight / rowHeight;
		}
		if (focusIndex == -1) {
			focusIndex = 0;
		}
		// Stepping back and then forward keeps a focusable index unchanged and otherwise lands on
		// the next focusable one; items label, button, button with focus 0 go back to 2, then
		// forward past 0 to 1.
		focusIndex = findPreviousFocusable(focusIndex);
		if (focusIndex != -1) {
			focusIndex = findNextFocusable(focusIndex);
		}
		// focusItem recomputes the offset from the top.
		scrollOffset = 0;
		if (focusIndex != -1) {
			focusItem(focusIndex);
		}
	}
	
	/**
	 * Sizes the title bar and computes titleBounds against the full screen width, not the form
	 * width.
	 */
	private void measureTitle() {
		
		int width = screenWidth;
		int x2;
		if (hasTitle) {
			int titleWidth = 0;
			int contentHeight = 0;
			// A view's size overrides an image's; the icon area gets padding on both sides.
			if (titleImage != null) {
				titleWidth = titleImage.getWidth() + (TEXT_LEFT_MARGIN << 1);
				contentHeight = titleImage.getHeight();
			}
			if (titleView != null) {
				titleWidth = titleView.getWidth() + (TEXT_LEFT_MARGIN << 1);
				contentHeight = titleView.getHeight();
			}
			titleIconWidth = titleWidth;
			// Bar height is the taller of the label font and the icon, plus padding.
			titleBarHeight = Math.max(labelFontHeight, contentHeight) + TEXT_LEFT_MARGIN;
			x2 = titleWidth;
			if (titleText != null) {
				titleLines = new String[1];
				String text = titleText;
				titleLines[0] = text;
			} else {
				if (pendingTitleTexts != null) {
					for (int i = 0; i < pendingTitleTexts.length; i++) {
						if (pendingTitleTexts[i] != null) {
							String[] lines = new String[1];
							String text = pendingTitleTexts[i];
							lines[0] = text;
							multiLineTexts[i] = lines;
						}
					}
					
				}
			}
			if (titleLines != null) {
				int textWidth = 0;
				for (int i = 0; i < titleLines.length; i++) {
					String line = titleLines[i];
					textWidth = Math.max(textWidth, labelFont.stringWidth(line));
				}
				// Text width is capped to the space left after the icon: on a 176 pixel screen
				// with a 24 pixel icon area 144 remain, so a 200 pixel line gives titleTextWidth
				// 152 and a total of 176; updateTitleScroll scrolls the rest.
				titleTextWidth = Math.min(textWidth, width - x2 - (TEXT_LEFT_MARGIN << 1)) + (TEXT_LEFT_MARGIN << 1);
				x2 += titleTextWidth;
				// The text now lives only in titleLines; a later layout reuses those lines.
				titleText = null;
			} else if (multiLineTexts != null) {
				int textWidth = 0;
				for (int i = 0; i < multiLineTexts.length; i++) {
					if (multiLineTexts[i] != null) {
						for (int j = 0; j < multiLineTexts[i].length; j++) {
							String line = multiLineTexts[i][j];
							textWidth = Math.max(textWidth, labelFont.stringWidth(line));
						}
					}
				}
				// Multi-line titles size the box by the widest entry among all items.
				titleTextWidth = Math.min(textWidth, width - x2 - (TEXT_LEFT_MARGIN << 1)) + (TEXT_LEFT_MARGIN << 1);
				x2 += titleTextWidth;
				pendingTitleTexts = null;
			}
			int x = 0;
			// Bit 1 centres the title box horizontally on the screen.
			if ((titleFlags & 1) != 0) {
				x = width - x2 >> 1;
			}
			titleBounds = new int[4];
			titleBounds[0] = x;
			titleBounds[1] = 0;
			titleBounds[2] = x2;
			titleBounds[3] = titleBarHeight;
		}
		else {
			titleBarHeight = 0;
		}
		
	}
	
	/**
	 * Works out the row height, view height, arrow placement and each item's vertical position;
	 * layoutItems supplies the widths and heights that this method then stacks.
	 */
	private void measureItems() {
		int upArrowHeight = 0;
		// Arrow height is the tallest frame across all animations plus 2, so switching animations
		// never changes the reserved space.
		for (int i = 0; i < upArrow.getAnimationCount(); i++) {
			upArrow.setAnimation(i, -1, true);
			upArrowHeight = Math.max(upArrowHeight, upArrow.getHeight() + 2);
		}
		int downArrowHeight = 0;
		for (int i = 0; i < downArrow.getAnimationCount(); i++) {
			downArrow.setAnimation(i, -1, true);
			downArrowHeight = Math.max(downArrowHeight, downArrow.getHeight() + 2);
		}
		int topGap = 0;
		// A 2 pixel gap separates items from the top edge when there is no title, except in
		// carousel mode.
		if (!hasTitle && mode != MODE_CAROUSEL) {
			topGap += 2;
		}
		contentTop = titleBarHeight + topGap;
		// The view ends at whichever comes first: the form's bottom less 2, or the screen bottom
		// less the soft-key bar.
		int viewHeight = Math.min(height - contentTop - 2, screenHeight - contentTop - bottomReserve);
		// View height left over when the scroll arrows take their place above and below
		int arrowViewHeight = Math.min(height - 2 - downArrowHeight, screenHeight - bottomReserve) - contentTop - upArrowHeight;
		int maxIconWidth = 0;
		int maxIconHeight = 0;
		boolean hasTextField = false;
		boolean hasChoice = false;
		// In normal and carousel modes one icon column and one row height serve all items, taken
		// from the largest icon, item sprite or choice icon.
		if (mode == MODE_NORMAL || mode == MODE_CAROUSEL) {
			for (int i = 0; i < itemCount; i++) {
				Image[] imgs = itemImages[i];
				if (imgs != null) {
					for (int j = 0; j < imgs.length; j++) {
						if (imgs[j] != null) {
							maxIconWidth = Math.max(maxIconWidth, imgs[j].getWidth() + (TEXT_LEFT_MARGIN << 1));
							maxIconHeight = Math.max(maxIconHeight, imgs[j].getHeight() + TEXT_LEFT_MARGIN);
						}
					}
				}
				Sprite view = itemViews[i];
				if (view != null) {
					for (int j = 0; j < view.getAnimationCount(); j++) {
						view.setAnimation(j, -1, true);
						maxIconWidth = Math.max(maxIconWidth, view.getWidth() + (TEXT_LEFT_MARGIN << 1));
						maxIconHeight = Math.max(maxIconHeight, view.getHeight() + TEXT_LEFT_MARGIN);
					}
				}
				hasTextField = hasTextField | itemTypes[i] == TYPE_TEXT;
				hasChoice = hasChoice | (itemTypes[i] == TYPE_SPINNER || itemTypes[i] == TYPE_CHOICE);
				// Choice icons only raise the row height here; their width is handled per item in
				// layoutItems.
				if (itemTypes[i] == TYPE_CHOICE) {
					imgs = choiceImages[i];
					if (imgs != null) {
						for (int j = 0; j < imgs.length; j++) {
							if (imgs[j] != null) {
								maxIconHeight = Math.max(maxIconHeight, imgs[j].getHeight() + TEXT_LEFT_MARGIN);
							}
						}
					}
					view = choiceViews[i];
					if (view != null) {
						for (int j = 0; j < view.getAnimationCount(); j++) {
							view.setAnimation(j, -1, true);
							maxIconHeight = Math.max(maxIconHeight, view.getHeight() + TEXT_LEFT_MARGIN);
						}
					}
				}
			}
		}
		itemBounds = new int[itemCount * 4];
		itemIconAreas = new int[itemCount];
		itemTextWidths = new int[itemCount];
		if (mode == MODE_SCROLLABLE) {
			itemRowSpans = new int[itemCount];
		}
		// Marker and value widths exist only when some item is a spinner or choice.
		if (hasChoice) {
			itemMarkerWidths = new int[itemCount];
			itemValueWidths = new int[itemCount];
		}
		if (mode == MODE_NORMAL || mode == MODE_CAROUSEL) {
			rowHeight = Math.max(maxIconHeight, plainFontHeight + TEXT_LEFT_MARGIN);
			// Every row grows by the text field strip when any item is a text field: text font
			// height plus 7.
			if (hasTextField) {
				textFieldHeight = textFontHeight + 2 + 5;
				rowHeight += textFieldHeight;
			}
		}
		layoutItems(maxIconWidth, maxIconHeight);
		for (int i = 0; i < itemCount; i++) {
			// Horizontal centring inside the content width, using the width layoutItems stored.
			if ((layoutFlags & 0x1) != 0) {
				itemBounds[(i << 2) + 0] = contentWidth - itemBounds[(i << 2) + 2] >> 1;
			}
		}
		// Carousel shows one item at a time, so every item sits at y 0 with the shared row height.
		if (mode == MODE_CAROUSEL) {
			this.viewHeight = viewHeight;
			contentHeight = rowHeight;
			for (int i = 0; i < itemCount; i++) {
				itemBounds[(i << 2) + 1] = 0;
				itemBounds[(i << 2) + 3] = rowHeight;
			}
		} else {
			// The first pass lays out without arrows; a second pass reserves arrow space if the
			// content overflows or if at least three rows still fit with the arrows in place. The
			// second pass clears loop, so there are at most two passes, and it rebuilds contentTop
			// so pass-one adjustments do not add up.
			boolean loop = false;
			do {
				if (loop) {
					contentTop = titleBarHeight + topGap + upArrowHeight;
					this.viewHeight = arrowViewHeight;
					arrowX = width >> 1;
					upArrowY = contentTop - (upArrowHeight >> 1);
					downArrowY = contentTop + this.viewHeight + (downArrowHeight >> 1);
				} else {
					this.viewHeight = viewHeight;
				}
				// Scrollable text keeps a 2 pixel inset and shrinks the view to whole text rows,
				// centring the leftover: a 110 pixel view with a 12 pixel font becomes 106, leaves
				// 10 over, moves the top down 5 and ends at 96.
				if (mode == MODE_SCROLLABLE) {
					contentTop += 2;
					this.viewHeight -= 4;
					int rowFullHeight = textFontHeight;
					contentTop += this.viewHeight % rowFullHeight >> 1;
					this.viewHeight = this.viewHeight / rowFullHeight * rowFullHeight;
				}
				int y = 0;
				for (int i = 0; i < itemCount; i++) {
					itemBounds[(i << 2) + 1] = y;
					y += itemBounds[(i << 2) + 3];
					// In scrollable mode each next item starts on a text row boundary: y 25 with a
					// 12 pixel font rounds up to 36.
					if (mode == MODE_SCROLLABLE && y != 0) {
						y = ((y - 1) / textFontHeight + 1) * textFontHeight;
					}
				}
				if (itemCount > 0) {
					contentHeight = itemBounds[(itemCount - 1 << 2) + 1] + itemBounds[(itemCount - 1 << 2) + 3];
				}
				if (loop) {
					loop = false;
				} else {
					if (contentHeight > this.viewHeight) {
						loop = true;
					} else if (mode == MODE_NORMAL && arrowViewHeight / rowHeight >= 3) {
						loop = true;
					} else if (mode == MODE_SCROLLABLE && arrowViewHeight / textFontHeight >= 3) {
						loop = true;
					}
					
				}
			} while (loop);
			
		}
	}
	
	/**
	 * Computes column widths, wrapped cell lines and row heights for one grid item, and stores its
	 * width and height in itemBounds.
	 */
	private void measureGridItem(int itemIndex) {
		int gridWidth = contentWidth - (TEXT_LEFT_MARGIN << 1);
		int gridHeight = 0;
		int[] columnWeights = this.columnWeights[itemIndex];
		int columnCount = columnWeights.length;
		int totalCellCount = 0;
		if (textCells[itemIndex] != null)
			totalCellCount = textCells[itemIndex].length;
		else if (imageCells[itemIndex] != null)
			totalCellCount = imageCells[itemIndex].length;
		else if (viewCells[itemIndex] != null)
			totalCellCount = viewCells[itemIndex].length;
		// Cells fill rows left to right; a cell count not divisible by the column count leaves the
		// trailing cells out of every row.
		int rowCount = totalCellCount / columnCount;
		int[] columnWidths = new int[columnCount];
		int[] rowHeights = new int[rowCount];
		String[][] cellLines = new String[totalCellCount][];
		this.columnWidths[itemIndex] = columnWidths;
		this.rowHeights[itemIndex] = rowHeights;
		this.cellLines[itemIndex] = cellLines;
		int availableWidth = gridWidth;
		int i;
		int j;
		// Autofit columns are measured first and their text cells keep one unwrapped line, so
		// weighted columns share what remains.
		for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
			if (columnWeights[columnIndex] == GRID_COLUMN_AUTOFIT) {
				int columnWidth = 0;
				for (int cellIndex = columnIndex; cellIndex < totalCellCount; cellIndex += columnCount) {
					if (textCells[itemIndex] != null && textCells[itemIndex][cellIndex] != null) {
						String text = textCells[itemIndex][cellIndex];
						columnWidth = Math.max(columnWidth, textFont.stringWidth(text));
						cellLines[cellIndex] = new String[1];
						cellLines[cellIndex][0] = text;
					}
					if (imageCells[itemIndex] != null && imageCells[itemIndex][cellIndex] != null) {
						Image image = imageCells[itemIndex][cellIndex];
						columnWidth = Math.max(columnWidth, image.getWidth());
					}
					if (viewCells[itemIndex] != null && viewCells[itemIndex][cellIndex] != null) {
						Sprite view = viewCells[itemIndex][cellIndex];
						columnWidth = Math.max(columnWidth, view.getWidth());
					}
				}
				columnWidth += TEXT_LEFT_MARGIN;
				columnWidths[columnIndex] = columnWidth;
				availableWidth -= columnWidth;
			}
		}
		
		for (i = 0; i < columnCount; i++) {
			if (columnWeights[i] != GRID_COLUMN_AUTOFIT) {
				columnWidths[i] = availableWidth * columnWeights[i] / 100;
			}
		}
		
		// Integer rounding and weights not adding to 100 leave a remainder, which goes to the last
		// column so the widths sum to gridWidth. Example: gridWidth 160, columns autofit, 33, 33,
		// widest autofit cell 36: widths 40, 39, 39, and the last grows by 42 to 81.
		for (i = 0, j = gridWidth; i < columnCount; i++) {
			j -= columnWidths[i];
		}
		
		columnWidths[columnCount - 1] = columnWidths[columnCount - 1] + j;
		int cellIndex = 0;
		// Row pass: weighted text cells are wrapped to their column width less padding.
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			int rowHeight = 0;
			for (int column = 0; column < columnCount; column++) {
				if (columnWeights[column] != GRID_COLUMN_AUTOFIT) {
					int cellWidth = columnWidths[column] - TEXT_LEFT_MARGIN;
					if (textCells[itemIndex] != null && textCells[itemIndex][cellIndex] != null) {
						String text = textCells[itemIndex][cellIndex];
						String[] lines = wrapTextWithBitmapFont(text, textFont, cellWidth);
						this.cellLines[itemIndex][cellIndex] = lines;
					}
				}
				// Cell height prefers a view, then an image, then the wrapped text lines.
				if (viewCells[itemIndex] != null && viewCells[itemIndex][cellIndex] != null) {
					rowHeight = Math.max(rowHeight, viewCells[itemIndex][cellIndex].getHeight());
				} else {
					if (imageCells[itemIndex] != null && imageCells[itemIndex][cellIndex] != null) {
						rowHeight = Math.max(rowHeight, imageCells[itemIndex][cellIndex].getHeight());
					} else {
						if (textCells[itemIndex] != null && textCells[itemIndex][cellIndex] != null) {
							rowHeight = Math.max(rowHeight, this.cellLines[itemIndex][cellIndex].length * textFontHeight);
						}
					}
				}
				cellIndex++;
			}
			
			// Rows round up to whole text rows: 20 pixels with a 12 pixel font becomes 24, and an
			// empty row still takes 12 since (0 - 1) / 12 is 0 in Java.
			rowHeight = ((rowHeight - 1) / textFontHeight + 1) * textFontHeight;
			rowHeights[rowIndex] = rowHeight;
			gridHeight += rowHeight;
		}
		
		// Width equals contentWidth, padding included.
		itemBounds[(itemIndex << 2) + 2] = gridWidth + (TEXT_LEFT_MARGIN << 1);
		itemBounds[(itemIndex << 2) + 3] = gridHeight;
	}
	
	/**
	 * Measures each item's width and height into itemBounds and converts its text into itemLines.
	 */
	private void layoutItems(int iconWidth, int iconHeight) {
		for (int i = 0; i < itemCount; i++) {
			if (itemTypes[i] == TYPE_GRID) {
				measureGridItem(i);
			} else {
				int markerWidth;
				int lineHeight;
				int valueWidth;
				int rowSpan;
				// Normal and carousel modes use the shared icon column; scrollable mode sizes the
				// icon per item from its first image or its view.
				if (mode == MODE_NORMAL || mode == MODE_CAROUSEL) {
					markerWidth = iconWidth;
					lineHeight = iconHeight;
				} else {
					markerWidth = 0;
					lineHeight = 0;
					if (itemImages[i] != null) {
						markerWidth = itemImages[i][0].getWidth() + (TEXT_LEFT_MARGIN << 1);
						lineHeight = itemImages[i][0].getHeight();
					}
					if (itemViews[i] != null) {
						markerWidth = itemViews[i].getWidth() + (TEXT_LEFT_MARGIN << 1);
						lineHeight = itemViews[i].getHeight();
					}
				}
				itemIconAreas[i] = markerWidth;
				valueWidth = 0;
				int itemHeight = lineHeight;
				String[] lines = itemLines[i];
				int availableWidth;
                // A choice reserves the widest option icon, then the widest option text plus
                // padding, to the right of the label.
                if (itemTypes[i] == TYPE_CHOICE) {
                    int choiceWidth = 0;
                    Image[] imgs = choiceImages[i];
                    if (imgs != null) {
                        for (int j = 0; j < imgs.length; j++) {
                            if (imgs[j] != null)
                                choiceWidth = Math.max(choiceWidth, imgs[j].getWidth() + (TEXT_LEFT_MARGIN << 1));
                        } 
                    }
                    Sprite view = choiceViews[i];
                    if (view != null)
                        for (int j = 0; j < view.getAnimationCount(); j++) {
                            view.setAnimation(j, -1, true);
                            choiceWidth = Math.max(choiceWidth, view.getWidth() + (TEXT_LEFT_MARGIN << 1));
                        }  
                    itemMarkerWidths[i] = choiceWidth;
                    int value = 0;
                    if (choiceTexts[i] != null) {
                        for (int j = 0; j < choiceTexts[i].length; j++) {
                            String text = choiceTexts[i][j];
                            if (text != null)
                                value = Math.max(value, plainFont.stringWidth(text));
                        } 
                        value += TEXT_LEFT_MARGIN << 1;
                    } 
                    itemValueWidths[i] = value;
                    valueWidth += choiceWidth + value;
                } 
                if (itemTypes[i] == TYPE_SPINNER) {
                    // Spinner bars are 6 pixels wide and 7 apart: four bars (count 5) need 6 + 3 *
                    // 7 = 27 pixels, plus 8 padding, 35 in all.
                    int markerWidth2 = 6 + (choiceCounts[i] - 2) * (TEXT_LEFT_MARGIN + 3) + (TEXT_LEFT_MARGIN << 1);
                    itemMarkerWidths[i] = markerWidth2;
                    itemValueWidths[i] = 0;
                    valueWidth += markerWidth2;
                } 
                int firstLineWidthOffset = 0;
                rowSpan = 0;
                // In scrollable mode the icon sits beside the first text rows: a 20 pixel icon
                // with a 12 pixel font covers 19 / 12 + 1 = 2 rows, and those rows wrap narrower.
                if (mode == MODE_SCROLLABLE) {
                    if (itemImages[i] != null) {
                        firstLineWidthOffset = itemImages[i][0].getWidth() + (TEXT_LEFT_MARGIN << 1);
                        rowSpan = (itemImages[i][0].getHeight() - 1) / textFontHeight + 1;
                    } 
                    if (itemViews[i] != null) {
                        firstLineWidthOffset = itemViews[i].getWidth() + (TEXT_LEFT_MARGIN << 1);
                        rowSpan = (itemViews[i].getHeight() - 1) / textFontHeight + 1;
                    } 
                    itemRowSpans[i] = rowSpan;
                } 
                if (mode == MODE_NORMAL || mode == MODE_CAROUSEL)
                    valueWidth += markerWidth; 
                // Normal and carousel items show one line that the marquee scrolls; scrollable
                // items are wrapped to the width left after the value area.
                if (itemTexts[i] != null) {
                    if (mode == MODE_NORMAL || mode == MODE_CAROUSEL) {
                        lines = new String[1];
                        lines[0] = itemTexts[i];
                    } else {
                        availableWidth = contentWidth - (TEXT_LEFT_MARGIN << 1) - valueWidth;
                        wrapFont = textFont;
                        lines = wrapText(itemTexts[i], availableWidth, firstLineWidthOffset, rowSpan);
                    } 
                } 
                // Line width counts the icon for lines beside it, and the text area is capped to
                // the room left in the content width.
                if (lines != null) {
                    int maxLineWidth = 0;
                    for (int line = 0; line < lines.length; line++) {
                        String lineText = lines[line];
                        int lineWidth;
                        if (mode == MODE_NORMAL || mode == MODE_CAROUSEL) {
                            lineWidth = plainFont.stringWidth(lineText);
                        } else {
                            lineWidth = textFont.stringWidth(lineText);
                        } 
                        if (line < rowSpan)
                            lineWidth += firstLineWidthOffset; 
                        maxLineWidth = Math.max(maxLineWidth, lineWidth);
                    } 
                    availableWidth = Math.min(maxLineWidth, contentWidth - valueWidth - (TEXT_LEFT_MARGIN << 1));
                    itemTextWidths[i] = availableWidth + (TEXT_LEFT_MARGIN << 1);
                    valueWidth += itemTextWidths[i];
                    if (mode == MODE_NORMAL || mode == MODE_CAROUSEL) {
                        lineHeight = plainFontHeight + TEXT_LEFT_MARGIN;
                    } else {
                        lineHeight = textFontHeight * lines.length;
                    } 
                    itemHeight = Math.max(itemHeight, lineHeight);
                    // Text is converted once: clearing itemTexts makes a later layout reuse
                    // itemLines.
                    itemTexts[i] = null;
                    itemLines[i] = lines;
                } else if (itemImages[i] == null && itemViews[i] == null) {
                    itemHeight = 0;
                } 
                if (mode == MODE_SCROLLABLE && lines == null)
                    valueWidth += markerWidth; 
                // Choice and spinner items span the full width so their markers end at the right
                // edge.
                if (itemTypes[i] == TYPE_CHOICE || itemTypes[i] == TYPE_SPINNER)
                    valueWidth = contentWidth; 
                // All non-empty rows in list modes share rowHeight.
                if ((mode == MODE_NORMAL || mode == MODE_CAROUSEL) && itemHeight > 0)
                    itemHeight = rowHeight; 
                itemBounds[(i << 2) + 2] = valueWidth;
                itemBounds[(i << 2) + 3] = itemHeight;
            } 
        } 
	}
	
	/**
	 * Sets the color paint uses for the form background and the inner frame ring.
	 */
	public final void setForeColor(int foreColor, int normalColor) {
		this.foreColor = foreColor;
	}
	
	/**
	 * Stops scrolling, restarts the title marquee timing and re-registers the soft commands.
	 */
	public final void resetScroll() {
		releaseKeys();
		scrollState = 0;
		titleScrollDelay = 0;
	}
	
	/**
	 * Rebuilds the KeyInput command set for the focused item: a text field gets command 3, which
	 * handleKey treats as start editing; other items get the select command unless disabled; the
	 * back command is added whenever set.
	 */
	private void releaseKeys() {
		KeyInput.clearKeys();
		int fType = -1;
		if (itemTypes != null && focusIndex < itemTypes.length && focusIndex != -1) {
			fType = itemTypes[focusIndex];
		}
		if (fType == TYPE_TEXT) {
			KeyInput.addCommand(3, 0);
		} else {
			int iState = 0;
			if (itemStates != null && focusIndex < itemStates.length && focusIndex != -1) {
				iState = itemStates[focusIndex];
			}
			if (keyCodes[0] != -1 && iState != ITEM_STATE_DISABLED) {
				KeyInput.addCommand(keyCodes[0], 0);
			}
		}
		if (keyCodes[1] != -1) {
			KeyInput.addCommand(keyCodes[1], 0);
		}
		// Scrollable forms jump back to the top.
		if (mode == MODE_SCROLLABLE) {
			scrollOffset = 0;
		}
		cursorScrollDelay = 0;
		// Carousel side sprites go back to their idle animation.
		if (mode == MODE_CAROUSEL) {
			leftView.setAnimation(0, -1, true);
			rightView.setAnimation(0, -1, true);
		}
	}
	
	/**
	 * Flag shared by all instances; the next tick of any instance stops its scrolling and clears
	 * it.
	 */
	public static void requestScrollReset() {
		resetPending = true;
	}
	
	/**
	 * Advances timers, scrolling, marquees and sprite animations by delta milliseconds and returns
	 * the pending result, or null.
	 */
	public final int[] tick(int delta) {
		if (resetPending) {
			scrollState = 0;
			resetPending = false;
		}
		// The countdown skips the tick that directly follows a character key, since handleKey
		// cleared dirty.
		if (dirty && blinkTimer > 0) {
			blinkTimer -= delta;
		}
		timeAccum += delta;
		dirty = true;
		// Held scrolling moves one text row per 300 ms and carries the remainder: with a 12 pixel
		// font, 20 ms gives 0 pixels; 40 more makes 60 ms, 60 * 12 / 300 = 2 pixels, 2 * 300 / 12
		// = 50 ms is used and 10 remain.
		if (scrollState != 0 && contentHeight > viewHeight) {
			scrollAccum += delta;
			int scrollStep = scrollAccum * textFontHeight / 300;
			scrollAccum -= scrollStep * 300 / textFontHeight;
			if (scrollState == 2) {
				scrollOffset -= scrollStep;
			} else {
				if (scrollState == 1) {
					scrollOffset += scrollStep;
				}
			}
			
			// A release that came before any scrolling tick ends the scroll after this step, so a
			// short tap still moves.
			if (scrollPhase == 2) {
				scrollState = 0;
			} else {
				scrollPhase = 1;
			}
			// Clamped to 0..contentHeight - viewHeight; this block runs only when content
			// overflows, so the upper bound is positive.
			scrollOffset = Math.max(scrollOffset, 0);
			scrollOffset = Math.min(scrollOffset, contentHeight - viewHeight);
		}
		if (hasTitle) {
			updateTitleScroll(delta);
		}
		for (int i = 0; i < itemCount; i++) {
			updateItemScroll(i, delta);
		}	
		// Arrows use animation 1 while scrolling in their direction and 0 otherwise, and are only
		// reassigned when that differs.
		int n = scrollState == 2 ? 1 : 0;
		if (n != upArrow.currentAnimation) {
			upArrow.setAnimation(n, -1, true);
		}
		n = scrollState == 1 ? 1 : 0;
		if (n != downArrow.currentAnimation) {
			downArrow.setAnimation(n, -1, true);
		}
		upArrow.setTime(delta);
		downArrow.setTime(delta);
		// Side sprites return to idle once the one-shot animation started by a carousel move has
		// finished.
		if (leftView != null) {
			leftView.setTime(delta);
			if (leftView.isDone()) {
				leftView.setAnimation(0, -1, true);
			}
			rightView.setTime(delta);
			if (rightView.isDone()) {
				rightView.setAnimation(0, -1, true);
			}
		}
		// Each result is returned once.
		if (resultReady) {
			resultReady = false;
			return result;
		} else {
			return null;
		}
	}
	
	/**
	 * Draws four rings around the area, widening the clip to the screen because the outer rings
	 * fall outside the form, then restores the caller's clip.
	 */
	private void drawFrame(Graphics g, int x, int y, int width, int height)
	  {
	    int cx = g.getClipX();
	    int cy = g.getClipY();
	    int cw = g.getClipWidth();
	    int ch = g.getClipHeight();

	    g.setClip(0, 0, screenWidth, screenHeight);
	    g.setColor(101814);
	    g.drawRect(x - 3, y - 3, width + 5, height + 5);
	    g.drawRect(x - 2, y - 2, width + 3, height + 3);
	    // drawRect covers width + 1 pixels, so width - 1 traces the area's own edge; each ring
	    // further out grows by 2, and the ring just outside uses foreColor.
	    g.drawRect(x, y, width - 1, height - 1);
	    g.setColor(foreColor);
	    g.drawRect(x - 1, y - 1, width + 1, height + 1);
	    g.setClip(cx, cy, cw, ch);
	  }
	
	/**
	 * TITLE_INDEX makes the shared helpers use the title image, lines and label font.
	 */
	private void paintTitle(Graphics g, int x, int y, int height) {
		int textWidth = titleTextWidth;
		int iconWidth = titleIconWidth;
		paintItemImage(g, TITLE_INDEX, x, y, iconWidth, height);
		paintItemText(g, TITLE_INDEX, x + iconWidth, y, textWidth, height);
	}
	
	/**
	 * Draws one item: highlight, icon, text, then any choice marker, spinner bars or text field.
	 */
	private void paintItem(Graphics g, int itemIndex, int contentX, int y, int clipWidth, int clipHeight, int clipLeft) {
		int itemTextWidth = itemTextWidths[itemIndex];
		int itemIconWidth = itemIconAreas[itemIndex];
		// In scrollable mode the icon sits inside the first text rows and paintItemText shifts
		// those rows itself, so text starts at the item's left edge.
		if (mode == MODE_SCROLLABLE && itemTextWidth > 0) {
			itemIconWidth = 0;
		}
		// Only MODE_NORMAL draws a highlight band across the focused row.
		if ((mode == MODE_NORMAL || mode == MODE_CAROUSEL) && itemIndex == focusIndex && mode != MODE_CAROUSEL) {
			g.setColor(16765393);
			g.fillRect(clipLeft + paddingLeft, y, contentWidth, clipHeight);
		}
		// A text field takes the bottom textFieldHeight pixels, so icon and label centre in what
		// remains and the field is drawn below them.
		if (itemTypes[itemIndex] == TYPE_TEXT) {
			clipHeight -= textFieldHeight;
		}
		paintItemImage(g, itemIndex, contentX, y, itemIconAreas[itemIndex], clipHeight);
		paintItemText(g, itemIndex, contentX + itemIconWidth, y, itemTextWidth, clipHeight);
		if (itemTypes[itemIndex] == TYPE_CHOICE) {
			paintChoiceMarker(g, itemIndex, contentX, y, clipWidth, clipHeight);
		}
		if (itemTypes[itemIndex] == TYPE_SPINNER) {
			paintStepper(g, itemIndex, contentX, y, clipWidth, clipHeight);
		}
		if (itemTypes[itemIndex] == TYPE_TEXT) {
			paintTextField(g, itemIndex, contentX + TEXT_LEFT_MARGIN, y + clipHeight, contentWidth - (TEXT_LEFT_MARGIN << 1), textFieldHeight - 2);
		}
	}
	
	/**
	 * Draws a bordered entry box with the buffer contents, the optional '+' prefix and a blinking
	 * caret, scrolling long text so the caret stays visible.
	 */
	private void paintTextField(Graphics g, int index, int x, int y, int fieldWidth, int fieldHeight) {
		int outerColor;
		int innerColor;
		int fillColor;
		int textColor;
		if (editing && focusIndex == index) {
			outerColor = 10748416;
			innerColor = 16747008;
			fillColor = 16777215;
			textColor = 9372160;
		} else {
			outerColor = 16777215;
			innerColor = 3355443;
			fillColor = 11711154;
			textColor = 4325632;
		}
		g.setColor(outerColor);
		g.drawRect(x, y, fieldWidth - 1, fieldHeight - 1);
		g.setColor(innerColor);
		g.drawRect(x + 1, y + 1, fieldWidth - 3, fieldHeight - 3);
		g.setColor(fillColor);
		g.fillRect(x + 2, y + 2, fieldWidth - 4, fieldHeight - 4);
		g.setColor(textColor);
		// The caret shows during the second half of each 1000 ms period.
		boolean cursorBlinkOn = timeAccum % 1000 > 500;
		int textX = x + TEXT_LEFT_MARGIN;
		int textY = y + 3;
		int innerWidth = fieldWidth - (TEXT_LEFT_MARGIN << 1);
		// One widest character is kept free at the right.
		int visibleWidth = innerWidth - textFont.getMaxCharWidth();
		int length = entryBuffers[index].length();
		if (length == 0) {
			charBuffer[0] = '\0';
		} else {
			entryBuffers[index].getChars(0, length, charBuffer, 0);
		}
		int textWidth = 0;
		int caretX = 0;
		// caretX is the pixel width up to the caret, including the '+' prefix in mode 3.
		if (inputModes[index] == 3) {
			textWidth = textFont.charWidth('+');
		}
		for (int i = 0; i < entryBuffers[index].length(); i++) {
			textWidth += textFont.charWidth(charBuffer[i]);
			if (i == caretIndex - 1) {
				caretX = textWidth;
			}
		}
		// The caret glyph's own width counts while editing.
		if (editing && index == focusIndex) {
			textWidth += textFont.charWidth('_');
		}
		boolean textFits = textWidth <= visibleWidth;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Long text is clipped to the visible width; while editing the shift is limited so the
		// text end stays flush right. Visible 100, text 160: caret at 70 shifts 20, caret at 150
		// shifts 60, caret at 30 shifts 0.
		if (!textFits) {
			int clipLeft = Math.max(clipX, textX);
			int clipRegionWidth = Math.max(clipLeft, Math.min(clipX + clipWidth, textX + visibleWidth)) - clipLeft;
			g.setClip(clipLeft, clipY, clipRegionWidth, clipHeight);
			if (editing && index == focusIndex) {
				// Keep the caret near the middle of the visible part
				textX -= Math.max(Math.min(caretX + (visibleWidth >> 1) - visibleWidth, textWidth - visibleWidth), 0);
			}
		}
		if (inputModes[index] == 3) {
			textFont.drawChar(g, '+', textX, textY, TEXT_DRAW_MASK);
			textX += textFont.charWidth('+');
		}
		int charX = textX;
		for (int i = 0; i < entryBuffers[index].length(); i++) {
			textFont.drawChar(g, charBuffer[i], charX, textY, TEXT_DRAW_MASK);
			charX += textFont.charWidth(charBuffer[i]);
		}
		// The caret is hidden while a multi-tap key is still cycling (blinkTimer > 0) and when the
		// buffer is full.
		if (editing && index == focusIndex && cursorBlinkOn && blinkTimer <= 0 && caretIndex < entryBuffers[index].capacity()) {
			for (int i = 0; i < caretIndex; i++) {
				textX += textFont.charWidth(charBuffer[i]);
			}
			textFont.drawChar(g, '_', textX, textY, TEXT_DRAW_MASK);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Draws count - 1 bars growing left to right and fills those up to the selected value: with a
	 * 12 pixel font and four bars the heights are 3, 6, 9 and 12, and value 2 fills the first two.
	 */
	private void paintStepper(Graphics g, int index, int x, int y, int itemWidth, int itemHeight) {
		int barsX = x + itemWidth - itemValueWidths[index] - itemMarkerWidths[index];
		int barCount = choiceCounts[index] - 1;
		int selected = choiceIndexes[index];
		for (int bar = 1; bar <= barCount; bar++) {
			int barX = barsX + (bar - 1) * 7 + TEXT_LEFT_MARGIN;
			// Bars share a baseline half a font height below the item's middle.
			int barBottom = y + (itemHeight + plainFontHeight >> 1);
			int barHeight = plainFontHeight / barCount * bar;
			if (selected >= bar) {
				g.setColor(16776960);
			} else {
				g.setColor(0);
			}
			g.fillRect(barX, barBottom - barHeight, 6, barHeight);
		}
	}
	
	/**
	 * Draws the selected option's icon or sprite, then its text, in the marker and value areas
	 * that end at the item's right edge.
	 */
	private void paintChoiceMarker(Graphics g, int index, int x, int y, int itemWidth, int itemHeight) {
		int valueWidth = itemValueWidths[index];
		int markerWidth = itemMarkerWidths[index];
		int markerX = x + itemWidth - valueWidth - markerWidth;
		int selected = choiceIndexes[index];
		Image image;
		if (choiceImages[index] != null && (image = choiceImages[index][selected]) != null) {
			// Anchor 3 is HCENTER | VCENTER, so the icon is centred in the marker area.
			g.drawImage(image, markerX + (markerWidth >> 1), y + (itemHeight >> 1), 3);
		}
		if (choiceViews[index] != null) {
			Sprite view = choiceViews[index];
			// The sprite's animation index equals the selected option.
			if (selected != view.currentAnimation) {
				view.setAnimation(selected, -1, true);
			}
			view.draw(g, markerX + view.getOffsetX() + (markerWidth - view.getWidth() >> 1), y + view.getOffsetY() + (itemHeight - view.getHeight() >> 1));
		}
		String text;
		if (choiceTexts[index] != null && (text = choiceTexts[index][selected]) != null) {
			int textX = markerX + markerWidth + TEXT_LEFT_MARGIN;
			int textY = y + (itemHeight - plainFontHeight >> 1);
			plainFont.drawString(g, text, textX, textY, TEXT_DRAW_MASK);
		}
	}
	
	// Moves a too-long text back and forth, one pixel every 40 ms
	private void updateScrollPhysics(int scrollTime, int textWidth, int viewWidth) {
		// The 25 extra pixels at each end let the offset run below 0 and past the overflow, where
		// paintItemText draws the text unmoved, giving a 25 * 40 = 1000 ms pause at each end.
		int scrollRange = textWidth - viewWidth;
		if (scrollRange <= 0) {
			physicsOffset = 0;
		} else {
			scrollRange += 25;
			// physicsTime carries leftover time: from 0, a 100 ms delta steps at -100, -60 and
			// -20, moves 3 pixels and leaves 20 ms for the next call.
			for (physicsTime -= scrollTime; physicsTime < 0; physicsTime += 40) {
				if (physicsDir == 1) {
					physicsOffset++;
				} else {
					physicsOffset--;
				}
				if (physicsOffset > scrollRange) {
					physicsOffset = scrollRange;
					physicsDir = 0;
				} else {
					if (physicsOffset < -25) {
						physicsOffset = -25;
						physicsDir = 1;
					}
				}

			}

		}
	}
	
	/**
	 * Runs the title marquee through the shared physics fields and saves the results back into the
	 * title's own fields.
	 */
	private void updateTitleScroll(int delta) {
		if (titleView != null) {
			titleView.setTime(delta);
		}
		if (titleLines != null) {
			physicsTime = titleScrollDelay;
			physicsOffset = titleScrollX;
			physicsDir = titleScrollDir;
			updateScrollPhysics(delta, labelFont.stringWidth(titleLines[0]), titleTextWidth - (TEXT_LEFT_MARGIN << 1));
			titleScrollX = physicsOffset;
			titleScrollDir = physicsDir;
			titleScrollDelay = physicsTime;
		} else if (multiLineTexts != null) {
			physicsTime = titleScrollDelay;
			physicsOffset = titleScrollX;
			physicsDir = titleScrollDir;
			updateScrollPhysics(delta, labelFont.stringWidth(multiLineTexts[focusIndex][0]), titleTextWidth - (TEXT_LEFT_MARGIN << 1));
			titleScrollX = physicsOffset;
			titleScrollDir = physicsDir;
			titleScrollDelay = physicsTime;
		}
	}
	
	/**
	 * Item sprites are held on frame 0, choice sprites animate, and only the focused item's first
	 * line runs the marquee.
	 */
	private void updateItemScroll(int index, int delta) {
		if (itemViews[index] != null) {
			itemViews[index].setFrame(0);
		}
		if (choiceViews != null && choiceViews[index] != null) {
			choiceViews[index].setTime(delta);
		}
		if (index == focusIndex && itemLines[index] != null) {
			physicsTime = cursorScrollDelay;
			String[] texts = itemLines[index];
			if (texts != null) {
				physicsOffset = cursorScrollX;
				physicsDir = cursorScrollDir;
				int textWidth;
				if (mode == MODE_NORMAL || mode == MODE_CAROUSEL) {
					textWidth = plainFont.stringWidth(texts[0]);
				} else {
					textWidth = textFont.stringWidth(texts[0]);
				}
				updateScrollPhysics(delta, textWidth, itemTextWidths[index] - (TEXT_LEFT_MARGIN << 1));
				cursorScrollX = physicsOffset;
				cursorScrollDir = physicsDir;
			}
			cursorScrollDelay = physicsTime;
		}
	}
	
	/**
	 * Draws the form at x, y: title gradient, background, frame, title, the visible items for the
	 * current mode and the scroll arrows, restoring the caller's clip at the end.
	 */
	public final void paint(Graphics g, int x, int y) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		int areaY = y;
		int areaHeight = height;
		if (hasTitle) {
			int titleX = 0;
			int titleY = 0;
			int titleWidth = screenWidth;
			// The title bar spans the screen width and gets the gradient only when the form has a
			// background.
			g.setClip(titleX, titleY, titleWidth, titleBarHeight);
			if (hasBackground) {
				fillGradient(g, titleX, titleY, titleWidth, titleBarHeight, 11579584, 1052704, 2);
			}
			areaY += titleBarHeight;
			areaHeight -= titleBarHeight;
		}
		g.setClip(x, y, width, height);
		if (hasBackground) {
			g.setColor(foreColor);
			if (hasBorder) {
				g.fillRect(x + 1, areaY + 1, width - 2, areaHeight - 2);
			} else {
				g.fillRect(x, areaY, width, areaHeight);
			}
		}
		if (hasBorder) {
			drawFrame(g, x, areaY, width, areaHeight);
		}
		if (hasTitle) {
			int titleX = 0;
			int titleY = 0;
			titleX += titleBounds[0];
			titleY += titleBounds[1];
			g.setClip(titleX, titleY, screenWidth, titleBarHeight);
			paintTitle(g, titleX, titleY, titleBounds[3]);
		}
		g.setClip(x, y, width, height);
		// Bit 0x2 centres short content vertically: content 60 high in a 100 pixel view moves down
		// 20.
		if ((layoutFlags & 0x2) != 0 && this.contentHeight < this.viewHeight) {
			y += (this.viewHeight - this.contentHeight >> 1);
		}
		// Normal mode draws only items wholly inside the view, so a partly visible row is left
		// out.
		if (mode == MODE_NORMAL) {
			for (int i = 0; i < itemCount; i++) {
				int contentX = x + paddingLeft + itemBounds[(i << 2) + 0];
				int contentY = itemBounds[(i << 2) + 1] - scrollOffset;
				int contentWidth = itemBounds[(i << 2) + 2];
				int contentHeight1 = itemBounds[(i << 2) + 3];
				if (contentY >= 0 && contentY + contentHeight1 <= this.viewHeight) {
					contentY += y + contentTop;
					g.setClip(x + paddingLeft, y + contentTop, this.contentWidth, this.viewHeight);
					paintItem(g, i, contentX, contentY, contentWidth, contentHeight1, x);
				}
			}
		} else {
			// Scrollable mode draws any item overlapping the view and lets the clip cut it.
			if (mode == MODE_SCROLLABLE) {
				for (int i = 0; i < itemCount; i++) {
					int contentX = paddingLeft + itemBounds[(i << 2) + 0];
					int contentY = contentTop + itemBounds[(i << 2) + 1] - scrollOffset;
					int contentWidth = itemBounds[(i << 2) + 2];
					int contentHeight1 = itemBounds[(i << 2) + 3];
					if (contentY + contentHeight1 >= contentTop && contentY < contentTop + this.viewHeight) {
						g.setClip(x + paddingLeft, y + contentTop, this.contentWidth, this.viewHeight);
						paintItem(g, i, x + contentX, y + contentY, contentWidth, contentHeight1, x);
					}
				}
			} else {
				int itemIndex;
				// Carousel draws just the focused item, then widens the clip over the side margins
				// and centres each side sprite in its margin at the item's middle height.
				if (mode == MODE_CAROUSEL && (itemIndex = focusIndex) != -1) {
					int contentX = x + paddingLeft + itemBounds[(itemIndex << 2) + 0];
					int contentY = itemBounds[(itemIndex << 2) + 1];
					int contentWidth = itemBounds[(itemIndex << 2) + 2];
					int contentHeight1 = itemBounds[(itemIndex << 2) + 3];
					contentY += y + contentTop;
					g.setClip(x + paddingLeft, y + contentTop, this.contentWidth, this.viewHeight);
					paintItem(g, itemIndex, contentX, contentY, contentWidth, contentHeight1, x);
					g.setClip(x + paddingLeft - maxLeftWidth, y + contentTop, this.contentWidth + maxLeftWidth + maxRightWidth, this.viewHeight);
					int carouselLeftX = paddingLeft - maxLeftWidth + (maxLeftWidth >> 1);
					int carouselRightX = paddingLeft + this.contentWidth + maxRightWidth - (maxRightWidth >> 1);
					int carouselCenterY = contentY + (contentHeight1 >> 1);
					int leftViewX = carouselLeftX - (leftView.getWidth() >> 1);
					int leftViewY = carouselCenterY - (leftView.getHeight() >> 1);
					leftView.draw(g, leftViewX + leftView.getOffsetX(), leftViewY + leftView.getOffsetY());
					int rightViewX = carouselRightX - (rightView.getWidth() >> 1);
					int rightViewY = carouselCenterY - (rightView.getHeight() >> 1);
					rightView.draw(g, rightViewX + rightView.getOffsetX(), rightViewY + rightView.getOffsetY());
				}
			}
		}
		// Arrows show when content lies above or below the view, drawn with the caller's clip
		// because they sit outside the content area.
		int upFlag = scrollOffset > 0 ? 1 : 0;
		int downFlag = 0;
		if (scrollOffset + this.viewHeight < this.contentHeight) {
			downFlag = 1;
		}
		if (upFlag != 0) {
			int arrowX = x + this.arrowX;
			int arrowY = y + upArrowY;
			arrowX -= (upArrow.getWidth() >> 1);
			arrowY -= (upArrow.getHeight() >> 1);
			g.setClip(cx, cy, cw, ch);
			upArrow.draw(g, arrowX + upArrow.getOffsetX(), arrowY + upArrow.getOffsetY());
		}
		if (downFlag != 0) {
			int arrowX = x + this.arrowX;
			int arrowY = y + downArrowY;
			arrowX -= (downArrow.getWidth() >> 1);
			arrowY -= (downArrow.getHeight() >> 1);
			g.setClip(cx, cy, cw, ch);
			downArrow.draw(g, arrowX + downArrow.getOffsetX(), arrowY + downArrow.getOffsetY());
		}
		g.setClip(cx, cy, cw, ch);
	}
	
	// eventType 0: key pressed, 1: key released, 3: command
	public final void handleKey(int keyCode, int eventType) {
		// Stays -1 when the event produces no result; otherwise it is stored into result at the
		// end for tick to return.
		int resultType = -1;
		// A result not yet collected by tick blocks all input.
		if (resultReady) {
			return;
		}
		switch (eventType) {
		case 0:
			// Actions are the digit key codes: '2' up, '4' left, '5' select, '6' right, '8' down
			int action = KeyInput.getGameAction(keyCode);
			// While editing, a key that gives characters in the field's input mode enters text, so
			// the navigation below is reached only by keys that give none.
			if (editing) {
				char[] chars = KeyInput.getKeyChars(keyCode, inputModes[focusIndex]);
				if (chars != null) {
					// Multi-tap: the same key again within 750 ms replaces the character before
					// the caret with the key's next one, wrapping; a key giving a, b, c pressed
					// three times quickly leaves c, a fourth time a. Otherwise a new character is
					// inserted at the caret when the buffer has room.
					if (keyCode == lastKey && blinkTimer > 0 && chars.length > 1) {
						charCycleIndex++;
						if (charCycleIndex >= chars.length) {
							charCycleIndex = 0;
						}
						entryBuffers[focusIndex].setCharAt(caretIndex - 1, chars[charCycleIndex]);
					} else {
						if (entryBuffers[focusIndex].length() < entryBuffers[focusIndex].capacity()) {
							charCycleIndex = 0;
							entryBuffers[focusIndex].insert(caretIndex, chars[charCycleIndex]);
							caretIndex++;
						}
					}
					// Restarts the multi-tap window and hides the caret.
					blinkTimer = 750;
					dirty = false;
					lastKey = keyCode;
				} else if (action == 52) {
					if (editing) {
						caretIndex = Math.max(caretIndex - 1, 0);
						// Clearing lastKey after moving the caret stops the next press from
						// cycling a character that is no longer before the caret.
						lastKey = 0;
					}
				} else if (action == 54) {
					if (editing) {
						caretIndex = Math.min(caretIndex + 1, entryBuffers[focusIndex].length());
						lastKey = 0;
					}
				} else if (action == 53) {
					setEditing(!editing);
				} else if (keyCode == -8 && caretIndex > 0) {
					entryBuffers[focusIndex].deleteCharAt(--caretIndex);
					lastKey = 0;
				}
			} else {
				// Left and right change a choice or spinner in normal mode: spinners clamp to
				// 0..count - 1 and choices wrap, so left from 0 with 3 options gives (-1 + 3) % 3
				// = 2.
				if (mode == MODE_NORMAL && (itemTypes[focusIndex] == TYPE_SPINNER || itemTypes[focusIndex] == TYPE_CHOICE) && itemStates[focusIndex] != ITEM_STATE_DISABLED) {
					int oldIndex = choiceIndexes[focusIndex];
					if (action == 52) {
						choiceIndexes[focusIndex]--;
					} else {
						if (action == 54) {
							choiceIndexes[focusIndex]++;
						}
					}
					if (itemTypes[focusIndex] == TYPE_SPINNER) {
						choiceIndexes[focusIndex] = Math.max(Math.min(choiceIndexes[focusIndex], choiceCounts[focusIndex] - 1), 0);
					} else {
						choiceIndexes[focusIndex] = (choiceIndexes[focusIndex] + choiceCounts[focusIndex]) % choiceCounts[focusIndex];
					}
					if (choiceIndexes[focusIndex] != oldIndex) {
						resultType = RESULT_CHANGED;
					}
				}
				// Select in list modes presses a button, advances a choice or spinner with
				// wrap-around, or toggles editing of a text field, which reports a change only
				// when editing ends. In scrollable mode it reports a click carrying the select
				// command code.
				if (action == 53) {
					if (mode == MODE_NORMAL || mode == MODE_CAROUSEL) {
						if (itemStates[focusIndex] != ITEM_STATE_DISABLED) {
							if (itemTypes[focusIndex] == TYPE_BUTTON) {
								resultType = RESULT_CHANGED;
							} else {
								if (itemTypes[focusIndex] == TYPE_CHOICE || itemTypes[focusIndex] == TYPE_SPINNER) {
									choiceIndexes[focusIndex] = (choiceIndexes[focusIndex] + 1) % choiceCounts[focusIndex];
									resultType = RESULT_CHANGED;
								} else {
									if (itemTypes[focusIndex] == TYPE_TEXT) {
										setEditing(!editing);
										if (!editing) {
											resultType = RESULT_CHANGED;
										}
									}
								}
							}
						}
					} else {
						resultType = RESULT_CLICKED;
						keyCode = keyCodes[0];
					}
				} else if (action == 50) {
					if (mode == MODE_NORMAL) {
						int prevIndex = findPreviousFocusable(focusIndex);
						if (prevIndex != -1) {
							focusItem(prevIndex);
							releaseKeys();
						}
					} else if (mode == MODE_SCROLLABLE) {
						scrollState = 2;
						scrollPhase = 0;
					}
				} else if (action == 56) {
					if (mode == MODE_NORMAL) {
						int nextIndex = findNextFocusable(focusIndex);
						if (nextIndex != -1) {
							focusItem(nextIndex);
							releaseKeys();
						}
					} else if (mode == MODE_SCROLLABLE) {
						scrollState = 1;
						scrollPhase = 0;
					}
				}
				// Carousel left and right move focus and play the side sprite's one-shot animation
				// even when there is nowhere to go.
				if (mode == MODE_CAROUSEL) {
					if (action == 52) {
						int prevIndex = findPreviousFocusable(focusIndex);
						if (prevIndex != -1) {
							focusItem(prevIndex);
							releaseKeys();
						}
						leftView.setAnimation(1, 1, true);
					} else {
						if (action == 54) {
							int nextIndex = findNextFocusable(focusIndex);
							if (nextIndex != -1) {
								focusItem(nextIndex);
								releaseKeys();
							}
							rightView.setAnimation(1, 1, true);
						}
					}
				}
			}
			break;
		// Key release: stop scrolling if a tick has already scrolled, otherwise let the next tick
		// scroll once before stopping.
		case 1:
			if (scrollPhase == 1) {
				scrollState = 0;
			} else {
				scrollPhase = 2;
			}
			break;
		// Commands: back gives a click; for enabled items, 3 starts editing a text field, 1 ends
		// editing, 8 deletes before the caret, and the select command advances a choice or spinner
		// and reports a change. In scrollable mode every command is a click.
		case 3:
			if (mode == MODE_NORMAL || mode == MODE_CAROUSEL) {
				if (keyCode == keyCodes[1]) {
					resultType = RESULT_CLICKED;
				}
				if (itemStates[focusIndex] != ITEM_STATE_DISABLED) {
					if (keyCode == 3 && itemTypes[focusIndex] == TYPE_TEXT) {
						setEditing(true);
					} else if (keyCode == 1 && editing) {
						setEditing(false);
					} else if (keyCode == 8 && editing && caretIndex > 0) {
						entryBuffers[focusIndex].deleteCharAt(--caretIndex);
						lastKey = 0;
					}
					if (keyCode == keyCodes[0]) {
						if (itemTypes[focusIndex] == TYPE_SPINNER || itemTypes[focusIndex] == TYPE_CHOICE) {
							choiceIndexes[focusIndex] = (choiceIndexes[focusIndex] + 1) % choiceCounts[focusIndex];
						}
						resultType = RESULT_CHANGED;
					}
				}
			} else {
				resultType = RESULT_CLICKED;
			}
			break;

		}
		// A change reports the focused item's flags so the caller can tell which item changed; a
		// click reports the key or command code.
		if (resultType != -1) {
			resultReady = true;
			result[0] = resultType;
			if (resultType == RESULT_CHANGED) {
				result[1] = itemFlags[focusIndex];
			} else {
				result[1] = keyCode;
			}
		}
	}
	
	/**
	 * Focuses the first focusable item at or after index and scrolls by whole rows so it sits near
	 * the middle of the view.
	 */
	public final void focusItem(int index) {
		// Starting the search from index - 1 lets index itself be chosen when it is focusable.
		focusIndex = findNextFocusable(index - 1);
		if (focusIndex == -1) {
			return;
		}
		cursorScrollDelay = 0;
		cursorScrollX = 0;
		cursorScrollDir = 0;
		// Example: 5 visible rows of 20 pixels, content 240, item at y 160: target row 8, first
		// row max(0, 6) then min(6, 6) = 6, capped at 12 - 5 = 7, so offset 120 shows rows 6 to 10
		// with the item in the middle.
		if (contentHeight > viewHeight) {
			int currentRow = scrollOffset / rowHeight;
			int maxRow = contentHeight / rowHeight;
			int targetRow = itemBounds[(index << 2) + 1] / rowHeight;
			int minRow = Math.max(currentRow, targetRow - (visibleRows >> 1));
			minRow = Math.min(minRow, targetRow - (visibleRows - 1 >> 1));
			minRow = Math.max(minRow, 0);
			minRow = Math.min(minRow, maxRow - visibleRows);
			scrollOffset = minRow * rowHeight;
		} else {
			scrollOffset = 0;
		}
		cursorScrollDir = 0;
		cursorScrollX = 0;
	}
	
	public final int getFocusIndex() {
		return focusIndex;
	}
	
	/**
	 * Disabled items keep focus but refuse changes, lose the select command on the next
	 * releaseKeys, and use image slot 2 or, in normal mode, sprite animation 2.
	 */
	public final void setItemState(int index, int state) {
		itemStates[index] = state;
	}
	
	public final void setChoiceIndex(int index, int choiceIndex) {
		choiceIndexes[index] = choiceIndex;
	}
	
	public final int getChoiceIndex(int index) {
		return choiceIndexes[index];
	}
	
	/**
	 * Returns the entered text for text items and null for other types.
	 */
	public final String getItemText(int index) {
		if (itemTypes[index] == TYPE_TEXT) {
			return entryBuffers[index].toString();
		}
		return null;
	}
	
	/**
	 * labelFont draws the title, textFont scrollable text, fields and grids, plainFont list rows
	 * and choice values; a null argument leaves that font unchanged. Sizes are measured in layout,
	 * so fonts must be set before it.
	 */
	public final void setFonts(BitmapFont labelFont, BitmapFont textFont, BitmapFont plainFont) {
		if (labelFont != null) {
			this.labelFont = labelFont;
			labelFontHeight = labelFont.getHeight();
		}
		if (textFont != null) {
			this.textFont = textFont;
			textFontHeight = textFont.getHeight();
		}
		if (plainFont != null) {
			this.plainFont = plainFont;
			this.plainFontHeight = plainFont.getHeight();
		}
	}
	
	/**
	 * Shared defaults that reset applies to each instance.
	 */
	public static void setDefaultFonts(BitmapFont defaultFont, BitmapFont boldFont, BitmapFont smallFont) {
		FormList.defaultFont = defaultFont;
		FormList.boldFont = boldFont;
		FormList.smallFont = smallFont;
	}
	
	/**
	 * Shared scroll arrows; measureItems reads their sizes and tick animates them, so both must be
	 * set before either runs.
	 */
	public static void setArrows(Sprite upArrow, Sprite downArrow) {
		FormList.upArrow = upArrow;
		FormList.downArrow = downArrow;
	}
	
	/**
	 * Fills a vertical gradient in bands of stepSize rows, interpolating each channel from
	 * startColor at the top row to endColor at the bottom row; the last band is cut to fit. With
	 * height 11 and a red channel going 0 to 100, the band at y 10 gets 10 * 100 / 10 = 100.
	 */
	public static void fillGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int stepSize) {
		// Equal colors need only one fill.
		if (startColor != endColor) {
			int r0 = (startColor & 0xff0000) >> 16;
			int g0 = (startColor & 0xff00) >> 8;
			int b0 = (startColor & 0xff);
			int dr = ((endColor & 0xff0000) >> 16) - r0;
			int dg = ((endColor & 0xff00) >> 8) - g0;
			int db = (endColor & 0xff) - b0;
			for (int yOffset = 0; yOffset < height; yOffset += stepSize) {
				if (yOffset + stepSize > height) {
					stepSize = height - yOffset;
				}
				g.setColor(r0 + yOffset * dr / (height - 1), g0 + yOffset * dg / (height - 1), b0 + yOffset * db / (height - 1));
				g.fillRect(x, y + yOffset, width, stepSize);
			}

		} else {
			g.setColor(startColor);
			g.fillRect(x, y, width, height);
		}

	}
	
	/**
	 * Splits text into lines that fit maxWidth in wrapFont, breaking at spaces, then after '.' or
	 * '/', else mid-word; the first reservedFirstLines lines are firstLineWidthOffset narrower.
	 * The two characters backslash and n force a break, and empty text yields one empty line.
	 */
	private static String[] wrapText(String text, int maxWidth, int firstLineWidthOffset, int reservedFirstLines) {
		char[] breakChars = new char[]{'.', '/'};
		// One widest character is kept in reserve.
		int adjustedMaxWidth = maxWidth - wrapFont.getMaxCharWidth();
		int startIndex = 0;
		int endIndex = 0;
		int textLength = text.length();
		Vector lines = new Vector();
		int lineIndex = 0;
		if (text.length() == 0) {
			lines.addElement(text);
		}
		while (endIndex < textLength) {
			// Each outer pass handles one segment up to the next backslash-n sequence or the end.
			if ((endIndex = text.indexOf("\\n", startIndex)) == -1) {
				endIndex = textLength;
			}
			boolean finished = false;
			while (!finished) {
				int nextIndex = startIndex;
				int currentWidth = 0;
				int currentMaxWidth = adjustedMaxWidth;
				if (lineIndex < reservedFirstLines) {
					currentMaxWidth -= firstLineWidthOffset;
				}
				int lastSpaceIndex = -1;
				// Adds characters until the width reaches the limit, remembering the position
				// after the last space.
				while (currentWidth < currentMaxWidth && nextIndex < endIndex) {
					char ch = text.charAt(nextIndex);
					currentWidth += wrapFont.charWidth(ch);
					nextIndex++;
					if (ch == ' ') {
						lastSpaceIndex = nextIndex;
					}
				}
				// The rest of the segment fits, so it becomes the last line of the segment.
				if (nextIndex == endIndex && currentWidth <= currentMaxWidth) {
					finished = true;
				} else {
					// No space: back off the character that overflowed and, if a '.' or '/' lies
					// further back, break just after it; otherwise cut at the overflow point.
					if (lastSpaceIndex == -1) {
						nextIndex--;
						int index2 = nextIndex;
						while (index2 > startIndex) {
							char breakChar = text.charAt(index2);
							boolean extraBreak = false;
							for (int i = breakChars.length - 1; i >= 0;) {
								if (breakChar == breakChars[i]) {
									extraBreak = true;
									break;
								}
								i--;
							}
							if (extraBreak) {
								nextIndex = index2 + 1;
								break;
							}
							index2--;
						}
					} else {
						// Break before the last space; the space itself is skipped below.
						nextIndex = lastSpaceIndex - 1;
					}
				}
				lines.addElement(text.substring(startIndex, nextIndex));
				lineIndex++;
				// After a finished segment skip the two-character break marker; after a space
				// break skip the space.
				if (finished && nextIndex < textLength) {
					nextIndex += 2;
				} else {
					if (lastSpaceIndex != -1) {
						nextIndex++;
					}
				}
				startIndex = nextIndex;
			}
		}
		String[] result = new String[lines.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) lines.elementAt(i);
		}
		// Cleared so each caller must set its own font.
		wrapFont = null;
		return result;
	}
	
	/**
	 * Wraps with a system Font by building a BitmapFont around it.
	 */
	public static String[] wrapTextWithFont(String text, Font font, int maxWidth) {
		try {
			wrapFont = new BitmapFont(null, null, font, 0, -1);
		} catch (IOException ignored) {
		}
		return wrapText(text, maxWidth, 0, 0);
	}

	/**
	 * Wraps with a bitmap font, as measureGridItem does for grid cells.
	 */
	public static String[] wrapTextWithBitmapFont(String text, BitmapFont font, int boxWidth) {
		wrapFont = font;
		return wrapText(text, boxWidth, 0, 0);
	}
	
	/**
	 * Scans forward from startIndex + 1 with wrap-around, visiting every index once and ending on
	 * startIndex itself; returns -1 when nothing is focusable, and a start of -1 begins at 0.
	 */
	private int findNextFocusable(int startIndex) {
		if (this.itemCount == 0) {
			return -1;
		}
		for (int i = this.itemCount; i > 0; i--) {
			startIndex = (startIndex + 1) % this.itemCount;
			if (isFocusable(startIndex)) {
				return startIndex;
			}
		}

		return -1;
	}
	
	/**
	 * Backward counterpart: -1 is read as 0, so the scan begins at the last item; from 0 with four
	 * items it checks 3, 2, 1, 0.
	 */
	private int findPreviousFocusable(int startIndex) {
		if (this.itemCount == 0) {
			return -1;
		}
		if (startIndex == -1) {
			startIndex = 0;
		}
		for (int i = this.itemCount; i > 0; i--) {
			startIndex = (startIndex + this.itemCount - 1) % this.itemCount;
			if (isFocusable(startIndex)) {
				return startIndex;
			}
		}

		return -1;
	}
	
	/**
	 * Item state is not checked, so disabled items still take focus.
	 */
	private boolean isFocusable(int i) {
		if (itemTypes[i] != TYPE_BUTTON && itemTypes[i] != TYPE_TEXT && itemTypes[i] != TYPE_SPINNER && itemTypes[i] != TYPE_CHOICE) {
			return false;
		}
		return true;
	}
	
	/**
	 * Entering edit mode swaps the commands for 1 (ends editing) and 8 (deletes), as handled in
	 * handleKey, and puts the caret at the end of the text; leaving re-scrolls to the field and
	 * restores the normal commands.
	 */
	private void setEditing(boolean editing) {
		if (editing) {
			this.editing = true;
			KeyInput.clearKeys();
			KeyInput.addCommand(1, 0);
			KeyInput.addCommand(8, 0);
			caretIndex = entryBuffers[focusIndex].length();
		} else {
			this.editing = false;
			focusItem(focusIndex);
			releaseKeys();
		}
	}
	
	/**
	 * Choice arrays are created on first use, sized to the form; later calls reuse them and keep
	 * other items' entries.
	 */
	private void setItemOptions(int index, String[] dropdown, Image[] dropdownIcons, int selectedIndex, int optionCount) {
		if (choiceIndexes == null || choiceIndexes.length < itemCount) {
			choiceIndexes = new int[itemCount];
			choiceCounts = new int[itemCount];
			choiceTexts = new String[itemCount][];
			choiceImages = new Image[itemCount][];
			choiceViews = new Sprite[itemCount];
		}
		choiceTexts[index] = dropdown;
		choiceIndexes[index] = selectedIndex;
		choiceCounts[index] = optionCount;
		choiceImages[index] = dropdownIcons;
	}
	
	/**
	 * FRAME_BORDERED sets a fixed foreColor and turns the background on; FRAME_IMAGE_HOLLOW adds
	 * background and frame but keeps the current colors; the other styles turn both off, and
	 * unknown values change nothing.
	 */
	public final void setFrameStyle(int frameStyle) {
		switch (frameStyle) {
		case FRAME_NONE:
			normalColor = 0;
			hasBackground = false;
			hasBorder = false;
			break;
		case FRAME_BORDERED:
			foreColor = 16777215;
			normalColor = 0;
			hasBackground = true;
			hasBorder = false;
			break;
		case FRAME_IMAGE_HOLLOW:
			hasBackground = true;
			hasBorder = true;
			break;
		case FRAME_IMAGE:
			normalColor = 0;
			hasBackground = false;
			hasBorder = false;
			break;
		}
	}
	
	/**
	 * Records the carousel side sprites and their widest frame plus 2; layout reserves these
	 * margins, so this must precede layout, and both sprites are required.
	 */
	public static void setSideViews(Sprite left, Sprite right) {
		maxLeftWidth = 0;
		maxRightWidth = 0;
		for (int i = 0; i < left.getAnimationCount(); i++) {
			left.setAnimation(i, -1, true);
			maxLeftWidth = Math.max(maxLeftWidth, left.getWidth() + 2);
		}

		for (int j = 0; j < right.getAnimationCount(); j++) {
			right.setAnimation(j, -1, true);
			maxRightWidth = Math.max(maxRightWidth, right.getWidth() + 2);
		}

		leftView = left;
		rightView = right;
	}
	
	/**
	 * Draws the title's or an item's icon: an image chosen by state and focus, and a sprite whose
	 * animation is chosen the same way.
	 */
	private void paintItemImage(Graphics g, int itemIndex, int contentX, int contentY, int clipWidth, int clipHeight) {
		Image image = null;
		if (itemIndex == TITLE_INDEX) {
			image = titleImage;
		} else {
			if (itemImages[itemIndex] != null) {
				// States other than idle and disabled draw no image.
				if (itemStates[itemIndex] == ITEM_STATE_IDLE) {
					if (focusIndex == itemIndex) {
						image = itemImages[itemIndex][1];
					} else {
						image = itemImages[itemIndex][0];
					}
				} else {
					if (itemStates[itemIndex] == ITEM_STATE_DISABLED) {
						image = itemImages[itemIndex][2];
					}
				}
			}
		}
		if (image != null) {
			// Centred across the icon area; in list modes also centred vertically, in scrollable
			// mode top-aligned and centred within its rows only when the text runs past them.
			int imageX = contentX + (clipWidth - image.getWidth() >> 1);
			int imageY = contentY;
			if (mode == MODE_NORMAL || mode == MODE_CAROUSEL) {
				imageY += (clipHeight - image.getHeight() >> 1);
			} else {
				if (itemIndex != TITLE_INDEX && itemLines[itemIndex] != null && itemLines[itemIndex].length > itemRowSpans[itemIndex]) {
					int rowHeight = itemRowSpans[itemIndex] * textFontHeight;
					imageY += rowHeight - image.getHeight() >> 1;
				}
			}
			g.drawImage(image, imageX, imageY, TEXT_DRAW_MASK);
		}
		int viewStateIndex = -1;
		Sprite itemSprite = null;
		if (itemIndex == TITLE_INDEX) {
			itemSprite = titleView;
			viewStateIndex = 0;
		} else {
			if ((itemSprite = itemViews[itemIndex]) != null) {
				// Normal mode uses animations 0 idle, 1 focused, 2 disabled, and 3 for a choice or
				// spinner at value 0, which overrides the rest; other modes use 0.
				if (mode == MODE_NORMAL) {
					if (itemStates[itemIndex] == ITEM_STATE_IDLE) {
						viewStateIndex = focusIndex == itemIndex ? 1 : 0;
					} else if (itemStates[itemIndex] == ITEM_STATE_DISABLED) {
						viewStateIndex = 2;
					}
					if (itemTypes[itemIndex] == TYPE_CHOICE || itemTypes[itemIndex] == TYPE_SPINNER) {
						if (choiceIndexes[itemIndex] == 0) {
							viewStateIndex = 3;
						}
					}
				} else {
					viewStateIndex = 0;
				}
			}
		}
		if (itemSprite != null && viewStateIndex != -1) {
			if (viewStateIndex != itemSprite.currentAnimation) {
				itemSprite.setAnimation(viewStateIndex, -1, true);
			}
			int viewX = contentX + (clipWidth - itemSprite.getWidth() >> 1);
			int viewY = contentY;
			if (mode != MODE_SCROLLABLE) {
				viewY += (clipHeight - itemSprite.getHeight() >> 1);
			} else {
				if (itemIndex != TITLE_INDEX && itemLines[itemIndex] != null && itemLines[itemIndex].length > itemRowSpans[itemIndex]) {
					int rowHeight = itemRowSpans[itemIndex] * textFontHeight;
					viewY += rowHeight - itemSprite.getHeight() >> 1;
				}
			}
			itemSprite.draw(g, viewX + itemSprite.getOffsetX(), viewY + itemSprite.getOffsetY());
		}
	}
	
	/**
	 * Draws the title or item lines with the font for that context, as wrapped rows in scrollable
	 * mode or as one vertically centred, marquee-shifted line otherwise.
	 */
	private void paintItemText(Graphics g, int index, int contentX, int contentY, int areaWidth, int areaHeight) {
		String[] lines = null;
		if (index == TITLE_INDEX) {
			lines = titleLines;
			// Per-item titles show the focused item's entry.
			if (multiLineTexts != null) {
				lines = multiLineTexts[focusIndex];
			}
		} else {
			lines = itemLines[index];
		}
		if (lines != null) {
			int faceHeight = 0;
			BitmapFont faceFont = null;
			contentX += TEXT_LEFT_MARGIN;
			if (index == TITLE_INDEX) {
				faceHeight = labelFontHeight;
				faceFont = labelFont;
			} else if (mode != MODE_NORMAL && mode != MODE_CAROUSEL) {
				faceHeight = textFontHeight;
				faceFont = textFont;
			} else {
				faceHeight = plainFontHeight;
				faceFont = plainFont;
			}
			// Focus wins over state for the color; states other than idle and disabled keep the
			// color already set.
			if (index == focusIndex) {
				g.setColor(16776960);
			} else if (index == TITLE_INDEX) {
				g.setColor(0);
			} else {
				if (itemStates[index] == ITEM_STATE_IDLE) {
					g.setColor(normalColor);
				} else if (itemStates[index] == ITEM_STATE_DISABLED) {
					g.setColor(8355711);
				}
				 
			}
			if (index != TITLE_INDEX && mode == MODE_SCROLLABLE) {
				int rowHeight = faceHeight;
				int rowTop = contentY;
				int rowClipMinY = g.getClipY();
				int rowClipHeight = g.getClipHeight();
				int rowStartClip = 0;
				// Only rows inside the clip are drawn: rows starting at 50 with a clip from 80 to
				// 140 and 12 pixel rows give first row 30 / 12 = 2 and 66 pixels below its top, so
				// 65 / 12 + 1 = 6 rows, 2 to 7, capped at the line count.
				if (rowTop < rowClipMinY) {
					rowStartClip = (rowClipMinY - rowTop) / rowHeight;
				}
				int clipBottom = rowClipMinY + rowClipHeight;
				int clipBottomWithinRows = clipBottom - (rowTop + rowStartClip * rowHeight);
				int numRows = 0;
				if (clipBottomWithinRows != 0) {
					numRows = (clipBottomWithinRows - 1) / rowHeight + 1;
				}
				int rowEndClip = rowStartClip + numRows;
				rowEndClip = Math.min(rowEndClip, itemLines[index].length);
				int itemIconAreaWidth = 0;
				int itemRowSpan = 0;
				if (mode == MODE_SCROLLABLE) {
					itemIconAreaWidth = itemIconAreas[index];
					itemRowSpan = itemRowSpans[index];
				}
				for (int j = rowStartClip; j < rowEndClip; j++) {
					String lineText = itemLines[index][j];
					int lineX = contentX;
					int lineY = rowTop + rowHeight * j;
					// Rows beside the icon start after it; other rows are centred when bit 0x1 is
					// set.
					if (j < itemRowSpan) {
						lineX += itemIconAreaWidth;
					} else if ((layoutFlags & 0x1) != 0) {
						lineX += (areaWidth - faceFont.stringWidth(lineText) >> 1) - TEXT_LEFT_MARGIN;
					}
					faceFont.drawString(g, lineText, lineX, lineY, TEXT_DRAW_MASK);
				}
			} else {
				int lineY = contentY + (areaHeight - faceHeight >> 1);
				int lineWidth = faceFont.stringWidth(lines[0]);
				boolean lineFits = lineWidth <= areaWidth - (TEXT_LEFT_MARGIN << 1);
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				// A too-wide line is clipped to the text area plus 3 pixels and shifted by the
				// marquee offset, capped at the overflow so the end lands on the right; negative
				// offsets draw it unshifted.
				if (!lineFits) {
					int clipRight = clipX + clipWidth;
					int clipBottom = clipY + clipHeight;
					int clipLeft = Math.max(clipX, contentX);
					int clipTop = Math.max(clipY, contentY);
					int clipRightLimit = Math.min(clipRight, contentX + (areaWidth - (TEXT_LEFT_MARGIN << 1)));
					clipRightLimit = Math.max(clipLeft, clipRightLimit);
					int clipBottomLimit = Math.min(clipBottom, contentY + areaHeight);
					clipBottomLimit = Math.max(clipTop, clipBottomLimit);
					int clipRegionWidth = clipRightLimit - clipLeft + 3;
					int clipRegionHeight = clipBottomLimit - clipTop;
					g.setClip(clipLeft, clipTop, clipRegionWidth, clipRegionHeight);
					if (index == TITLE_INDEX) {
						if (titleScrollX >= 0) {
							int maxScrollX = titleTextWidth - (TEXT_LEFT_MARGIN << 1);
							contentX -= Math.min(lineWidth - maxScrollX, titleScrollX);
						}
					} else {
						if (index == focusIndex && cursorScrollX >= 0) {
							contentX -= Math.min(lineWidth - (itemTextWidths[index] - (TEXT_LEFT_MARGIN << 1)), cursorScrollX);
						}
					}
				}
				faceFont.drawString(g, lines[0], contentX, lineY, TEXT_DRAW_MASK);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
	}
	
	/**
	 * itemColors exists only in carousel mode, allocated by reset.
	 */
	public final void setItemColors(int index, int background, int foreground) {
		itemColors[index][0] = background;
		itemColors[index][1] = foreground;
	}
}
