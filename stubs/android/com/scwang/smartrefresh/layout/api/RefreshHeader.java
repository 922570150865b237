/*
 * Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout), which no registry
 * serves: only the members the app calls, built on the support library's SwipeRefreshLayout.
 */
package com.scwang.smartrefresh.layout.api;

/** The view shown above the content while it refreshes. */
public interface RefreshHeader {
}
