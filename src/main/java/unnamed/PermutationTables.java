package unnamed;

public final class PermutationTables {
    public static final int[] permutationA = new int[] { 7, 1, 8 };
    public static final int[] permutationB = new int[] { 1, 8, 7 };
}
