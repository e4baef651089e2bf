/*
 * Loads pages and images, keeps both in one shared cache table with a recency list, tracks visited
 * pages, and runs a background thread that asks the canvas to redraw while a page is still
 * loading. A non-prefetch load takes the page from the cache, or makes a new HtmlPage and asks the
 * loader for it; storePage and storeImage turn downloaded bytes into cache entries. Most methods
 * synchronize on the manager, which is also the monitor that run waits on and that loads notify.
 * Navigation calls reach the current page only once it is loaded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PageManager extends Thread {
    /**
     * URLs gathered from the current page's prefetch lines; replaced by an empty vector on
     * loadHome and on every non-prefetch load.
     */
    public Vector prefetchUrls;
    /**
     * Cache keys of visited pages, newest last; pushHistory never appends the key already on top.
     */
    public Vector history;
    private MainCanvas canvas;
    public HtmlPage current;
    private ServerConnection loader;
    /**
     * Maps a cache key to an HtmlPage or a TimedImage; pages and images share this one table.
     */
    private Hashtable cache;
    /**
     * Cache keys in recency order, oldest first; trimCache evicts from the front once there are
     * more than 100.
     */
    private Vector cacheKeys;
    public boolean selectOpen;
    /**
     * Set by a prefetch load: true when the URL was already cached, false when a request was sent.
     */
    public boolean prefetchIdle;
    /**
     * Layout metrics shared by all pages, computed from the screen and font in the constructor.
     */
    public static int lineHeight, contentWidth, contentHeight, visibleRows, twoFifthsHeight, threeFifthsHeight, itemHeight, loadingFrame;

    public PageManager(MainCanvas canvas, ServerConnection connection) {
        // Four pixels of margin on each side: a 176-pixel screen gives a content width of 168.
        PageManager.contentWidth = MainCanvas.screenWidth - 4 - 4;
        PageManager.contentHeight = MainCanvas.screenHeight - MainCanvas.headerHeight - 4;
        final int lineHeight = MainCanvas.font.getHeight() + 2;
        PageManager.itemHeight = lineHeight;
        PageManager.lineHeight = lineHeight;
        // Both fifths divide first, so remainders are lost: a content height of 182 gives 36 per
        // fifth, so 108 and 72.
        PageManager.threeFifthsHeight = PageManager.contentHeight / 5 * 3;
        PageManager.twoFifthsHeight = PageManager.contentHeight / 5 << 1;
        // One line is held back before counting rows: content height 182 and item height 16 give
        // (182 - 16) / 16 = 10 rows.
        PageManager.visibleRows = (PageManager.contentHeight - PageManager.lineHeight) / PageManager.itemHeight;
        PageManager.loadingFrame = 28;
        this.history = new Vector();
        this.cache = new Hashtable();
        this.cacheKeys = new Vector();
        this.prefetchUrls = new Vector();
        this.canvas = canvas;
        this.loader = connection;
        // The thread starts last, once every field it reads is assigned.
        this.start();
    }

    public final void setLoader(final ServerConnection loader) {
        this.loader = loader;
    }

    /**
     * A named page gets a P prefix and a space, so url a with name f becomes Pa f; an unnamed
     * page, like an image, is keyed by its url alone.
     */
    private static String cacheKey(final String url, final String name) {
        if (name != null) {
            return new StringBuffer("P").append(url).append(" ").append(name).toString();
        }
        return url;
    }

    public final String getCurrentTitle() {
        if (this.current != null && this.current.title != null) {
            return this.current.title;
        }
        return AppUtil.getLocalizedString(193);
    }

    /**
     * Gate for the delegating methods below: a page that is absent or not yet loaded ignores them.
     */
    private boolean hasCurrent() {
        if (this.current != null) {
            return this.current.loaded;
        }
        return false;
    }

    /**
     * A page not yet loaded is handed to ServerConnection.storeErrorPage with code 206 and its
     * flags are left alone. A loaded but unfinished page is marked finished and ready and its
     * pending images and prefetch URLs are dropped, so run goes back to waiting.
     */
    public final synchronized void cancelLoad() {
        if (this.current != null && !this.current.finished) {
            if (!this.current.loaded) {
                ServerConnection.storeErrorPage(this.current.baseUrl, this.current.name, 206, 0L, this);
                return;
            }
            this.current.finished = true;
            this.current.ready = true;
            this.current.images.removeAllElements();
            this.prefetchUrls.removeAllElements();
        }
    }

    /**
     * Shows the home page, taking any cached copy without an expiry check; on a miss only a new
     * HtmlPage is made here. Unlike loadPage it does not set dirty.
     */
    public final void loadHome() {
        final String url = "http://portal.example/sites/c=world&v=midlet&a=new_home";
        this.prefetchUrls = null;
        this.prefetchUrls = new Vector();
        final HtmlPage cached;
        if ((cached = this.findCached(url, null, false)) == null) {
            this.current = new HtmlPage(this.canvas, this, url, null);
        } else {
            this.current = cached;
        }
        // Wakes run so it rechecks whether the new page needs polling.
        synchronized (this) {
            try {
                this.notify();
            } catch (Exception ex) {
            }
        }
        this.pushHistory(cacheKey(url, null));
        // Moves the home key to the end of the recency list.
        this.touchCacheKey(cacheKey(url, null), true);
    }

    public final void load(final String url, final String name, final boolean prefetch, final boolean checkExpiry) {
        this.loadPage(url, name, prefetch, checkExpiry, true);
    }

    /**
     * With prefetch set only the cache is warmed: the url is looked up without a name, requested
     * on a miss, and current, history and prefetchUrls stay as they are. Otherwise the page
     * becomes current, from cache or a fresh request, and is pushed onto history. Both paths move
     * the key to the end of cacheKeys.
     */
    public final void loadPage(final String url, final String name, final boolean prefetch, final boolean checkExpiry, final boolean flag) {
        if (prefetch) {
            final HtmlPage cached;
            if ((cached = this.findCached(url, null, checkExpiry)) == null) {
                this.loader.requestUrl(1, url, null, null, this, 0);
                this.prefetchIdle = false;
            } else {
                this.prefetchIdle = true;
            }
        } else {
            // A new page starts with no prefetch URLs; a cache hit refills them below from its
            // lines.
            this.prefetchUrls = null;
            this.prefetchUrls = new Vector();
            final HtmlPage cachedPage;
            if ((cachedPage = this.findCached(url, name, checkExpiry)) == null) {
                this.current = new HtmlPage(this.canvas, this, url, name);
                this.loader.requestUrl(1, url, name, null, this, 0);
            } else {
                this.current = cachedPage;
                // A cached page sends no request, so its image fetching and prefetch gathering
                // start here at once.
                this.canvas.recalcSelectedTabWidth();
                this.loadNextPrefetch();
                this.collectPrefetchUrls();
            }
            this.current.dirty = true;
            synchronized (this) {
                try {
                    this.notify();
                } catch (Exception ex) {
                }
            }
            this.pushHistory(cacheKey(url, name));
        }
        this.touchCacheKey(cacheKey(url, name), true);
    }

    /**
     * Drops the current page's cache entry so the load below misses and sends a fresh request; its
     * key stays in cacheKeys and loadPage moves it to the end.
     */
    public final synchronized void reload() {
        if (this.current != null) {
            final String cacheKey;
            if (this.cache.containsKey(cacheKey = cacheKey(this.current.baseUrl, this.current.name))) {
                this.cache.remove(cacheKey);
            }
            this.load(this.current.baseUrl, this.current.name, false, true);
        }
    }

    /**
     * Replaces any entry under the page's key. It does not add to cacheKeys, so trimCache evicts
     * only keys that loadPage, loadHome or loadNextPrefetch recorded.
     */
    private synchronized void cachePage(final HtmlPage htmlPage) {
        final String cacheKey;
        if (this.cache.containsKey(cacheKey = cacheKey(htmlPage.baseUrl, htmlPage.name))) {
            this.cache.remove(cacheKey);
        }
        this.cache.put(cacheKey, htmlPage);
        this.trimCache();
    }

    private synchronized void cacheImage(final TimedImage timedImage, final String key) {
        if (this.cache.containsKey(key)) {
            this.cache.remove(key);
        }
        this.cache.put(key, timedImage);
        this.trimCache();
    }

    /**
     * Removes the first copy of key, then appends it when add is true, so each key stays listed at
     * most once and the newest sits last.
     */
    private synchronized void touchCacheKey(final String key, final boolean add) {
        String existing = null;
        for (int i = 0; i < this.cacheKeys.size(); ++i) {
            if ((existing = (String)this.cacheKeys.elementAt(i)).equals(key)) {
                this.cacheKeys.removeElementAt(i);
                break;
            }
        }
        if (add) {
            this.cacheKeys.addElement(key);
        }
    }

    /**
     * Evicts oldest first: with 101 keys the first is removed from both the table and the list,
     * leaving 100.
     */
    private synchronized void trimCache() {
        while (this.cacheKeys.size() > 100) {
            final String key = (String)this.cacheKeys.firstElement();
            if (this.cache.containsKey(key)) {
                this.cache.remove(key);
            }
            this.cacheKeys.removeElementAt(0);
        }
    }

    /**
     * Without checkExpiry any cached page is returned as it is. With it, a live page is reset
     * before reuse and an expired one is removed from the table and the recency list, so the
     * caller fetches it again.
     */
    private synchronized HtmlPage findCached(final String url, final String name, final boolean checkExpiry) {
        final String cacheKey = cacheKey(url, name);
        if (this.cache.containsKey(cacheKey)) {
            final HtmlPage htmlPage = (HtmlPage)this.cache.get(cacheKey);
            if (!checkExpiry) {
                return htmlPage;
            }
            // expiresAt holds the expiry moment. A value of 0, or a time already passed, drops the
            // entry from the cache.
            if (htmlPage.expiresAt != 0L && htmlPage.expiresAt >= System.currentTimeMillis()) {
                htmlPage.reset();
                return htmlPage;
            }
            this.cache.remove(cacheKey);
            this.touchCacheKey(cacheKey, false);
            return null;
        }
        return null;
    }

    /**
     * A cached image counts while expiresAt is -1, meaning no expiry, or is still later than now;
     * an expired one is removed and null returned. Keys starting with local:, in any letter case,
     * load a bundled image that is not cached; a missing resource gives null.
     */
    public final synchronized TimedImage getCachedImage(final String key) {
        if (this.cache.containsKey(key)) {
            final TimedImage timedImage;
            if ((timedImage = (TimedImage)this.cache.get(key)).expiresAt == -1L || timedImage.expiresAt > System.currentTimeMillis()) {
                return (TimedImage)this.cache.get(key);
            }
            this.cache.remove(key);
            this.touchCacheKey(key, false);
            return null;
        } else if (key.toLowerCase().startsWith("local:")) {
            // Everything after the first colon, case kept: local:icons/a.png loads /icons/a.png.
            final String resourceName = key.substring(key.indexOf(":") + 1, key.length());
            if (resourceName.equals("migbotLoading")) {
                return new TimedImage(AppUtil.getCachedImage(131), -1L);
            }
            if (resourceName.equals("migbotHappy")) {
                try {
                    return new TimedImage(Image.createImage("/icon_dialog_happy.png"), -1L);
                } catch (Exception ex) {
                    return null;
                }
            }
            try {
                return new TimedImage(Image.createImage("/" + resourceName), -1L);
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Decodes the page as UTF-8 tokens and, when that throws or yields none, decodes again with
     * the platform default charset. A key matching the current page fills that page in place; any
     * other page is built under its url alone. Either way the page expires maxAge milliseconds
     * from now, is laid out and is cached. current must not be null.
     */
    public final synchronized void storePage(final String url, final String name, final byte[] data, final long maxAge) {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data, 0, data.length);
        Vector lines = null;
        boolean parsed = false;
        try {
            if ((lines = AppUtil.readTokens(new InputStreamReader(byteArrayInputStream, "UTF-8"))) != null && lines.size() > 0) {
                parsed = true;
            }
        } catch (Exception ex) {
        }
        // Fall back to the platform default encoding
        if (!parsed) {
            lines = AppUtil.readTokens(new InputStreamReader(new ByteArrayInputStream(data, 0, data.length)));
        }
        if (cacheKey(url, name).equals(cacheKey(this.current.baseUrl, this.current.name))) {
            this.current.expiresAt = System.currentTimeMillis() + maxAge;
            this.current.lines = lines;
            this.current.layout(MainCanvas.graphics);
            this.cachePage(this.current);
        } else {
            final HtmlPage htmlPage = new HtmlPage(this.canvas, this, url, null);
            htmlPage.expiresAt = System.currentTimeMillis() + maxAge;
            htmlPage.lines = lines;
            htmlPage.layout(MainCanvas.graphics);
            this.cachePage(htmlPage);
        }
        this.canvas.recalcSelectedTabWidth();
    }

    /**
     * A null or undecodable body still caches an entry with a null image. maxAge -1 never expires;
     * otherwise 60000 expires one minute from now.
     */
    public final synchronized void storeImage(final String key, final long maxAge, final byte[] data) {
        Image image = null;
        if (data != null) {
            try {
                image = Image.createImage(data, 0, data.length);
            } catch (Exception ex) {
                image = null;
            }
        }
        this.cacheImage(new TimedImage(image, (maxAge != -1L) ? (System.currentTimeMillis() + maxAge) : -1L), key);
    }

    /**
     * Walks the current page's image URLs from the front, dropping those already cached. The first
     * missing one is requested and removed, unless the loader already has a 922 request pending,
     * in which case it stays at the front for a later call; either way true is returned. An empty
     * list marks the page ready and returns false.
     */
    public final synchronized boolean loadNextPrefetch() {
        while (this.current.images.size() > 0) {
            final String imageUrl = this.current.images.firstElement().toString();
            if (this.getCachedImage(imageUrl) == null) {
                if (!this.loader.hasPending((short)922)) {
                    this.loader.requestPageImage(imageUrl, this);
                    this.current.images.removeElement(this.current.images.firstElement());
                }
                // Every visited image URL is moved to the end of the recency list.
                this.touchCacheKey(imageUrl, true);
                return true;
            }
            this.current.images.removeElement(this.current.images.firstElement());
            this.touchCacheKey(imageUrl, true);
        }
        this.current.ready = true;
        return false;
    }

    /**
     * Collects the url attribute of each line starting with <prefetch; duplicates are kept.
     */
    private synchronized void collectPrefetchUrls() {
        Vector attributes = null;
        for (int i = 0; i < this.current.lines.size(); ++i) {
            final String line;
            if ((line = (String)this.current.lines.elementAt(i)).startsWith("<prefetch")) {
                attributes = AppUtil.parseAttributes(line);
                for (int j = 0; j < attributes.size(); ++j) {
                    final String attribute;
                    if ((attribute = (String)attributes.elementAt(j)).toLowerCase().startsWith("url=")) {
                        // Skips the five characters url=" and the closing quote: url="a.htm" gives
                        // a.htm.
                        this.prefetchUrls.addElement(attribute.substring(5, attribute.length() - 1));
                    }
                }
            }
        }
    }

    public final String[] activateCurrent() {
        if (this.hasCurrent()) {
            return this.current.activate();
        }
        return null;
    }

    public final synchronized void commitSelect() {
        if (this.hasCurrent()) {
            this.current.commitSelect();
        }
    }

    public final synchronized void setInputValue(final String value) {
        if (this.hasCurrent()) {
            this.current.setInputValue(value);
        }
    }

    public final synchronized void pageUp() {
        if (this.hasCurrent()) {
            this.current.pageUp();
        }
    }

    public final synchronized void pageDown() {
        if (this.hasCurrent()) {
            this.current.pageDown();
        }
    }

    public final synchronized void lineDown() {
        if (this.hasCurrent()) {
            this.current.lineDown();
        }
    }

    public final synchronized void lineUp() {
        if (this.hasCurrent()) {
            this.current.lineUp();
        }
    }

    public final synchronized ListMenu3 getCurrentMenu() {
        if (this.hasCurrent()) {
            return this.current.menu;
        }
        return null;
    }

    /**
     * Skips only an immediate repeat: after A, B another B is ignored, but A is appended.
     */
    private void pushHistory(final String key) {
        if (this.history.size() == 0) {
            this.history.addElement(key);
            return;
        }
        if (!key.equals(this.history.lastElement().toString())) {
            this.history.addElement(key);
        }
    }

    /**
     * Drops the top entry and returns the new top, the page before it; a history of one entry or
     * none is left as is and yields null. Locks the history vector, not the manager.
     */
    public final String popHistory() {
        synchronized (this.history) {
            if (this.history.size() <= 1) {
                return null;
            }
            this.history.removeElementAt(this.history.size() - 1);
            return this.history.lastElement().toString();
        }
    }

    /**
     * 1 is returned when no page is loaded.
     */
    public final synchronized int getFocusType() {
        if (this.hasCurrent()) {
            return this.current.getFocusType();
        }
        return 1;
    }

    public final void run() {
        while (true) {
            // The thread polls only in mode 48 while a page is unfinished, and otherwise waits for
            // notify. The check is made under the lock that loads notify under, so none is missed.
            synchronized (this) {
                if (MainCanvas.currentMode != 48 || this.current == null || this.current.finished) {
                    try {
                        this.wait();
                    } catch (Exception ex) {
                    }
                    continue;
                }
            }
            try {
                Thread.sleep(500L);
            } catch (Exception ex) {
            }
            // Asks the canvas to redraw every half second while the page loads.
            this.canvas.addRepaintFlags(128);
        }
    }

}
