// Stand-in for the outside site-isolation library: marks a method that is not limited to one site.
package com.tableau.siteisolation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NotSiteIsolated
{
}
