package com.dortevia.fbdata.manufactures;

/**
 * A BOM type as the BOM type list holds it; it travels to the client.
 */
public class BOMTypeImpl implements BOMType
{
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;

    public BOMTypeImpl()
    {
    }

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
}
