/*
 * Holds one line of an accounting order as a mutable bean behind IOrderItem: description, quantity
 * and unit amount, part type, tax flag, the ledger accounts to post against, and identifiers such
 * as transaction and line IDs. Callers build it with one of three constructors and then fill or
 * change fields through setters. Only the full constructor, setOrderItemType and setQbClass check
 * or reshape their input. getTotal derives the line amount from unit amount and quantity on each
 * call, while totalPrice, landedTotalCost and totalVariance are only stored values. Some accessor
 * pairs with different names read and write the same field.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.sdk.constants.PartTypeConst;

/**
 * This class provides information for an item in an order.
 *
 */
public class OrderItem
        implements
        IOrderItem {
    /**
     * Defaults to 0, which setOrderItemType also accepts; valid values run from 0 through 7.
     */
    private int orderItemType = 0;
    private String description = null;
    /**
     * With zero quantity and zero money as defaults, an item made by either short constructor has
     * a zero total until values are set.
     */
    private Quantity quantity = Quantity.quantityZero;
    private Money unitAmount = Money.moneyZero;
    private Money landedTotalCost = Money.moneyZero;
    private boolean taxable = false;
    /**
     * Defaults to NON_INVENTORY, so isInventory is false until the part type is set.
     */
    private PartTypeConst partType = PartTypeConst.NON_INVENTORY;
    private Money costOfGoodsSold = Money.moneyZero;
    private ASAccountRecord cogsAccount = null;
    /**
     * Also read and written by getExpenseAccount and setExpenseAccount, so the expense account and
     * the inventory asset account are one slot.
     */
    private ASAccountRecord inventoryAssetAccount = null;
    private ASAccountRecord incomeAccount = null;
    /**
     * Shared by the cost variance and shipping accrual accessors; setShippingAccrualAccount
     * replaces the account stored by setTotalVariance, and the reverse.
     */
    private ASAccountRecord costVarianceAccount = null;
    private String qbClass = null;
    private PostRecord postRecord = null;
    private BaseRecord baseRecord = null;
    private Money totalVariance = Money.moneyZero;
    /**
     * Stored as given; getTotal neither reads nor updates it.
     */
    private Money totalPrice = Money.moneyZero;
    
    private String txnLineID=null;
    private String editSequence=null;
    private String txnID=null; 
    private String refNumber=null; 
    private String uomName=null;
    private String uomCode=null;
    
    private String other1=null;   
    private String other2=null;
    
    private String taxCode = null;
    
    private IEntity customer = null;
    
    /**
     * Keeps the post record and leaves every other field at its default.
     */
    public OrderItem(PostRecord postRecord) {
        this.postRecord = postRecord;
        
    }
    
    public OrderItem() {
        
    }
    
    /**
     * The int part type is mapped through PartTypeConst.getConstant first, so the inventory check
     * below runs on the converted constant.
     */
    public OrderItem(String description, Quantity quantity, Money unitAmount, boolean taxable, int partType,
            Money costOfGoodsSold, ASAccountRecord cogsAccount, ASAccountRecord inventoryAssetAccount) {
        this.description = description;
        this.quantity = quantity;
        this.unitAmount = unitAmount;
        this.taxable = taxable;
        this.partType = PartTypeConst.getConstant(partType);
        // Only inventory items take the passed COGS; for any other part type the argument is
        // ignored and costOfGoodsSold stays zero.
        if (this.partType == PartTypeConst.INVENTORY) {
            // A COGS equal to zero money is rejected for inventory, so no inventory item built
            // here has a zero COGS; setCostOfGoodsSold does not repeat this check.
            if (costOfGoodsSold.equals(new Money(0L))) {
                throw new IllegalArgumentException(
                        "Since the Order item is describing an inventory item, there must be a non-zero COGS value provide.");
            }
            
            this.costOfGoodsSold = costOfGoodsSold;
        }
        // The accounts are stored for every part type, including non-inventory items.
        this.cogsAccount = cogsAccount;
        this.inventoryAssetAccount = inventoryAssetAccount;
    }
    
    public int getOrderItemType() {
        return this.orderItemType;
    }
    
    public void setOrderItemType(int orderItemType) {
        // Accepts 0 through 7 inclusive: 7 is stored, while -1 or 8 throws and leaves the current
        // value unchanged.
        if (orderItemType < 0 || orderItemType > 7)
            throw new IllegalArgumentException("Trying to set the OrderItemType to an invalid type.");
        this.orderItemType = orderItemType;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
        
    }
    
    public Quantity getQuantity() {
        return this.quantity;
    }
    
    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }
    
    public Money getUnitAmount() {
        return unitAmount;
    }
    
    public void setUnitAmount(Money unitAmount) {
        this.unitAmount = unitAmount;
    }
    
    public boolean isTaxable() {
        return taxable;
    }
    
    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }
    
    /**
     * Compares by reference, so only the INVENTORY constant itself counts as inventory.
     */
    public boolean isInventory() {
        return this.partType == PartTypeConst.INVENTORY;
    }
    
    public PartTypeConst getPartType() {
        return this.partType;
    }
    
    public void setPartType(PartTypeConst partType) {
        this.partType = partType;
    }
    
    public Money getCostOfGoodsSold() {
        return costOfGoodsSold;
    }
    
    public void setCostOfGoodsSold(Money costOfGoodsSold) {
        this.costOfGoodsSold = costOfGoodsSold;
    }
    
    public ASAccountRecord getCogsAccount() {
        return cogsAccount;
    }
    
    public void setCogsAccount(ASAccountRecord cogsAccount) {
        this.cogsAccount = cogsAccount;
    }
    
    public ASAccountRecord getInventoryAssetAccount() {
        return inventoryAssetAccount;
    }
    
    public void setInventoryAssetAccount(ASAccountRecord inventoryAssetAccount) {
        this.inventoryAssetAccount = inventoryAssetAccount;
    }
    
    /**
     * Returns the same field as getInventoryAssetAccount.
     */
    public ASAccountRecord getExpenseAccount() {
        return inventoryAssetAccount;
    }
    
    /**
     * Overwrites the inventory asset account, since both names use one field.
     */
    public void setExpenseAccount(ASAccountRecord expenseAccount) {
        this.inventoryAssetAccount = expenseAccount;
    }
    
    public PostRecord getPostRecord() {
        return postRecord;
    }
    
    public void setPostRecord(PostRecord postRecord) {
        this.postRecord = postRecord;
    }
    
    public BaseRecord getBaseRecord() {
        return this.baseRecord;
    }
    
    public void setBaseRecord(BaseRecord baseRecord) {
        this.baseRecord = baseRecord;
    }
    
    public String getQbClass() {
        return qbClass;
    }
    
    public void setQbClass(String qbClass) {
        // An empty string is turned into null, so getQbClass returns either null or a non-empty
        // value; null itself is stored as is.
        if (qbClass != null && qbClass.length() <= 0) {
            qbClass = null;
        }
        this.qbClass = qbClass;
    }
    
    public Money getTotal() {
	    // Computed fresh through the getters on each call, so later changes to unit amount or
	    // quantity show up at once; the product is rounded by Money.round before it is returned.
	    Money t = getUnitAmount().multiply(getQuantity());
	    t = t.round();
	    return t;
    }
    
    public ASAccountRecord getIncomeASAccountRecord() {
        return this.incomeAccount;
    }
    
    public void setIncomeASAccountRecord(ASAccountRecord asAccountRecord) {
        this.incomeAccount = asAccountRecord;
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Money getTotalPrice() {
		return this.totalPrice;
	}

	public void setTotalPrice(Money value) {
		this.totalPrice = value;
	}

	/**
	 * Backing field for getName and setName, declared after them; it starts as null.
	 */
	private String name = null;
	
	public void setTxnLineID(String value) {
		this.txnLineID=value;
	}

	public String getTxnLineID() {
		return this.txnLineID;
	}

	public void setTxnID(String value) {
		this.txnID=value;
	}

	public String getTxnID() {
		return this.txnID;
	}

	public void setEditSequence(String value) {
		this.editSequence=value;
		
	}

	public String getEditSequence() {
		return this.editSequence;
	}

	public void setRefNumber(String value) {
		this.refNumber=value;
		
	}

	public String getRefNumber() {
		return this.refNumber;
	}
	
    public Money getTotalVariance() {
        return totalVariance;
    }
    
    /**
     * Sets the variance amount and its account together; the account goes into the field that
     * getShippingAccrualAccount also reads.
     */
    public void setTotalVariance(Money totalVariance, ASAccountRecord costVarianceAccount) {
        this.totalVariance = totalVariance;        
    	this.costVarianceAccount = costVarianceAccount;
    }
    
    public ASAccountRecord getCostVarianceAccount() {
    	return costVarianceAccount;
    }

	/**
	 * Returns the cost variance account field.
	 */
	public ASAccountRecord getShippingAccrualAccount() {
		return costVarianceAccount;
	}

	public void setShippingAccrualAccount(ASAccountRecord shippingAccrualAccount) {
		this.costVarianceAccount = shippingAccrualAccount;
	}
	
	public Money getLandedTotalCost() {
		return landedTotalCost;
	}
	
	public void setLandedTotalCost(Money landedTotalCost) {
		this.landedTotalCost = landedTotalCost;
	} 
	
	public String getUOMName(){
		return uomName;
	}
	
	public void setUOMName(String value){
		this.uomName=value;		
	}

	public String getUOMCode() {
		return this.uomCode;
	}
	
	public void setUOMCode(String value) {
		this.uomCode=value;
		
	}

	public String getOther1() {
		return other1;
	}
	
	public void setOther1(String value) {
		other1=value;
	}
	
	public String getOther2() {
		return other2;
	}
	
	public void setOther2(String value) {
		other2=value;
		
	}
	
	public IEntity getCustomer() {
		return customer;
	}
	
	public void setCustomer(IEntity customer) {
		this.customer=customer;
	}
	
	public String getTaxCode() {
		return taxCode;
	}

	public void setTaxCode(String taxCode) {
		this.taxCode = taxCode;
	}
}
