// Stand-in for the accounting package (QuickBooks), a host program these machines lack: this
// class plays its company file. The real driver talks to the package; QuickBooksDriver talks to
// this instead. The file is plain text, one record a line, appended to and never rewritten:
//
//   # a comment
//   Kind|Field=Value|Field=Value...
//
// Kinds read by an import: Company, Account, Class, Customer, Vendor, Item, SalesTax, Terms,
// User, ShipMethod. Kinds an export appends: Invoice, SalesReceipt, CreditMemo, Bill,
// VendorCredit, ItemReceipt, JournalEntry, ReceivePayment, InventoryAdjustment, and Line (a line
// of one of them, its TxnID field naming it). In a value, \ is written \\, | is written \p and a
// line break \n.
//
// Every record has an ID (written ID=...; a hand-written record without one gets "L<line
// number>"), an EditSequence, and TimeCreated/TimeModified (yyyy-MM-ddTHH:mm:ss). A later line
// with the same ID replaces the record (a modification); "Deleted|ID=x" removes it. So a later
// open sees everything an export recorded.
package com.peldatec.stubs.accounting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An open company file.
 */
public final class CompanyFile
{
    public static final String ID = "ID";
    public static final String EDIT_SEQUENCE = "EditSequence";
    public static final String TIME_CREATED = "TimeCreated";
    public static final String TIME_MODIFIED = "TimeModified";

    private static final String DELETED = "Deleted";

    /** The company file the package has open, as its "current" file. */
    private static String openFilename = null;

    private final File file;
    private final LinkedHashMap<String, Record> records = new LinkedHashMap<String, Record>();
    private int lastNumber = 0;
    private long lastEditSequence = 0;

    private CompanyFile(File file)
    {
        this.file = file;
    }

    /**
     * Opens the company file, which must exist, and makes it the package's current file.
     */
    public static synchronized CompanyFile open(String filename) throws IOException
    {
        if (filename == null || filename.length() == 0) {
            throw new IOException("No company file was named.");
        }
        File file = new File(filename);
        if (!file.isFile()) {
            throw new IOException("Could not find the company file: " + filename);
        }
        CompanyFile companyFile = new CompanyFile(file);
        companyFile.read();
        openFilename = file.getPath();
        return companyFile;
    }

    /**
     * The company file the package has open, or null when none is.
     */
    public static synchronized String getOpenFilename()
    {
        return openFilename;
    }

    public String getFilename()
    {
        return file.getPath();
    }

    /**
     * Reads the file again, so that what others appended is seen.
     */
    public synchronized void reload() throws IOException
    {
        records.clear();
        read();
    }

    /**
     * The records of that kind, in the order they were first written.
     */
    public synchronized List<Record> list(String kind)
    {
        ArrayList<Record> list = new ArrayList<Record>();
        for (Record record : records.values()) {
            if (record.getKind().equals(kind)) {
                list.add(record.copy());
            }
        }
        return list;
    }

    /**
     * The first record of that kind whose field has that value (case ignored), or null.
     */
    public synchronized Record find(String kind, String field, String value)
    {
        if (value == null) {
            return null;
        }
        for (Record record : records.values()) {
            if (record.getKind().equals(kind) && value.equalsIgnoreCase(record.get(field))) {
                return record.copy();
            }
        }
        return null;
    }

    /**
     * The record with that ID, or null.
     */
    public synchronized Record get(String id)
    {
        Record record = id == null ? null : records.get(id);
        return record == null ? null : record.copy();
    }

