/* Stand-in for SwipyRefreshLayout's direction enum (library not served here). */
package com.omadahealth.github.swipyrefreshlayout.library;

/**
 * The real enum also has BOTH; this stub has only TOP and BOTTOM.
 */
public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM
}
