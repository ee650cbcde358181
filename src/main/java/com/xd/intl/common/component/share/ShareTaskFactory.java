/*
 * Maps an XDGShareType code to its IShareTask, giving each task the same fragment and callback.
 * Any code other than LINE or TWITTER, for example 5, gets the Facebook task just as FACEBOOK
 * does.
 */
package com.xd.intl.common.component.share;

public class ShareTaskFactory {

    public static IShareTask createShareTask(@XDGShareType.Type int type, ShareFragment fragment, XDGShareCallback callback) {
        IShareTask shareTask;
        switch (type) {
            case XDGShareType.FACEBOOK:
                shareTask = new FacebookShareTaskImpl(fragment, callback);
                break;

            case XDGShareType.LINE:
                shareTask = new LineShareTaskImpl(fragment, callback);
                break;

            case XDGShareType.TWITTER:
                shareTask = new TwitterShareTaskImpl(fragment, callback);
                break;

            default:
                shareTask = new FacebookShareTaskImpl(fragment, callback);
                break;
        }
        return shareTask;
    }


}
