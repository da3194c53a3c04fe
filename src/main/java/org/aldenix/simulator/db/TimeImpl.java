package org.aldenix.simulator.db;

import java.util.Date;

import org.aldenix.db.TimeInterface;

/**
 * The node's clock: the computer's time, as every node in the VM shares it.
 */
public class TimeImpl implements TimeInterface
{
  @Override
  public Date getTime()
  {
    return new Date();
  }
}
