/* Stand-in for the old Places SDK's AutocompleteFilter: the kind of place an autocomplete offers. */
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    public static final int TYPE_FILTER_CITIES = 5;

    public static final class Builder {
        /**
         * Filter value discarded here.
         */
        public Builder setTypeFilter(int typeFilter) {
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter();
        }
    }
}
