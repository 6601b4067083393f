package com.prinetro.fire233.download;

/**
 * A file that DownloadService has fetched whole: baseFilePath + baseFileName.
 */
public class DownloadBaseInfo {

  /** The folder, ending with a separator. */
  public String baseFilePath;
  public String baseFileName;
  public String url;

  public DownloadBaseInfo(String baseFilePath, String baseFileName, String url) {
    this.baseFilePath = baseFilePath;
    this.baseFileName = baseFileName;
    this.url = url;
  }
}
