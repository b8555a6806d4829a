package com.borland.primetime.help.scanner;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints made in one call, with the arguments in GridBagConstraints' own order.
 */
class GridConstraints extends GridBagConstraints
{
  /**
   * Equivalent to the GridBagConstraints constructor with the same arguments; nothing is added or
   * defaulted.
   */
  GridConstraints(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty,
                  int anchor, int fill, Insets insets, int ipadx, int ipady)
  {
    super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, insets, ipadx, ipady);
  }
}
