package com.peldatec.eve.modules.logic.extra;

import java.util.HashMap;

/**
 * The images of records (a customer's picture, a company's logo, a product's image): each record
 * of a table may have one image and its thumbnail, kept in the database.
 */
public interface LogicImage {

    /**
     * The image of a record as the modules send it: "thumbnail" and "image" (bytes, null when not
     * stored), "tWidth" and "tHeight" (the thumbnail's size, 0 without one) and "saveImage" (whether
     * the full image is kept beside the thumbnail).
     */
    public HashMap<String, Object> putImage(String tableName, int recordID);

    /**
     * Stores the image a client sent for a record. With imageFlag and upToDate the stored image is
     * kept as it is (the client did not send it again); without imageFlag, or with neither image nor
     * thumbnail, the record has no image and any stored one is deleted. Otherwise the thumbnail is stored (scaled from the image to fit
     * tWidth x tHeight when none was sent), and the full image too when saveImage is set.
     */
    public void update(String tableName, int recordID, boolean saveImage, byte[] image, byte[] thumbnail,
                       int tWidth, int tHeight, boolean imageFlag, boolean upToDate);

    /**
     * The stored bytes of a record's image: with full the full image (the thumbnail when only that
     * was kept), otherwise the thumbnail; null when the record has none.
     */
    public byte[] getImageData(String tableName, int recordID, boolean full);

    /**
     * Deletes the image of a record.
     */
    public void deleteImage(String tableName, int recordID);
}
