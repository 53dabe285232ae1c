package com.peldatec.eve.modules.logic.inventory;

import java.util.Map;

/**
 * The product logic behind the product module.
 */
public interface LogicProduct {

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
