package com.netease.yunxin.base.annotation;

/**
 * Whether an app may set a parameter key or only read it.
 */
public enum AccessPolicy {
    READ,
    WRITE
}
