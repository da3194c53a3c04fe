package org.aldenix.simulator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.aldenix.core.Core;
import org.aldenix.db.DataBaseComImpl;
import org.aldenix.db.LocalFileReference;
import org.aldenix.db.LocalPost;
import org.aldenix.db.Peer;
import org.aldenix.simulator.com.ComConnectionImpl;
import org.aldenix.simulator.com.ComPeerImpl;
import org.aldenix.simulator.db.StorageImpl;
import org.aldenix.simulator.db.TimeImpl;
import org.aldenix.simulator.security.CryptoDataBaseImpl;
import org.aldenix.utilities.Cloning;

/**
 * One simulated node: a Core wired to simulator storage, crypto, time, com and event objects. All
 * fields except Random stay null until setup runs.
 */
public class Instance 
{ 
  private Core Core;
  private Random Random;
  private long ID;
  private StorageImpl DB;
  private long CurFileNumber = 0, CurPostNumber = 0;

  public Instance()
  {
    Random = new Random();
  }
            
  public void createNewFile()
  { try
    { // create a small data file holding the user id and file number
      File nf = File.createTempFile("datafile"+CurFileNumber, ".tmp");
      FileOutputStream fos = new FileOutputStream(nf);
      byte b[] = new byte[8];
      ByteBuffer buf = ByteBuffer.wrap(b);
      // Keeps the 8 bytes different per user and file while file numbers stay below 0x1000000. For
      // example, ID 2 and file 5 give 0x2000005.
      buf.putLong(0x1000000*ID+CurFileNumber);
      fos.write(b);
      fos.close();
     
      // submit the file to the core
      Core.addLocalFile(nf, "User: "+ID+" adding file: "+CurFileNumber);
      // This is reached only after the file was submitted, so a failed write reuses the same
      // number next time.
      CurFileNumber++;
    }
    catch(IOException e)
    {
      e.printStackTrace();
    }
  }
    
  public void createPost()
  {
    // submit a post to the core
    Core.addLocalPost("User: "+ID+" added post: "+CurPostNumber, null);
    CurPostNumber++;
  }
    
  public void requestFile()
  { // we want to download a file from the storage
    // Date(0) asks for every stored post.
    List<LocalPost> plist = DB.getPosts(new Date(0));
            
    // Get available file digests from posts	
    Iterator<LocalPost> i = plist.iterator();           
    List<Object> files = new LinkedList<>();
            
    while (i.hasNext())
    {
      LocalPost lp = i.next();
      // Only files that have a reference, whose poster still holds them, and that were not posted
      // by this peer.
      if (lp.getPost().getFileReferenceDigest() != null && lp.getPost().isPosterHasFile() &&		
        !lp.getPost().getSignedDigest().getPeerIdentifier().equals(
          getMyPeer().getPeerKeysAndIdentity().getSignature().getDigest()))    			
        // Maybe info about owner is not up to date (check this)
        files.add(lp.getPost().getFileReferenceDigest());         
    }
            
    // Get random file we need
    if (files.size() > 0)
    {
      // nextFloat is below 1, so idx stays within 0..size-1.
      int idx = (int)(Random.nextFloat() * files.size());
      Object dig = files.get(idx);
                
      // start the download operation
      Core.downloadFile(dig);
    }
  }
    
  public Peer getMyPeer()
  {
    return DB.getMyPeerData();
  }
    
  public void signPeer(Peer p)
  {
    // The core gets a clone, like data arriving over the network, so two instances never share one
    // Peer object.
    Core.signPeer(Cloning.clonePeer(p));
  }
                
  public void update()
  { // updates the peers and posts
    Core.updatePeers(); 
    Core.updatePosts();
  }
	
  /**
   * Must be called before any other method. The id is also the location and the storage directory
   * suffix.
   */
  public void setup(long id)
  {
    ID = id; 
    // Create core
    Core = new Core();
    Core.setBusyMultiplier(1);
    Core.setMaxDownloadAttempts(30);
    Core.setMaxPostQuery(100);

    // Create interface elements
    DataBaseComImpl dbcom = new DataBaseComImpl(Core);
    ComConnectionImpl com = new ComConnectionImpl(id, Core, dbcom);
    DB = new StorageImpl("dir"+id);
    CryptoDataBaseImpl crypt = new CryptoDataBaseImpl(id);
    TimeImpl time = new TimeImpl();
    UserImpl usr = new UserImpl();
            
    Core.setComDataBase(dbcom);
    Core.setUserDataBase(DB);
    Core.setComConnector(com);
    Core.addEventInterface(usr);
            
    dbcom.setSecurity(crypt);
    dbcom.setStore(DB);
    dbcom.setTime(time);
    dbcom.addEventInterface(usr);
            
    Core.setSecurity(crypt);
    Core.setUserDataBase(DB);
    Core.setTime(time);
    Core.setMyLocation(id);
            
    // Called last, once security, storage and time are attached to the core.
    Core.generateNewKeys();
  }
        
