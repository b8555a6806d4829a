/*
 * Declares one no-argument remove operation for implementing objects to supply.
 */
package ice.net;

interface Connectable {
  public void remove();
}
