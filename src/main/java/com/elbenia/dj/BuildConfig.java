package com.elbenia.dj;

/**
 * 自动生成的使用构建配置类.
 *
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
}
