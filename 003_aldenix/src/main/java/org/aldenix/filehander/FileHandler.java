package org.aldenix.filehander;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.EmbeddedConfiguration;
import com.db4o.query.Predicate;
import com.db4o.query.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.aldenix.com.ConnectionUpdateInterface;
import org.aldenix.core.CoreUserInterface;
import org.aldenix.core.EventInterface;
import org.aldenix.db.LocalFileReference;
import org.aldenix.db.LocalPost;
import org.aldenix.db.Peer;
import org.aldenix.postcodec.Codec;
import org.aldenix.postcodec.PostDecoded;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.FileUtils;

public class FileHandler implements FileHandlerInterface, EventInterface {

    /**
     * Files longer than this (2 MiB = 2097152 bytes) are split into pieces. A 5 MiB file becomes
     * three pieces of 2, 2 and 1 MiB. A file of exactly this length still takes the small-file
     * path.
     */
    private static long SPLITSIZE = 1024 * 1024 * 2;
    public static String LARGEFILEKEY = "<<!~>Large_$Split$_File<~!>>";
    public static String FILENAME = "FILENAME";
    public static String FILESIZE = "FILESIZE";
    private ObjectContainer DB;
    private FileReturnInterface FR;
    private CoreUserInterface Core;
    private int MaxDown = 20;
    private File TempDir;
    private int CurrentPending = 0;

