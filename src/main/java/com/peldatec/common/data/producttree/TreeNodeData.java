package com.peldatec.common.data.producttree;

import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.producttotree.ProductToTreeRecord;
import com.peldatec.common.tables.producttree.ProductTreeRecord;

import java.io.Serializable;

/**
 * The data object that is contained within each node of the
 * Product Tree.
 * 
 * 
 */
public class TreeNodeData implements Serializable {

	/**
	 * The record id of the ProductTree record that this node represents,
	 * or of the product's tree link record for a product node.
	 */
	private int ID = 0;

	/**
	 * The record id of this node's parent node in the product tree.
	 */
	private int parentID = 0;

	/**
	 * Indicates if this node represents a product or not.
	 */
	private boolean isProduct = false;
	/**
	 * Only the constructor taking a ProductToTreeRecord and a ProductRecord, or setIsKit, sets
	 * this; every other node starts as not a kit.
	 */
	private boolean isKit = false;

	/**
	 * The name of the node or the number of the product.
	 */
	private String name = null;

	/**
	 * The description of the node or the description of the product.
	 */
	private String description = null;

	/**
	 * Product Id of the node
	 */
	private int productID = 0;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            The name to assign to the node.
	 * @param desc
	 *            The description to assign to the node.
	 * @param parentID
	 *            The ID of the parent node.
	 * @param isProduct
	 *            Whether this node represents a product.
	 */
	private TreeNodeData(String name, String desc, int parentID,
			boolean isProduct, int productID) {
		// ID 0 marks a node with no stored record yet; both public new-node constructors come
		// through here.
		this.name = name;
		this.description = desc;
		this.ID = 0;
		this.parentID = parentID;
		this.isProduct = isProduct;
		this.productID = productID;
	}

	/**
	 * Constructor for a new location node.
	 * 
	 * @param name
	 *            The name to assign to the node.
	 * @param desc
	 *            The description to assign to the node.
	 * @param parentID
	 *            The ID of the parent node.
	 */
	public TreeNodeData(String name, String desc, int parentID) {
		// Folder node: not a product, so productID is 0.
		this(name, desc, parentID, false, 0);
	}

	/**
	 * Constructor for a new product node.
	 * 
	 * @param name
	 *            The name to assign to the node.
	 * @param desc
	 *            The description to assign to the node.
	 * @param parentID
	 *            The ID of the parent node.
	 * @param productID
	 *            The id of the product that this node represents.
	 */
	public TreeNodeData(String name, String desc, int parentID, int productID) {
		this(name, desc, parentID, true, productID);
	}

	/**
	 * Constructor for a node representing existing data.
	 * 
	 * @param productTreeID
	 *            The ID of the product tree record that this node represents.
	 * @param parentID
	 *            The ID of the parent node.
	 * @param name
	 *            The name to assign to the node.
	 * @param desc
	 *            The description to assign to the node.
	 */
	public TreeNodeData(int productTreeID, int parentID, String name,
			String desc) {
		this.name = name;
		this.description = desc;
		// For a folder, ID is the ProductTree record ID and parentID is the parent folder's ID.
		this.ID = productTreeID;
		this.parentID = parentID;
		this.isProduct = false;
		this.productID = 0;
	}

	/**
	 * Constructor for a node representing existing data.
	 * 
	 * @param productNumber
	 *            The number of the product.
	 * @param desc
	 *            The description of the product.
	 * @param linkID
	 *            The record ID of the link that associates the
	 *            node to its parent.
	 * @param parentID
	 *            The ID of the parent node.
	 * @param productID
	 *            The id of the product table record that this node represents
	 *            in the tree.
	 */
	public TreeNodeData(String productNumber, String desc, int linkID,
			int parentID, int productID) {
		this.name = productNumber;
		this.description = desc;
		// For a product node, ID is the link record ID, not the product ID, which is kept in
		// productID. A product node's ID can therefore equal a folder's ID, so check isProduct as
		// well.
		this.ID = linkID;
		this.parentID = parentID;
		this.isProduct = true;
		this.productID = productID;
	}

	/**
	 * Constructor for a node representing existing data.
	 * 
	 * @param recPTree
	 *            A ProductTree record representing the folder to create and
	 *            assign to this node.
	 */
	public TreeNodeData(ProductTreeRecord recPTree) {
		this.name = recPTree.getName();
		this.description = recPTree.getDescription();
		this.ID = recPTree.getID();
		this.parentID = recPTree.getParentID();
		this.isProduct = false;
		this.productID = 0;
	}

	/**
	 * Constructor for a node representing existing data.
	 * 
	 * @param recLink
	 *            A ProductToTree record representing the product and its
	 *            association to a folder.
	 * @param record
	 *            A Product record representing the product to assign to
	 *            this node.
	 */
	public TreeNodeData(ProductToTreeRecord recLink, ProductRecord record) {
		this.name = record.getNum();
		this.description = record.getDescription();
		// Same ID rule as for product nodes: link ID in ID, product ID in productID, and the
		// parent is the folder the link points to.
		this.ID = recLink.getID();
		this.parentID = recLink.getProductTreeID();
		this.isProduct = true;
		this.productID = recLink.getProductID();
		// The only constructor that copies the kit flag from stored data.
		this.isKit = record.isKitFlag();
	}

	/**
	 * Indicates if this node represents a product.
	 * 
	 * @return True if the node represents a product, false otherwise.
	 */
	public boolean isProduct() {
		return isProduct;
	}

	public boolean isKit() {
		return this.isKit;
	}

	public void setIsKit(boolean b) {
		this.isKit = b;
	}

	/**
	 * Gets the name of the node - the product number for a product node.
	 * 
	 * @return The name of the node.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the node.
	 * 
	 * @param newValue
	 *            The new value for the node's name.
	 */
	public void setName(String newValue) {
		name = newValue;
	}

	/**
	 * Gets the description of the node - the description of a product in a
	 * product node.
	 * 
	 * @return The description of the node.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description of the node.
	 * 
	 * @param newValue
	 *            The new value for the node's description.
	 */
	public void setDescription(String newValue) {
		description = newValue;
	}

	/**
	 * Gets the record id of the node, if applicable.
	 * 
	 * @return The record id of the node.
	 */
	public int getID() {
		// Zero for nodes made with the new-node constructors; the link record ID for product
		// nodes.
		return ID;
	}

	/**
	 * Gets the record ID of this node's parent node in the product tree.
	 * 
	 * @return The ID of this node's parent in the product tree.
	 */
	public int getParentID() {
		return parentID;
	}

	/**
	 * Sets the record ID of this node's parent node in the product tree.
	 * 
	 * @param newValue
	 *            The new ID value of the record.
	 */
	public void setParentID(int newValue) {
		// Changes only this object; no record is written.
		parentID = newValue;
	}

	public int getProductID() {
		return productID;
	}

}
