package kr.co.fennenia.banzicomicbook;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
