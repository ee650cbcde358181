/*
 * Serializable Twitter config with no fields, so it carries no settings.
 */
package com.xd.intl.common.entities;

import java.io.Serializable;

public class TwitterConfig implements Serializable {
}
