/*
 * Plain data for one downloadable native library; the caller fills it in, and the download
 * completes it with path and soDir.
 */
package org.cocos2dx.javascript;

/**
 * A native library to download: where from, for which ABI, its SHA-256 (hash) and the zip's byte
 * size. path and soDir are set once the library is in place.
 */
public class DynamicSoInfo {
    public String url;
    public String abi;
    public String name;
    public String libName;
    public String hash;
    public long size;
    public String path;
    public String soDir;
}
