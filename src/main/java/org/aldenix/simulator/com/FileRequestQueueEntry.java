package org.aldenix.simulator.com;

/**
 * One pending file request. It holds the digest until Process serves it.
 */
public class FileRequestQueueEntry
{
  public Object Digest; // the digest to be requested from a peer

  public FileRequestQueueEntry(Object dig)
  {
    Digest = dig;
  }
}
