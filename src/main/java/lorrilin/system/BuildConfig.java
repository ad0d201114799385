package lorrilin.system;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
