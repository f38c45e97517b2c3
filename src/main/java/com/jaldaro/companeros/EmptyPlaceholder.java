/*
 * Declares an empty final class with no fields or methods.
 */
package com.jaldaro.companeros;

public final class EmptyPlaceholder {}
