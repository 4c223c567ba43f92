/*
 * Package-private class with an empty body: it declares no fields, constructors or methods.
 */
package com.bea.compiler;

class ILanguage$1
{
}
