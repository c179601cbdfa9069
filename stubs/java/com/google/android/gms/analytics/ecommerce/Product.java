// Stand-in for the Google Analytics client: a product's fields for an impression hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {

    /**
     * Values set so far, exposed as a public map; Google Analytics keeps them private.
     */
    public final Map<String, String> fields = new HashMap<>();

    private Product set(String name, String value) {
        fields.put(name, value);
        return this;
    }

    public Product setId(String id) {
        return set("id", id);
    }

    public Product setName(String name) {
        return set("nm", name);
    }

    public Product setCategory(String category) {
        return set("ca", category);
    }

    public Product setBrand(String brand) {
        return set("br", brand);
    }

    public Product setPosition(int position) {
        return set("ps", String.valueOf(position));
    }

    public Product setCustomDimension(int index, String value) {
        return set("cd" + index, value);
    }
}
