/*
 * Manages a strip of tabs kept as Binding objects in the items Vector: fixed tabs whose types come
 * from three stored settings, an optional type 2 tab, and conversation or page tabs opened at run
 * time. Public methods add, find, reorder and remove tabs and route incoming messages and status
 * lines into the right conversation model. They keep selected, the visible window
 * firstVisible..lastVisible and selectedWidth consistent, and most of them lock on items.
 * paintList and paintTab draw the strip from those fields and from the gradient arrays built by
 * loadGradients, so resetLayout and loadGradients must run after the screen width or header height
 * changes. The thread's run loop waits to be notified of selection changes and clears needsRedraw
 * once the selection settles.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TabController extends Thread {
    /**
     * Canvas that receives notices, repaint flags and busy counts through beginUpdate and
     * endUpdate; its display plays the alert sounds.
     */
    private MainCanvas display;
    /**
     * Contact list searched by id when a message arrives for a contact that has no open tab.
     */
    private EntryList contacts;
    /**
     * Ordered tabs, each a Binding, in screen order from left to right. The Vector is also the
     * lock most methods take before they touch the tab fields.
     */
    public Vector items;
    /**
     * Index in items of the highlighted tab; it is reset to 0 by rebuilds and reorders.
     */
    public int selected;
    /**
     * How many tabs fit across visibleSpan when one of them is crowdedSelectedWidth wide and the
     * others are tabWidth wide.
     */
    private int visibleCount;
    /**
     * Per-row fill colors for the selected tab, with headerHeight-3 entries set by loadGradients.
     */
    private int[] selectedTabGradient;
    /**
     * Per-row fill colors for an unselected tab that is not blinking.
     */
    private int[] itemGradient;
    /**
     * Per-row fill colors for a busy unselected tab during the on phase of the blink.
     */
    private int[] busyGradient;
    /**
     * One color per header row, painted behind the whole strip.
     */
    private int[] backgroundGradient;
    /**
     * First item index drawn in the strip; it stays -1 until a window update sets it.
     */
    private int firstVisible = -1;
    /**
     * Last item index drawn in the strip, inclusive.
     */
    private int lastVisible = -1;
    /**
     * Slot of the type 7 tab in tabOrder. reloadMobPage, removeItem and closeAll also use it as an
     * item index, which holds while the fixed tabs occupy the first items in tabOrder order.
     */
    public int homeIndex;
    /**
     * Time of the last alert sound; a new sound plays only more than 2000 ms after it.
     */
    private long lastAlertTime;
    /**
     * Set once the tab limit notice has been shown so that it appears only once; rebuildTabs and
     * removeItem clear it.
     */
    private boolean maxWarned;
    /**
     * Current width in px of the selected tab; unselected tabs are always tabWidth wide.
     */
    private int selectedWidth;
    /**
     * Width given to the selected tab when there are more tabs than visibleCount.
     */
    private int crowdedSelectedWidth;
    /**
     * Set when the selection lands on a page or list type tab, and cleared by run() once the
     * selection settles, or at once for conversation tabs.
     */
    public boolean needsRedraw;
    /**
     * True while run() is blocked in wait().
     */
    public boolean idle;
    
   
    /**
     * Tab type codes for the first three positions, read from settings 22, 23 and 24 and written
     * back by reorderTabs.
     */
    private int[] tabOrder = new int[3];
    /**
     * Pixel span available for tabs: the screen width less 7 px on each side, since tabs start at
     * x 7.
     */
    private int visibleSpan;

    /**
     * Width in px of every unselected tab, which is also the step between tab positions.
     */
    private int tabWidth;
    
    public TabController(MainCanvas display, EntryList contacts) {
    	this.idle = true;
    	this.homeIndex = 0;
    	// Because the timer starts now, no alert sound plays in the first 2000 ms.
    	this.lastAlertTime = System.currentTimeMillis();
    	// Layout from a 21 px row and a 61 px first slot. Example: lcdWidth 240 gives visibleSpan
    	// 226, visibleCount (226-61)/21+1 = 8, then crowdedSelectedWidth 226-7*21 = 79. The selected tab
    	// absorbs the width the other rows leave over.
    	this.tabWidth = 21;
    	this.crowdedSelectedWidth = 61;
    	this.selectedWidth = this.crowdedSelectedWidth;
    	this.visibleSpan = MainCanvas.screenWidth - 14;
    	this.visibleCount = (this.visibleSpan - this.crowdedSelectedWidth) / this.tabWidth + 1;
    	// The integer division above leaves a remainder, so crowdedSelectedWidth is recomputed to absorb it.
    	// visibleCount-1 normal rows plus crowdedSelectedWidth then fill visibleSpan exactly.
    	this.crowdedSelectedWidth = this.visibleSpan - (this.visibleCount - 1) * this.tabWidth;
        
    	this.items = new Vector();
        // display must be set before rebuildTabs, which reads display.connection for the home
        // page.
        this.display = display;
        this.contacts = contacts;
        
        // tabOrder must be filled before rebuildTabs, which adds the fixed tabs in this order.
        this.tabOrder[0] = SettingsStore.getSetting(22);
        this.tabOrder[1] = SettingsStore.getSetting(23);
        this.tabOrder[2] = SettingsStore.getSetting(24);
        this.rebuildTabs();
        this.loadGradients();
    }
    
    /**
     * Must repeat the constructor's layout arithmetic exactly. Call it after lcdWidth changes so
     * visibleCount and crowdedSelectedWidth match the new width.
     */
    public final void resetLayout() {
    	// Only the size fields are recomputed. The window bounds are left as they are, and
    	// selectedWidth holds 61 until the next updateSelectedWidth, for example through
    	// recalcSelectedWidth.
    	this.tabWidth = 21;
    	this.crowdedSelectedWidth = 61;
    	this.selectedWidth = this.crowdedSelectedWidth;
    	this.visibleSpan = MainCanvas.screenWidth - 14;
    	this.visibleCount = (this.visibleSpan - this.crowdedSelectedWidth) / this.tabWidth + 1;
    	this.crowdedSelectedWidth = this.visibleSpan - (this.visibleCount - 1) * this.tabWidth;
    }
    
    /**
     * The tab gradients have titleHeight-3 entries because paintTab fills rows 3..titleHeight-1.
     * The background needs titleHeight entries, one per strip line.
     */
    public final void loadGradients() {
    	// Example: headerHeight 20 gives 17 colors for each tab gradient and 20 for the
    	// background. paintTab and paintList index these arrays by row up to headerHeight, so they
    	// must be rebuilt whenever headerHeight changes.
    	int h = MainCanvas.headerHeight - 3;
    	// Each gradient runs between two colors read with getItemValue: 5 and 6 for the selected
    	// tab, 8 and 9 for normal tabs, 11 and 12 for busy tabs, and 3 and 4 for the background.
    	this.selectedTabGradient = AppUtil.interpolateColors(AppUtil.getItemValue(5), AppUtil.getItemValue(6), h);
        this.itemGradient = AppUtil.interpolateColors(AppUtil.getItemValue(8), AppUtil.getItemValue(9), h);
        this.busyGradient = AppUtil.interpolateColors(AppUtil.getItemValue(11), AppUtil.getItemValue(12), h);
        this.backgroundGradient = AppUtil.interpolateColors(AppUtil.getItemValue(3), AppUtil.getItemValue(4), MainCanvas.headerHeight);
    }
    
    public final void rebuildTabs() {
        synchronized (this.items) {
            // Every tab is discarded, including any open conversation tabs.
            this.items.removeAllElements();
            this.maxWarned = false;
            // Resetting the window to -1 lets the addTab calls below rebuild it from the new tabs.
            this.firstVisible = -1;
            this.lastVisible = -1;
            // selected is reset first so that addTab's width calculation reads item 0 and not an
            // old index.
            this.selected = 0;
            // The page is created even when no slot holds type 7; in that case it is never added.
            PageManager home = new PageManager(this.display, this.display.connection);
            // Slot values other than 7, 1 and 8 add nothing, so later fixed tabs move up one item.
            // Example: tabOrder 1, 7, 8 gives items of types 1, 7, 8 with selected and homeIndex
            // both 1, because the later non-selecting add of type 8 leaves the selection alone.
            for (int i = 0; i < 3; ++i) {
                // With select true, addTab selects the new home tab. The home page is loaded only after
                // it has been added.
                if (this.tabOrder[i] == 7) {
                    this.addTab(7, null, home, true);
                    home.loadHome();
                    this.homeIndex = i;
                }
                else if (this.tabOrder[i] == 1) {
                    this.addTab(1, null, null, false);
                }
                else if (this.tabOrder[i] == 8) {
                    this.addTab(8, null, null, false);
                }
                
            }
            // When setting 17 equals 1, a type 2 tab is appended after the fixed ones without
            // being selected.
            if (SettingsStore.getSetting(17) == 1) {
                this.addTab(2, null, null, false);
            }
        }
    }
    
    public final void reloadMobPage() {
        synchronized (this.items) {
            // homeIndex is used as an item index here.
            final PageManager page = this.pageAt(this.homeIndex);
            // The page is pointed at the canvas's current connection before it loads.
            page.setLoader(this.display.connection);
            // Because the old queue is locked first, the swap waits for any thread that holds its
            // monitor before the empty Vector replaces it.
            synchronized (page.prefetchUrls) {
                page.prefetchUrls = new Vector();
            }
            page.loadPage(AppUtil.buildUrl("/sites/index.php?c=home&v=midlet&a=get_mobpage", null), null, false, false, true);
        }
    }
    
    private void updateFirstVisible(){
    	// Places the window so that it ends at lastVisible. Example: with 12 tabs and visibleCount
    	// 8, lastVisible 10 gives firstVisible 3 and lastVisible 5 gives 0; any count of 8 or
    	// fewer tabs also gives 0.
    	final int itemsCount = this.items.size();
    	if(itemsCount > visibleCount){
    		if(lastVisible > (visibleCount - 1))
    			firstVisible = lastVisible - visibleCount + 1;
    		else
    			firstVisible = 0;
    	}else{
    		firstVisible = 0;
    	}
    }
    
    private void updateLastVisible(){
    	// Extends the window from firstVisible. Example: with 12 tabs and visibleCount 8,
    	// firstVisible 3 gives lastVisible 10; with 5 tabs lastVisible is 4 whatever firstVisible
    	// is.
    	final int itemsCount = this.items.size();
    	if(itemsCount > visibleCount){
    		lastVisible = firstVisible + visibleCount - 1;
    	}else{
    		lastVisible = itemsCount - 1;
    	}
    }
    
    /**
     * With more tabs than fit, the selected tab takes the fixed crowdedSelectedWidth width. Otherwise it is
     * widened to fit its title plus 12+9+2 px of icon and padding, capped so all rows still fit.
     * Example: 3 tabs, span 226, row 21, title 80 gives 103, and 103+42 = 145 fits.
     */
    private void updateSelectedWidth(final int titleLen){
    	if(this.items.size() > visibleCount){
    		selectedWidth = crowdedSelectedWidth;
    	}else{
    		// The 12, 9 and 2 px match paintTab, where the label starts 19 px into the tab and
    		// gets the width minus 22 px. Example at the cap: 8 tabs, span 226 and title 200 need
    		// 223 + 147 = 370, so the width becomes 226 - 147 = 79.
    		if(12 + titleLen + 9 + 2 + (this.items.size()-1) * tabWidth <= this.visibleSpan){
    			selectedWidth = 12 + titleLen + 9 + 2;
    		}
    		else {
        		selectedWidth = this.visibleSpan - (this.items.size()-1) * tabWidth;
        	}
    	}
    }
    
    public final boolean mergeOrAdd(final int type, final MessageList2 session, final PageManager page, final boolean select) {
        synchronized (this.items) {
            final int size = this.items.size();
            int index = -1;
            for (int i = 0; i < size; ++i) {
                final Binding binding = (Binding)this.items.elementAt(i);
                // The scan stops at the first match, and types 2, 1, 7 and 8 are never merged
                // into. With state above 1, a type 4 or 5 tab with the same title matches.
                // Otherwise target.matches(kind, title) must hold, and then a type 3 tab counts
                // only for kind 1 while a type 6 tab counts for any kind.
                if (binding.id != 2 && binding.id != 1 && binding.id != 7 && binding.id != 8) {
                    if (session.state > 1) {
                        if ((binding.id == 4 || binding.id == 5) && binding.target.title.equals(session.title)) {
                            index = i;
                            break;
                        }
                    }
                    else if (binding.target.matches(session.kind, session.title)) {
                        if (session.kind == 1 && binding.id == 3) {
                            index = i;
                            break;
                        }
                        if (binding.id != 6) {
                            continue;
                        }
                        index = i;
                        break;
                    }
                }
            }
            
            boolean added;
            // A merge copies the session's display fields onto the existing model, and the session
            // object itself is not put into items.
            if (index >= 0) {
                final MessageList2 target = ((Binding)this.items.elementAt(index)).target;
                // A type of 0 or below keeps the existing type.
                if (session.type > 0) {
                    target.type = session.type;
                }
                target.label = session.label;
                target.text = session.text;
                target.styleKey = session.styleKey;
                target.style = session.style;
                target.visible = true;
                target.locked = session.locked;
                // Calls queued on the existing model are replayed into it in order, then the queue
                // is cleared so they are not added twice.
                for(int i = 0, sz = target.pending.size(); i<sz; ++i) {
                	final PendingCall call = (PendingCall)target.pending.elementAt(i);
                	target.addEntry(call.type, call.sender, call.text, call.link, call.flags, call.icon, call.color, call.tag, call.notify, call.messageId, call.offset);
                }
                target.pending.removeAllElements();              
                // Requests a repaint with every flag bit set.
                this.display.addRepaintFlags(Integer.MAX_VALUE);
                // A merge also reports true.
                added = true;
            }
            else {
                // A new tab is appended, so the last index is taken as its position. If addTab
                // refused at the limit, index ends up on the previous last tab.
                added = this.addTab(5, session, null, false);
                index = this.items.size() - 1;
            }
            // Only state 3 moves the selection to the tab; if addTab refused, this selects the
            // previous last tab.
            if (session.state == 3) {
                this.setSelected(index);
            }
            return added;
        }
    }
    
    /**
     * The limit is checked before adding, so the Vector can reach 27 items. The user warning fires
     * once until a removal or rebuild clears maxWarned. With select true the new tab becomes selected
     * and scrolled into view at the right edge. Otherwise only the visible window is widened.
     */
    public final boolean addTab(final int type, final MessageList2 session, final PageManager page, final boolean select) {
        synchronized (this.items) {
            // Example: with 25 tabs the check passes and a 26th is added; with 26 tabs every
            // further call is refused.
            if (this.items.size() > 25) {
                if (!this.maxWarned) {                	
                	display.pushNotice(AppUtil.getLocalizedString(338), 43, AppUtil.getLocalizedString(120), MainCanvas.currentMode, 2, -1);
                    this.maxWarned = true;
                }
                return false;
            }
            // A non-null page takes precedence; otherwise session is stored, and it may be null
            // for the fixed tab types.
            if (page != null) {
                this.items.addElement(new Binding(type, page));
            }
            else {
                this.items.addElement(new Binding(type, session));
            }
            
            // Selecting makes the new tab the right end of the window. Otherwise lastVisible grows
            // to include the new tab only while the window still has room, and firstVisible is
            // left as it is.
            if(select) {
            	lastVisible = this.items.size() - 1;
            	selected = lastVisible;
            	updateFirstVisible();
            }else{
            	updateLastVisible();
            }
            // The width is recomputed after selected changes because it depends on the selected
            // tab's title and on the new tab count.
            updateSelectedWidth(currentTitleWidth());
            if(select) {
            	// currentMode changes only when the new tab is selected.
            	this.applyTabMode(selected);
            }
            
            return true;
        }
            
    }
    
    /**
     * choice 0 or 1 applies a fixed permutation of the three fixed tabs. choice 2 swaps the type 8 tab to
     * the front. Any other choice, or a type 8 tab already first or absent, returns false without
     * changes.
     */
    public final boolean reorderTabs(final int choice) {
        synchronized (this.items) {
            int action;
            switch (choice) {
                case 0: {
                	System.arraycopy(PermutationTables.homeFirstTabOrder, 0, this.tabOrder, 0, 3);
                    action = 0;
                    break;
                }
                case 1: {
                	System.arraycopy(PermutationTables.contactsFirstTabOrder, 0, this.tabOrder, 0, 3);
                    action = 0;
                    break;
                }
                case 2: {
                    action = 1;
                    break;
                }
                default: {
                    return false;
                }
            }
            if (action == 0) {
                // The first three items are taken as the fixed tabs and saved in a snapshot before
                // any is overwritten, so each slot can be filled from the old set.
                final Binding[] fixedTabs = new Binding[this.tabOrder.length];
                for (int i = 0; i < fixedTabs.length; ++i) {
                    fixedTabs[i] = (Binding)this.items.elementAt(i);
                }
                for (int j = 0; j < fixedTabs.length; ++j) {                	
                	System.out.println("tabOrdering[" + j + "]: " + this.tabOrder[j]);
                    // Slot j receives the snapshot tab whose type equals tabOrder[j]; findByType
                    // returns null when no tab has that type.
                    this.items.setElementAt(findByType(fixedTabs, this.tabOrder[j]), j);
                }
            }
            else {
                // The slot in tabOrder is also used as the item index, so the swap relies on items
                // following tabOrder.
                final int index = this.slotOfType(8);
                if (index <= 0) {
                    return false;
                }
                // Move the type 8 tab to the front
                this.tabOrder[index] = this.tabOrder[0];
                this.tabOrder[0] = 8;
                // Items are swapped the same way so that tabOrder and the first items stay in
                // step. Example: order 7, 1, 8 becomes 8, 1, 7.
                final Object first = this.items.elementAt(0);
                this.items.setElementAt(this.items.elementAt(index), 0);
                this.items.setElementAt(first, index);
            }
            // The new order is saved to settings 22 to 24 so that the next rebuild uses it.
            SettingsStore.putSetting(22, this.tabOrder[0]);
            SettingsStore.putSetting(23, this.tabOrder[1]);
            SettingsStore.putSetting(24, this.tabOrder[2]);            
            // After any reorder the first tab is selected and the window restarts at 0.
            selected = 0;
            firstVisible = 0;
            updateLastVisible();
            updateSelectedWidth(currentTitleWidth());
            applyTabMode(0);
            // homeIndex follows the type 7 slot and is -1 if no slot holds 7.
            homeIndex = slotOfType(7);            
            return true;
        }
    }
    
    /**
     * Returns the first tab of the given type in tabs, or null if there is none.
     */
    private static Binding findByType(final Binding[] tabs, final int type) {
        for (int i = 0; i < tabs.length; ++i) {
            if (tabs[i].id == type) {
                return tabs[i];
            }
        }
        return null;
    }
    
    /**
     * Returns the position of type in tabOrder, or -1. This is a settings slot, not a search of
     * items.
     */
    private int slotOfType(final int type) {
        for (int i = 0; i < this.tabOrder.length; ++i) {
            if (this.tabOrder[i] == type) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Scans items, not tabOrder, and returns the lowest index of a type 7 tab, or -1.
     */
    public final int indexOfHome() {
        synchronized (this.items) {
            for (int size = this.items.size(), i = 0; i < size; ++i) {
                if (((Binding)this.items.elementAt(i)).id == 7) {
                    return i;
                }
            }
            return -1;
        }
    }
    
    /**
     * Returns the lowest item index with the given type, or -1.
     */
    public final int indexOfType(final int type) {
        synchronized (this.items) {
            for (int size = this.items.size(), i = 0; i < size; ++i) {
                if (((Binding)this.items.elementAt(i)).id == type) {
                    return i;
                }
            }
            return -1;
        }
    }
    
    public final void addLineToPrivateChats(final String text, final int tabType, final int color, final String tag) {
        synchronized (this.items) {
            // Every type 3 tab gets the line, each as a type 3 entry with flags 6, the fixed color
            // 16711680 and message id "-1".
            for (int size = this.items.size(), i = 0; i < size; ++i) {
                switch (((Binding)this.items.elementAt(i)).id) {
                    case 3:
                        ((Binding)this.items.elementAt(i)).target.addEntry(3, null, text, null, (short)6, -1, 16711680, null, true, "-1", 0);
                        break;
                }
            }
        }
    }
    
    /**
     * Only a type 5 tab with title roomName is updated. Returns false when none exists.
     */
    public final boolean addLineToRoom(final String roomName, final int tabType, final int type, final String text, final int color, final String tag) {
        synchronized (this.items) {
            final int indexOfNamed = this.indexOfNamed(roomName, 5);
            if (indexOfNamed == -1) {
                return false;
            }
            ((Binding)this.items.elementAt(indexOfNamed)).target.addEntry(type, null, text, null, (short)6, -1, color, null, true, "-1", 0);
            return true;
        }
    }
    
    public final void updateDisplayTitles() {
        synchronized (this.items) {
            // Passes the title of each type 5 tab to display.joinRoom with true, in tab order.
            for (int size = this.items.size(), i = 0; i < size; ++i) {
                if (((Binding)this.items.elementAt(i)).id == 5) {
                    this.display.joinRoom(((Binding)this.items.elementAt(i)).target.title, true);
                }
            }
        }
    }
    
    /**
     * Measures, in MainCanvas.boldFont, the title that paintTab shows for the selected tab, so
     * this switch must stay in step with paintTab's. It returns the width of string 128 when there
     * are no tabs or the type is not listed.
     */
    private int currentTitleWidth() {
    	String title = AppUtil.getLocalizedString(128);
        if (this.items.size() > 0) {
            switch (((Binding)this.items.elementAt(selected)).id) {
                case 7:
                case 9: {
                	title = pageAt(selected).getCurrentTitle();
                    break;
                }
                case 1: {
                	title = AppUtil.getLocalizedString(128);
                    break;
                }
                case 2: {
                	title = AppUtil.getLocalizedString(324);
                    break;
                }
                case 6:
                case 3: {
                	title = ((Binding)this.items.elementAt(selected)).target.getTitle();
                    break;
                }
                case 8: {
                	title = (((Binding)this.items.elementAt(selected)).target != null) ?  ((Binding)this.items.elementAt(selected)).target.title : AppUtil.getLocalizedString(398);
                    break;
                }
                case 4: {
                	title = AppUtil.getLocalizedString(135);
                    break;
                }
                case 5: {
                	title = (((Binding)this.items.elementAt(selected)).target != null) ? ((Binding)this.items.elementAt(selected)).target.title : AppUtil.getLocalizedString(66);
                    break;
                }
            }
        }
        
        return MainCanvas.boldFont.stringWidth(title);
    }
   
    /**
     * Unlocked lookup; an index outside items throws from Vector.elementAt.
     */
    public final MessageList2 modelAt(final int index) {
        return ((Binding)this.items.elementAt(index)).target;
    }
    
    /**
     * Unlocked lookup of the page bound to the tab; an index outside items throws from
     * Vector.elementAt.
     */
    public final PageManager pageAt(final int index) {
        return ((Binding)this.items.elementAt(index)).owner;
    }
    
    /**
     * Returns null only when there are no tabs; otherwise index must be in range.
     */
    public final Binding entryAt(final int index) {
        if (this.items.size() > 0) {
            return ((Binding)this.items.elementAt(index));
        }
        return null;
    }
    
    /**
     * Finds a conversation tab for the contact and channel kind, or opens one. Kind 1 matches by url.
     * Other kinds match by the attribute under codeForId(kind), and codeForId below 0 skips that
     * match.
     */
    public final void openContact(final StoredEntry contact, final int kind, final int state) {
        synchronized (this.items) {
            int index = -1;
            MessageList2 target = null;
            for (int size = this.items.size(), i = 0; i < size; ++i) {
                // target keeps the last model checked, so after a match it is the matching model;
                // index stays -1 when nothing matched.
                target = ((Binding)this.items.elementAt(i)).target;
                if (target != null) {
                    if (kind == 1 && target.matches(1, contact.url)) {
                        index = i;
                        break;
                    }
                    // For kind 1, a tab that fails the url test is still tried under codeForId.
                    final int codeForId = MainCanvas.codeForId(kind);
                    if (codeForId >= 0 && target.matches(kind, contact.getAttribute(String.valueOf(codeForId)))) {
                        index = i;
                        break;
                    }
                }
            }
            if (index != -1) {
                // The matched tab takes the requested kind, then it is selected and its busy mark
                // cleared.
                target.kind = kind;
                this.setSelected(index);
                this.setTabBusy(index, false);
            }
            else {
                // Without a match, a new selected tab is opened, type 3 for kind 1 and type 6
                // otherwise, with state 1.
                this.addTab((kind == 1) ? 3 : 6, new MessageList2(contact, kind, null, 1, this.display, 0), null, true);
            }
        }
    }
    
    public final int indexOfUrlItem(final String url) {
        synchronized (this.items) {
            for (int size = this.items.size(), i = 0; i < size; ++i) {
                // Only type 3 tabs are compared, by getEntryName.
                if (((Binding)this.items.elementAt(i)).id == 3 && ((Binding)this.items.elementAt(i)).target.getEntryName().equals(url)) {
                    return i;
                }
            }
            return -1;
        }
    }
    
    public final int indexOfTypeNamed(final int type, final String title) {
        synchronized (this.items) {
            for (int size = this.items.size(), i = 0; i < size; ++i) {
                if (((Binding)this.items.elementAt(i)).id == type) {
                    // Types 3 and 6 compare getTitle() and type 4 compares the title field; any
                    // other type never matches, even when it equals type.
                    if ((((Binding)this.items.elementAt(i)).id == 3 || ((Binding)this.items.elementAt(i)).id == 6)) {
                        if(((Binding)this.items.elementAt(i)).target.getTitle().equals(title)) {
                        	return i;
                        }
                    }
                    else if (((Binding)this.items.elementAt(i)).id == 4 && ((Binding)this.items.elementAt(i)).target.title.equals(title)) {
                        return i;
                    }
                }
            }
            return -1;
        }
    }
    
    public final int indexOfNamed(final String title, final int type) {
        synchronized (this.items) {
            for (int size = this.items.size(), i = 0; i < size; ++i) {
                if (((Binding)this.items.elementAt(i)).id == type) {
                    // Compares the title field directly, so a tab of the given type must have a
                    // non-null model.
                    if (((Binding)this.items.elementAt(i)).target.title.equals(title)) {
                        return i;
                    }
                }
            }
            return -1;
        }
    }
    
    /**
     * Turns the first tab whose model matches the mapped id and key into a type 4 tab titled title.
     * Its entry link is dropped and its state becomes 2. The width is then recalculated because
     * the title changed.
     */
    public final void makeGroupChat(final String title, final String key, final byte code) {
        synchronized (this.items) {
            int index = -1;
            // code is mapped to a channel id through idForCode and narrowed to a byte before
            // matching.
            final byte idForCode = (byte)MainCanvas.idForCode(code);
            MessageList2 target = null;
            for (int size = this.items.size(), i = 0; i < size; ++i) {
                target = ((Binding)this.items.elementAt(i)).target;
                // Only the first matching tab is converted.
                if (target != null && target.matches(idForCode, key)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                target = ((Binding)this.items.elementAt(index)).target;
                target.title = title;
                target.entry = null;
                ((Binding)this.items.elementAt(index)).target.state = 2;
                ((Binding)this.items.elementAt(index)).id = 4;
                recalcSelectedWidth();
            }
        }
    }
    
    /**
     * Places one incoming message, picking the tab the same way as mergeOrAdd. state above 1 matches
     * type 4/5 tabs by title roomName. Otherwise matches(kind, key) accepts type 3 for kind 1 and type 6 for
     * other kinds. Without a match a tab is created first, and the sound plays when a message was
     * stored.
     */
    public final void addMessage(int type, int contactId, String text, int kind, String key, String sender, int state, final String roomName, final String link, final short flags, final int icon, final int color, final String tag, String messageId, final int offset) {
        synchronized (this.items) {
        	int index = -1;
        	MessageList2 target = null;
        	boolean stored = true;
        	final int size = this.items.size();
        	
        	// Type 2 messages always carry id "-1", replacing whatever the caller passed.
        	if(type == 2) {
                messageId = "-1";
            }
        	
            for (int i = 0; i < size; ++i) {
                // target is left pointing at the last model checked, which is the matching one
                // when the scan breaks.
                target = ((Binding)this.items.elementAt(i)).target;
                if (target != null) {
                	if (((Binding)this.items.elementAt(i)).id == 2 || ((Binding)this.items.elementAt(i)).id == 1 || ((Binding)this.items.elementAt(i)).id == 7 || ((Binding)this.items.elementAt(i)).id == 8) {
                		continue;
                	}
                	
                	if (state > 1) {
                		if (((Binding)this.items.elementAt(i)).id == 4 || ((Binding)this.items.elementAt(i)).id == 5) {
                			
                			if (((Binding)this.items.elementAt(i)).target.title.equals(roomName)) {
                				index = i;
                				break;
                			}
                		}
                	}
                	else {
                		if (((Binding)this.items.elementAt(i)).target.matches(kind, key)) {
                			if (kind == 1 && ((Binding)this.items.elementAt(i)).id == 3) {
                				index = i;
                				break;
                			}
                			else {
                				if (((Binding)this.items.elementAt(i)).id != 6) {
                					continue;
                				}
                				index = i;
                				break;
                			}
                		}
                		else {
                			continue;
                		}
                	}
                }
                else {
                	if (((Binding)this.items.elementAt(i)).id == 2 || ((Binding)this.items.elementAt(i)).id == 1 || ((Binding)this.items.elementAt(i)).id == 7 || ((Binding)this.items.elementAt(i)).id == 8) {
                		continue;
                	}
                	
                	if (state > 1) {
                		if (((Binding)this.items.elementAt(i)).id == 4 || ((Binding)this.items.elementAt(i)).id == 5) {
                			
                			if (((Binding)this.items.elementAt(i)).target.title.equals(roomName)) {
                				index = i;
                				break;
                			}
                		}
                	}
                	else {
                		if (((Binding)this.items.elementAt(i)).target.matches(kind, key)) {
                			if (kind == 1 && ((Binding)this.items.elementAt(i)).id == 3) {
                				index = i;
                				break;
                			}
                			else {
                				if (((Binding)this.items.elementAt(i)).id != 6) {
                					continue;
                				}
                				index = i;
                				break;
                			}
                		}
                		else {
                			continue;
                		}
                	}
                }
            }
            
            if (index != -1) {
                // In a room, a line whose sender equals roomName is a room notice: it becomes type
                // 3, gets id "-1" when none was given, and for state 2 the sender shows as string
                // 135.
                if (state > 1) {
                    if (roomName.equals(sender)) {
                    	type = 3;
                        if (messageId == null || messageId.length() == 0) {
                        	messageId = "-1";
                        }
                        if (state == 2) {
                        	sender = AppUtil.getLocalizedString(135);
                        }
                    }
                    
                    // Room lines with a null id get "0", while private lines below get "-1".
                    if (messageId == null) {
                    	messageId = "0";
                    }
                    
                    stored = target.addEntry(type, sender, text.trim(), link, flags, icon, color, tag, true, messageId, 0);
                }
                else {
                    // When the sender is the conversation key itself, the tab's title is shown as
                    // the sender. Example: key "k1" with sender "k1" shows the contact's title.
                    if (key.equals(sender)) {
                    	sender = target.getTitle();
                    }
                    if (messageId == null) {
                    	messageId = "-1";
                    }
                    
                    stored = target.addEntry(type, sender, text.trim(), link, flags, icon, color, tag, true, messageId, 0);
                }
            }
            else {
                if (state > 1) {
                    // The room notice rules run before the tab is added so that the first entry
                    // below uses the adjusted type.
                    target = new MessageList2(null, kind, roomName, state, this.display, 0);
                    if (roomName.equals(sender)) {
                    	type = 3;
                        if (messageId == null || messageId.length() == 0) {
                        	messageId = "-1";
                        }
                        if (state == 2) {
                        	sender = AppUtil.getLocalizedString(135);
                        }
                    }
                    // State 2 makes a type 4 tab; any other state above 1 makes a type 5 tab.
                    if (state != 2) {
                    	stored = this.addTab(5, target, null, false);
                    }
                    else {
                    	stored = this.addTab(4, target, null, false);
                    }
                }
                else {                	
                    StoredEntry entry = null;
                    // contactId of -1 means no contact lookup. The tab then gets a temporary entry keyed
                    // by key.
                    if (contactId != -1) {
                        System.out.println("search for contact");
                        final int indexOfId = this.contacts.indexOfId(contactId);
                        if (indexOfId >= 0) {
                            entry = this.contacts.getEntry(indexOfId);                            
                        }
                        System.out.println("search for contact" + indexOfId);
                    }
                    StoredEntry tempEntry;
                    
                    // A found contact gets a model built on its stored entry, in a type 3 tab for
                    // kind 1 and a type 6 tab otherwise.
                    if (entry != null) {
                        System.out.println("search for contact: FOUND contact " + key);
                        target = new MessageList2(entry, kind, null, state, this.display, 0);
                        if (kind == 1) {
                            stored = this.addTab(3, target, null, false);
                        }
                        else {
                            stored = this.addTab(6, target, null, false);
                        }                        
                    }
                    else {
                    	// Item is not in contacts,
                        // so we create a temporary entry
                        System.out.println("search for contact: Cannot find it in contact list" + key);
                    	// The temporary entry is named by key and has -1 ids; this code does not
                    	// add it to contacts.
                    	tempEntry = new StoredEntry(key, -1, -1, 0);
                    	if (kind == 1) {                        	
                    		// For kind 1 the key is stored under field 57. Other kinds store it
                    		// under codeForId(kind).
                    		tempEntry.setValue(57, key);
                            stored = this.addTab(3, new MessageList2(tempEntry, kind, null, state, this.display, 0), null, false);                            
                        }
                        else {
                        	tempEntry.setEntry(-1, key, MainCanvas.codeForId(kind), 0);
                            stored = this.addTab(6, new MessageList2(tempEntry, kind, null, state, this.display, 0), null, false);
                        }
                        
                    }
                }
                // When addTab refuses at the limit, the message is dropped with no busy mark and
                // no sound.
                if (!stored) {
                    return;
                }
                                
                // The new tab is the last item because addTab appends.
                index = this.items.size() - 1;
                target = ((Binding)this.items.elementAt(index)).target;
                
                try {
                    // The last argument to addEntry differs by kind: false unless kind is 1.
                    if (kind != 1) {
                    	// The sender is the tab title when there is one; otherwise a type 3 line
                    	// in a state 2 tab shows string 135, and any other line shows sender.
                    	stored = target.addEntry(type, (target.getTitle() != null) ? target.getTitle()
                    			: ((type == 3 && target.state == 2) ? AppUtil.getLocalizedString(135) : sender), text.trim(), link, flags, icon, color, tag, false, messageId, 0);
                    }else{                    		
                    	stored = target.addEntry(type, (target.getTitle() != null) ? target.getTitle()
                    			: ((type == 3 && target.state == 2) ? AppUtil.getLocalizedString(135) : sender), text.trim(), link, flags, icon, color, tag, true, messageId, 0);
                    }
                }
                catch (Exception ex) {
                    // The exception is printed and stored keeps true from addTab, so the sound may
                    // still play.
                    ex.printStackTrace();
                }
                
            }
            // A message for a background tab marks it busy, and one for the selected tab clears
            // any busy mark.
            if (this.selected != index) {
                this.setTabBusy(index, true);
            }
            else {
                this.setTabBusy(index, false);
            }
            // The sound needs setting 2 equal to 1, a stored message and more than 2000 ms since
            // the last sound. Example: messages at 0, 1500 and 2500 ms after a sound give a sound
            // only at 2500, which then restarts the timer.
            if (SettingsStore.getSetting(2) == 1 && stored && System.currentTimeMillis() - this.lastAlertTime > 2000L) {
                this.lastAlertTime = System.currentTimeMillis();
                AlertType.INFO.playSound(this.display.display);
            }
        }
    }
    
    public final void enqueueEntry(final int type, final int contactId, final String text, final int kind, final String key, final String sender, final int state, final String roomName, final String link, final short flags, final int icon, final int color, final String tag, final String messageId) {
        // Always sends a type 2 message, so addMessage sets its id to "-1". Link, flags, icon,
        // color and offset are fixed here; only contactId, text, kind, key, sender, state,
        // roomName and tag come from the caller.
        this.addMessage(2, contactId, text, kind, key, sender, state, roomName, null, (short)1, -1, -1, tag, null, 0);
    }
    
    public final void paintList(final Graphics graphics) {
        synchronized (this.items) {
            boolean litMarker = false;
            // Draws one horizontal line per header row, so backgroundGradient needs headerHeight
            // entries.
            for (int i = 0; i < MainCanvas.headerHeight; ++i) {
                graphics.setColor(this.backgroundGradient[i]);
                graphics.drawLine(0, i, MainCanvas.screenWidth, i);
            }
            // Tabs hidden on the left get a left marker. It lights only when the first busy,
            // non-selected hidden tab is found during the blink's on phase, and the scan stops at
            // that tab either way.
            if (this.firstVisible > 0) {
                for (int j = 0; j < this.firstVisible; ++j) {
                    if (((Binding)this.items.elementAt(j)).isBusy() && this.selected != j) {
                        if (this.display.blinkState) {
                            AppUtil.drawLeftArrow(graphics, true, 0, MainCanvas.headerHeight / 2 - 6);
                            litMarker = true;
                            break;
                        }
                        break;
                    }
                }
                // Otherwise the plain marker is drawn.
                if (!litMarker) {
                    AppUtil.drawLeftArrow(graphics, false, 0, MainCanvas.headerHeight / 2 - 6);
                    litMarker = false;
                }
            }
            // litMarker carries over from the left marker. A lit left marker therefore also suppresses the
            // plain right marker when nothing on the right blinks.
            if (this.lastVisible < this.items.size() - 1) {
                // The right side scans from the last tab inward with the same rule.
                for (int k = this.items.size() - 1; k > this.lastVisible; --k) {
                    if (((Binding)this.items.elementAt(k)).isBusy() && this.selected != k) {
                        if (this.display.blinkState) {
                            AppUtil.drawRightArrow(graphics, true, MainCanvas.screenWidth - 12, MainCanvas.headerHeight / 2 - 6);
                            litMarker = true;
                            break;
                        }
                        break;
                    }
                }
                if (!litMarker) {
                    AppUtil.drawRightArrow(graphics, false, MainCanvas.screenWidth - 12, MainCanvas.headerHeight / 2 - 6);
                }
            }
                        
            // The selected tab's x assumes every tab before it in the window is tabWidth wide.
            final int selectedx = 7 + (selected - firstVisible) * tabWidth;
            // Unselected tabs are laid out left to right from x 7.
            int unselectedx = 7;
            
            for(int i=firstVisible;i<=lastVisible;++i) {
            	if(i==selected){
            		// The selected slot reserves selectedWidth so the tabs after it start past
            		// the widened tab.
            		unselectedx+=selectedWidth;
            	}else{
            		unselectedx += this.paintTab(unselectedx, i, false, graphics);
            	}
            }
           
            // The selected tab is painted last so that its outline and the baseline it draws are
            // not covered by its neighbours. Example: firstVisible 2, selected 4 and tabWidth 21
            // put it at x 7 + 42 = 49, the gap the loop left for it.
            this.paintTab(selectedx, selected, true, graphics);
        }
    }
    
    /**
     * Draws one tab at x offset and returns its width: selectedWidth when isSelected, otherwise tabWidth.
     * A busy unselected tab alternates its fill with blinkState.
     */
    private int paintTab(int offset, final int index, final boolean isSelected, final Graphics graphics) {
        int width = isSelected ? selectedWidth : tabWidth;
        if (isSelected) {
        	graphics.setColor(AppUtil.getItemValue(14));
        }else{
        	graphics.setColor(AppUtil.getItemValue(15));
        }
    	
        // Draws the outline: left edge, top edge at y 1 and right edge. Example: offset 7 and
        // width 21 draw x 7, the top from 8 to 25 and the right edge at 26, leaving one blank
        // column before the next tab at 28.
        graphics.drawLine(offset, 2, offset, MainCanvas.headerHeight - 1);
        graphics.drawLine(offset + 1, 1, offset + width - 1 - 2, 1);
        graphics.drawLine(offset + width - 1 - 1, 2, offset + width - 1 - 1, MainCanvas.headerHeight - 1);
        if (isSelected) {
            graphics.setColor(AppUtil.getItemValue(7));
        }
        else {
            graphics.setColor(AppUtil.getItemValue(10));
        }
        // Row 2 is a highlight line under the top edge.
        graphics.drawLine(offset + 1, 2, offset + width - 1 - 2, 2);
        
        // Rows 3 to headerHeight-1 are filled from the gradient, one color per row.
        if (isSelected) {
        	for (int j = 0; j < MainCanvas.headerHeight - 3; ++j) {
        		graphics.setColor(selectedTabGradient[j]);
        		graphics.drawLine(offset + 1, j + 3, offset + width - 1 - 2, j + 3);
        	}
        }else if (((Binding)items.elementAt(index)).isBusy() && display.blinkState) {
        	graphics.setColor(AppUtil.getItemValue(13));
            graphics.drawLine(offset + 1, 2, offset + width - 1 - 2, 2);
            for (int k = 0; k < MainCanvas.headerHeight - 3; ++k) {
            	graphics.setColor(busyGradient[k]);
            	graphics.drawLine(offset + 1, k + 3, offset + width - 1 - 2, k + 3);
            }
        }else{
        	for (int l = 0; l < MainCanvas.headerHeight - 3; ++l) {
            	graphics.setColor(itemGradient[l]);
            	graphics.drawLine(offset + 1, l + 3, offset + width - 1 - 2, l + 3);
            }                                                                                                                   
        }
        // The selected tab draws the bottom line across the rest of the screen and leaves its own
        // width open.
        if (isSelected) {
        	graphics.setColor(AppUtil.getItemValue(14));
        	graphics.drawLine(0, MainCanvas.headerHeight-1, offset, MainCanvas.headerHeight-1);
        	graphics.drawLine(offset+width-1, MainCanvas.headerHeight-1, MainCanvas.screenWidth, MainCanvas.headerHeight-1);
        }
        // Picks the title and icon per type; the title cases match currentTitleWidth.
        String title = AppUtil.getLocalizedString(128);
        int iconID = 0;
        switch (((Binding)items.elementAt(index)).id) {
            case 7:
            case 9: {
            	title = pageAt(index).getCurrentTitle();
            	iconID = 56;
                break;
            }
            case 1: {
            	title = AppUtil.getLocalizedString(128);
            	iconID = 52;
                break;
            }
            case 2: {
                title = AppUtil.getLocalizedString(324);
                iconID = 53;
                break;
            }
            case 6:
            case 3: {
            	title = ((Binding)items.elementAt(index)).target.getTitle();
            	iconID = 58;
                break;
            }
            case 8: {
            	title = (((Binding)items.elementAt(index)).target != null) ?  ((Binding)items.elementAt(index)).target.title : AppUtil.getLocalizedString(398);
            	iconID = 54;
                break;
            }
            case 4: {
            	title = AppUtil.getLocalizedString(135);
            	iconID = 57;
                break;
            }
            case 5: {
            	title = (((Binding)items.elementAt(index)).target != null) ? ((Binding)items.elementAt(index)).target.title : AppUtil.getLocalizedString(66);
            	iconID = 57;
                break;
            }
        }
        // The icon sits 4 px in from the tab's left edge and 4 px down.
        AppUtil.drawSprite(graphics, iconID, offset + 1 + 3, 4, Graphics.LEFT | Graphics.TOP);
        
        // Only the selected tab shows text. The text is ellipsized to the tab width minus 22 px
        // and drawn 19 px in, just after the icon; for example, width 103 leaves 81 px.
        if(isSelected) {
        	String label; 
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            label = AppUtil.ellipsize(title, width - 12 - 1 - 9, graphics);
            graphics.setColor(AppUtil.getItemValue(17));
            graphics.drawString(label, offset+1+6+12, 3, Graphics.LEFT | Graphics.TOP); 
        }              
        
        return width;
    }
    
    public final void setSelected(final int selected) {
        synchronized (this.items) {
            final int previous = this.selected;
            this.selected = selected;
            // A selection outside the window becomes the window's right end; a selection inside it
            // leaves the window where it is.
            if (this.selected > this.lastVisible || this.selected < this.firstVisible) {
                this.lastVisible = this.selected;
            }
            updateSelectedWidth(currentTitleWidth());
            // firstVisible is derived from lastVisible first, then lastVisible from firstVisible,
            // which bounds the window by the tab count.
            updateFirstVisible();
            this.updateLastVisible();
            this.applyTabMode(this.selected);
            // Viewing a tab clears its busy mark.
            this.setTabBusy(this.selected, false);
            // For types 7, 9, 8, 1 and 2, an actual change sets needsRedraw and calls notify on
            // this thread object, which run() waits on; any exception from notify is ignored.
            // Other types clear needsRedraw at once.
            if (this.typeAt(this.selected) == 7 || this.typeAt(this.selected) == 9 || this.typeAt(this.selected) == 8 || this.typeAt(this.selected) == 1 || this.typeAt(this.selected) == 2) {
                if (previous != selected) {
                    this.needsRedraw = true;
                    try {
                        this.notify();
                    }
                    catch (Exception ex) {}
                }
            }
            else {
                this.needsRedraw = false;
            }
        }
    }
    
    private void applyTabMode(final int index) {
        // Sets the canvas-wide currentMode by tab type; an unlisted type leaves it unchanged.
        switch (((Binding)this.items.elementAt(index)).id) {
            case 7:
            case 9: {
                MainCanvas.currentMode = 48;
                break;
            }
            case 1: {
                MainCanvas.currentMode = 10;
                break;
            }
            case 8: {
                MainCanvas.currentMode = 55;
                break;
            }
            case 2: {
                MainCanvas.currentMode = 50;
                break;
            }
            case 6:
            case 3:
            case 4:
            case 5: {
                MainCanvas.currentMode = 6;
                break;
            }
        }
    }
    
    /**
     * Same mapping without side effects, returning -1 for unlisted types. Unlike applyTabMode,
     * type 9 is not mapped here.
     */
    public final int modeForTab(final int index) {
        int currentMode = -1;
        switch (((Binding)this.items.elementAt(index)).id) {
            case 7: {
                currentMode = 48;
                break;
            }
            case 1: {
                currentMode = 10;
                break;
            }
            case 8: {
                currentMode = 55;
                break;
            }
            case 2: {
                currentMode = 50;
                break;
            }
            case 6:
            case 3:
            case 4:
            case 5: {
                currentMode = 6;
                break;
            }
        }
        return currentMode;
    }
    
    public final int typeAt(final int index) {
        return ((Binding)this.items.elementAt(index)).id;
    }
    
    /**
     * direction 1 moves left and direction 2 moves right, wrapping around at both ends. Other values only reapply
     * the mode and width for the current tab. The window is shifted just enough to keep the
     * selection visible.
     */
    public final void moveSelection(final int direction) {
        synchronized (this.items) {
            // Example of moving left from tab 0 with 12 tabs and visibleCount 8: selected becomes
            // 11, lastVisible 11 and firstVisible 4.
            if (direction == 1) {
                if (this.selected == 0) {
                    this.selected = this.items.size() - 1;
                    this.lastVisible = this.selected;
                    this.updateFirstVisible();
                }
                else {
                    --this.selected;
                    // Stepping past the left edge of the window shifts the window by one.
                    if (this.selected < this.firstVisible) {
                        this.firstVisible = this.selected;
                        this.updateLastVisible();
                    }
                }
            }
            else if (direction == 2) {
                // Wrapping right jumps back to tab 0 with the window at the start.
                if (this.selected == this.items.size() - 1) {
                    this.selected = 0;
                    this.firstVisible = this.selected;
                    this.updateLastVisible();
                }
                else {
                    ++this.selected;
                    if (this.selected > this.lastVisible) {
                        this.lastVisible = this.selected;
                        this.updateFirstVisible();
                    }
                }
            }
            this.applyTabMode(this.selected);
            updateSelectedWidth(currentTitleWidth());
            this.setTabBusy(this.selected, false);
            // This list omits type 9, and needsRedraw is set whenever one of these types is
            // selected, whether or not the index changed.
            if (this.typeAt(this.selected) == 7 || this.typeAt(this.selected) == 8 || this.typeAt(this.selected) == 1 || this.typeAt(this.selected) == 2) {
                this.needsRedraw = true;
                try {
                    this.notify();
                }
                catch (Exception ex) {}
            }
            else {
                this.needsRedraw = false;
            }
            // A full repaint is always requested.
            this.display.addRepaintFlags(Integer.MAX_VALUE);
        }
    }
    
    /**
     * busy true marks a background tab busy and calls beginUpdate once. Any other call on a busy tab
     * clears it with one endUpdate. Each beginUpdate is therefore paired with one endUpdate. index of
     * -1 is ignored.
     */
    public final void setTabBusy(final int index, final boolean busy) {
        synchronized (this.items) {
            if (index != -1) {
                // A busy request for the selected tab falls through to the clearing branch.
                if (busy && index != this.selected) {
                    if (!((Binding)this.items.elementAt(index)).isBusy()) {
                        ((Binding)this.items.elementAt(index)).setBusy(true);
                        this.display.beginUpdate();
                    }
                }
                else if (((Binding)this.items.elementAt(index)).isBusy()) {
                    ((Binding)this.items.elementAt(index)).setBusy(false);
                    this.display.endUpdate();
                }
            }
        }
    }
    
    /**
     * Adds a status line to the type 3 or 6 tab whose entry id is contactId. The text is chosen by status: 1,
     * 3 and 4 have their own strings, anything else uses 165. It flags the tab and may play the
     * sound like new messages.
     */
    public final void updateContactStatus(final int contactId, final int status) {
        synchronized (this.items) {
            int index = -1;
            Binding binding = null;
            for (int size = this.items.size(), i = 0; i < size; ++i) {
                if (((Binding)this.items.elementAt(i)).id == 3 || ((Binding)this.items.elementAt(i)).id == 6) {
                    binding = (Binding)this.items.elementAt(i);
                    // Only type 3 and 6 tabs are matched, by the id of their entry.
                    if (binding.target.getEntryId() == contactId) {
                        index = i;
                        break;
                    }
                }
            }
            if (index != -1) {
                // The line is a type 3 entry from string 152, with the tab's title filled into the
                // status string chosen by status.
                binding.target.addEntry(3, AppUtil.getLocalizedString(152), (status == 1) ? AppUtil.fillPlaceholder(AppUtil.getLocalizedString(166), binding.target.getTitle()) : ((status == 3) ? AppUtil.fillPlaceholder(AppUtil.getLocalizedString(164), binding.target.getTitle()) : ((status == 4) ? AppUtil.fillPlaceholder(AppUtil.getLocalizedString(163), binding.target.getTitle()) : AppUtil.fillPlaceholder(AppUtil.getLocalizedString(165), binding.target.getTitle()))), null, (short)1, -1, -1, null, true, "-1", 0);
                if (this.selected != index) {
                    this.setTabBusy(index, true);
                }
                // The sound check does not depend on whether addEntry stored the line.
                if (SettingsStore.getSetting(2) == 1 && System.currentTimeMillis() - this.lastAlertTime > 2000L) {
                    this.lastAlertTime = System.currentTimeMillis();
                    AlertType.INFO.playSound(this.display.display);
                }
            }
        }
    }
    
    public final boolean removeItem(final int index) {
    	synchronized (this.items) {
            // Index -1 and the home tab are refused.
            if (index == -1 || index == this.homeIndex) {
                return false;
            }
            // The busy mark is cleared before removal so that the canvas gets its matching
            // endUpdate.
            this.setTabBusy(index, false);
            this.items.removeElementAt(index);
            this.maxWarned = false;
            // Removing at or before the selection moves it one place left. Example: with selected
            // 5, removing tab 5 selects the old tab 4; removing tab 0 while 0 is selected keeps 0,
            // which is now the next tab.
            if (index <= this.selected) {
                --this.selected;
                if (this.selected < 0) {
                	selected = 0;
                }
            }
            // The window shifts left by one whenever tabs are hidden on the left, wherever the
            // removal happened.
            if (this.firstVisible > 0) {
                --this.firstVisible;
            }
            updateLastVisible();
            // Mode and width follow the new selection.
            this.applyTabMode(this.selected);
            updateSelectedWidth(currentTitleWidth());
            return true;
        }
    }
    
    public final boolean removeCurrent() {
        synchronized (this.items) {
            // Only a type 7 tab that is not the home tab can be closed this way.
            if (this.typeAt(this.selected) != 7 || this.selected == this.homeIndex) {
                return false;
            }
            removeItem(this.selected);
            return true;
        }
    }
    
    /**
     * Closes every type 7 tab but the home tab (L415 "Close all" in the home tab's page menu).
     */
    public final void closeAll() {
        synchronized (this.items) {
            // Walking from the end keeps the unvisited indices valid as tabs are removed.
            for (int i = this.items.size() - 1; i >= 0; --i) {
                if (this.typeAt(i) == 7 && i != this.homeIndex) {
                    removeItem(i);
                }
            }
        }
    }
    
    public final void recalcSelectedWidth() {
        synchronized (this.items) {
            updateSelectedWidth(currentTitleWidth());
        }
    }
    
    public final boolean prefetchNextPage() {
        synchronized (this.items) {
            boolean loaded = false;
            if (this.typeAt(this.selected) == 7) {
                loaded = this.entryAt(this.selected).owner.loadNextPrefetch();
            }
            // When the selected tab is not a page or loaded nothing, type 7 tabs are tried in
            // order and the first successful loadNextPrefetch returns true; the selected tab may
            // be asked again here.
            if (!loaded) {
                for (int size = this.items.size(), i = 0; i < size; ++i) {
                    if (((Binding)this.items.elementAt(i)).id == 7 && ((Binding)this.items.elementAt(i)).owner.loadNextPrefetch()) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
    }
    
    public final int indexOfPage(final PageManager pageManager) {
        synchronized (this.items) {
            for (int size = this.items.size(), i = 0; i < size; ++i) {
                // Only type 7 tabs are compared, using equals on the PageManager.
                if (((Binding)this.items.elementAt(i)).id == 7 && ((Binding)this.items.elementAt(i)).owner.equals(pageManager)) {
                    return i;
                }
            }
            return -1;
        }
    }
    
    public final ListMenu3 buildOpenChatsMenu() {
        synchronized (this.items) {
            // Lists only the conversation tabs of types 3, 6, 4 and 5, in tab order.
            final ListMenu3 menu = new ListMenu3(47, AppUtil.getLocalizedString(9));
            for (int size = this.items.size(), i = 0; i < size; ++i) {
                switch (((Binding)this.items.elementAt(i)).id) {
                    case 3: {
                        // Each entry carries its item index i so that a choice maps back to a tab,
                        // and "*" marks a busy tab. Types 3 and 6 use icon 58 and the title, type
                        // 4 uses icon 57 with string 135, and type 5 uses icon 57 with the title
                        // field.
                        menu.addEntry(58, ((Binding)this.items.elementAt(i)).target.getTitle(), (byte)1, ((Binding)this.items.elementAt(i)).isBusy() ? "*" : null, i, false, null);
                        break;
                    }
                    case 6: {
                        menu.addEntry(58, ((Binding)this.items.elementAt(i)).target.getTitle(), (byte)1, ((Binding)this.items.elementAt(i)).isBusy() ? "*" : null, i, false, null);
                        break;
                    }
                    case 4: {
                        menu.addEntry(57, AppUtil.getLocalizedString(135), (byte)1, ((Binding)this.items.elementAt(i)).isBusy() ? "*" : null, i, false, null);
                        break;
                    }
                    case 5: {
                        menu.addEntry(57, ((Binding)this.items.elementAt(i)).target.title, (byte)1, ((Binding)this.items.elementAt(i)).isBusy() ? "*" : null, i, false, null);
                        break;
                    }
                }
            }
            menu.reset();
            return menu;
        }
    }
    
    // Waits for a selection change, then clears the redraw flag once the
    // selection has stayed the same for 400 ms.
    @Override
    public final void run() {
        while (true) {
            // Any exception, including an interrupt, is swallowed and the loop goes back to
            // waiting.
            try {
                synchronized (this) {
                	// idle is set inside the monitor just before waiting.
                	this.idle = true;
                    this.wait();
                }
                this.idle = false;
                // The selection is checked every 400 ms, and the loop ends only after one full
                // interval with no change. Example: a further change 300 ms after waking is seen
                // at the 400 ms check, and the loop ends at 800 ms if nothing else moves.
                int lastSel = this.selected;
                while (true) {
                    Thread.sleep(400L);
                    if (this.selected == lastSel) {
                        break;
                    }
                    lastSel = this.selected;
                }
                // Once the selection has settled, needsRedraw is cleared and a full repaint
                // requested.
                this.needsRedraw = false;
                this.display.addRepaintFlags(Integer.MAX_VALUE);
            }
            catch (Exception ex) {
            }
        }
    }  
    
}
