/*
 * Defines a serializable transfer object carrying a part's inventory quantities as paired getters
 * and setters. Allocated and on-order quantities each come as a total plus separate SO, PO, WO and
 * TO figures, alongside on hand, available, work in progress, not available and committed. The
 * interface itself states no relation between the totals and their parts.
 */
package com.peldatec.common.data.inventory;

import com.peldatec.util.Quantity;

import java.io.Serializable;

public interface IInvQtysDTO extends Serializable {

	public Quantity getQtyOnHand();

	public void setQtyOnHand(Quantity qtyOnHand);

	public Quantity getQtyAllocated();

	public void setQtyAllocated(Quantity qtyAllocated);

	public Quantity getQtyAllocatedSO();

	public void setQtyAllocatedSO(Quantity qtyAllocatedSO);

	public Quantity getQtyAllocatedPO();

	public void setQtyAllocatedPO(Quantity qtyAllocatedPO);

	public Quantity getQtyAllocatedWO();

	public void setQtyAllocatedWO(Quantity qtyAllocatedWO);

	public Quantity getQtyAllocatedTO();

	public void setQtyAllocatedTO(Quantity qtyAllocatedTO);

	public Quantity getQtyAvailable();

	public void setQtyAvailable(Quantity qtyAvailable);

	/**
	 * The on-demand getter and setter are deprecated, so new code should not use them.
	 */
	@Deprecated
	public Quantity getQtyOnDemand();

	@Deprecated
	public void setQtyOnDemand(Quantity qtyOnDemand);

	public Quantity getQtyWIP();

	public void setQtyWIP(Quantity qtyWIP);

	public Quantity getQtyNotAvailable();

	public void setQtyNotAvailable(Quantity qtyNotAvailable);

	public Quantity getQtyCommitted();

	public void setQtyCommitted(Quantity qtyCommitted);

	public Quantity getQtyOnOrder();

	public void setQtyOnOrder(Quantity qtyOnOrder);

	public Quantity getQtyOnOrderPO();

	public void setQtyOnOrderPO(Quantity qtyOnOrderPO);

	public Quantity getQtyOnOrderSO();

	public void setQtyOnOrderSO(Quantity qtyOnOrderSO);

	public Quantity getQtyOnOrderWO();

	public void setQtyOnOrderWO(Quantity qtyOnOrderWO);

	public Quantity getQtyOnOrderTO();

	public void setQtyOnOrderTO(Quantity qtyOnOrderTO);

}
