package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
