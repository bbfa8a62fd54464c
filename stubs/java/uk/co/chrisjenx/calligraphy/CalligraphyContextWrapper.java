/* Stand-in for Calligraphy 2 (its served build needs appcompat-v7): wrap() hands back a context wrapper around the
   base context; the app sets no default font, so there is nothing to inject. */
package uk.co.chrisjenx.calligraphy;

import android.content.Context;
import android.content.ContextWrapper;

public class CalligraphyContextWrapper extends ContextWrapper {
    CalligraphyContextWrapper(Context base) {
        super(base);
    }

    /**
     * Layout inflater isn't replaced, unlike Calligraphy's wrapper.
     */
    public static ContextWrapper wrap(Context base) {
        return new CalligraphyContextWrapper(base);
    }
}
