package com.peldatec.fb.inventory;

import com.peldatec.common.tables.costlayer.CostLayerRecord;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.partcost.PartCostRecord;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.sdk.constants.CostingMethodConst;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Cost of one part, held either as a part cost record with its cost layers or, when that record is
 * null, as the part's standard cost times a quantity.
 */
public class PartCost implements Cloneable, Serializable {
  private PartCostRecord partCostRecord;
  private PartRecord partRecord; //Used for Std Cost
  private List<CostLayerRecord> costLayerRecords; //a PartCost may not reference ALL
                                                 //CostLayer records for a
                                                 //part, so these are not assumed to
                                                 //be contiguous
  //the costingMethod represents the orientation of the PartCostRecords
  //  for a FIFO/LIFO CM, The partCostRecords List is sorted
  //  oldest->newest (for FIFO) and newest->oldest (for LIFO)
  //  - in usage orientation, which can be determined only by the costingMethod
  private CostingMethodConst costingMethod = CostingMethodConst.CM_AVG;
  private List<Quantity> usedQuantities; //this is a 1-to-1 mapping
                                  //of Number to the above List of PartCostRecords
                                  //the Number represents the used quantity
                                  //from that PartCostRecord
                                  //Note - a null list means no quantities have
                                  //been assigned to PartCostRecords

  // This is the current Qty that is represented by this partcost
  private Quantity limitedQty = Quantity.quantityZero;
  private Money ifoTotalCost = Money.moneyZero; //Temp for fifo/lifo
  private Money mostRecentAvgCost = Money.moneyZero;
  private boolean limited = false;

  // Constructors
  public PartCost(PartRecord partRecord, PartCostRecord partCostRecord,
                  List<CostLayerRecord> costLayerRecords, Money mostRecentAvgCost,
                  CostingMethodConst costingMethod) {
    // The part cost record must be set before constructorUtil, which reads it to take the starting
    // quantity and layer total.
    this.partCostRecord = partCostRecord;
    this.mostRecentAvgCost = mostRecentAvgCost;
    constructorUtil(partRecord, costLayerRecords, costingMethod);
  }

  public PartCost(Quantity qty, PartRecord partRecord, PartCostRecord partCostRecord,
            List<CostLayerRecord> costLayerRecords, Money mostRecentAvgCost,
            CostingMethodConst costingMethod) {
    this.partCostRecord = partCostRecord;
    this.mostRecentAvgCost = mostRecentAvgCost;
    // Layers are put in usage order here first, so the quantity limit below consumes them in that
    // order.
    constructorUtil(partRecord, costLayerRecords, costingMethod);
    setMinQty(qty);
  }

  /**
   * When there is no part cost record, the quantity and layer total stay zero.
   */
  private void constructorUtil(PartRecord partRecord, List<CostLayerRecord> costLayerRecords,
                               CostingMethodConst costingMethod) {
    this.partRecord = partRecord;
    this.costLayerRecords = costLayerRecords;
    // The starting method is average, so only a LIFO method reverses the list here. usedQuantities
    // is still null at that point, and the line below builds it.
    setCostingMethod(costingMethod);
    usedQuantities = new ArrayList<>(costLayerRecords.size());
    for (int i = 0; i < costLayerRecords.size(); i++) {
      usedQuantities.add(Quantity.quantityZero);
    }
    ifoTotalCost = Money.moneyZero;
    if (getPartCostRecord() != null) {
      limitedQty = getPartCostRecord().getQty();
      // For fifo and lifo, add in  cost of all costLayers
      for (CostLayerRecord costLayerRecord : costLayerRecords) {
        ifoTotalCost = ifoTotalCost.add(costLayerRecord.getTotalCost());
      }
    }
  }