  /**
   * 100 rounds. Each round updates every instance once, then advances the network 100 steps, so
   * one call is 10,000 steps.
   */
  public static void run(Instance i[])
  {
    for (int cnt = 0; cnt < 100; cnt++)
    { 
      // update database
      for (int cnt2 = 0; cnt2 < i.length; cnt2++)
      {
        i[cnt2].update();
      }
                
      // perform network connections (100 steps per database update round)
      for (int cnt2 = 0; cnt2 < 100; cnt2++)
      {
        // Static, so it steps the connections of every instance in the VM.
        ComPeerImpl.StepProcess();
      }
    }
  }
        
  // dumps the files, peer and posts
  public void dump()
  {
    System.out.println("\n====================== ("+ID+") =======================");
    List<Peer> pl = DB.getPeerList();
    Iterator<Peer> i = pl.iterator();
            
    while (i.hasNext())
    {
      Peer p = i.next();
      System.out.println("PEER: " + p.getLocation() + " signed by: " + 
        p.getPeerKeysAndIdentity().getSignature().getPeerIdentifier());
    }
            
    // The casts below assume signatures and digests are Long values. Anything else throws
    // ClassCastException.
    List<LocalPost> pstl = DB.getPosts(new Date(0));
    Iterator<LocalPost> psti = pstl.iterator();
            
    while (psti.hasNext())
    {
      LocalPost lp = psti.next();
      System.out.println("POST: " + lp.getLocalDate() + " " + lp.getPost().getPostNumber() + " " +
        lp.getPost().getMessage() + " " +
        Long.toHexString((Long)lp.getPost().getSignedDigest().getSignature()));
    }
            
    List<LocalFileReference> fl = DB.getFileReferences(new Date(0));
    Iterator<LocalFileReference> fi = fl.iterator();
    while (fi.hasNext())
    {
      LocalFileReference f = fi.next();
      System.out.println("FILE: " + f.getLocalDate() + " " + 
        f.getFileReference().getFile() + " " + 
        Long.toHexString((Long)f.getFileReference().getUnsignedDigest()));
    }
  }
        
  /**
   * Runs as a JUnit test with no assertions. Results are only visible in the dump output.
   */
  @Test
  public void main()
  {
    // Create a number of instances of the core in a single VM. Each emulates a different 
    // computer in the network
    // Parts from com and db are simulated here
    int NumInst = 4;
    Instance[] i = new Instance[NumInst];
    for (int cnt = 0; cnt < NumInst; cnt++)
    {
      i[cnt] = new Instance();
      i[cnt].setup(cnt);
    }
        
    // Get peer info of all sytems
    Peer peer0 = i[0].getMyPeer();
    Peer peer1 = i[1].getMyPeer();
    Peer peer2 = i[2].getMyPeer();
    Peer peer3 = i[3].getMyPeer();
            
    // 0 signs 1
    i[0].signPeer(peer1);
        
    i[0].createPost();
    i[0].createNewFile();
    
    run(i);
    i[0].dump(); // dump storage contents to screen
    i[1].dump();
        
    // 1 signs 0
    i[1].signPeer(peer0);
    i[1].createNewFile();
    i[1].createPost();

    run(i);
    i[0].dump(); // dump storage contents to screen
    i[1].dump();

    // 0, 1 and 2 are now in group.
    i[2].signPeer(peer0);
    i[0].signPeer(peer2);
    i[2].createPost();
    i[2].createNewFile();
        
    run(i);
    i[0].dump(); // dump storage contents to screen
    i[1].dump();
    i[2].dump();
    i[3].dump();
            
    // 0, 1, 2 and 3 are now in group.
    i[2].signPeer(peer3);
    i[3].signPeer(peer2);
    i[2].requestFile(); 
        
    run(i);
    i[0].dump(); // dump storage contents to screen
    i[1].dump();
    i[2].dump();
    i[3].dump();
            
    // An extra round before the requests gives the new signatures time to spread.
    run(i);
    i[0].requestFile();
    i[1].requestFile();
    i[2].requestFile();
    i[3].requestFile();
    run(i);
            
    // Output results
    i[0].dump(); // dump storage contents to screen
    i[1].dump();
    i[2].dump();
    i[3].dump();
  }
}
