package org.aldenix.simpleui;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.aldenix.db.LocalFileReference;
import org.aldenix.db.LocalPost;
import org.aldenix.db.Peer;
import org.aldenix.db.StorageImpl;
import org.aldenix.db.StorageImpl2;
import org.aldenix.security.KeySet;
import org.aldenix.utilities.FileUtils;

public class VersionUpdater {

	/**
	 * Copies the older file store (StorageImpl: mypeer.dat, mykey.dat, peers/, files/) into the
	 * StorageImpl2 store the program uses, when the base directory holds the old store and no
	 * mainstore.dat. Otherwise it does nothing. The old store is left as it was: StorageImpl2
	 * moves the message and file it is given, so it gets copies made in the temp directory.
	 */
	public static void update(String basedir) throws IOException
	{
		File bd = new File(basedir);
		if(new File(bd, "mainstore.dat").exists())
			return;
		if(!(new File(bd, "mypeer.dat").exists() || new File(bd, "mykey.dat").exists() || new File(bd, "peers").isDirectory()))
			return;
		System.out.println("Copying the old store into mainstore.dat.");
		File tmp = new File(basedir+File.separator+"tmp");
		tmp.mkdirs();
		StorageImpl from = new StorageImpl(basedir);
		StorageImpl2 to = new StorageImpl2(basedir);

		KeySet ks = from.getMyKeySet();
		if(ks!=null)
			to.saveMyKeySet(ks);
		// The old store lists its own peer among the others. StorageImpl2 lists the peer it keeps
		// as its own, so a second copy from the list would show twice.
		Peer me = from.getMyPeerData();
		if(me!=null)
			to.saveMyPeerData(me);
		Iterator<Peer> ip = from.getPeerList().iterator();
		while(ip.hasNext())
		{
			Peer p = ip.next();
			if(!p.equals(me))
				to.savePeer(p);
		}

		List<LocalPost> posts = from.getPosts(new Date(0));
		Iterator<LocalPost> ipo = posts.iterator();
		while(ipo.hasNext())
		{
			LocalPost lp = ipo.next();
			File m = (File)lp.getPost().getMessage();
			if(m!=null && m.exists())
			{
				File c = File.createTempFile("message", ".dat", tmp);
				FileUtils.copyFile(m, c, false);
				lp.getPost().setMessage(c);
			}
			to.savePost(lp);
		}

		List<LocalFileReference> files = from.getFileReferences(new Date(0));
		Iterator<LocalFileReference> ifr = files.iterator();
		while(ifr.hasNext())
		{
			LocalFileReference lf = ifr.next();
			File f = lf.getFileReference().getFile();
			if(f!=null && f.exists())
			{
				File c = File.createTempFile("file", ".dat", tmp);
				FileUtils.copyFile(f, c, false);
				lf.getFileReference().setFile(c);
			}
			to.saveFile(lf);
		}
		from.close();
		to.close();
	}
}
