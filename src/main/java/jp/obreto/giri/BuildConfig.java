package jp.obreto.giri;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
