/*
 * Provides a reusable game screen: it turns key presses into queued events, drives a selectable
 * list and a paged text view, loads length-prefixed resources, reads and writes a record store,
 * plays MIDI tracks and supplies random helpers. keyPressed maps a key code to a bit mask, updates
 * held-key state and pushes every event that contains that mask into a ring buffer. handleKeys
 * reads that buffer each frame, reads it according to the current mode, and reports actions
 * through the abstract handleMenuAction. For text, layoutText flattens tagged text into an int
 * array, setupText installs it, and paintText renders one page through renderLines while recording
 * where the next page starts, which getFlags and handleKeys use to page back and forward.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply paint and handleMenuAction. handleMenuAction receives type 0 for a list
 * selection move, 1 for a list choice, 2 for a completed key sequence, 3 and 4 for paging back and
 * forward, and 5 for the right soft key in text mode.
 */
public abstract class Rng extends Canvas {
    // Key handling

    /** Key codes, matched by index with keyMasks. */
    private static final int[] keyCodes = {0, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            -1, -2, -3, -4, -5, -6, -7};
    /**
     * One bit per key. By index, '0' to '9' get 0x1 to 0x200, codes -1 to -4 get 0x400 to 0x2000,
     * code -5 gets 0x10000 and codes -6 and -7 get 0x4000 and 0x8000. Index 0 pairs code 0 with
     * mask 0, which keyPressed drops.
     */
    private static final int[] keyMasks = {0x0, 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200,
            0x400, 0x800, 0x1000, 0x2000, 0x10000, 0x4000, 0x8000};
    /** Events queued for a pressed key; each one holds every key mask that triggers it. */
    private static final int[] keyEvents = {0x80001, 0x80002, 0x80004, 0x80008, 0x80010, 0x80020, 0x80040,
            0x80080, 0x80100, 0x80200, 0x100404, 0x100900, 0x101010, 0x102040, 0x110020, 0x104000, 0x108000};

    // Key events
    static final int EVENT_UP         = 0x100404;
    /**
     * EVENT_UP holds 0x4 and 0x400, so both '2' and code -1 queue it. EVENT_DOWN holds '8' (0x100)
     * and code -2 (0x800), and EVENT_FIRE holds '5' (0x20) and code -5 (0x10000). The 0x80000 and
     * 0x100000 bits appear in no key mask, so they only keep the event values distinct.
     */
    static final int EVENT_DOWN       = 0x100900;
    static final int EVENT_FIRE       = 0x110020;
    static final int EVENT_SOFT_LEFT  = 0x104000;
    static final int EVENT_SOFT_RIGHT = 0x108000;
    
    // Main modes
    static final int MODE_NONE  = 0x0;
    static final int MODE_LIST  = 0x1;
    static final int MODE_TEXT  = 0x2;
    
    /** Ring buffer of key events. */
    protected int[] keyBuffer = new int[20];
    
    /**
     * Only compared with inputBlockedUntil in keyPressed; advancing it is left to subclasses.
     */
    protected long clock;
    /**
     * Selects how handleKeys reads queued events. setupItems sets MODE_LIST, setupText sets
     * MODE_TEXT and closeMenu returns to MODE_NONE.
     */
    protected int mode = MODE_NONE;
    /**
     * Bit set of keys currently held, built from keyMasks. A press sets a bit, a release clears it
     * and clearKeys empties it.
     */
    protected int keyState;
    /**
     * keyHead is the oldest queued slot and keyTail is the next free one. Equal values mean the
     * buffer is empty, so at most 19 of the 20 slots ever hold events.
     */
    protected int keyHead;
    protected int keyTail;
    
    // Key sequences
    protected int sequenceCount;
    /**
     * Each sequence is an array of key masks. sequenceProgress[i] counts how many leading masks of
     * sequence i have matched so far.
     */
    protected int[][] sequences;
    protected int[] sequenceProgress;
    
    private static Random random = new Random();
    
    // Sounds
    protected int volume = 0xff;
    protected boolean enabled = true;
    protected int trackCount;
    protected byte[][] trackData;
    /**
     * One player per track. A slot stays null when creating that player failed, and playTrack
     * skips such slots.
     */
    protected Player[] players;
    protected Player currentPlayer;
    /**
     * Set by playTrack and cleared at the start of handleKeys, so at most one track can be started
     * between two handleKeys calls.
     */
    protected boolean musicPlaying;
    
    protected abstract void paint(Graphics g);
    
    /**
     * serviceRepaints blocks until the pending paint has run, so the screen is current when this
     * returns.
     */
    protected void repaintNow() {
        Thread.yield();
        repaint();
        serviceRepaints();
    }
    
