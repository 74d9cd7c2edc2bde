/*
 * Per-prefix log file state: the current path, the prefix, the counted size and the rotation
 * number.
 */
package com.melbeto.log;

public class LogFileItem {
    public String fileName;
    public String fileNameStart;
    public long size = 0;
    public int number = 0;
}
