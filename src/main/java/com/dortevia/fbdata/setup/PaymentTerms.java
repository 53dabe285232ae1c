/*
 * Models payment terms and checks them before they are stored. The same two integer fields serve
 * both term types: for NET they count days, and for MONTH they hold days of the month. nextMonth
 * matters only to MONTH terms. validate reports only the first gap it finds, checking in this
 * order: name, type, net value, discount value, discount, next month.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.sdk.constants.PaymentTermsTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.peldatec.util.Percent;

import java.io.Serializable;

/**
 * Payment terms: a name, a type and the values that type uses. NET terms are due netDays after
 * the date, with the discount given when paid within discountDays. MONTH terms keep their due
 * date (a day of the month) in netDays, their discount date in discountDays and their next-month
 * value in nextMonth. At most one term is the default; a read-only term keeps its name, type and
 * values.
 * A term with ID 0 is not stored yet.
 */
public class PaymentTerms implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int id = 0;
    private String name;
    private PaymentTermsTypeConst type;
    /**
     * The Integer values and the discount start at zero rather than null, so an untouched term
     * passes the value checks in validate; only a setter given null can make one of them fail.
     */
    private Integer netDays = Integer.valueOf(0);
    private Integer discountDays = Integer.valueOf(0);
    private Percent discount = new Percent(0);
    private Integer nextMonth = Integer.valueOf(0);
    private boolean defaultTerm = false;
    private boolean activeFlag = true;
    private boolean readOnly = false;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public PaymentTermsTypeConst getType()
    {
        return type;
    }

    public void setType(PaymentTermsTypeConst type)
    {
        this.type = type;
    }

    public Integer getNetDays()
    {
        return netDays;
    }

    public void setNetDays(Integer netDays)
    {
        this.netDays = netDays;
    }

    public Integer getDiscountDays()
    {
        return discountDays;
    }

    public void setDiscountDays(Integer discountDays)
    {
        this.discountDays = discountDays;
    }

    public Percent getDiscount()
    {
        return discount;
    }

    public void setDiscount(Percent discount)
    {
        this.discount = discount;
    }

    public Integer getNextMonth()
    {
        return nextMonth;
    }

    public void setNextMonth(Integer nextMonth)
    {
        this.nextMonth = nextMonth;
    }

    /**
     * Returns a boxed Boolean built from the primitive field, so it is never null, while the
     * setter takes a plain boolean.
     */
    public Boolean isDefaultTerm()
    {
        return Boolean.valueOf(defaultTerm);
    }

    public void setDefaultTerm(boolean defaultTerm)
    {
        this.defaultTerm = defaultTerm;
    }

    public Boolean isActiveFlag()
    {
        return Boolean.valueOf(activeFlag);
    }

    public void setActiveFlag(boolean activeFlag)
    {
        this.activeFlag = activeFlag;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    /**
     * Checks that the term has a name, a type and every value its type uses; throws an
     * ExceptionMainFree naming the first thing missing.
     */
    public void validate()
    {
        if (name == null || name.trim().isEmpty()) {
            throw missing("a name");
        }
        if (type == null) {
            throw missing("a type");
        }
        // Only changes the wording of the messages: MONTH terms call their values dates. So a
        // MONTH term with netDays null reports the due date as missing, while a NET term reports
        // the net days.
        boolean month = type == PaymentTermsTypeConst.MONTH;
        if (netDays == null) {
            throw missing(month ? "the due date" : "the net days");
        }
        if (discountDays == null) {
            throw missing(month ? "the discount date" : "the discount days");
        }
        if (discount == null) {
            throw missing("the discount");
        }
        // nextMonth is required only for MONTH terms; a NET term with nextMonth null still passes.
        if (month && nextMonth == null) {
            throw missing("the next month days");
        }
    }

    /**
     * Returns the exception rather than throwing it, so each check can write throw missing(...)
     * and the compiler sees that the branch ends. A null name is replaced by an empty string so
     * the message never receives null, which is exactly the case when the name check itself fails.
     */
    private ExceptionMainFree missing(String what)
    {
        return new ExceptionMainFree(CodeObjectConst.PAYMENT_TERM, CodeErrorConst.MISSING_INFORMATION_LISTED,
                name == null ? "" : name, what);
    }
}
