/*
 * Gives the simulator an EventInterface whose six callbacks all return at once, so core code that
 * needs a listener can run with nothing recorded.
 */
package org.aldenix.simulator;

import org.aldenix.com.ConnectionUpdateInterface;
import org.aldenix.core.EventInterface;
import org.aldenix.db.LocalFileReference;
import org.aldenix.db.LocalPost;
import org.aldenix.db.Peer;

/**
 * Ignores every core event. The simulator inspects state through dump instead.
 */
public class UserImpl implements EventInterface
{
  @Override
  public void newPostReceived(LocalPost post)
  {
  }

  @Override
  public void newPeerReceived(Peer peer)
  {
  }

  @Override
  public void newFileDownloaded(LocalFileReference file)
  {
  }

  /**
   * The failure argument is accepted as any Object and discarded.
   */
  @Override
  public void downloadFailed(Object dig)
  {
  }

  /**
   * Connection failures leave no trace here; the peer is not kept.
   */
  @Override
  public void connectionFailure(Peer p)
  {
  }

  @Override
  public void connectionEvent(ConnectionUpdateInterface con)
  {
  }
}
