package com.brirotro.sdk.product;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * What the product-version asset says: state 0 when it is unreadable, 1 for a single product
 * (plain lines), 2 for a suite (XML with its products); the product data; and the suite's products.
 */
public final class ProductInfo {
    private int state;
    @NotNull private final ProductSettings settings = new ProductSettings();
    @NotNull private final List<ProductVersion> products = new ArrayList<>();

    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    @NotNull public ProductSettings getSettings() { return settings; }
    @NotNull public List<ProductVersion> getProducts() { return products; }

    public boolean hasProduct(@NotNull String productType) {
        return findProduct(productType) != null;
    }

    /** The first product of the given type, or null. */
    @Nullable
    public ProductVersion findProduct(@NotNull String productType) {
        for (ProductVersion product : products) {
            if (product.getName().equals(productType)) return product;
        }
        return null;
    }
}
