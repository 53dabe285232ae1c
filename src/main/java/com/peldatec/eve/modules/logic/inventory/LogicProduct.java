package com.peldatec.eve.modules.logic.inventory;

import com.peldatec.common.tables.product.ProductRecord;

import java.util.Map;

/**
 * The product logic behind the product module.
 */
public interface LogicProduct {

    /**
     * Saves a copy of the product under a new number, with its kit items, custom fields and image.
     */
    public ProductRecord cloneProduct(int id);

    /**
     * The product of that number with its image, memos and custom fields.
     */
    public Map<Object, Object> getProductDetailsByNum(String num);

    /**
     * Deletes the product and what hangs on it, unless something depends on it.
     */
    public void deleteProduct(int id);

    /**
     * Deletes the products of a part that is being deleted; 0 on success, 1 on failure.
     */
    public int partDeleting(int partID);
}
