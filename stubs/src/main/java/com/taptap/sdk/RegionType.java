// Stand-in for the TapTap login SDK: the mainland (CN) or international (IO) service.
package com.taptap.sdk;

public enum RegionType {
    CN,
    IO
}
