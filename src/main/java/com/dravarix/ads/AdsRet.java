package com.dravarix.ads;

/**
 * State of an ad network's init: not tried yet, done, or failed.
 */
public enum AdsRet {
    IDLE, SUCCESS, FAILED
}
