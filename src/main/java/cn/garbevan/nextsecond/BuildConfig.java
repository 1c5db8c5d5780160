package cn.garbevan.nextsecond;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
