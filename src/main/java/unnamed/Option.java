package unnamed;

public final class Option {
    public int code;
    public String name;
    public String value;
    
    /**
     * The type argument is accepted but not stored.
     */
    public Option(int code, int type, String path, String label){
        this.code = code;
        this.name = path;
        this.value = label;
    }
}
