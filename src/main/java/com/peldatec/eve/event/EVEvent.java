package com.peldatec.eve.event;

import com.peldatec.eve.TransportUtil;
import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A message between a client and a module, or between modules: a map of keys to values, where it
 * comes from and goes to, and its message type (see {@link MesgConst}).
 * <p>
 * Values are kept as they are added and travel serialized with the event; only {@link #addZip}
 * encodes and compresses its value at once (for large lists), and {@link #getObject} decodes it
 * again. Records travel as their cores ({@link #addRecordList}). Objects that must not travel (a
 * JDOM Document, a stream) are "odd objects": they are kept apart and are not serialized.
 */
public class EVEvent implements Serializable
{
    private static final long serialVersionUID = 1L;

    private HashMap<String, Object> data = new HashMap<String, Object>();
    private transient HashMap<String, Object> oddObjects = new HashMap<String, Object>();
    /** The keys whose values {@link #addZip} encoded. */
    private HashSet<String> zippedKeys = new HashSet<String>();
    private EventLocation source;
    private EventLocation destination;
    private int messageType;
    private int messageID;

    /**
     * A request with no source or destination yet.
     */
    public EVEvent()
    {
        this(null, null, MesgConst.MESG_REQUEST, 0);
    }

    public EVEvent(EventLocation source, EventLocation destination, int messageType, int messageID)
    {
        this.source = source;
        this.destination = destination;
        this.messageType = messageType;
        this.messageID = messageID;
    }

    public EventLocation getSource()
    {
        return source;
    }

    public EventLocation getDestination()
    {
        return destination;
    }

    public void setDestination(EventLocation destination)
    {
        this.destination = destination;
    }

    public void setSource(EventLocation source)
    {
        this.source = source;
    }

    public int getMessageType()
    {
        return messageType;
    }

    public void setMessageType(int messageType)
    {
        this.messageType = messageType;
    }

    /**
     * The number the sender gave the request; its response carries the same number.
     */
    public int getMessageID()
    {
        return messageID;
    }

    /**
     * Whether this event reports a failure (message type 201).
     */
    public boolean isMessageException()
    {
        return messageType == MesgConst.MESG_ERROR;
    }

    public boolean contains(String key)
    {
        return data.containsKey(key);
    }

    /*************************************************
     * Plain values
     *************************************************/

    public void add(String key, Serializable value)
    {
        data.put(key, value);
    }

    /**
     * Adds a value whose type is only known at run time; it must be serializable (or null) to
     * travel.
     */
    public void add(String key, Object value) throws InvalidTypeException
    {
        if (value != null && !(value instanceof Serializable)) {
            throw new InvalidTypeException("The value of \"" + key + "\" is a "
                    + value.getClass().getName() + ", which an event cannot carry");
        }
        data.put(key, value);
    }

    /**
     * The value as it was added: null when the key is absent.
     */
    public Object get(String key)
    {
        return data.get(key);
    }

    /**
     * The number under the key as an int; 0 when the key is absent.
     */
    public int getInt(String key)
    {
        Object value = data.get(key);
        return value == null ? 0 : ((Number) value).intValue();
    }

    /**
     * The number under the key as an Integer; null when the key is absent.
     */
    public Integer getIntValue(String key)
    {
        Object value = data.get(key);
        return value == null ? null : Integer.valueOf(((Number) value).intValue());
    }

    /**
     * The flag under the key; false when the key is absent.
     */
    public boolean getBoolean(String key)
    {
        Object value = data.get(key);
        return value != null && ((Boolean) value).booleanValue();
    }

    public String getString(String key)
    {
        return (String) data.get(key);
    }

    /**
     * The value under the key as text, whatever its type; null when the key is absent.
     */
    public String getStringForce(String key)
    {
        Object value = data.get(key);
        return value == null ? null : value.toString();
    }

    public Date getDate(String key)
    {
        return (Date) data.get(key);
    }

    public Money getMoney(String key)
    {
        return (Money) data.get(key);
    }

    public Quantity getQuantity(String key)
    {
        return (Quantity) data.get(key);
    }

    /**
     * Adds bytes that are already in a form to send (an image file, for example), unchanged.
     */
    public void addEncodedBytes(String key, byte[] bytes)
    {
        data.put(key, bytes);
    }

    /**
     * The bytes added with {@link #addEncodedBytes}; null when the key is absent.
     */
    public byte[] getBytes(String key)
    {
        return (byte[]) data.get(key);
    }

    /**
     * Adds a list of rows as it is.
     */
    public void addTable(String key, ArrayList table)
    {
        data.put(key, table);
    }

    public void addList(String key, List<?> list)
    {
        data.put(key, list == null ? null : new ArrayList<Object>(list));
    }

    /**
     * The list under the key; null when the key is absent.
     */
    public List getList(String key)
    {
        return (List) data.get(key);
    }

    /**
     * The list under the key, each element checked to be of the given type; null when the key is
     * absent.
     */
    public <T> List<T> getList(String key, Class<T> type)
    {
        List list = getList(key);
        if (list == null) {
            return null;
        }
        ArrayList<T> result = new ArrayList<T>(list.size());
        for (Object element : list) {
            result.add(type.cast(element));
        }
        return result;
    }

    public void addMap(String key, Map<?, ?> map)
    {
        data.put(key, map == null ? null : new HashMap<Object, Object>(map));
    }

    /**
     * The map under the key, each key and value checked to be of the given types; null when the
     * key is absent.
     */
    public <K, V> Map<K, V> getMap(String key, Class<K> keyType, Class<V> valueType)
    {
        Map<?, ?> map = (Map<?, ?>) data.get(key);
        if (map == null) {
            return null;
        }
        HashMap<K, V> result = new HashMap<K, V>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put(keyType.cast(entry.getKey()), valueType.cast(entry.getValue()));
        }
        return result;
    }

    /*************************************************
     * Objects
     *************************************************/

    /**
     * Adds an object; it travels serialized with the event, so it must be serializable (or null).
     *
     * @throws IllegalArgumentException when the object is not serializable
     */
    public void addObject(String key, Object value)
    {
        if (value != null && !(value instanceof Serializable)) {
            throw new IllegalArgumentException("The object of \"" + key + "\" is a "
                    + value.getClass().getName() + ", which an event cannot carry");
        }
        data.put(key, value);
    }

    /**
     * Adds an object encoded and compressed at once by the transport's encoder: for large lists.
     */
    public void addZip(String key, Serializable value) throws IOException
    {
        data.put(key, TransportUtil.getEncoder().encodeObject(value, true));
        zippedKeys.add(key);
    }

    /**
     * The object under the key; one added with {@link #addZip} is decoded. Null when the key is
     * absent.
     */
    public Object getObject(String key)
    {
        return zippedKeys.contains(key) ? TransportUtil.getObject(data, key) : data.get(key);
    }

    /**
     * The object under the key, as {@link #getObject}; the given default when the key is absent.
     */
    public Object getDecodedInfo(String key, Object defaultValue)
    {
        return data.containsKey(key) ? getObject(key) : defaultValue;
    }

    /**
     * The array added with {@link #addObject}.
     */
    public Object getArray(String key)
    {
        return getObject(key);
    }

    /**
     * Adds records as the cores they travel in; a null collection is added as null.
     */
    public void addRecordList(String key, Collection<? extends BaseRecord> records)
    {
        ArrayList<RecordCore> cores = null;
        if (records != null) {
            cores = new ArrayList<RecordCore>(records.size());
            for (BaseRecord record : records) {
                cores.add(record.getCore());
            }
        }
        data.put(key, cores);
    }

    /**
     * The records added with {@link #addRecordList}, each made by the record class's
     * {@code (RecordCore)} constructor; null when the key is absent.
     */
    public <R> ArrayList<R> getRecordList(String key, Class<R> recordType)
    {
        ArrayList<RecordCore> cores = getRecordCores(key);
        if (cores == null) {
            return null;
        }
        ArrayList<R> records = new ArrayList<R>(cores.size());
        try {
            for (RecordCore core : cores) {
                records.add(recordType.getConstructor(RecordCore.class).newInstance(core));
            }
        }
        catch (InvocationTargetException e) {
            throw new IllegalStateException("Cannot make a " + recordType.getName(), e.getCause());
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(recordType.getName() + " has no public (RecordCore) constructor", e);
        }
        return records;
    }

    /**
     * The records added with {@link #addRecordList}, each made by the table's manager; null when
     * the key is absent.
     */
    public <R extends BaseRecord> ArrayList<R> getRecordList(String key, BaseManager<R> manager)
    {
        ArrayList<RecordCore> cores = getRecordCores(key);
        if (cores == null) {
            return null;
        }
        ArrayList<R> records = new ArrayList<R>(cores.size());
        for (RecordCore core : cores) {
            records.add(manager.getRecord(core));
        }
        return records;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<RecordCore> getRecordCores(String key)
    {
        return (ArrayList<RecordCore>) data.get(key);
    }

    /*************************************************
     * Odd objects: kept with the event, never sent
     *************************************************/

    public void addOddObject(String key, Object value)
    {
        if (oddObjects == null) {
            oddObjects = new HashMap<String, Object>();
        }
        oddObjects.put(key, value);
    }

    /**
     * The odd object under the key; null when there is none (always, once the event travelled).
     */
    public Object getOddObject(String key)
    {
        return oddObjects == null ? null : oddObjects.get(key);
    }

    /**
     * A copy of this event with the same keys, type and source, addressed to the same module and
     * handler on the given server. Odd objects are left out: the copy is made to travel.
     */
    public EVEvent getCopy(String server)
    {
        EventLocation copyDestination = destination == null ? null : destination.onServer(server);
        EVEvent copy = new EVEvent(source, copyDestination, messageType, messageID);
        copy.data.putAll(data);
        copy.zippedKeys.addAll(zippedKeys);
        return copy;
    }
}
