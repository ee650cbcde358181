package com.xd.intl.common.base;

/**
 * Where the game's accounts are registered; the config file names it by its type name.
 */
public enum RegionType {
    CN("CN"),
    Global("Global");

    private final String typeName;

    RegionType(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Type names match the constant names: "CN" and "Global".
     */
    public String getTypeName() {
        return typeName;
    }
}
