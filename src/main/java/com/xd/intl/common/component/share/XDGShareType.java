/*
 * Integer codes passed to ShareTask.share that ShareTaskFactory maps to a platform task.
 */
package com.xd.intl.common.component.share;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface XDGShareType {

    //facebook
    int FACEBOOK = 0;

    //line
    int LINE = 1;

    //twitter
    int TWITTER = 2;

    @Retention(RetentionPolicy.SOURCE)
    @interface Type {
    }
}
