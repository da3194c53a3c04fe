package org.aldenix.simulator.com;

import java.util.HashMap;
import java.util.Map;

import org.aldenix.com.ComConnectionInterface;
import org.aldenix.com.ComPeerInterface;
import org.aldenix.core.Core;
import org.aldenix.db.DataBaseComImpl;
import org.aldenix.db.Peer;

/**
 * Connects simulated nodes in one VM. A node's location is its id, and the nodes are found
 * through a registry shared by every node in the VM.
 */
public class ComConnectionImpl implements ComConnectionInterface
{
  /**
   * Each constructor adds its node, replacing any earlier node with the same id.
   */
  private static Map<Long, ComConnectionImpl> Nodes = new HashMap<>();

  private Core Core;
  private DataBaseComImpl DB;

  public ComConnectionImpl(long id, Core core, DataBaseComImpl db)
  {
    Core = core;
    DB = db;
    Nodes.put(id, this);
  }

  /**
   * As the real handshake, connects only when the node at the peer's location holds our peer,
   * that is when it has signed us. Both ends are made here, the far one goes to that node's core,
   * and the near one is returned. Otherwise null.
   */
  @Override
  public ComPeerInterface getComPeerInterface(Peer p)
  {
    ComConnectionImpl node = Nodes.get(p.getLocation());
    if (node == null || node.DB.getPeer(DB.getMyPeer().getPeerKeysAndIdentity().getSignature().getDigest()) == null)
      return null;

    ComPeerImpl near = new ComPeerImpl();
    ComPeerImpl far = new ComPeerImpl();
    near.DB = DB;
    near.Core = Core;
    near.ConnectedTo = far;
    far.DB = node.DB;
    far.Core = node.Core;
    far.ConnectedTo = near;
    node.Core.newConnection(far);
    return near;
  }

  @Override
  public void setAutoSign(boolean auto)
  {
    // No-op in this simulator.
  }

  @Override
  public void Close()
  {
  }
}
