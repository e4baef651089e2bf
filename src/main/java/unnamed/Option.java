/*
 * Pairs a numeric code with a path and a label; type is not kept.
 */
package unnamed;

public final class Option {
    public int code;
    public String path;
    public String label;
    
    public Option(int code, int type, String path, String label){
        this.code = code;
        this.path = path;
        this.label = label;
    }
}
