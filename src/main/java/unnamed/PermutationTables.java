/*
 * Two fixed orderings of the same three tab numbers.
 */
package unnamed;

public final class PermutationTables {
    public static final int[] homeFirstTabOrder = new int[] { 7, 1, 8 };
    public static final int[] contactsFirstTabOrder = new int[] { 1, 8, 7 };
}