  /**
   * Example: layers of 5 at 2.00 and 10 at 3.00, qty 8. The first layer is used in full (10.00, 3
   * left), then 3 of the second (9.00), giving a total of 19.00, used [5, 3] and only these two
   * layers kept.
   */
  private void setMinQty(Quantity qty) {
    // Limit this part cost to the given quantity, consuming the cost layers
    // in usage order and keeping only the layers that are used
    limitedQty = qty;
    ifoTotalCost = Money.moneyZero;

    Quantity remainingQty = qty;
    List<CostLayerRecord> costLayerList = new ArrayList<>();
    List<Quantity> usedQtyList = new ArrayList<>();
    for (CostLayerRecord costLayerRecord : costLayerRecords) {
      // Layers after the quantity is met are dropped from this part cost.
      if (remainingQty.lessThanOrEqualTo(Quantity.quantityZero)) {
        break;
      }
      // An exact match also lands here, and unit cost times remaining then equals the layer's full
      // share.
      if (remainingQty.lessThanOrEqualTo(costLayerRecord.getQty())) {
        // The costLayerRecord gets consumed and there is leftover quantity available
        ifoTotalCost = ifoTotalCost.add(costLayerRecord.getUnitCost().multiply(remainingQty));
        costLayerList.add(costLayerRecord);
        usedQtyList.add(remainingQty);
        remainingQty = Quantity.quantityZero;
      } else {
        // The costLayerRecord is entirely consumed
        ifoTotalCost = ifoTotalCost.add(costLayerRecord.getTotalCost());
        costLayerList.add(costLayerRecord);
        usedQtyList.add(costLayerRecord.getQty());
        remainingQty = remainingQty.subtract(costLayerRecord.getQty());
      }
    }
    costLayerRecords = costLayerList;
    usedQuantities = usedQtyList;

    if (getPartCostRecord() != null) {
      // Limited means the quantity differs from the record's. Average cost then becomes the
      // record's average times this quantity, not the record's total.
      limited = !limitedQty.equals(getPartCostRecord().getQty());
    } else {
      limited = false;
    }
  }

  /**
   * Requires a part record.
   */
  public Money getStdCost() {
    return partRecord.getStdCost();
  }

  protected List<Quantity> getUsedQuantities() {
    return usedQuantities;
  }

  public List<CostLayerRecord> getCostLayerRecords() {
    return costLayerRecords;
  }

  /**
   * Returns the id of the part that this partcost represents
   * @return the part id, or 0 if there is no part
   */
  public int getPartID() {
    // Returns 0 when there is no part record.
    int partID = 0;
    if (partRecord != null) {
      partID = partRecord.getID();
    }
    return partID;
  }

  /**
   * Gets current quantity of this part cost
   * @return the current quantity
   */
  public Quantity getQty() {
    return limitedQty;
  }

  /**
   * GetTotalCost
   * Gets the total cost for this part cost
   * @return total cost
   */
  public Money getTotalCost() {
    Money totalCost;
    // Without a part cost record the standard cost is used, whatever the costing method.
    if (getPartCostRecord() == null) {
      totalCost = partRecord.getStdCost().multiply(getQty());
    } else {
      switch (costingMethod) {
        case CM_STANDARD:
          totalCost = partRecord.getStdCost().multiply(getQty());
          break;
        case CM_LIFO:
        case CM_FIFO: // For FIFO and LIFO, the total cost is derived from the separate cost layers
          totalCost = ifoTotalCost;
          break;
        default: // average costing
          if (limited) {
            totalCost = getPartCostRecord().getAvgCost().multiply(limitedQty);
          } else {
            totalCost = getPartCostRecord().getTotalCost();
          }
      }
    }
    return totalCost;
  }

  /**
   * Gets the costing method of the partCost
   * @return the costing method
   */
  public CostingMethodConst getCostingMethod() {
    return costingMethod;
  }

  protected void setCostingMethod(CostingMethodConst costingMethod) {
    // FIFO, average and standard all keep layers oldest first. Only a switch to or from LIFO
    // reverses the layer and used quantity lists, keeping them index for index.
    if (this.costingMethod == costingMethod) {
      // nothing to do
      return;
    }
    boolean reverseOrder = false;
    // if we determined that the orientation has changed, switch the orientation
    // to be that of the new costing method.
    if (this.costingMethod == CostingMethodConst.CM_LIFO) {
      reverseOrder = true;
    } else if (costingMethod == CostingMethodConst.CM_LIFO) {
      reverseOrder = true;
    }
    if (reverseOrder) {
      ArrayList<CostLayerRecord> newPartCostRecords = new ArrayList<>(costLayerRecords.size());
      ArrayList<Quantity> newUsedQuantities = new ArrayList<>(costLayerRecords.size());
      for (int i = costLayerRecords.size() - 1; i >= 0; i--) {
        newPartCostRecords.add(costLayerRecords.get(i));
        if (usedQuantities != null) {
          newUsedQuantities.add(usedQuantities.get(i));
        }
      }
      costLayerRecords = newPartCostRecords;
      usedQuantities = newUsedQuantities;
    }
    this.costingMethod = costingMethod;
  }

