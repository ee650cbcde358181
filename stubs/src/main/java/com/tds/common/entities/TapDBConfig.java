// Stand-in for the maker's common library: the TapDB (analytics) part of TapConfig.
package com.tds.common.entities;

public class TapDBConfig {
    public boolean enable;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
