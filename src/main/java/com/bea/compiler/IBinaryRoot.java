/*
 * Declares a subtype of IJavelinFile that adds no methods of its own.
 */
package com.bea.compiler;

public interface IBinaryRoot extends IJavelinFile
{
}
