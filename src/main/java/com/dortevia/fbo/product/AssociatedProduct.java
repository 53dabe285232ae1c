/*
 * Holds an immutable triple: the association row's ID, the parent product's ID and the substitute
 * Product. All three are fixed by the constructor.
 */
package com.dortevia.fbo.product;

import java.io.Serializable;

/**
 * A product associated with another as its substitute (a KitItem row of kit type ALT_PRODUCT
 * under the product).
 */
public class AssociatedProduct implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int id;
    private final int parentProductID;
    private final Product product;

    public AssociatedProduct(int id, int parentProductID, Product product)
    {
        this.id = id;
        this.parentProductID = parentProductID;
        this.product = product;
    }
}
