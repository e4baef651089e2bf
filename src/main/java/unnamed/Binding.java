/*
 * Holds an id with either a MessageList2 target or a PageManager owner, plus a busy flag.
 */
package unnamed;

public final class Binding {

    public int id;
    public MessageList2 target;
	public PageManager owner;
    
    private boolean busy = false;
    
    public Binding(int id, MessageList2 target) {
        this.id = id;
        this.target = target;
    }

    public Binding(int id, PageManager owner) {
        this.id = id;
        this.owner = owner;
    }

    /**
     * Both accessors lock the instance, so a flag set on one thread is seen by the others.
     */
    public final synchronized boolean isBusy() { return busy; }

    public final synchronized void setBusy(boolean busy) { this.busy = busy; }

}
