package com.netease.nrtc.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class or member that native code reaches by name, so that it keeps that name.
 */
@Retention(RetentionPolicy.CLASS)
public @interface NativeMember {
}
