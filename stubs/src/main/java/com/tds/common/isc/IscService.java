// Stand-in for the maker's inter-module registry (com.tds.common.isc): names a class whose static
// @IscMethod methods other modules call through IscServiceManager.
package com.tds.common.isc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IscService {
    String value();
}
