package com.dortevia.fbo;

import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.product.KitItem;
import com.dortevia.fbo.product.KitOption;
import com.dortevia.fbo.shipping.Carton;
import com.dortevia.fbo.shipping.Shipping;
import com.dortevia.fbo.shipping.ShippingItem;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.fbo.wo.MO;
import com.peldatec.util.Quantity;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StringReader;
import java.util.Base64;

/**
 * Creates the business objects: new, empty ones, and copies of a pick item from its XML form.
 */
public class FBObjectFactory
{
    public static Account createAccount()
    {
        return new Account();
    }

    public static BOMItem createBOMItem()
    {
        return new BOMItem();
    }

    public static Carton createCarton()
    {
        return new Carton();
    }

    public static KitItem createKitItem()
    {
        return new KitItem();
    }

    public static KitOption createKitOption()
    {
        return new KitOption();
    }

    public static Location createLocation()
    {
        return new Location();
    }

    public static LocationGroup createLocationGroup()
    {
        return new LocationGroup();
    }

    public static LocationInfo createLocationInfo()
    {
        return new LocationInfo();
    }

    public static MO createMO()
    {
        return new MO();
    }

    public static Part createPart()
    {
        return new Part();
    }

    /**
     * A copy of a pick item from the XML that {@link PickItem#getXml()} writes.
     *
     * @throws FBORuntimeException when the text is not such a document
     */
    public static PickItem createPickItem(String xml)
    {
        try {
            Document document = new SAXBuilder().build(new StringReader(xml));
            String data = document.getRootElement().getChildText("data");
            if (!"PickItem".equals(document.getRootElement().getName()) || data == null) {
                throw new FBORuntimeException("The XML holds no pick item");
            }
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data.trim()))) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    if (!isPickItemClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Class not allowed in a pick item");
                    }
                    return super.resolveClass(desc);
                }
            };
            try {
                return (PickItem) in.readObject();
            }
            finally {
                in.close();
            }
        }
        catch (JDOMException | IOException | ClassNotFoundException | ClassCastException | IllegalArgumentException e) {
            throw new FBORuntimeException("Cannot read a pick item from its XML", e);
        }
    }

    private static boolean isPickItemClass(String name)
    {
        String type = name.replaceFirst("^\\[+", "");
        if (type.length() == 1 && !type.equals(name)) {
            return true;
        }
        if (!type.equals(name) && type.startsWith("L") && type.endsWith(";")) {
            type = type.substring(1, type.length() - 1);
        }
        return type.startsWith("java.") || type.startsWith("com.dortevia.") || type.startsWith("com.peldatec.");
    }

    public static Shipping createShipping()
    {
        return new Shipping();
    }

    public static ShippingItem createShippingItem()
    {
        return new ShippingItem();
    }

    public static Tag createTag()
    {
        return new Tag();
    }

    public static Tracking createTracking()
    {
        return new Tracking();
    }

    public static UOM createUOM()
    {
        return new UOM();
    }

    public static UOMQuantity createUOMQuantity(Quantity quantity, UOM uom)
    {
        return new UOMQuantity(quantity, uom);
    }
}
