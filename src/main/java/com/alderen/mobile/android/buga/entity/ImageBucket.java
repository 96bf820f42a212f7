/*
 * Groups ImageItem entries under a bucket name, with a count starting at 0.
 */
package com.alderen.mobile.android.buga.entity;

import java.util.List;

public class ImageBucket {
    public int count = 0;
    public String bucketName;
    public List<ImageItem> imageList;
}
