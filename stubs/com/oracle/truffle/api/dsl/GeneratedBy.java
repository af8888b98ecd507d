/*
 * Stand-in for the node framework's annotation naming the class that generated code was made from.
 */
package com.oracle.truffle.api.dsl;

public @interface GeneratedBy {

    Class<?> value();

}
