package com.dortevia.sdk.constants;

/**
 * Statuses of a posting to the accounting system: the values of Post.statusID and the rows of the
 * PostStatus table.
 */
public enum PostStatusConst
{
    NOT_POSTED(10, "Not Posted"),
    POSTED(20, "Posted"),
    RECONCILED(30, "Reconciled"),
    RECONCILED_POSTED(40, "Reconciled Posted"),
    FULFILLED(50, "Fulfilled"),
    FULFILLED_POSTED(60, "Fulfilled Posted"),
    JOURNAL(70, "Journal"),
    JOURNAL_POSTED(80, "Journal Posted"),
    VOIDED_RECEIPT(1010, "Voided Receipt"),
    VOIDED_RECEIPT_POSTED(1020, "Voided Receipt Posted"),
    VOIDED_BILL(1030, "Voided Bill"),
    VOIDED_BILL_POSTED(1040, "Voided Bill Posted"),
    VOIDED_FULFILLED(1050, "Voided Fulfilled"),
    VOIDED_FULFILLED_POSTED(1060, "Voided Fulfilled Posted"),
    VOIDED_JOURNAL(1070, "Voided Journal");

    private final int id;
    private final String name;

    private PostStatusConst(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * The constant whose name is the one given (the name column of the lookup table), or null
     * when no constant has that name.
     */
    public static PostStatusConst getConstant(String name)
    {
        for (PostStatusConst constant : values()) {
            if (constant.name.equals(name)) {
                return constant;
            }
        }
        return null;
    }

    /** The name, as messages that add a constant to a string show it. */
    @Override
    public String toString()
    {
        return name;
    }
}
