/*
 * Serializable LINE config that has no fields and carries no settings.
 */
package com.xd.intl.common.entities;

import java.io.Serializable;

public class LineConfig implements Serializable {
}
