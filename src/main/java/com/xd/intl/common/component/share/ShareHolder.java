/*
 * Carries the content for one share: link URI, image URI, message, bitmaps and a ShareContentType
 * code, built by the nested Builder, which ShareTask fills. Fields are set once in the constructor
 * and have no setters.
 */
package com.xd.intl.common.component.share;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享的内容
 */
public class ShareHolder {
    private String uri;
    private Uri imageUri;
    private String message;
    /**
     * Stays null unless the builder's addBitmap was called at least once.
     */
    private List<Bitmap> bitmaps;
    private int shareType;

    public ShareHolder(String uri, String message, List<Bitmap> bitmap, int shareType, Uri imageUri) {
        this.uri = uri;
        this.message = message;
        this.bitmaps = bitmap;
        this.shareType = shareType;
        this.imageUri = imageUri;
    }

    public String getUri() {
        return uri;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public String getMessage() {
        return message;
    }

    public int getShareType() {
        return shareType;
    }

    public List<Bitmap> getBitmap() {
        return bitmaps;
    }

    public static class Builder {
        private String uri;
        private List<Bitmap> bitmaps;
        private String message;
        private Uri imageUri = null;

        /**
         * Defaults to 0, which matches no ShareContentType code, so a holder built without a type
         * fails the LINE task's type checks.
         */
        private int type;

        public Builder setLinkUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder addBitmap(Bitmap bitmap) {
            // The list is created on first use and handed by reference to each built holder, so
            // bitmaps added after builder() also appear in holders built earlier.
            if (bitmaps == null) {
                bitmaps = new ArrayList<>();
            }
            bitmaps.add(bitmap);
            return this;
        }

        public Builder setImageUri(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }


        public Builder shareContentType(@ShareContentType.Type int type) {
            this.type = type;
            return this;
        }

        /**
         * May be called repeatedly; each call returns a new holder from the builder's current
         * fields.
         */
        public ShareHolder builder() {
            return new ShareHolder(uri, message, bitmaps, type, imageUri);
        }

    }
}