    public FileHandler(String file, String tmpdir, CoreUserInterface core, FileReturnInterface fi) {
        FR = fi;
        Core = core;
        EmbeddedConfiguration db4oconfig = Db4oEmbedded.newConfiguration();
        // Queried and stored pending downloads bring their object graphs along to four levels
        // deep. Fields nested deeper are not loaded or saved by these calls.
        db4oconfig.common().activationDepth(4);
        db4oconfig.common().updateDepth(4);
        DB = Db4oEmbedded.openFile(db4oconfig, file);
        // Closes the database on JVM exit so the committed pending-download state is released
        // cleanly.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                DB.close();
            }
        });
        TempDir = new File(tmpdir);
        if (TempDir.exists()) {
            if (!TempDir.isDirectory()) {
                throw new RuntimeException(tmpdir + " exists, but is not a directory.  Please rename the file.");
            }
        } else {
            TempDir.mkdirs();
        }
        // Requests issued before this instance existed cannot be answered now. Every pending
        // request is reset to match CurrentPending starting at 0.
        ResetAll();
    }

    private void ResetAll() {
        Query q = DB.query();
        q.constrain(PendingMultiDownload.class);
        ObjectSet<PendingMultiDownload> os = q.execute();
        Iterator<PendingMultiDownload> i = os.iterator();
        while (i.hasNext()) {
            PendingMultiDownload p = i.next();
            p.ResetRequests();
            DB.store(p);
            DB.commit();
        }
        q = DB.query();
        q.constrain(PendingSingleDownload.class);
        ObjectSet<PendingSingleDownload> os2 = q.execute();
        Iterator<PendingSingleDownload> i2 = os2.iterator();
        while (i2.hasNext()) {
            PendingSingleDownload pd = i2.next();
            pd.ResetRequests();
            DB.store(pd);
            DB.commit();
        }
        updateAllStatus();
    }

    /**
     * Fills free download slots up to MaxDown, highest priority first. Within a priority, single
     * downloads go before multi-part ones. Each pass takes at most one request per download. The
     * outer loop repeats while a pass issued anything, so one download can take several slots.
     * Each pass rebuilds the maps from the database, so paused state and priorities are re-read.
     */
    public synchronized void Process() {

        boolean hasprocessed = true;
        while (((CurrentPending < MaxDown) && (hasprocessed))) {
            hasprocessed = false;
            HashMap<Integer, List<PendingMultiDownload>> multimap = new HashMap<Integer, List<PendingMultiDownload>>();
            HashMap<Integer, List<PendingSingleDownload>> singmap = new HashMap<Integer, List<PendingSingleDownload>>();
            
            Query q = DB.query();
            q.constrain(PendingMultiDownload.class);
            ObjectSet<PendingMultiDownload> os = q.execute();
            Iterator<PendingMultiDownload> i = os.iterator();
            while (i.hasNext()) {
                PendingMultiDownload p = i.next();
                if (!p.isPaused()){
                    List<PendingMultiDownload> l = multimap.get(p.getPriority());
                    if (l == null){
                        l = new LinkedList<PendingMultiDownload>();
                        multimap.put(p.getPriority(),l);
                    }
                    l.add(p);
                }
            }

            q = DB.query();
            q.constrain(PendingSingleDownload.class);
            ObjectSet<PendingSingleDownload> os2 = q.execute();
            Iterator<PendingSingleDownload> i2 = os2.iterator();
            while (i2.hasNext()) {
                PendingSingleDownload pd = i2.next();
                if (!pd.isPaused()){
                    List<PendingSingleDownload> l = singmap.get(pd.getPriority());
                    if (l == null){
                        l = new LinkedList<PendingSingleDownload>();
                        singmap.put(pd.getPriority(),l);
                    }
                    l.add(pd);
                }
            }
            HashSet<Integer> prioritylist = new HashSet<Integer>();
            prioritylist.addAll(singmap.keySet());
            prioritylist.addAll(multimap.keySet());
            
            if (prioritylist.size()>0){
                // The keys are Integers, so the sort uses numeric order. Walking from the end
                // visits the highest priority first.
                Object []priorities = prioritylist.toArray();
                Arrays.sort(priorities);
                for (int p = priorities.length-1;(p>=0)&&(CurrentPending < MaxDown);p--){
                    List<PendingSingleDownload> l = singmap.get(priorities[p]);
                    if (l != null){
                        Iterator<PendingSingleDownload> is = l.iterator();
                        while ((is.hasNext())&&(CurrentPending < MaxDown)) {
                            PendingSingleDownload ps = is.next();
                            if (!ps.isPaused()){
                                BBytes b = ps.getRequest();
                                if (b != null) {
                                    Core.downloadFile(b);
                                    // Stores the download right after its request is taken, so
                                    // whatever state getRequest left on it is committed before the
                                    // slot is counted.
                                    DB.store(ps);
                                    DB.commit();
                                    // This slot is only given back in newFileDownloaded, when a
                                    // downloaded piece is accepted.
                                    CurrentPending++;
                                    hasprocessed = true;
                                }
                            }
                        }
                    }
                    List<PendingMultiDownload> l2 = multimap.get(priorities[p]);
                    if (l2 != null){
                        Iterator<PendingMultiDownload>im = l2.iterator();
                        while ((im.hasNext())&&(CurrentPending < MaxDown)) {
                            PendingMultiDownload pm = im.next();
                            if (!pm.isPaused()){
                                BBytes b = pm.nextPeiceToDownload();
                                if (b != null) {
                                    Core.downloadFile(b);
                                    DB.store(pm);
                                    DB.commit();
                                    CurrentPending++;
                                    hasprocessed = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void setFileReturnInterface(FileReturnInterface ri) {
        FR = ri;
    }

    public void setCoreUserInterface(CoreUserInterface ui) {
        Core = ui;
    }

    /**
     * The new limit is only applied the next time Process runs.
     */
    public void setMaxPendingPeicesDown(int number) {
        MaxDown = number;
    }

    public int getMaxPendingPeicesDown() {
        return MaxDown;
    }

    /**
     * Matches with File.equals, which compares abstract paths, so the same file spelled
     * differently is not found. Returns the first match, or null if there is none.
     */
    private PendingMultiDownload getMultiDownload(File saveas) {
        ObjectSet<PendingMultiDownload> o = DB.query(new Predicate<PendingMultiDownload>() {

            @Override
            public boolean match(PendingMultiDownload download) {
                if (download.getSaveAs().equals(saveas)) {
                    return true;
                }
                return false;
            }
        });
        Iterator<PendingMultiDownload> i = o.iterator();
        if (i.hasNext()) {
            PendingMultiDownload pmd = i.next();
            return pmd;
        }
        return null;
    }

    private PendingSingleDownload getSingleDownload(File saveas) {
        ObjectSet<PendingSingleDownload> o = DB.query(new Predicate<PendingSingleDownload>() {

            @Override
            public boolean match(PendingSingleDownload download) {
                if (download.getSaveAs().equals(saveas)) {
                    return true;
                }
                return false;
            }
        });
        Iterator<PendingSingleDownload> i = o.iterator();
        if (i.hasNext()) {
            PendingSingleDownload pmd = i.next();
            return pmd;
        }
        return null;
    }

    /**
     * Pending downloads of both kinds for this path are deleted.
     */
    public synchronized void removeFile(File saveas) {
        PendingMultiDownload md = getMultiDownload(saveas);
        if (md != null) {
            DB.delete(md);
        }
        PendingSingleDownload sd = getSingleDownload(saveas);
        if (sd != null) {
            DB.delete(sd);
        }
    }

    /**
     * Pausing only stops new requests from being issued. Requests already out still count against
     * CurrentPending until answered.
     */
    public synchronized void pauseFile(File saveas) {
        PendingMultiDownload md = getMultiDownload(saveas);
        if (md != null) {
            md.setPaused(true);
            DB.store(md);
            DB.commit();
            FR.downloadStatusUpdate(saveas, md.getCompleteSize(), md.getDownloadedSize(), md.getNumberRequested(), md.isPaused(), md.isInProgress(), md.getPriority());
        }
        PendingSingleDownload sd = getSingleDownload(saveas);
        if (sd != null) {
            sd.setPaused(true);
            DB.store(sd);
            DB.commit();
            FR.downloadStatusUpdate(saveas, sd.getTotalSize(), sd.getAmountComplete(), sd.getNumberRequested(), sd.isPaused(), sd.isInProgress(), sd.getPriority());
        }
    }

    public synchronized void resumeFile(File saveas) {
        PendingMultiDownload md = getMultiDownload(saveas);
        if (md != null) {
            md.setPaused(false);
            DB.store(md);
            DB.commit();
            FR.downloadStatusUpdate(saveas, md.getCompleteSize(), md.getDownloadedSize(), md.getNumberRequested(), md.isPaused(), md.isInProgress(), md.getPriority());
        }
        PendingSingleDownload sd = getSingleDownload(saveas);
        if (sd != null) {
            sd.setPaused(false);
            DB.store(sd);
            DB.commit();
            FR.downloadStatusUpdate(saveas, sd.getTotalSize(), sd.getAmountComplete(), sd.getNumberRequested(), sd.isPaused(), sd.isInProgress(), sd.getPriority());
        }
        // Lets the resumed download take free slots at once, then reports every download's status.
        Process();
        updateAllStatus();
    }

    public synchronized void setPriority(File saveas, int priority) {
        PendingMultiDownload md = getMultiDownload(saveas);
        if (md != null) {
            md.setPriority(priority);
            DB.store(md);
            DB.commit();
            FR.downloadStatusUpdate(saveas, md.getCompleteSize(), md.getDownloadedSize(), md.getNumberRequested(), md.isPaused(), md.isInProgress(), md.getPriority());
        }
        PendingSingleDownload sd = getSingleDownload(saveas);
        if (sd != null) {
            sd.setPriority(priority);
            DB.store(sd);
            DB.commit();
            FR.downloadStatusUpdate(saveas, sd.getTotalSize(), sd.getAmountComplete(), sd.getNumberRequested(), sd.isPaused(), sd.isInProgress(), sd.getPriority());
        }
    }

    public int getCurrentPending() {
        return CurrentPending;
    }

    /**
     * Each piece is added as a local file with no message. A primary index file is then written in
     * this order: format version, full length as a long, piece count as an int, then each piece's
     * digest in split order. The post is given the name, the size and LARGEFILEKEY set to the
     * piece count. For 5 MiB the count is 3. The post is attached to the primary file.
     */
    private void insertLargeFile(File file, PostDecoded dec) {
        try {
            List<File> sl = FileSplitter.split(file, TempDir, SPLITSIZE);
            List<LocalFileReference> refs = new LinkedList<LocalFileReference>();
            Iterator<File> i = sl.iterator();
            while (i.hasNext()) {
                File f = i.next();
                LocalFileReference ref = Core.addLocalFile(f, null);
                refs.add(ref);
            }
            File primary = File.createTempFile("primary", ".dat", TempDir);
            FileOutputStream fos = new FileOutputStream(primary);
            fos.write(PendingMultiDownload.CURRENT_FORMAT_VERSION);
            FileUtils.writeLong(file.length(), fos);
            FileUtils.writeInt(refs.size(), fos);
            Iterator<LocalFileReference> i2 = refs.iterator();
            while (i2.hasNext()) {
                LocalFileReference lf = i2.next();
                FileUtils.writeBytes(fos, ((BBytes) lf.getFileReference().getUnsignedDigest()).getBytes());
            }
            fos.close();
            // Existing FILENAME values are cleared so the pushed name is the only one. A null set
            // means none were present.
            Set<String> ks = dec.getStringKeySet(FILENAME);
            if (ks != null) {
                ks.clear();
            }
            dec.pushStringValue(FILENAME, file.getName());
            dec.getNumberValues().put(FILESIZE, file.length());
            dec.getNumberValues().put(LARGEFILEKEY, (long) refs.size());
            // A fresh temp file is set as the post's message before encoding. That message is then
            // passed with the primary file to addLocalFile.
            dec.getPost().getPost().setMessage(File.createTempFile("message", ".dat", TempDir));
            Codec.ecnode(dec);
            Core.addLocalFile(primary, dec.getPost().getPost().getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file is added from a temp copy in TempDir, not from the caller's path.
     */
    private void insertSmallFile(File file, PostDecoded dec) {
        try {
            File mf = File.createTempFile("message", ".dat", TempDir);
            Set<String> ks = dec.getStringKeySet(FILENAME);
            if (ks != null) {
                ks.clear();
            }
            Set<String> sks = dec.getStringKeySet(FILENAME);
            if (sks != null) {
                sks.clear();
            }
            dec.pushStringValue(FILENAME, file.getName());
            dec.getNumberValues().put(FILESIZE, file.length());
            dec.getPost().getPost().setMessage(mf);
            Codec.ecnode(dec);
            File tmpfile = File.createTempFile("reffile", ".dat", TempDir);
            org.aldenix.utilities.FileUtils.copyFile(file, tmpfile, false);
            Core.addLocalFile(tmpfile, dec.getPost().getPost().getMessage());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any pending download that saves to this same path is dropped first.
     */
    public synchronized void insertFile(File file, PostDecoded dec) {
        removeFile(file);
        if (file.length() > SPLITSIZE) {
            insertLargeFile(file, dec);
        } else {
            insertSmallFile(file, dec);
        }
    }

    /**
     * A post carrying LARGEFILEKEY is fetched as a multi-part download through its primary file.
     * Otherwise it is fetched as a single file. Without a file digest nothing is queued, but
     * status is still reported. An existing pending download for saveas is replaced. If the
     * multi-part Init throws, nothing is stored.
     */
    public synchronized void requestFile(File saveas, PostDecoded dec, boolean paused, int priority) {
        Long parts = (Long) dec.getNumberValues().get(LARGEFILEKEY);
        BBytes bb = (BBytes) dec.getPost().getPost().getFileReferenceDigest();
        if (bb != null) {
            removeFile(saveas);
            if (parts != null) {
                PendingMultiDownload pd = new PendingMultiDownload();
                try {
                    pd.Init(saveas, bb, priority, paused);
                    DB.store(pd);
                    DB.commit();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                PendingSingleDownload pd = new PendingSingleDownload();
                pd.Init(saveas, bb, priority, paused);
                DB.store(pd);
                DB.commit();
            }
            Process();
        }
        updateAllStatus();
    }

    /**
     * Reports every pending download, paused or not, to the FileReturnInterface.
     */
    public synchronized void updateAllStatus() {
        Query q = DB.query();
        q.constrain(PendingMultiDownload.class);
        ObjectSet<PendingMultiDownload> r = q.execute();
        Iterator<PendingMultiDownload> i = r.iterator();
        while (i.hasNext()) {
            PendingMultiDownload p = i.next();
            FR.downloadStatusUpdate(p.getSaveAs(), p.getCompleteSize(), p.getDownloadedSize(), p.getNumberRequested(), p.isPaused(), p.isInProgress(), p.getPriority());
        }
        Query q2 = DB.query();
        q2.constrain(PendingSingleDownload.class);
        ObjectSet<PendingSingleDownload> r2 = q2.execute();
        Iterator<PendingSingleDownload> i2 = r2.iterator();
        while (i2.hasNext()) {
            PendingSingleDownload p = i2.next();
            FR.downloadStatusUpdate(p.getSaveAs(), p.getTotalSize(), p.getAmountComplete(), p.getNumberRequested(), p.isPaused(), p.isInProgress(), p.getPriority());
        }
    }

    public void newPostReceived(LocalPost l) {
    }

    public void newPeerReceived(Peer peerlist) {
    }

    /**
     * References without an existing local file are ignored. Each download that accepts the piece
     * frees one slot. Process then refills the freed slots.
     */
    public synchronized void newFileDownloaded(LocalFileReference filelist) {
        if (filelist == null) {
            return;
        }
        if (filelist.getFileReference() == null) {
            return;
        }
        if (filelist.getFileReference().getFile() == null) {
            return;
        }
        if (!filelist.getFileReference().getFile().exists()) {
            return;
        }
        

        Query q = DB.query();
        q.constrain(PendingMultiDownload.class);
        ObjectSet<PendingMultiDownload> os = q.execute();
        Iterator<PendingMultiDownload> i = os.iterator();
        while (i.hasNext()) {
            PendingMultiDownload p = i.next();
            if (p.ProcessPiece(filelist)) {
                CurrentPending--;
                FR.downloadStatusUpdate(p.getSaveAs(), p.getCompleteSize(), p.getDownloadedSize(), p.getNumberRequested(), p.isPaused(), p.isInProgress(), p.getPriority());
                DB.store(p);
                DB.commit();
            }
        }

        q = DB.query();
        q.constrain(PendingSingleDownload.class);
        ObjectSet<PendingSingleDownload> os2 = q.execute();
        Iterator<PendingSingleDownload> i2 = os2.iterator();
        while (i2.hasNext()) {
            PendingSingleDownload pd = i2.next();
            if (pd.ProcessPiece(filelist)) {
                CurrentPending--;
                FR.downloadStatusUpdate(pd.getSaveAs(), pd.getTotalSize(), pd.getAmountComplete(), pd.getNumberRequested(), pd.isPaused(), pd.isInProgress(), pd.getPriority());
                DB.store(pd);
                DB.commit();
            }
        }
        Process();
    }

    /**
     * dig must be a BBytes, or the cast throws ClassCastException. Every multi-part download
     * clears its pending state for dig. Single downloads are reset only when their digest equals
     * dig.
     */
    public synchronized void downloadFailed(Object dig) {
        Query q = DB.query();
        q.constrain(PendingMultiDownload.class);
        ObjectSet<PendingMultiDownload> os = q.execute();
        Iterator<PendingMultiDownload> i = os.iterator();
        while (i.hasNext()) {
            PendingMultiDownload p = i.next();
            p.clearPending((BBytes) dig);
            DB.store(p);
            DB.commit();
        }
        q = DB.query();
        q.constrain(PendingSingleDownload.class);
        ObjectSet<PendingSingleDownload> os2 = q.execute();
        Iterator<PendingSingleDownload> i2 = os2.iterator();
        while (i2.hasNext()) {
            PendingSingleDownload pd = i2.next();
            if (pd.getDigest().equals(dig)) {
                pd.ResetRequests();
                DB.store(pd);
                DB.commit();
            }
        }
        updateAllStatus();
    }

    public void connectionFailure(Peer p) {
    }

    public void connectionEvent(ConnectionUpdateInterface con) {
    }
}
