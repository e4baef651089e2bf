/*
 * A name and value pair that RequestBuilder joins into its payload.
 */
package unnamed;

final class QueryParam {
    public String name;
    public String value;

    QueryParam(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
