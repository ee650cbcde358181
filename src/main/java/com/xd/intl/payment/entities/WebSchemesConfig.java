package com.xd.intl.payment.entities;

import java.util.List;

/**
 * The URL schemes the web pay page may hand to other apps.
 */
public class WebSchemesConfig {

    /**
     * Null until the configuration fills it in.
     */
    public List<String> intentSchemes;
}
