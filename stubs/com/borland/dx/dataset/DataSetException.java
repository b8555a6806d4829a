/*
 * Stand-in for the data set library's com.borland.dx.dataset.DataSetException: the checked error of
 * a data set operation.
 */
package com.borland.dx.dataset;

public class DataSetException extends Exception {

  public DataSetException(String message) {
    super(message);
  }
}
