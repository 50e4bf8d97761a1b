package com.peldavo.util;

/**
 * Something that shows how far a long task has come, such as an upload.
 */
public interface Progress {
    int getMax();
    void setMax(int max);
    int getProgress();
    void setProgress(int progress);
}
