// Stand-in for the maker's common library: the TapDB (analytics) part of TapConfig.
package com.tds.common.entities;

public class TapDBConfig {
    public boolean enable;
    private String channel;
    private String gameVersion;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public void setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
    }
}
