/*
 * Runs a script-driven menu shell. Startup takes five ticks, the last of which loads a script
 * resource describing pages (ids 0-127), sub tables (128-191) and branch tables (192-255).
 * Navigation always goes through pendingPage: applyTarget maps a jump index to an id and stores
 * it. On the next tick, the loop in tick clears the old form, waits until the scene's loadStep
 * accepts the id, then dispatches it, so branch ids can chain into further ids within the same
 * tick. Pages are parsed lazily into FormList objects that GameScene fills. A stack of visited ids
 * supports going back. paint, onKey and onCommand forward to the active form and the scene.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCJack extends Engine {
    /**
     * Set after load step 4 has run; until then tick only advances loading and paint only draws
     * the progress bar.
     */
    private boolean initialized;
    /**
     * Loading step counter, 0 to 5; paint turns it into a percentage.
     */
    private int initStep;
    private GameScene view;
    /**
     * Resource id of the loaded script; buildPage and the table readers reload its bytes from
     * here.
     */
    private int dataId;
    /**
     * Maps a jump index to a page, sub or branch id, or to -1 where the entry was 0xFFFF.
     */
    private int[] jumpTargets;
    /**
     * Byte offsets into the script, in order: all pages, then all sub tables, then all branch
     * tables.
     */
    private int[] dataOffsets;
    private int currentPage;
    /**
     * Id to switch to on the next tick, or -1 when no switch is pending.
     */
    private int pendingPage = -1;
    private FormList activePage;
    /**
     * Targets of the sub table shown last; target -2 uses its first entry.
     */
    private int[] activeSubTargets;
    private FormList[] pages;
    /**
     * Per page, flat (key, target) pairs taken from its two soft keys, or null when neither key
     * has a target.
     */
    private int[][] pageLinks;
    private int[][] subTargets;
    private int[][] branchTargets;
    /**
     * Focus index kept from an unloaded page so it can be restored when rebuilt, or -1.
     */
    private int[] savedPositions;
    private int pageCount;
    private int subCount;
    private int branchCount;
    private boolean hasJumpTarget;
    /**
     * Whether a forward jump records the current id for a later return; sub tables and pages set
     * it, branches clear it.
     */
    private boolean pushReturn;
    /**
     * Stack of ids to return to; returnStackTop is the count of valid entries.
     */
    private int[] returnStack;
    private int returnStackTop;
    /**
     * True while the scene refuses to load pendingPage; paint then draws state -1 instead of the
     * current page.
     */
    private boolean blocked;
    private BitmapFont labelStyle;
    private Sprite loadingBar;
    private Sprite cursorSprite;
    private BitmapFont titleStyle;
    private BitmapFont selectedStyle;
    private BitmapFont normalStyle;

    /**
     * Each tick first settles any pending switches, then runs the scene frame and the active form,
     * applying whatever targets they return.
     */
    public final void tick(int elapsed) {
        if (!this.initialized) {
            runLoadStep();
            return;
        }
        // A loop, not an if: dispatching a branch id calls applyTarget and sets pendingPage again,
        // so chains resolve in one tick.
        while (this.pendingPage != -1) {
            clearActivePage();
            // If the scene is not ready, the switch stays pending and is retried on the next tick.
            if (!this.view.loadStep(this.pendingPage)) {
                this.blocked = true;
                return;
            }
            this.blocked = false;
            int previous = this.currentPage;
            this.currentPage = this.pendingPage;
            this.pendingPage = -1;
            // Going to an id already on the stack cuts the stack back to below that entry. For
            // example, with stack [3, 7], arriving at page 3 sets returnStackTop to 0, so moving
            // in a loop does not grow the stack.
            int j = this.returnStackTop;
            while (--j >= 0) {
                if (this.returnStack[j] == this.currentPage) {
                    this.returnStackTop = j;
                    break;
                }
            }
            dispatchPage(this.currentPage);
            this.view.changeState(previous, this.currentPage, this.activePage);
        }
        // The scene frame may return a target too; -1 does nothing.
        applyTarget(this.view.runFrame(this.currentPage, elapsed));
        int[] result;
        // A form result of {1, t} is a target to apply directly. A result of {0, key} is a key
        // event, looked up in the page's soft-key links.
        if ((this.activePage != null) && ((result = this.activePage.tick(elapsed)) != null))
            if (result[0] == 1) {
                applyTarget(result[1]);
            } else if (result[0] == 0) {
                int[] links;
                // The loop advances i twice per pass, once in the index and once in the header, so
                // it reads the pairs as (key at i, target at i+1). Every matching pair is applied.
                if ((links = this.pageLinks[(this.currentPage - 0)]) != null)
                    // pairs of (key, target)
                    for (int i = 0; i < links.length; i++)
                        if (links[(i++)] == result[1])
                            applyTarget(links[i]);
                // Key 5 also triggers a return, whether or not a link matched.
                checkExit(result[1]);
            }
    }

    /**
     * One step per call, so paint can redraw the progress bar between steps. Failed loads in steps
     * 1 and 2 are ignored and loading still moves on.
     */
    private void runLoadStep() {
        switch (this.initStep) {
            case 0:
                this.initStep += 1;
                break;
            case 1:
                try {
                    Sprite.loadAll();
                } catch (IOException ignored) {
                }
                this.initStep += 1;
                break;
            case 2:
                // Cleared first so that, if an image load fails, the styles remain null rather
                // than partly set.
                this.normalStyle = (this.titleStyle = this.selectedStyle = null);
                try {
                    // Font.getFont(0, 0, 8) is system face, plain style, small size in MIDP;
                    // Font.getFont(0, 0, 0) is the medium size.
                    Font largeFont = Font.getFont(0, 0, 8);
                    Image titleImage = KeyInput.loadImage(65543);
                    int titleTextId = 65544;
                    Font font = Font.getFont(0, 0, 0);
                    Image selectedImage = KeyInput.loadImage(65541);
                    int selectedTextId = 65542;
                    Image normalImage = KeyInput.loadImage(65539);
                    int normalTextId = 65540;
                    // Colours are 0xFFFFFF white for the title and normal styles and 0xFFFF00
                    // yellow for the selected style.
                    this.titleStyle = new BitmapFont(titleImage, KeyInput.getTextById(titleTextId), largeFont, 16777215, -1);
                    this.selectedStyle = new BitmapFont(selectedImage, KeyInput.getTextById(selectedTextId), font, 16776960, 0);
                    this.normalStyle = new BitmapFont(normalImage, KeyInput.getTextById(normalTextId), font, 16777215, 0);
                    FormList.setDefaultFonts(this.normalStyle, this.titleStyle, this.selectedStyle);
                    // A font-only style with no image; the progress screens use it for text lines.
                    this.labelStyle = new BitmapFont(null, null, largeFont, 16777215, -1);
                } catch (IOException ignored) {
                }
                this.initStep += 1;
                break;
            case 3: {
                // Each arrow and side view is a two-frame sprite built from two resource ids.
                short[][] upFrames = Sprite.loadFrames(new int[]{131081, 131085});
                short[][] downFrames = Sprite.loadFrames(new int[]{131083, 131087});
                FormList.setArrows(new Sprite(upFrames, true), new Sprite(downFrames, true));
                short[][] leftFrames = Sprite.loadFrames(new int[]{196683, 196684});
                short[][] rightFrames = Sprite.loadFrames(new int[]{196679, 196682});
                FormList.setSideViews(new Sprite(leftFrames, true), new Sprite(rightFrames, true));
                this.initStep += 1;
                break;
            }
            case 4:
                // The script needs the three styles from step 2, so this must run after it. It
                // sets pendingPage to the start id, which the next tick dispatches.
                loadScript(65536, new GameScene(this, this.normalStyle, this.titleStyle, this.selectedStyle));
                this.initStep += 1;
                this.initialized = true;
                break;
            default:
                break;
        }
    }

    public final void paint(Graphics g) {
        if (!this.initialized) {
            // Maps initStep 1..4 to 0, 25, 50 and 75 percent. At step 0 the value is -25, which
            // drawProgress treats as no bar.
            drawProgress(g, null, (this.initStep - 1) * 100 / 4, true);
            return;
        }
        // The form is drawn through the scene before the state layer, so the state layer is drawn
        // over it.
        if (this.activePage != null)
            this.view.paintWithForm(this.currentPage, g, this.activePage);
        if (this.blocked) {
            this.view.paintState(-1, g);
            return;
        }
        this.view.paintState(this.currentPage, g);
    }

    public final void onKey(int key, int type) {
        // Keys go to the form first, then to the scene, which may still be null before loading
        // ends.
        if (this.activePage != null)
            this.activePage.handleKey(key, type);
        if (this.view != null)
            this.view.handleInput(this.currentPage, key, type);
    }

    /**
     * Command 2 reloads the sprite slot table, 0 and 1 both pause the scene, and 5 resumes it.
     */
    public final void onCommand(int command) {
        if (command == 2)
            loadImages();
        if (command == 0)
            this.view.onPause();
        if (command == 1)
            this.view.onPause();
        if (command == 5)
            this.view.onResume();
    }

    /**
     * The table starts with a signed count byte. Each entry is 10 bytes: slot, a 4-byte id, a
     * 4-byte image id and a flags byte, with multi-byte values high byte first.
     */
    private static void loadImages() {
        byte[] data = KeyInput.loadBytes(458761);
        int pos = 0;
        for (int count = data[(pos++)]; count > 0; count--) {
            byte slot = data[(pos++)];
            int id = data[(pos++)] << 24 | data[(pos++)] << 16 | (data[(pos++)] << 8) + (data[(pos++)] & 0xFF);
            int imageId = data[(pos++)] << 24 | data[(pos++)] << 16 | (data[(pos++)] << 8) + (data[(pos++)] & 0xFF);
            byte flags = data[(pos++)];
            Image image = null;
            // Image id -1 registers the slot with no image. Otherwise a plain image is tried
            // first, with a sprite-sheet image as the fallback.
            if ((imageId != -1) && ((image = KeyInput.loadImage(imageId)) == null))
                image = Sprite.loadImage(imageId, 0, 1);
            KeyInput.addSprite(slot, id, image, flags);
        }
    }

    /**
     * Layout: count byte and count 2-byte jump targets; page, sub and branch counts; one 2-byte
     * offset per table; then the start id byte. Sub and branch tables are read eagerly here, pages
     * on first use.
     */
    private void loadScript(int scriptId, GameScene pageView) {
        this.dataId = scriptId;
        this.view = pageView;
        byte[] data = KeyInput.loadBytes(scriptId);
        int pos = 0;
        int count = data[(pos++)] & 0xFF;
        this.jumpTargets = new int[count];
        for (int j = 0; j < count; j++)
            this.jumpTargets[j] = (data[(pos++)] << 8 | data[(pos++)] & 0xFF);
        this.pageCount = (data[(pos++)] & 0xFF);
        this.subCount = (data[(pos++)] & 0xFF);
        this.branchCount = (data[(pos++)] & 0xFF);
        count = this.pageCount + this.subCount + this.branchCount;
        this.dataOffsets = new int[count];
        for (int j = 0; j < count; j++)
            this.dataOffsets[j] = (data[(pos++)] << 8 | data[(pos++)] & 0xFF);
        // The start id becomes pending, so the first tick after loading dispatches it.
        this.pendingPage = (data[pos] & 0xFF);
        this.pages = new FormList[this.pageCount];
        this.pageLinks = new int[this.pageCount][];
        this.subTargets = new int[this.subCount][];
        this.branchTargets = new int[this.branchCount][];
        this.savedPositions = new int[this.pageCount];
        for (int j = 0; j < this.subCount; j++)
            readSubTable(j + 128);
        for (int j = 0; j < this.branchCount; j++)
            readBranchTable(j + 192);
        for (int j = 0; j < this.pageCount; j++)
            this.savedPositions[j] = -1;
        // Sized to the total number of table ids.
        this.returnStack = new int[this.pageCount + this.branchCount + this.subCount];
        this.returnStackTop = 0;
        this.pushReturn = false;
    }

    /**
     * Run before every switch, so the previous form and sub table are dropped before the scene
     * loads the next id.
     */
    private void clearActivePage() {
        this.activePage = null;
        this.activeSubTargets = null;
        KeyInput.releaseResources();
    }

    // ids 0-127 are pages, 128-191 sub tables, 192-255 branches
    private void dispatchPage(int id) {
        // The masks test ranges. For example, 200 (0xC8) fails the first test because bit 0x80 is
        // set and fails the second because bit 0x40 is set, but passes the third and is treated as
        // a branch. Ids above 255 are ignored.
        if ((id & 0xFFFFFF80) == 0) {
            loadPage(id);
        } else if ((id & 0xFFFFFF40) == 0) {
            loadSubTable(id);
        } else if ((id & 0xFFFFFF00) == 0)
            branchPage(id);
    }

    private void loadPage(int id) {
        // A cached page keeps its state. The saved focus is applied only when the page is rebuilt
        // after an unload, and is then consumed.
        if (this.pages[(id - 0)] == null) {
            buildPage(id);
            if (this.savedPositions[(id - 0)] >= 0) {
                this.pages[(id - 0)].focusItem(this.savedPositions[(id - 0)]);
                this.savedPositions[(id - 0)] = -1;
            }
        }
        this.activePage = this.pages[(id - 0)];
        // Arriving by a forward jump resets focus to the first item; returning with -3 clears
        // hasJumpTarget and so keeps the previous focus.
        if (this.hasJumpTarget)
            this.activePage.focusItem(0);
        int[] size;
        int width;
        int height;
        // The scene may give a custom size; otherwise the page is laid out to the whole screen.
        if ((size = this.view.formBounds(id)) == null) {
            width = KeyInput.screenWidth();
            height = KeyInput.screenHeight();
        } else {
            width = size[0];
            height = size[1];
        }
        // Setup phases 2 and 3 run before and after layout. Phases 0 and 1 run when the page is
        // built.
        this.view.setupForm(id, this.activePage, 2);
        this.activePage.layout(width, height);
        this.activePage.resetScroll();
        this.view.setupForm(id, this.activePage, 3);
        this.pushReturn = true;
    }

    private void loadSubTable(int id) {
        if (this.subTargets[(id - 128)] == null)
            readSubTable(id);
        this.activeSubTargets = this.subTargets[(id - 128)];
        this.pushReturn = true;
    }

    /**
     * Branches are never pushed on the return stack. The scene's condition picks the first or the
     * second target, and the resulting pendingPage is picked up by tick's loop.
     */
    private void branchPage(int id) {
        if (this.branchTargets[(id - 192)] == null)
            readBranchTable(id);
        int[] targets = this.branchTargets[(id - 192)];
        this.pushReturn = false;
        if (this.view.checkCondition(id))
            applyTarget(targets[0]);
        else
            applyTarget(targets[1]);
    }

    /**
     * Reads a page record at its offset: item count, layout, style, 4-byte title id, one image
     * record, title alignment, then two (key, target) soft-key pairs, then the items.
     */
    private void buildPage(int pageId) {
        byte[] data = KeyInput.loadBytes(this.dataId);
        int pos = this.dataOffsets[(pageId - 0)];
        FormList page = new FormList();
        this.view.setupForm(pageId, page, 0);
        Vector links = new Vector();
        byte itemCount = data[(pos++)];
        Image[][] imagesOut = new Image[1][];
        Sprite[] animationOut = new Sprite[1];
        boolean[] animatedOut = new boolean[1];
        byte layout = data[(pos++)];
        byte style = data[(pos++)];
        this.view.setupPage(page, layout, itemCount, style);
        int titleId = data[(pos++)] << 24 | data[(pos++)] << 16 | (data[(pos++)] << 8) + (data[(pos++)] & 0xFF);
        String title = this.view.filterText(pageId, titleId, KeyInput.getText(titleId));
        // readImages only ORs into this flag, so it must be cleared before each call.
        animatedOut[0] = false;
        pos = readImages(data, pos, 1, imagesOut, animationOut, animatedOut);
        Image titleImage = imagesOut[0] == null ? null : imagesOut[0][0];
        Sprite titleAnimation = animationOut[0];
        boolean titleAnimated = animatedOut[0];
        byte titleAlign = data[(pos++)];
        if (titleAnimated)
            this.view.applyTitle(pageId, page, title, titleAnimation, titleAlign);
        else
            this.view.applyTitle(pageId, page, title, titleImage, titleAlign);
        byte leftKey = data[(pos++)];
        int leftTarget;
        // Target byte 255 means the soft key has no link, but the key is still passed to
        // setSoftKey.
        if ((leftTarget = data[(pos++)] & 0xFF) != 255)
            links.addElement(new int[]{leftKey, leftTarget});
        this.view.setSoftKey(page, leftKey, 0);
        byte rightKey = data[(pos++)];
        int rightTarget;
        if ((rightTarget = data[(pos++)] & 0xFF) != 255)
            links.addElement(new int[]{rightKey, rightTarget});
        this.view.setSoftKey(page, rightKey, 1);
        for (int index = 0; index < itemCount; index++) {
            byte type;
            // Item records by type: 0 has a label, 3 images and a target. 1 has a label, 4 images,
            // choices and their images, and a target. 2 has a label, 4 images, min, max and a
            // target. 3 has a field type, label, text, 3 images, max length and a target. 4 has a
            // label and one image, with no target.
            switch (type = data[(pos++)]) {
                case 0: {
                    int labelId = data[(pos++)] << 24 | data[(pos++)] << 16 | (data[(pos++)] << 8) + (data[(pos++)] & 0xFF);
                    String label = this.view.filterText(pageId, labelId, KeyInput.getText(labelId));
                    animatedOut[0] = false;
                    pos = readImages(data, pos, 3, imagesOut, animationOut, animatedOut);
                    Image[] itemImages = imagesOut[0];
                    Sprite itemAnimation = animationOut[0];
                    boolean itemAnimated = animatedOut[0];
                    int target;
                    if ((target = data[(pos++)] & 0xFF) == 255)
                        target = -1;
                    if (itemAnimated) {
                        this.view.setItemView(pageId, page, index, type, label, itemAnimation, target);
                        break;
                    }
                    this.view.setItemImages(pageId, page, index, type, label, itemImages, target);
                    break;
                }
                case 1: {
                    int labelId = data[(pos++)] << 24 | data[(pos++)] << 16 | (data[(pos++)] << 8) + (data[(pos++)] & 0xFF);
                    String label = this.view.filterText(pageId, labelId, KeyInput.getText(labelId));
                    animatedOut[0] = false;
                    pos = readImages(data, pos, 4, imagesOut, animationOut, animatedOut);
                    Image[] itemImages = imagesOut[0];
                    Sprite itemAnimation = animationOut[0];
                    boolean itemAnimated = animatedOut[0];
                    int choiceCount;
                    String[] choices = new String[choiceCount = data[(pos++)] & 0xFF];
                    for (int c = 0; c < choiceCount; c++) {
                        int choiceId = data[(pos++)] << 24 | data[(pos++)] << 16 | (data[(pos++)] << 8) + (data[(pos++)] & 0xFF);
                        choices[c] = this.view.filterText(pageId, choiceId, KeyInput.getText(choiceId));
                    }
                    // Seeded with the item's own flag, so an animated item also makes its choices
                    // take the animated path. If only the choices are animated, itemAnimation is
                    // passed as null.
                    animatedOut[0] = itemAnimated;
                    pos = readImages(data, pos, choiceCount, imagesOut, animationOut, animatedOut);
                    Image[] choiceImages = imagesOut[0];
                    Sprite choiceAnimation = animationOut[0];
                    boolean choicesAnimated = animatedOut[0];
                    int target;
                    if ((target = data[(pos++)] & 0xFF) == 255)
                        target = -1;
                    if (choicesAnimated) {
                        this.view.setChoiceItemView(pageId, page, index, label, itemAnimation, choices, choiceAnimation, target);
                        break;
                    }
                    this.view.setChoiceItems(pageId, page, index, label, itemImages, choices, choiceImages, target);
                    break;
                }
                case 2: {
                    int labelId = data[(pos++)] << 24 | data[(pos++)] << 16 | (data[(pos++)] << 8) + (data[(pos++)] & 0xFF);
                    String label = this.view.filterText(pageId, labelId, KeyInput.getText(labelId));
                    animatedOut[0] = false;
                    pos = readImages(data, pos, 4, imagesOut, animationOut, animatedOut);
                    Image[] itemImages = imagesOut[0];
                    Sprite itemAnimation = animationOut[0];
                    boolean itemAnimated = animatedOut[0];
                    // Minimum and maximum are single unsigned bytes, so each is in the range 0 to
                    // 255.
                    int minValue = data[(pos++)] & 0xFF;
                    int maxValue = data[(pos++)] & 0xFF;
                    int target;
                    if ((target = data[(pos++)] & 0xFF) == 255)
                        target = -1;
                    if (itemAnimated) {
                        this.view.setSpinnerItemView(pageId, page, index, label, itemAnimation, minValue, maxValue, target);
                        break;
                    }
                    this.view.setSpinnerItems(pageId, page, index, label, itemImages, minValue, maxValue, target);
                    break;
                }
                case 3: {
                    int fieldType = data[(pos++)] & 0xFF;
                    int labelId = data[(pos++)] << 24 | data[(pos++)] << 16 | (data[(pos++)] << 8) + (data[(pos++)] & 0xFF);
                    String label = this.view.filterText(pageId, labelId, KeyInput.getText(labelId));
                    int textId = data[(pos++)] << 24 | data[(pos++)] << 16 | (data[(pos++)] << 8) + (data[(pos++)] & 0xFF);
                    String text = this.view.filterText(pageId, textId, KeyInput.getText(textId));
                    animatedOut[0] = false;
                    pos = readImages(data, pos, 3, imagesOut, animationOut, animatedOut);
                    Image[] itemImages = imagesOut[0];
                    Sprite itemAnimation = animationOut[0];
                    boolean itemAnimated = animatedOut[0];
                    int maxLength = data[(pos++)] & 0xFF;
                    int target;
                    if ((target = data[(pos++)] & 0xFF) == 255)
                        target = -1;
                    if (itemAnimated) {
                        this.view.setTextItemView(page, index, fieldType, label, text, itemAnimation, maxLength, target);
                        break;
                    }
                    this.view.setTextItems(page, index, fieldType, label, text, itemImages, maxLength, target);
                    break;
                }
                case 4: {
                    int labelId = data[(pos++)] << 24 | data[(pos++)] << 16 | (data[(pos++)] << 8) + (data[(pos++)] & 0xFF);
                    String label = this.view.filterText(pageId, labelId, KeyInput.getText(labelId));
                    animatedOut[0] = false;
                    pos = readImages(data, pos, 1, imagesOut, animationOut, animatedOut);
                    Image[] itemImages = imagesOut[0];
                    Sprite itemAnimation = animationOut[0];
                    boolean itemAnimated = animatedOut[0];
                    if (itemAnimated) {
                        // Type 4 records are added as type 1 items with no target.
                        this.view.setItemView(pageId, page, index, 1, label, itemAnimation, -1);
                        break;
                    }
                    this.view.setItemImages(pageId, page, index, 1, label, itemImages, -1);
                    break;
                }
                // An unknown type reads nothing more for that item.
                default:
                    break;
            }
        }
        // Phase 1 marks the end of building; the page is cached after it.
        this.view.setupForm(pageId, page, 1);
        this.pages[(pageId - 0)] = page;
        int[] linkTable = null;
        if (links.size() > 0) {
            // Flattened to key, target, key, target, in the order tick expects.
            linkTable = new int[links.size() * 2];
            for (int i = 0; i < links.size(); i++) {
                int[] link = (int[]) links.elementAt(i);
                linkTable[(i * 2)] = link[0];
                linkTable[(i * 2 + 1)] = link[1];
            }
        }
        this.pageLinks[(pageId - 0)] = linkTable;
    }

    /**
     * Reads count records of a 4-byte id and a kind byte, 5 bytes each, and returns the position
     * after them. Results come back through one-element arrays.
     */
    private static int readImages(byte[] data, int pos, int count, Image[][] imagesOut, Sprite[] animationOut, boolean[] animatedOut) {
        imagesOut[0] = null;
        animationOut[0] = null;
        int[] ids = new int[count];
        int[] kinds = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = (data[(pos++)] << 24 | data[(pos++)] << 16 | (data[(pos++)] << 8) + (data[(pos++)] & 0xFF));
            kinds[i] = data[(pos++)];
            // kinds 2 and 3 are animation frames, 0 and 1 still images
            animatedOut[0] |= kinds[i] == 2 || kinds[i] == 3;
        }
        // If any record is animated, or the caller's flag was already set, every id is loaded as
        // frame data into one sprite, ignoring kinds 0 and 1.
        if (animatedOut[0]) {
            short[][] frames = new short[count][];
            for (int i = 0; i < count; i++)
                frames[i] = Sprite.loadData(ids[i]);
            animationOut[0] = new Sprite(frames, true);
        } else {
            for (int i = 0; i < count; i++) {
                Image image;
                if (kinds[i] == 0)
                    image = KeyInput.loadImage(ids[i]);
                else if (kinds[i] == 1)
                    image = Sprite.loadImage(ids[i], 0, 1);
                else
                    image = null;
                if (image != null) {
                    // The array is created only when an image actually loads, so callers get null
                    // when no image loaded at all.
                    if (imagesOut[0] == null)
                        imagesOut[0] = new Image[count];
                    imagesOut[0][i] = image;
                }
            }
        }
        return pos;
    }

    /**
     * A sub table is a count byte followed by that many target bytes, with 255 stored as -1.
     */
    private void readSubTable(int id) {
        byte[] data = KeyInput.loadBytes(this.dataId);
        int pos = this.dataOffsets[(this.pageCount + (id - 128))];
        int count = data[(pos++)] & 0xFF;
        int[] targets = new int[count];
        for (int j = 0; j < count; j++) {
            targets[j] = (data[(pos++)] & 0xFF);
            if (targets[j] == 255)
                targets[j] = -1;
        }
        this.subTargets[(id - 128)] = targets;
    }

    /**
     * A branch table is always two target bytes, for a true and a false condition, with 255 stored
     * as -1.
     */
    private void readBranchTable(int id) {
        byte[] data = KeyInput.loadBytes(this.dataId);
        int pos = this.dataOffsets[(this.pageCount + this.subCount + (id - 192))];
        int[] targets = new int[2];
        targets[0] = (data[(pos++)] & 0xFF);
        targets[1] = (data[pos] & 0xFF);
        if (targets[0] == 255)
            targets[0] = -1;
        if (targets[1] == 255)
            targets[1] = -1;
        this.branchTargets[(id - 192)] = targets;
    }

    // -1: nothing, -2: first target of the active sub table, -3: return to the previous page
    private void applyTarget(int target) {
        if (target == -1)
            return;
        if (target == -2) {
            if ((this.activeSubTargets != null) && (this.activeSubTargets.length > 0))
                applyTarget(this.activeSubTargets[0]);
            return;
        }
        // With an empty stack, -3 falls through and, being negative, does nothing.
        if ((target == -3) && (this.returnStackTop > 0)) {
            this.hasJumpTarget = false;
            this.pendingPage = this.returnStack[(--this.returnStackTop)];
            return;
        }
        if (target >= 0) {
            int page;
            // The target is an index into jumpTargets, not an id. The scene is told of the action
            // even when the entry is -1 and nothing is switched.
            if ((page = this.jumpTargets[target]) != -1) {
                this.hasJumpTarget = true;
                this.pendingPage = page;
                // Pushes the id being left. pushReturn was set by the last dispatched id, so
                // leaving a branch pushes nothing.
                if (this.pushReturn)
                    this.returnStack[(this.returnStackTop++)] = this.currentPage;
            }
            this.view.onAction(this.currentPage, target);
        }
    }

    /**
     * Key 5 from the active form acts as back.
     */
    private void checkExit(int key) {
        if (key == 5)
            applyTarget(-3);
    }

    public final FormList createPage() {
        return new FormList();
    }

    public final String[][] getMenuItems() {
        return new String[][]{
                {
                        KeyInput.getText(77)
                }
        };
    }

    /**
     * Turns the value into its decimal text by string concatenation.
     */
    public final String itemText(int value) {
        return value + "";
    }

    /**
     * Uses the same id ranges as dispatchPage, but only re-reads the table and does not activate
     * it.
     */
    public final void onKeyPage(int id) {
        if ((id & 0xFFFFFF80) == 0) {
            buildPage(id);
        } else if ((id & 0xFFFFFF40) == 0) {
            readSubTable(id);
        } else if ((id & 0xFFFFFF00) == 0)
            readBranchTable(id);
    }

    /**
     * Only page ids are handled. The focus is saved so that loadPage can restore it when the page
     * is rebuilt.
     */
    public final void unloadPage(int id) {
        if ((id & 0xFFFFFF80) == 0) {
            if (this.pages[(id - 0)] != null)
                this.savedPositions[(id - 0)] = this.pages[(id - 0)].focusIndex;
            this.pages[(id - 0)] = null;
        }
    }

    public final void unloadAllPages() {
        for (int i = 0; i < this.pages.length; i++) {
            if (this.pages[i] != null)
                this.savedPositions[i] = this.pages[i].focusIndex;
            this.pages[i] = null;
        }
    }

    /**
     * Pages exist only after loading, hence the guard. Unloading forces pages to be rebuilt, so
     * their texts come from the new language.
     */
    public final void reset(int language) {
        if (this.initialized)
            unloadAllPages();
        KeyInput.setLanguage(language);
        loadImages();
    }

    public final void loadSprites() {
        // Once these are set, drawLoading uses the segmented sprite bar instead of the plain one.
        this.loadingBar = new Sprite(Sprite.loadData(327842), false);
        this.cursorSprite = new Sprite(Sprite.loadData(327821), false);
    }

    /**
     * The simple path draws on white a black bar half the screen wide with a white fill inset by
     * one pixel. Here the text lines only push the bar down and are not drawn.
     */
    public final void drawProgress(Graphics g, String[] lines, int progress, boolean simple) {
        if (!simple) {
            drawLoading(g, lines, progress);
            return;
        }
        int textHeight = 0;
        if (lines != null)
            textHeight = this.labelStyle.getHeight() * lines.length;
        int barWidth;
        int barHeight;
        // Height is width/8 minus width/32, at least 6. For example, a 240-pixel screen gives a
        // width of 120 and a height of 15 - 3 = 12.
        if ((barHeight = ((barWidth = KeyInput.screenWidth() >> 1) >> 3) - (barWidth >> 5)) < 6)
            barHeight = 6;
        // Shift binds looser than minus, so this centres the bar and text block vertically.
        int top = KeyInput.screenHeight() - barHeight - textHeight >> 1;
        int left = KeyInput.screenWidth() - barWidth >> 1;
        int barTop = top + textHeight;
        g.setColor(16777215);
        g.fillRect(0, 0, KeyInput.screenWidth(), KeyInput.screenHeight());
        // A negative progress leaves only the background.
        if (progress >= 0) {
            g.setColor(0);
            g.fillRect(left, barTop, barWidth, barHeight);
            if (progress > 0) {
                int fill = barWidth * progress / 100;
                g.setColor(16777215);
                g.fillRect(left + 1, barTop + 1, fill - 2, barHeight - 2);
            }
        }
    }

    public final void drawLoading(Graphics g, String[] lines, int progress) {
        if (this.loadingBar != null) {
            int w = KeyInput.screenWidth();
            int hgt = KeyInput.screenHeight();
            g.setColor(0);
            g.fillRect(0, 0, w, hgt);
            int sw;
            // Six segments centred horizontally; sprites are drawn by their centres, hence the
            // half-width offset.
            int startX = (w >> 1) - ((sw = loadingBar.getWidth()) * 6 >> 1);
            int y = hgt >> 1;
            int x = startX + (loadingBar.getWidth() >> 1);
            for (int i = 0; i < 6; i++) {
                loadingBar.draw(g, x, y);
                x += sw;
            }
            // Progress 50 gives 3 filled segments and cursor frame 2; frames cycle 0, 1, 2 as
            // progress rises.
            int filled = progress * 6 / 100;
            int frame = progress % 3;
            int cursorX = startX + (loadingBar.getWidth() >> 1);
            cursorSprite.setFrame(frame);
            for (int i = 0; i < filled; i++) {
                cursorSprite.draw(g, cursorX, y);
                cursorX += sw;
            }
            return;
        }
        int textHeight = 0;
        if (lines != null)
            textHeight = this.labelStyle.getHeight() * lines.length;
        int barWidth;
        // Unlike the simple bar, this height has no minimum.
        int barHeight = (barWidth = KeyInput.screenWidth() >> 1) >> 3;
        int top = KeyInput.screenHeight() - barHeight - textHeight >> 1;
        int left = KeyInput.screenWidth() - barWidth >> 1;
        int barTop = top + textHeight;
        FormList.fillGradient(g, 0, 0, KeyInput.screenWidth(), KeyInput.screenHeight(), 0, 0, 4);
        if (progress >= 0) {
            g.setColor(8355711);
            // A 0x7F7F7F grey outline one pixel outside the bar, then a black bar with a red
            // 0xFF0000 fill.
            g.drawRect(left - 1, barTop - 1, barWidth + 1, barHeight + 1);
            g.setColor(0);
            g.fillRect(left, barTop, barWidth, barHeight);
            if (progress > 0) {
                int fill = barWidth * progress / 100;
                g.setColor(16711680);
                g.fillRect(left, barTop, fill, barHeight);
            }
        }
        if (lines != null)
            for (int n = 0; n < lines.length; n++) {
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each line is centred on the
                // screen's middle column.
                this.labelStyle.drawString(g, lines[n], KeyInput.screenWidth() >> 1, top, 17);
                top += this.labelStyle.getHeight();
            }
    }
}
