package com.elrorio.framework;

/**
 * Marker interface with no methods, for views to implement.
 */
public interface BaseView {
}
