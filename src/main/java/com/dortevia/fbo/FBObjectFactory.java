/*
 * A single static entry point for building business objects. Most methods just call a no-argument
 * constructor and return a fresh, unshared object, and createUOMQuantity passes its quantity and
 * unit straight through. createPickItem is the only one that parses input: it reads an XML
 * document, takes the Base64 text of its data child, and rebuilds a serialized PickItem from those
 * bytes.
 */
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
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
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
            // getChildText returns null when there is no data element, and the next check turns
            // that into a clear failure instead of a NullPointerException in the decoder.
            String data = document.getRootElement().getChildText("data");
            // The root must be named exactly PickItem; a document with any other root is refused
            // even if it has a data child.
            if (!"PickItem".equals(document.getRootElement().getName()) || data == null) {
                throw new FBORuntimeException("The XML holds no pick item");
            }
            // Whitespace at either end of the Base64 text, such as line breaks from the XML
            // layout, is trimmed first, because the basic decoder rejects it with
            // IllegalArgumentException.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data.trim())));
            // A pick item holds only Java's and this program's classes; any other is refused.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;com.dortevia.**;com.peldatec.**;!*"));
            try {
                // The cast fails with ClassCastException if the stream holds some other allowed
                // class, and the finally block closes the stream either way.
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
