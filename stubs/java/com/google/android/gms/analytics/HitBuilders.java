// Stand-in for the Google Analytics client: builds hits as parameter maps.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {
        final Map<String, String> params = new HashMap<>();

        @SuppressWarnings("unchecked")
        T set(String name, String value) {
            params.put(name, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        private int impressions;

        public ScreenViewBuilder() {
            set("&t", "screenview");
        }

        /**
         * Each call opens a new list index with its product at pi1; the library groups products
         * sharing a list name under one index as pi1, pi2.
         */
        public ScreenViewBuilder addImpression(Product product, String impressionList) {
            impressions++;
            set("&il" + impressions + "nm", impressionList);
            for (Map.Entry<String, String> field : product.fields.entrySet()) {
                set("&il" + impressions + "pi1" + field.getKey(), field.getValue());
            }
            return this;
        }
    }
}
