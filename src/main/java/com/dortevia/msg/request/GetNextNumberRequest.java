/*
 * Carries the order-number type read from a GetNextNumberRq as an immutable value.
 */
package com.dortevia.msg.request;

/**
 * A request for the next number of a kind of order: {@code <GetNextNumberRq><Type>SO</Type>
 * </GetNextNumberRq>}, the type being PO, SO, MO, TO or RMA.
 */
public class GetNextNumberRequest
{
    private final String type;

    public GetNextNumberRequest(String type)
    {
        // Stored as given: MessageFactory rejects only a null or empty type, so any other text
        // reaches here unchecked.
        this.type = type;
    }

    public String getType()
    {
        return type;
    }
}
