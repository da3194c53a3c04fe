package org.aldenix.simulator.com;

/**
 * Carries no data. Its presence alone asks the other end for its peer list.
 */
public class PeerRequestQueueEntry						// store a peer entry to be processed
{
}
