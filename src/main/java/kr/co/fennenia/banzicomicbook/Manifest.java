/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code.
 */
package kr.co.fennenia.banzicomicbook;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="kr.co.fennenia.banzicomicbook.permission.C2D_MESSAGE";
    }
}
