/*
 * Declares an empty public class with no fields or explicit methods.
 */
package myt.test;

public class MYTResultSet {
}
