/*
 * Turns numbered placeholders into file names: each keyCode field starts as its own index in
 * decimal text, and decodeIndexes replaces it with the string the native AF returns for that index
 * plus a fixed extension. Loading the class loads native-lib so that AF can link.
 * globals.initializeConfig calls decodeIndexes ahead of its own decoding, and until that call the
 * fields hold bare numbers.
 */
package kr.co.cyvaria.chat;

public class indexs {
    /**
     * Fields 141 to 152 are declared ahead of the comment below, but decodeIndexes converts them
     * the same way as the rest.
     */
    public static String keyCode141 = "141";
    public static String keyCode142 = "142";
    public static String keyCode143 = "143";
    public static String keyCode150 = "150";
    public static String keyCode151 = "151";
    public static String keyCode152 = "152";
    /**
     * pathSuffix and pathPrefix are joined in decodeIndexes to form the extension; static
     * initializers run in textual order, so pathPrefix is set after the library load but before
     * any method can run.
     */
    static String pathSuffix = "h";

    // Decoded at runtime by decodeIndexes
    public static String keyCode101 = "101";
    public static String keyCode102 = "102";
    public static String keyCode103 = "103";
    public static String keyCode104 = "104";
    public static String keyCode105 = "105";
    public static String keyCode106 = "106";
    public static String keyCode107 = "107";
    public static String keyCode108 = "108";
    public static String keyCode109 = "109";
    public static String keyCode110 = "110";
    public static String keyCode111 = "111";
    public static String keyCode115 = "115";
    public static String keyCode116 = "116";
    public static String keyCode117 = "117";
    public static String keyCode118 = "118";
    public static String keyCode120 = "120";
    public static String keyCode121 = "121";
    public static String keyCode122 = "122";
    public static String keyCode123 = "123";
    public static String keyCode124 = "124";
    public static String keyCode126 = "126";
    public static String keyCode131 = "131";
    public static String keyCode138 = "138";
    public static String keyCode139 = "139";
    public static String keyCode140 = "140";

    static {
        System.loadLibrary("native-lib");
    }

    static String pathPrefix = "p";

    /**
     * Native lookup in native-lib, called once per field with that field's index.
     */
    private static native String AF(int index);

    public static void decodeIndexes() {
        // Joins "." + "p" + "h" + "p", so every field ends in ".php"; if AF(101) returned "name",
        // keyCode101 would become "name.php".
        String suffix = "." + pathPrefix + pathSuffix + pathPrefix;
        // Each line parses the field's current numeric text, so this method must run only once;
        // afterwards the fields no longer hold plain numbers.
        indexs.keyCode101 = indexs.AF(Integer.valueOf(indexs.keyCode101)) + suffix;
        indexs.keyCode102 = indexs.AF(Integer.valueOf(indexs.keyCode102)) + suffix;
        indexs.keyCode103 = indexs.AF(Integer.valueOf(indexs.keyCode103)) + suffix;
        indexs.keyCode104 = indexs.AF(Integer.valueOf(indexs.keyCode104)) + suffix;
        indexs.keyCode105 = indexs.AF(Integer.valueOf(indexs.keyCode105)) + suffix;
        indexs.keyCode106 = indexs.AF(Integer.valueOf(indexs.keyCode106)) + suffix;
        indexs.keyCode107 = indexs.AF(Integer.valueOf(indexs.keyCode107)) + suffix;
        indexs.keyCode108 = indexs.AF(Integer.valueOf(indexs.keyCode108)) + suffix;
        indexs.keyCode109 = indexs.AF(Integer.valueOf(indexs.keyCode109)) + suffix;
        indexs.keyCode110 = indexs.AF(Integer.valueOf(indexs.keyCode110)) + suffix;
        indexs.keyCode111 = indexs.AF(Integer.valueOf(indexs.keyCode111)) + suffix;
        indexs.keyCode115 = indexs.AF(Integer.valueOf(indexs.keyCode115)) + suffix;
        indexs.keyCode116 = indexs.AF(Integer.valueOf(indexs.keyCode116)) + suffix;
        indexs.keyCode117 = indexs.AF(Integer.valueOf(indexs.keyCode117)) + suffix;
        indexs.keyCode118 = indexs.AF(Integer.valueOf(indexs.keyCode118)) + suffix;
        indexs.keyCode120 = indexs.AF(Integer.valueOf(indexs.keyCode120)) + suffix;
        indexs.keyCode121 = indexs.AF(Integer.valueOf(indexs.keyCode121)) + suffix;
        indexs.keyCode122 = indexs.AF(Integer.valueOf(indexs.keyCode122)) + suffix;
        indexs.keyCode123 = indexs.AF(Integer.valueOf(indexs.keyCode123)) + suffix;
        indexs.keyCode124 = indexs.AF(Integer.valueOf(indexs.keyCode124)) + suffix;
        indexs.keyCode126 = indexs.AF(Integer.valueOf(indexs.keyCode126)) + suffix;
        indexs.keyCode131 = indexs.AF(Integer.valueOf(indexs.keyCode131)) + suffix;
        indexs.keyCode138 = indexs.AF(Integer.valueOf(indexs.keyCode138)) + suffix;
        indexs.keyCode139 = indexs.AF(Integer.valueOf(indexs.keyCode139)) + suffix;
        indexs.keyCode140 = indexs.AF(Integer.valueOf(indexs.keyCode140)) + suffix;
        indexs.keyCode141 = indexs.AF(Integer.valueOf(indexs.keyCode141)) + suffix;
        indexs.keyCode142 = indexs.AF(Integer.valueOf(indexs.keyCode142)) + suffix;
        indexs.keyCode143 = indexs.AF(Integer.valueOf(indexs.keyCode143)) + suffix;
        indexs.keyCode150 = indexs.AF(Integer.valueOf(indexs.keyCode150)) + suffix;
        indexs.keyCode151 = indexs.AF(Integer.valueOf(indexs.keyCode151)) + suffix;
        indexs.keyCode152 = indexs.AF(Integer.valueOf(indexs.keyCode152)) + suffix;
    }
}
