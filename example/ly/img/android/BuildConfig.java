package ly.img.android;

public final class BuildConfig {
}