    /**
     * Reads numTracks length-prefixed blocks from dis in order, keeps the raw bytes and builds a
     * MIDI player for each. Reading advances offset and readCount through readBytes.
     */
    public void loadTracks(DataInputStream dis, int numTracks) throws IOException {
        trackCount = numTracks;
        players = new Player[numTracks];
        trackData = new byte[numTracks][];
        for (int i = 0; i < numTracks; i++) {
            trackData[i] = readBytes(dis);
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(trackData[i]);
                Player p = Manager.createPlayer(bais, "audio/midi");
                // Realizing and prefetching now lets a later start begin with less delay.
                p.realize();
                p.prefetch();
                players[i] = p;
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Ignored while another track start is still flagged for this frame, while volume is zero, or
     * when id is out of range or has no player. Otherwise the current track is stopped first.
     */
    protected void playTrack(int id, int repeat) {
        if (musicPlaying) return;
        if (volume == 0) return;
        if (id >= trackCount || players[id] == null) return;
        stopTrack();
        // MMAPI rejects a loop count of 0 and treats -1 as looping indefinitely, so a repeat of 0
        // means play forever. For example, repeat 0 becomes -1, while repeat 3 plays three times.
        if (repeat == 0) {
            --repeat;
        }
        currentPlayer = players[id];
        try {
            currentPlayer.setLoopCount(repeat);
            currentPlayer.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        // The flag is set even when start threw, so a failed start still blocks further starts
        // until handleKeys clears it.
        musicPlaying = true;
    }
    
    /**
     * Stop failures are ignored. The player is kept in players for reuse and only the current
     * reference is dropped.
     */
    protected void stopTrack() {
        if (currentPlayer == null) return;
        try {
            currentPlayer.stop();
        } catch (MediaException e) { }
        currentPlayer = null;
    }
    
    /** Called by the operating system or emulator. */    
    protected void keyPressed(int keyCode) {
        // Presses are discarded entirely while blocked, so they neither set keyState nor queue
        // events.
        if (inputBlockedUntil > clock) return;
        int keyMask = keyToMask(keyCode);
        if (keyMask == 0) return;
        keyState |= keyMask;
        // Sequences are matched before the events are queued, so a handleMenuAction call for a
        // completed sequence happens before handleKeys sees this key's events.
        if (mode == MODE_LIST) matchSequence(keyMask);
        pushKeyEvents(keyMask);
    }
    
    /** Called by the operating system or emulator. */
    protected void keyReleased(int keyCode) {
        int keyMask = keyToMask(keyCode);
        // An unknown code yields mask 0, so releasing it clears nothing.
        keyState &= ~keyMask;
    }
    
    /** Return the key mask for the given key code. */
    protected int keyToMask(int keyCode) {
        // Scans from the last entry down. An unknown code falls through and returns 0, the same as
        // entry 0.
        int i = keyCodes.length;
        while (--i >= 0) {
            if (keyCode == keyCodes[i]) return keyMasks[i];
        }
        return 0;
    }
    
    /** Push all events for a newly-pressed key. */
    protected void pushKeyEvents(int keyMask) {
        // Every event whose bits overlap keyMask is queued, from the last keyEvents entry down.
        // For example, '2' (0x4) first queues EVENT_UP at index 10 and then the digit event
        // 0x80004 at index 2.
        int i = keyEvents.length;
        while (--i >= 0) {
            int keyEvent = keyEvents[i];            
            
            if ((keyEvent & keyMask) > 0) {
                keyBuffer[keyTail++] = keyEvent;
                if (keyTail >= keyBuffer.length) {
                    keyTail = 0;
                }
                // Move head forward 1, deleting oldest event if necessary
                if (keyTail == keyHead) {
                    ++keyHead;
                    if (keyHead >= keyBuffer.length) {
                        keyHead = 0;
                    }
                }
            }
        }
    }

    /** Dequeue the next event. */
    protected int pollKey() {
        // Returns 0 when the queue is empty. No event value is 0, so callers can loop until 0.
        if (keyHead == keyTail) return 0;
        int key = keyBuffer[keyHead++];
        if (keyHead >= keyBuffer.length) {
            keyHead = 0;
        }
        return key;
    }

    /** Flush the key buffer. */
    protected void clearKeys() {
        // Drops every queued event by moving the tail onto the head, and forgets held keys.
        // Presses already in progress will not set their bits again until pressed anew.
        keyTail = keyHead;
        keyState = 0;
    }
    
    /** Key presses are ignored while this is later than clock. */
    protected long inputBlockedUntil;
    
    /**
     * The array is kept as given and every progress counter restarts at 0. Each sequence needs at
     * least one element, since matchSequence reads the element at the current progress.
     */
    protected void setSequences(int[][] keySequences) {
        this.sequenceCount = keySequences.length;
        this.sequences = keySequences;
        sequenceProgress = new int[sequenceCount];
    }
    
    /**
     * Called only in list mode. For sequence {a, b}, pressing a then b completes it and reports
     * the sequence index. A key that breaks a run resets progress to 0 without being tried as the
     * first element, so a, a, b after a started sequence {a, b} ends at progress 1 rather than
     * completing.
     */
    protected void matchSequence(int keyMask) {
        int i = sequenceCount;
        while (--i >= 0) {
            int[] keySequence = sequences[i];
            int progress = sequenceProgress[i];
            // Is current key part of this sequence?
            if (keyMask == keySequence[progress]) {
                if (++progress == keySequence.length) {
                    // Reports type 2 with the sequence index as the id and the final key's mask as
                    // the value, then restarts that sequence.
                    handleMenuAction(2, i, keyMask);
                    sequenceProgress[i] = 0;
                }
                else {
                    ++sequenceProgress[i];
                }
            }
            // Reset sequence if current key isn't part of it
            else {
                sequenceProgress[i] = 0;
            }
        }
    }
    
    /**
     * recordId is zero-based. Returns null when the record does not exist or any store error
     * occurs, and the store is closed in both cases.
     */
    protected byte[] readRecord(int recordId) {
        byte[] b = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("RS", true);
            if (rs.getNumRecords() > recordId) {
                // Record store ids start at 1, hence the +1.
                b = rs.getRecord(recordId + 1);
            }
        } catch (Exception e) { }
        if (rs != null) {
            try { rs.closeRecordStore(); } catch (Exception e) { }
        }
        System.gc();
        return b;
    }
    
    /**
     * Overwrites record recordId + 1 when it exists. Otherwise it appends a new record, but only
     * when the store reports enough free space. Returns true only when a write call returned
     * without throwing.
     */
    protected boolean writeRecord(int recordId, byte[] buffer) {
        boolean gameSaved = false;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("RS", true);
            if (rs.getNumRecords() <= recordId) {
                if (rs.getSizeAvailable() >= buffer.length) {
                    // addRecord appends with the store's next id rather than at recordId.
                    rs.addRecord(buffer, 0, buffer.length);
                    gameSaved = true;
                }
            }
            else {
                rs.setRecord(recordId + 1, buffer, 0, buffer.length);
                gameSaved = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rs != null) {
            try { rs.closeRecordStore(); } catch (Exception e) { }
        }
        System.gc();
        return gameSaved;
    }
    
    // Resource management
    protected DataInputStream openResource(String name) {
        // name.getClass() is String.class, so a relative name would resolve inside the java.lang
        // package. Names therefore need a leading '/' to reach the root of the application's
        // resources.
        InputStream is = name.getClass().getResourceAsStream(name);
        return new DataInputStream(is);
    }
    
    /**
     * Each block is an int length followed by that many bytes. Skipping still reads the bytes, so
     * offset and readCount advance as for a real read.
     */
    protected void skipBlocks(DataInputStream dis, int blocks) throws IOException {
        int i = blocks;
        while (--i >= 0) {
            readBytes(dis);
        }
    }
    
    /**
     * The image is decoded from one length-prefixed block.
     */
    protected Image readImage(DataInputStream dis) throws IOException {
        byte[] b = readBytes(dis);
        return Image.createImage(b, 0, b.length );
    }
    
    /**
     * offset totals the bytes consumed by the block readers, counting 4 per length field, and
     * readCount counts blocks read. readStrings and readStringAt do not touch either.
     */
    protected int offset;
    protected int readCount;
    
    /**
     * Reads an image count, then a shared prefix with its length, then for each image its total
     * length and the bytes after the prefix. Each image buffer is the prefix followed by its own
     * remainder.
     */
    public Image[] readImages(DataInputStream dis) throws IOException {
        int numImages = dis.readInt();
        Image[] result = new Image[numImages];
        // Read shared portion of image buffers
        int sharedLen = dis.readInt();
        // The 8 covers the count and the prefix length, both ints.
        offset += sharedLen+8;
        byte[] shared = new byte[sharedLen];
        dis.readFully(shared);
        
        // Read the rest of the image buffers, copying the shared portion of each
        while (--numImages >= 0) {
            int totalLen = dis.readInt();
            int restLen = totalLen-sharedLen;
            offset += restLen+4;
            byte[] image = new byte[totalLen];
            System.arraycopy(shared, 0, image, 0, sharedLen);
            dis.readFully(image, sharedLen, restLen);
            // numImages counts down, so the first image in the stream lands in the last slot. With
            // 3 images, the first read fills result[2] and the last fills result[0].
            result[numImages] = Image.createImage(image, 0, totalLen);
        }
        ++readCount;
        return result;
    }
    
    /**
     * Reads a count and then that many modified-UTF-8 strings from the named resource, then closes
     * it.
     */
    protected String[] readStrings(String uri) throws IOException {
        DataInputStream dis = openResource(uri);
        int count = dis.readInt();
        String[] strings = new String[count];
        for (int i = 0; i < count; i++) {
            strings[i] = dis.readUTF();
        }
        dis.close();
        return strings;
    }
    
    protected String readStringAt(String uri, int index) throws IOException {
        DataInputStream dis = openResource(uri);
        dis.readInt();
        String result = null;
        // Reads index + 1 strings and returns the last one, so index is zero-based and a negative
        // index returns null.
        while (index >= 0) {
            result = dis.readUTF();
            --index;
        }
        dis.close();
        return result;
    }
    
    /**
     * The caller's buffer must be at least the stored length. Only that many bytes are filled and
     * the rest of buf is left as it was.
     */
    protected void readBytesInto(DataInputStream dis, byte[] buf) throws IOException {
        int length = dis.readInt();
        dis.readFully(buf, 0, length);
        offset += length+4;
        ++readCount;
    }
    
    /**
     * Allocates exactly the stored length. A length of 0 yields an empty array and still counts as
     * a block.
     */
    protected byte[] readBytes(DataInputStream dis) throws IOException {
        int length = dis.readInt();
        byte[] buffer = new byte[length];
        dis.readFully(buffer);
        offset += length+4;
        ++readCount;
        return buffer;
    }
    
    /**
     * Translates each queued event into at most one handleMenuAction call. In MODE_NONE it returns
     * after clearing the music flag and handles nothing.
     */
    protected void handleKeys(int frameMillis) {
        musicPlaying = false;
        if (mode == MODE_NONE) return;
        
        // pos walks from keyHead up to keyTail. keyHead is not advanced here, so the events stay
        // queued until pollKey or clearKeys removes them.
        int pos = keyHead;
        int end = keyTail;
        // Acts as a one-shot permit, so a burst of DOWN or FIRE events turns at most one page per
        // call.
        int inputDelay = 1;
        
        while (pos != end) {
            // The wrap is tested before the read because pos is incremented after reading the
            // last slot. continue re-tests the loop condition with the wrapped value.
            if (pos >= keyBuffer.length) {
                pos = 0;
                continue;
            }
                
            int event = keyBuffer[pos++];
            int actionType = -1;
            int actionTarget = 0;
            int actionParam = 0;
            
            if (mode == MODE_LIST) {
                // List actions report listId as the id and the new or chosen index as the value.
                actionTarget = listId;
                
                switch(event) {
                    case EVENT_UP:
                        actionType = 0;
                        // With wrap, UP from item 0 of 5 selects 4 and reports it. Without wrap,
                        // selection stays at 0 and nothing is reported.
                        --selected;
                        if (selected < 0) {
                            if (wrap) {
                                selected = itemCount - 1;
                            }
                            else {
                                selected = 0;
                                actionType = -1;
                            }
                        }
                        actionParam = selected;
                        break;
                        
                    case EVENT_DOWN: 
                        actionType = 0;
                        ++selected;
                        if (selected >= itemCount) {
                            if (wrap) {
                                selected = 0;
                            }
                            else {
                                selected = itemCount - 1;
                                actionType = -1;
                            }
                        }
                        actionParam = selected;
                        break;
                    
                    // The left soft key and FIRE both choose the current item.
                    case EVENT_SOFT_LEFT:
                    case EVENT_FIRE:
                        actionType = 1;
                        actionParam = selected;
                        break;
                    
                    default:
                        actionType = -1;
                }
                
            }
            else if (mode == MODE_TEXT) {                
                // Text actions report menuId as the id. actionParam stays 0.
                actionTarget = menuId;
                // Flags are re-read for every event, so a page turn in handleMenuAction is
                // reflected for the next event.
                int flags = getFlags();
                
                switch (event) {
                    case EVENT_UP:
                        if ((flags & 0x1) > 0) {
                            --depth;
                            actionType = 3;
                        }
                        break;

                    // Only one page forward per call
                    case EVENT_DOWN:
                    case EVENT_FIRE:
                        if ((flags & 0x2) > 0 && inputDelay != 0) {
                            ++depth;
                            actionType = 4;
                            inputDelay = 0;
                        }
                        break;

                    case EVENT_SOFT_RIGHT:
                        // Reported regardless of page position. UP and DOWN are reported only when
                        // their flag allows the move.
                        actionType = 5;
                        break;
                }
            }
            
            // Invoke event handler
            if (actionType >= 0) {
                handleMenuAction(actionType, actionTarget, actionParam);
            }
        }        
    }
    
    // List handling
    protected int listId;
    protected int itemCount;
    protected String[] items;
    /**
     * Width of the widest item, used to centre items in paintList and getItemBounds.
     */
    protected int maxWidth;
    /**
     * Height of the whole list without padding after the last item.
     */
    protected int totalHeight;
    protected int[] itemWidths;
    /**
     * Font height plus the padding, so consecutive items are this far apart.
     */
    protected int itemHeight;
    protected int selected;
    
    private BitmapFont listFont;
    private boolean wrap;

    /**
     * Measures each item and switches to list mode with item 0 selected. With 3 items, font height
     * 10 and padding 4, itemHeight is 14 and totalHeight is 3*14-4 = 38.
     */
    public void setupItems(int listId, String[] items, BitmapFont font, int paddingY, boolean wrap) {
        this.listId = listId;
        this.items = items;
        this.listFont = font;
        this.wrap = wrap;

        itemCount = items.length;
        itemWidths = new int[itemCount];
        maxWidth = 0;
        int i = itemCount;
        while (--i >= 0) {
            int width = font.stringWidth(items[i]);
            if (width > maxWidth) maxWidth = width;
            itemWidths[i] = width;
        }
        itemHeight = font.height + paddingY;
        totalHeight = itemCount * itemHeight - paddingY;
        selected = 0;
        mode = MODE_LIST;
    }
    
    /**
     * Leaves list and text state in place; handleKeys just stops acting on events.
     */
    public void closeMenu() {
        mode = MODE_NONE;
    }

    /**
     * Returns {x, y, width, height} relative to the list origin, centred within maxWidth. With
     * maxWidth 60 and an item 40 wide at index 2 with itemHeight 14, it gives {10, 28, 40, font
     * height}. The height excludes padding.
     */
    public int[] getItemBounds(int index) {
        int[] res = new int[4];
        res[0] = (maxWidth - itemWidths[index]) >> 1;
        res[1] = itemHeight * index;
        res[2] = itemWidths[index];
        res[3] = listFont.height;
        return res;
    }
    
    /**
     * Items are drawn centred at x plus half of maxWidth, one itemHeight apart, starting at y.
     */
    public void paintList(Graphics g, int x, int y) {
        int cx = x + (maxWidth >> 1);
        for (int i = 0; i < itemCount; i++, y += itemHeight) {
            listFont.drawString(g, items[i], cx, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // Text handling
    
    /** Id passed to handleMenuAction. */
    private int menuId;
    
    /** Text content. */
    private String text;
    
    /** Layout produced by layoutText, drawn by renderLines. */
    private int[] layout;
    
    /** Text font for renderLines. */
    private BitmapFont textFont;
    
    /** Embedded sprites for renderLines. */
    private Animation[] sprites;
    
    /** Current page, as an index into stack. */
    private int depth;
    
    /** Page stack. stack[depth] is the layout index the current page starts at. Each time paintText()
      * is called, stack[depth + 1] gets set to the layout index of the next page, or -1 if the text
      * ends on the current page. */
    private int[] stack;
    
    /**
     * The depth argument is the size of the page stack, not a starting page. The view always opens
     * on page 0, so the stack needs room for the last page plus one slot.
     */
    protected void setupText(int menuId, String text, int[] layout, BitmapFont font, Animation[] sprites, int depth) {
        this.menuId = menuId;
        this.text = text;
        this.layout = layout;
        this.textFont = font;
        this.sprites = sprites;
        this.depth = 0;
        stack = new int[depth];
        // Index 1 is the first item in a layoutText array, right after the total height.
        stack[0] = 1;
        mode = MODE_TEXT;
    }
    
    /**
     * Each call records where the next page starts. Until a page has been painted, its following
     * stack slot still holds 0, which getFlags reads as more text to come.
     */
    protected void paintText(Graphics g, int x, int y, int w, int h, boolean skipDrawing) {
        // With skipDrawing no text line is drawn; the page is still measured for the next start.
        setClipRect(x, y, w, h, stack[depth]);
        textFont.style = 2;
        int next = renderLines(g, textFont, text, sprites, layout, 0, skipDrawing);
        stack[depth + 1] = next;
    }
    
    /**
     * Bit 0x1 means an earlier page exists. Bit 0x2 means the current page has a recorded next
     * start.
     */
    protected int getFlags() {
        int flags = 0;
        if (depth > 0) {
            flags |= 0x1;
        }
        if (stack[depth + 1] >= 0) {
            flags |= 0x2;
        }
        return flags;
    }

    // Text renderer
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    /**
     * Layout index at which renderLines starts. A negative value turns paging off, so the whole
     * layout is drawn until an item falls below the clip.
     */
    private int startIndex;
    
    public void setClipRect(int x, int y, int width, int height, int index){
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        startIndex = index;
    }

    /**
     * Walks layout items from startIndex. It returns the index where the next page begins, or -1
     * when the layout ends first or when paging is off.
     */
    public int renderLines(Graphics g, BitmapFont font, String text, Animation[] sprites, int[] layout, int yScroll, boolean skipDrawing) {
        int nextIndex = -1;
        int clipBottom = this.clipY + this.clipHeight;
        int i = this.startIndex;
        loop:
        while (i < layout.length) {
            // Element 0 holds the total height, so walking starts at 1 at the latest.
            if (i <= 0) i = 1;
            int type = layout[i++];

            switch(type){
                case 2:
                    // With paging on, a page break ends this page and the next one starts at the
                    // item after the break. With paging off, breaks are passed over.
                    if (startIndex < 0 || i == startIndex) continue;
                    nextIndex = i;
                    break loop;
            }
            final int x = this.clipX + layout[i++];
            int y = this.clipY + layout[i++] + yScroll;

            // Scroll so that the item the page starts at is at the top of the clip
            if (i == this.startIndex + 3) {
                // Shifts this item and every later one by the same amount. For example, with clipY
                // 20 and the start item laid out at 120, y is 140, yScroll becomes -120 and the
                // item draws at 20.
                yScroll = -(y - this.clipY);
                y += yScroll;
            }

            // With paging off, the first item whose top is below the clip ends the walk.
            if (startIndex >= 0 || y <= clipBottom) {
                switch (type) {
                    case 0:
                        int strStart = layout[i++];
                        int strLength = layout[i++];
                        int bottom = y + font.height;
                        // Skip if above the clip
                        if (bottom < this.clipY) break;
                        // Remember the position if past the bottom of the clip
                        if (bottom >= clipBottom && startIndex >= 0) {
                            // i has already moved past the five ints of this text item, so i - 5
                            // is the item's own start, and the next page begins there.
                            nextIndex = i - 5;
                            break loop;
                        }
                        if (!skipDrawing) {
                            font.drawSubstring(g, text, strStart, strLength, x, y, Graphics.LEFT | Graphics.TOP);
                        }
                        break;
                    case 1:
                        // Layout item value three indexes sprites.
                        Animation animation = sprites[layout[i++]];
                        bottom = y + animation.frameHeight;
                        if (bottom < this.clipY) break;
                        if (bottom >= clipBottom && startIndex >= 0) {
                            // A sprite item is four ints long.
                            nextIndex = i - 4;
                            break loop;
                        }
                        animation.draw(g, x, y);
                        // Animation.draw may change the clip, so the text clip is restored for the
                        // items that follow.
                        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                        break;
                }
            }
            else break;
        }
        return nextIndex;
    }
    
    // Text layout
    
    /** Return the value of attr ("attr=value;") inside the tag starting at offset, or null. */
    public String findAttribute(String text, String attr, int offset) {
        // Looks for attr only between offset and the next '>'. The value runs from the first '='
        // after it up to the next ';'. For example, "<spr=3;wrp=1;>" with attr "wrp" gives "1".
        // Without a later '>', null is returned.
        String result = null;
        int offsetB = text.indexOf(">", offset);
        int offsetA = text.indexOf(attr, offset);
        if (offsetA >= 0 && offsetA < offsetB) {
            int pos = text.indexOf('=', offsetA);
            result = text.substring(pos+1, text.indexOf(';', pos));
        }
        return result;
    }
    
    /**
     * A missing attribute gives 0. A value that is not a number throws NumberFormatException.
     */
    public int findIntAttribute(String text, String attr, int offset) {
        int result = 0;
        String s = findAttribute(text, attr, offset);
        if (s != null) result = Integer.parseInt(s);
        return result;
    }
    
    /** Lay out text with embedded tags. Element 0 of the result is the total height, followed by
      * items: text lines {0, x, y, start, length}, sprites {1, x, y, spriteId} and page breaks {2}. */
    public int[] layoutText(BitmapFont font, String text, Animation[] sprites, int pageWidth) {
        // Measures characters one by one until the line overflows, a tag is reached or the text
        // ends. It then emits a text item for the line and restarts measuring at the first
        // character of the next line. Items are collected in a growing buffer that is trimmed to
        // size at the end.
        int pageSize = 50;
        int[] buf = new int[pageSize];
        int bufLen = 1;
        char[] textChars = text.toCharArray();
        int breakLine = 0;
        boolean done = false;
        boolean skipLine = false;
        int word = 0;           // start of the current line
        int markBreak = 0;      // start of the next line
        int markIndex = 0;      // last character of the current line
        int lastChar = 0;       // last non-space character read
        int offsetX = 0, offsetY = 0;
        int halign = 0;
        
        int markWidth = 0;
        int renderedWidth = 0;
        int renderedHeight = 0;
        int freeWidth = pageWidth;
        boolean wrapping = false;
        int wrapMarkerOffsetY = 0;
        // An item found in one pass is held here and appended at the top of the next pass, after
        // any line it follows has been emitted.
        int[] markers = new int[5];
        int markersLen = 0; 
        int i = 0;
        
        while (true){
            if (breakLine != 0){
                breakLine = 0;
                // Below a wrapped sprite: restore the full width and lay out the line again
                if (wrapping && offsetY+font.height > wrapMarkerOffsetY){
                    offsetX = 0;
                    freeWidth = pageWidth;
                    wrapping = false;
                    offsetY = wrapMarkerOffsetY;
                    skipLine = true;
                    // The line is measured again, so the end of the text is reached again.
                    done = false;
                    continue;
                }
                // When the current line holds no break point, it runs up to the character before
                // i.
                if (markIndex < word) markIndex = i - 1;
                
                int lineX;
                switch (halign){
                    case 1:
                        lineX = offsetX + (freeWidth - markWidth >> 1);
                        break;
                    case 2:
                        lineX = offsetX + freeWidth - markWidth;
                        break;
                    default:
                        lineX = offsetX;
                }
                markersLen = 5;
                markers[0] = 0;
                markers[1] = lineX;
                markers[2] = offsetY;
                markers[3] = word;
                // The length counts the last character, so a line from index 10 to 14 has length
                // 5.
                markers[4] = markIndex + 1 - word;
                
                word = markBreak;
                if (offsetY + font.height > renderedHeight) renderedHeight = offsetY + font.height;
                // lineSpacing, not font height, moves down to the next line. Height only feeds
                // renderedHeight.
                offsetY += font.lineSpacing;
                skipLine = true;
            }
            
            // Restart measuring at the start of the next line
            if (skipLine){
                skipLine = false;
                i = word;
                renderedWidth = 0;
                markWidth = 0;
            }
            if (markersLen > 0) {
                // Expand buffer if needed
                if (bufLen + markersLen > pageSize){
                    pageSize += 50;
                    final int[] temp = buf;
                    buf = new int[pageSize];
                    for (int j = temp.length; --j >= 0; ){
                        buf[j] = temp[j];
                    }
                }
                // Write deferred items into buffer
                for (int j = 0; j < markersLen; ++j) buf[bufLen++] = markers[j];
                // Clear deferred items
                markersLen = 0;
            }
            
            // Break if finished
            if (done) break;
            
            // text must contain at least one character, because this reads index 0 before any end
            // check.
            char ch = textChars[i];
            
            // Spacing between characters on the same line
            if (word != i){
                renderedWidth += font.charSpacing;
            }
            
            if (ch == '<'){
                // Finish the pending line before the tag
                if (word < i){
                    breakLine = 1;
                    markBreak = i;
                    markIndex = lastChar;
                    markWidth = renderedWidth;
                    continue;
                }
                // A tag is identified by the three characters after '<', so every '<' needs at
                // least three characters after it. Unrecognised tags are skipped like the others.
                String subStr = new String(textChars, i + 1, 3);
                if (subStr.equals("pag")){
                    markersLen = 1;
                    markers[0] = 2;
                }
                else if (subStr.equals("brk")){
                    // A brk tag adds a blank line's worth of space.
                    offsetY += font.lineSpacing;
                }
                else if (subStr.equals("vsp")){
                   offsetY += findIntAttribute(text, "vsp", i);
                }
                else if (subStr.equals("hal")){
                    halign = findIntAttribute(text, "hal", i);
                }
                else if (subStr.equals("spr")){
                    int spriteId = findIntAttribute(text, "spr", i);
                    int spriteAlign = findIntAttribute(text, "hal", i);
                    int spriteOffsetX = findIntAttribute(text, "hsp", i);
                    int spriteOffsetY = findIntAttribute(text, "vsp", i);
                    int wrap = findIntAttribute(text, "wrp", i);
                    
                    Animation sprite = sprites[spriteId];
                    // Offsets count on both sides. For a 16x16 frame with hsp 2 and vsp 3, the
                    // sprite occupies 20 by 22.
                    int spriteWidth = sprite.frameWidth + (spriteOffsetX << 1);
                    int spriteHeight = sprite.frameHeight + (spriteOffsetY << 1);
                    
                    int spriteX;
                    switch (spriteAlign){
                        case 1:
                            spriteX = offsetX + (freeWidth - spriteWidth >> 1);
                            // A centred sprite never has text beside it.
                            wrap = 0;
                            break;
                        case 2:
                            spriteX = offsetX + freeWidth - spriteWidth;
                            break;
                        default:
                            spriteX = offsetX + spriteOffsetX;
                            // With left alignment and wrapping, following lines start to the right
                            // of the sprite.
                            if (wrap == 1){
                                offsetX = spriteWidth;
                            }
                            break;
                    }
                    int spriteY = offsetY + spriteOffsetY;
                    // Without wrap, text continues below the sprite. With wrap, only the free
                    // width shrinks until a line reaches wrapMarkerOffsetY.
                    if (wrap == 0){
                        offsetY += spriteHeight;
                    }
                    else {
                        // Text flows beside the sprite until its bottom
                        freeWidth = pageWidth - spriteWidth;
                        wrapping = true;
                        wrapMarkerOffsetY = offsetY + spriteHeight;
                    }
                    // The sprite's bottom, including its lower margin, also counts toward the
                    // total height.
                    if (spriteY + spriteHeight > renderedHeight) renderedHeight = spriteY + spriteHeight;
                    markersLen = 4;
                    markers[0] = 1;
                    markers[1] = spriteX;
                    markers[2] = spriteY;
                    markers[3] = spriteId;
                }
                
                while (textChars[i] != '>') ++i;
                word = i + 1;
            }
            else if (ch == ' '){
                // Remember the end of the last word as a break point
                if (markIndex != lastChar){
                    markIndex = lastChar;
                    markWidth = renderedWidth;
                }
                
                // A space at the start of a line is dropped by moving the line start past it.
                if (word == i) ++word;
                else {
                    renderedWidth += font.spaceWidth;
                }
            }
            else {
                lastChar = i;
                renderedWidth += font.charWidth(ch);
                
                // Overflowing sets up a break at the last recorded word end. The next line then
                // starts just after that word end.
                if (renderedWidth > freeWidth){
                    breakLine = 1;
                    skipLine = true;
                    markBreak = markIndex + 1;
                }
            }
            
            ++i;
            // Reaching the end flushes the last line. done lets the loop run once more so that
            // line's item is written before leaving.
            if (i >= textChars.length) {
                breakLine = 1;
                done = true;
                markIndex = lastChar;
                markWidth = renderedWidth;
            }
        }
        // Element 0 becomes the lowest bottom of any line or sprite.
        buf[0] = renderedHeight;
        final int[] temp = buf;
        buf = new int[bufLen];
        // Copy items to return buffer
        for (int j = bufLen; --j >= 0; ){
            buf[j] = temp[j];
        }
        return buf;
    }
    
    /**
     * Each pass rebuilds the string with the first occurrence replaced by val in decimal, until
     * none is left. For example, "Lv X of X" with "X" and 3 gives "Lv 3 of 3".
     */
    public String replaceAllWith(String s, String searchStr, int val) {
        do {
            int pos = s.indexOf(searchStr);
            if (pos >= 0) {
                StringBuffer stringbuffer = new StringBuffer();
                stringbuffer.append(s.substring(0, pos));
                stringbuffer.append(val);
                stringbuffer.append(s.substring(pos + searchStr.length()));
                s = stringbuffer.toString();
            } else {
                return s;
            }
        } while (true);
    }
    
    /**
     * Receives every list, text and key-sequence action; see the class comment for the type codes.
     */
    public abstract void handleMenuAction(int type, int id, int value);

    // Generic utilities
    
    /** Return a random integer {0, 1, ..., maxValue-1}. */
    public static int randomInt(int maxValue) {
        int r = random.nextInt();
        // -(r + 1) stays positive for the smallest int too.
        if (r < 0) r = -(r + 1);
        // maxValue must be positive, since % by zero throws. For example, r = -8 becomes 7, and 7
        // % 5 gives 2.
        return r % maxValue;
    }
    
    /** Return a random index from an array of weights. The chance of picking a particular index is its
      * weight divided by the sum of the weights. */
    public static int pickWeighted(int[] weights, int sum) {
        // sum must be positive and at most the total of weights, or the walk runs past the array's
        // end. For weights {2, 5, 3}, sum 10 and a draw of 6, 6 is not below 2, so the walk moves
        // on with 4, and 4 is below 5, so index 1 is returned.
        int value = randomInt(sum);
        int i = 0;
        do {
            int weight = weights[i];
            if (value < weight) return i;
            value -= weight;
            i++;
        } while (true);
    }
    
    /** Shuffle an array by swapping random pairs of elements the given number of times. */
    public void shuffle(int[] array, int times) {
        // The array must not be empty when times is positive, because randomInt(0) throws. Draws
        // that pick the same index twice swap nothing.
        int size = array.length;
        int i = times;
        while (--i >= 0) {
            int first = randomInt(size);
            int second = randomInt(size);
            if (first != second) {
                int temp = array[first];
                array[first] = array[second];
                array[second] = temp;
            }
        }
    }
}
