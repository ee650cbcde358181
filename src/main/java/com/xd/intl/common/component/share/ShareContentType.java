/*
 * Integer codes for the content a ShareHolder carries; ShareTask sets them and share tasks branch
 * on them.
 */
package com.xd.intl.common.component.share;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ShareContentType {
    int URI = 1;
    int PHOTO = 2;
    int URI_MESSAGE = 3;
    int URI_IMAGE = 4;

    @Retention(RetentionPolicy.SOURCE)
    @interface Type {
    }
}