  /**
   * Clones the PartCost
   * @return a clone of the PartCost Object
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // copy all of the primitive and immutable values
    PartCost newPartCost = (PartCost) super.clone();
    // Part and layer records are rebuilt from their cores. super.clone() carries over
    // partCostRecord, mostRecentAvgCost and limited as they are.
    newPartCost.partRecord = new PartRecord(partRecord.getCore());

    newPartCost.costLayerRecords = new ArrayList<>(costLayerRecords.size());
    for (CostLayerRecord costLayerRecord : costLayerRecords) {
      CostLayerRecord newCostLayerRecord = new CostLayerRecord(costLayerRecord.getCore());
      newPartCost.costLayerRecords.add(newCostLayerRecord);
    }

    newPartCost.costingMethod = costingMethod;

    newPartCost.usedQuantities = new ArrayList<>(usedQuantities.size());
    for (Quantity qty : usedQuantities) {
      Quantity newUsedQuantity = (Quantity) qty.clone();
      newPartCost.usedQuantities.add(newUsedQuantity);
    }
    newPartCost.limitedQty = limitedQty;
    newPartCost.ifoTotalCost = ifoTotalCost;
    return newPartCost;
  }

  /**
   * Returns the average cost per unit
   * @return average cost
   */
  public Money getAvgCost() {
    // With zero quantity, the last known average is returned.
    if (getQty().isZero()) {// Avoid divide by 0 exception
      return mostRecentAvgCost;
    }
    Money totalCost;
    if (getPartCostRecord() == null) {
      totalCost = partRecord.getStdCost().multiply(getQty());
    } else {
      if (limited) {
        totalCost = getPartCostRecord().getAvgCost().multiply(limitedQty);
      } else {
        totalCost = getPartCostRecord().getTotalCost();
      }
    }
    // Example: limited to 8 with a record average of 4.00 gives 32.00 / 8 = 4.00.
    return totalCost.divide(getQty().doubleValue());
  }

  /**
   * Returns the FIFO cost per unit - cost of oldest part cost layer
   * @return the FIFO cost
   */
  public Money getFIFOCost() {
    Money cost;
    if (getPartCostRecord() == null) {
      cost = partRecord.getStdCost();
    } else {
      int index = 0;
      // In LIFO orientation the oldest layer is the last entry.
      if (costingMethod == CostingMethodConst.CM_LIFO) { //Get the cost of the last part cost layer
        index = costLayerRecords.size() - 1;
      }
      // With no layers, the cost is zero.
      if (costLayerRecords.size() > 0) {
        CostLayerRecord costLayerRecord = costLayerRecords.get(index);
        cost = costLayerRecord.getUnitCost();
      } else {
        cost = Money.moneyZero;
      }
    }
    return cost;
  }

  /**
   * Returns the LIFO cost per unit - cost of latest part cost layer
   * @return the LIFO cost
   */
  public Money getLIFOCost() {
    Money cost;
    if (getPartCostRecord() == null) {
      cost = partRecord.getStdCost();
    } else {
      int index = 0;
      // Outside LIFO the list runs oldest first, so the newest layer is the last entry.
      if (costingMethod != CostingMethodConst.CM_LIFO) { //Get the cost of the last part cost layer
        index = costLayerRecords.size() - 1;
      }
      if (costLayerRecords.size() > 0) {
        CostLayerRecord costLayerRecord = costLayerRecords.get(index);
        cost = costLayerRecord.getUnitCost();
      } else {
        cost = Money.moneyZero;
      }
    }
    return cost;
  }

  public String getPartNum() {
    return partRecord.getNum();
  }

  public PartCostRecord getPartCostRecord() {
    return partCostRecord;
  }
}
