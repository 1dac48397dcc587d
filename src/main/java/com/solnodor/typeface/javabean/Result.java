/*
 * Plain holder pairing an integer status code with a message string.
 */
package com.solnodor.typeface.javabean;

public class Result {

    public int status;
    public String msg;
}
