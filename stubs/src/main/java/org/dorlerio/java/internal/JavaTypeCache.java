/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.java.internal;

/**
 * Shares resolved types between the parser and the source set of one compilation unit. The stand-in
 * parser resolves no types, so there is nothing to hold.
 */
public class JavaTypeCache {
}
