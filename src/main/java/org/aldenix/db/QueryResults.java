/*
 * A public class with no fields or methods.
 */
package org.aldenix.db;

public class QueryResults {

}
