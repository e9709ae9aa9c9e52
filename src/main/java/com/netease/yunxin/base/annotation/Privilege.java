package com.netease.yunxin.base.annotation;

/**
 * Who may use a parameter key: any app, the kit's own packages as well, or the engine alone.
 */
public enum Privilege {
    PUBLIC,
    PROTECTED,
    PRIVATE
}