    /**
     * Records a new entry: it gets an ID, an edit sequence and its times, and is appended.
     */
    public synchronized Record add(String kind, Map<String, String> fields) throws IOException
    {
        Record record = new Record(kind);
        record.set(ID, Integer.toHexString(++lastNumber).toUpperCase() + "-" + (System.currentTimeMillis() / 1000));
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (!ID.equals(field.getKey())) {
                record.set(field.getKey(), field.getValue());
            }
        }
        String now = now();
        record.set(TIME_CREATED, now);
        stamp(record, now);
        append(record);
        return record.copy();
    }

    /**
     * Records the changed entry (one read from this file): it gets a new edit sequence and
     * modification time and replaces the old one.
     */
    public synchronized Record modify(Record record) throws IOException
    {
        if (record.getID() == null || !records.containsKey(record.getID())) {
            throw new IOException("The object does not exist in the company file: " + record.getID());
        }
        Record changed = record.copy();
        stamp(changed, now());
        append(changed);
        return changed.copy();
    }

    /**
     * Removes the entry with that ID.
     */
    public synchronized void delete(String id) throws IOException
    {
        if (id == null || !records.containsKey(id)) {
            throw new IOException("The object does not exist in the company file: " + id);
        }
        Record deleted = new Record(DELETED);
        deleted.set(ID, id);
        append(deleted);
    }

    private void stamp(Record record, String now)
    {
        long sequence = Math.max(System.currentTimeMillis() / 1000, lastEditSequence + 1);
        lastEditSequence = sequence;
        record.set(EDIT_SEQUENCE, Long.toString(sequence));
        record.set(TIME_MODIFIED, now);
    }

    private static String now()
    {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    private void read() throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8));
        try {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.trim().length() == 0 || line.trim().startsWith("#")) {
                    continue;
                }
                Record record = parse(line);
                if (record.getID() == null) {
                    record.set(ID, "L" + lineNumber);
                }
                apply(record);
            }
        }
        finally {
            reader.close();
        }
    }

    private void append(Record record) throws IOException
    {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
        try {
            if (file.length() > 0 && !endsWithNewLine()) {
                writer.write(System.lineSeparator());
            }
            writer.write(format(record));
            writer.write(System.lineSeparator());
        }
        finally {
            writer.close();
        }
        apply(record);
    }

    private boolean endsWithNewLine() throws IOException
    {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            raf.seek(file.length() - 1);
            int last = raf.read();
            return last == '\n' || last == '\r';
        }
        finally {
            raf.close();
        }
    }

    private void apply(Record record)
    {
        String id = record.getID();
        int dash = id.indexOf('-');
        if (dash > 0) {
            try {
                lastNumber = Math.max(lastNumber, Integer.parseInt(id.substring(0, dash), 16));
            }
            catch (NumberFormatException e) {
                // An ID of another form takes no part in the numbering.
            }
        }
        String sequence = record.get(EDIT_SEQUENCE);
        if (sequence != null) {
            try {
                lastEditSequence = Math.max(lastEditSequence, Long.parseLong(sequence));
            }
            catch (NumberFormatException e) {
                // An edit sequence of another form takes no part in the numbering.
            }
        }
        if (DELETED.equals(record.getKind())) {
            records.remove(id);
        }
        else {
            // A known ID keeps its place: the record is replaced where it was first written.
            records.put(id, record);
        }
    }

    private static Record parse(String line)
    {
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '|') {
                parts.add(part.toString());
                part.setLength(0);
            }
            else {
                part.append(c);
            }
        }
        parts.add(part.toString());
        Record record = new Record(parts.get(0).trim());
        for (int i = 1; i < parts.size(); i++) {
            String field = parts.get(i);
            int separator = field.indexOf('=');
            if (separator > 0) {
                record.set(field.substring(0, separator).trim(), unescape(field.substring(separator + 1)));
            }
        }
        return record;
    }

    private static String format(Record record)
    {
        StringBuilder line = new StringBuilder(record.getKind());
        for (Map.Entry<String, String> field : record.fields.entrySet()) {
            if (field.getValue() != null) {
                line.append('|').append(field.getKey()).append('=').append(escape(field.getValue()));
            }
        }
        return line.toString();
    }

    private static String escape(String value)
    {
        return value.replace("\\", "\\\\").replace("|", "\\p").replace("\r\n", "\\n").replace("\n", "\\n")
                .replace("\r", "\\n");
    }

    private static String unescape(String value)
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                text.append(next == 'p' ? '|' : next == 'n' ? '\n' : next);
            }
            else {
                text.append(c);
            }
        }
        return text.toString();
    }

    /**
     * One entry of the company file: its kind and its fields.
     */
    public static final class Record
    {
        private final String kind;
        private final LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();

        public Record(String kind)
        {
            this.kind = kind;
        }

        public String getKind()
        {
            return kind;
        }

        public String getID()
        {
            return fields.get(ID);
        }

        /**
         * The field's value, or null.
         */
        public String get(String field)
        {
            return fields.get(field);
        }

        /**
         * The field's value, or "" when it has none.
         */
        public String getText(String field)
        {
            String value = fields.get(field);
            return value == null ? "" : value;
        }

        public void set(String field, String value)
        {
            if (value == null) {
                fields.remove(field);
            }
            else {
                fields.put(field, value);
            }
        }

        public Map<String, String> getFields()
        {
            return new LinkedHashMap<String, String>(fields);
        }

        Record copy()
        {
            Record copy = new Record(kind);
            copy.fields.putAll(fields);
            return copy;
        }
    }
}
