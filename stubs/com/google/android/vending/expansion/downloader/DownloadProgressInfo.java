/*
 * Stand-in for DownloadProgressInfo of Google Play's expansion-file downloader library: the byte
 * counts, remaining time (milliseconds) and speed handed to IDownloaderClient.onDownloadProgress.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {

    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
