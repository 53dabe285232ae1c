/*
 * Keeps at most one row per table name and record ID in the Image table, holding the thumbnail,
 * its size, the full image when asked, and a flag. putImage reads that row into a map with fixed
 * defaults, and getImageData builds on putImage to pick the full image or the thumbnail. update
 * clears or replaces the row, scaling a PNG thumbnail from the full image when the client sent
 * none. Every query goes through the DBManager that the transaction manager hands out at call
 * time. SQL failures come back as IllegalStateException; image bytes that cannot be decoded come
 * back as IllegalArgumentException.
 */
package com.peldatec.eve.modules.logicImpl.extra;

import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.jdbm.DBManager;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import javax.imageio.ImageIO;

public class LogicImageImpl implements LogicImage {

    /** The box a thumbnail is scaled into when the client names no size. */
    private static final int THUMBNAIL_SIZE = 100;

    private LogicSysProperties sysPropertiesLogic;

    /**
     * The source of the DBManager: getDBManager asks it on every call, so each query runs on
     * whatever database it gives at that moment.
     */
    private EVETransactionManager etm;

    public LogicImageImpl(LogicSysProperties sysPropertiesLogic, EVETransactionManager etm) {
        this.sysPropertiesLogic = sysPropertiesLogic;
        this.etm = etm;
    }

    @Override
    public HashMap<String, Object> putImage(String tableName, int recordID) {
        // The defaults are put first, so a record without a row still gives every key: null bytes,
        // zero sizes and false.
        HashMap<String, Object> imageMap = new HashMap<String, Object>();
        imageMap.put("image", null);
        imageMap.put("thumbnail", null);
        imageMap.put("tWidth", Integer.valueOf(0));
        imageMap.put("tHeight", Integer.valueOf(0));
        imageMap.put("saveImage", Boolean.FALSE);
        try {
            ResultSet rs = getDBManager().select("SELECT image, thumbnail, tWidth, tHeight, saveImage FROM Image"
                    + " WHERE tableName = ? AND recordID = ?", tableName, Integer.valueOf(recordID));
            try {
                if (rs.next()) {
                    imageMap.put("image", rs.getBytes(1));
                    imageMap.put("thumbnail", rs.getBytes(2));
                    imageMap.put("tWidth", Integer.valueOf(rs.getInt(3)));
                    imageMap.put("tHeight", Integer.valueOf(rs.getInt(4)));
                    // The flag is stored as an int; only 1 reads as true.
                    imageMap.put("saveImage", Boolean.valueOf(rs.getInt(5) == 1));
                }
            } finally {
                // Closing the statement that owns the result set frees both, even when reading a
                // column throws.
                rs.getStatement().close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the image of " + tableName + " " + recordID, e);
        }
        return imageMap;
    }

    @Override
    public void update(String tableName, int recordID, boolean saveImage, byte[] image, byte[] thumbnail,
                       int tWidth, int tHeight, boolean imageFlag, boolean upToDate) {
        // An image the client holds as stored is not sent again.
        if (imageFlag && upToDate) {
            return;
        }
        // This is reached with imageFlag false, or with imageFlag true and upToDate false; in
        // either case, if nothing was sent, the stored row is removed.
        if (!imageFlag || (image == null && thumbnail == null)) {
            deleteImage(tableName, recordID);
            return;
        }
        if (thumbnail == null) {
            // Example: an 800x600 image with tWidth and tHeight at 0 goes into a 100x100 box,
            // giving factor 0.125 and a 100x75 thumbnail.
            thumbnail = scale(read(image), tWidth > 0 ? tWidth : THUMBNAIL_SIZE, tHeight > 0 ? tHeight : THUMBNAIL_SIZE);
        }
        // The size kept is the thumbnail's own, whatever size the client named.
        BufferedImage thumb = read(thumbnail);
        // With saveImage set but no image sent, null is stored and the flag written below becomes
        // 0.
        byte[] fullImage = saveImage ? image : null;
        try {
            // Deleting before inserting keeps one row per table and record, whether or not a row
            // existed.
            deleteImage(tableName, recordID);
            getDBManager().execute("INSERT INTO Image (tableName, recordID, image, thumbnail, tWidth, tHeight, saveImage)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?)", tableName, Integer.valueOf(recordID), fullImage, thumbnail,
                    Integer.valueOf(thumb.getWidth()), Integer.valueOf(thumb.getHeight()),
                    Integer.valueOf(fullImage != null ? 1 : 0));
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot save the image of " + tableName + " " + recordID, e);
        }
    }

    /**
     * A record with only a thumbnail gives the thumbnail even when full is true; a record with no
     * row gives null.
     */
    @Override
    public byte[] getImageData(String tableName, int recordID, boolean full) {
        HashMap<String, Object> imageMap = putImage(tableName, recordID);
        byte[] image = (byte[]) imageMap.get("image");
        if (full && image != null) {
            return image;
        }
        return (byte[]) imageMap.get("thumbnail");
    }

    @Override
    public void deleteImage(String tableName, int recordID) {
        try {
            // Removes every row of that table and record; a record without a row is not an error.
            getDBManager().execute("DELETE FROM Image WHERE tableName = ? AND recordID = ?", tableName,
                    Integer.valueOf(recordID));
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot delete the image of " + tableName + " " + recordID, e);
        }
    }

    private DBManager getDBManager() {
        return etm.getDBManager();
    }

    private static BufferedImage read(byte[] bytes) {
        try {
            // ImageIO.read gives null when no installed reader recognises the bytes; that case is
            // turned into the same exception type as an I/O failure.
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(bytes));
            if (picture == null) {
                throw new IllegalArgumentException("The image is in no format that can be read");
            }
            return picture;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the image", e);
        }
    }

    /**
     * The picture shrunk to fit the box, keeping its proportions (never enlarged), as PNG bytes.
     */
    private static byte[] scale(BufferedImage picture, int boxWidth, int boxHeight) {
        // The outer min with 1.0 stops enlargement: a 50x40 picture in a 100 box gets factor
        // min(1, 2, 2.5) = 1 and keeps its size.
        double factor = Math.min(1.0, Math.min((double) boxWidth / picture.getWidth(),
                (double) boxHeight / picture.getHeight()));
        // The floor of 1 keeps a valid image for thin pictures: 2000x4 in a 100 box gives factor
        // 0.05, a height of 0.2 that rounds to 0, and so 1.
        int width = Math.max(1, (int) Math.round(picture.getWidth() * factor));
        int height = Math.max(1, (int) Math.round(picture.getHeight() * factor));
        // ARGB keeps transparency, and PNG written below carries the alpha channel.
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = thumb.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(picture, 0, 0, width, height, null);
        } finally {
            // Releases the graphics context even if drawing throws.
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(thumb, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write the thumbnail", e);
        }
        return out.toByteArray();
    }
}
