/*
 * Contains nothing; its private constructor keeps it from being instantiated.
 */
package com.dravarix.qq.base;

public final class R$integer {
    private R$integer()
    {}
}
