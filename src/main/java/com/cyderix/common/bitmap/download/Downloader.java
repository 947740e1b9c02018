package com.cyderix.common.bitmap.download;

/**
 * Implement by Downloader
 */
public interface Downloader
{
    /**
     * Returns the whole resource at urlString as a byte array.
     */
    byte[] download(String urlString);
}
