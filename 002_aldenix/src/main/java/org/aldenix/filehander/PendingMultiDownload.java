package org.aldenix.filehander;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.aldenix.db.LocalFileReference;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.FileUtils;

public class PendingMultiDownload {

    public static int CURRENT_FORMAT_VERSION = 1;

    public static int PENDING_PRIMARY_DOWNLOAD = 0;
    public static int PENDING_PEICES = 1;
    public static int COMPLETE = 2;

    private int Mode = PENDING_PRIMARY_DOWNLOAD;

    private File SaveAs;
    private BBytes PrimaryPeice;

    private HashMap<BBytes,Boolean> PeicesReceived = new HashMap<BBytes,Boolean>();
    private long FinalSize;
    private long DownloadedSize;
    private boolean PrimaryRequested;
    private HashMap<BBytes,Boolean> PeicesRequested = new HashMap<BBytes,Boolean>();
    private boolean Paused;

    private int Priority;

    public PendingMultiDownload()
    {
    }

    public File getSaveAs()
    {
        return SaveAs;
    }

    public synchronized void Init( File sa, BBytes primary, int priority, boolean paused ) throws IOException
    {
        this.Priority = priority;
        this.Paused = paused;
        SaveAs = sa;
        PrimaryPeice = primary;

        if ( !SaveAs.exists() )
        {
            SaveAs.createNewFile();
        }
    }

    public synchronized void ResetRequests()
    {
        PrimaryRequested = false;
        Iterator<BBytes> i = PeicesRequested.keySet().iterator();
        while ( i.hasNext() )
        {
            BBytes k = i.next();
            if ( !PeicesReceived.get( k ) )
            {
                PeicesRequested.put( k, false );
            }
            else
            {
                PeicesRequested.put( k, true );
            }
        }
    }

    public synchronized BBytes nextPeiceToDownload()
    {
        if ( Mode == COMPLETE )
        {
            return null;
        }

        if ( Mode == PENDING_PRIMARY_DOWNLOAD )
        {
            if ( !PrimaryRequested )
            {
                PrimaryRequested = true;
                return PrimaryPeice;
            }
        }
        else
        {
            Iterator<Map.Entry<BBytes, Boolean>> i = PeicesReceived.entrySet().iterator();
            while ( i.hasNext() )
            {
                Map.Entry<BBytes, Boolean> e = i.next();
                if ( !e.getValue() )
                {
                    if ( !PeicesRequested.get( e.getKey() ) )
                    {
                        PeicesRequested.put( e.getKey(), true );
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    public synchronized void clearPending( BBytes dig )
    {
        Boolean val = PeicesRequested.get( dig );
        if ( val != null && val == true )
        {
            PeicesRequested.put( dig, false );
        }
    }

    public boolean isComplete()
    {
        if ( Mode == COMPLETE )
        {
            return true;
        }

        return false;
    }


    private synchronized boolean processPrimaryFile( File f ) throws IOException
    {
        boolean used = false;
        FileInputStream fis = new FileInputStream( f );
        int v = fis.read();
        if ( v == CURRENT_FORMAT_VERSION )
        {
            FinalSize = FileUtils.readLong( fis );
            int peices = FileUtils.readInt( fis );

            for ( int cnt = 0; cnt < peices; cnt++ )
            {
                byte[]b = FileUtils.readBytes( fis );
                BBytes bb = new BBytes(b);
                PeicesReceived.put( bb, false );
                PeicesRequested.put( bb, false );
                Mode = PENDING_PEICES;
                used = true;
            }
        }

        fis.close();
        return used;
    }

    public synchronized int getNumberRequested()
    {
        int r = 0;
        Iterator<BBytes> i = PeicesRequested.keySet().iterator();
        while ( i.hasNext() )
        {
            BBytes k = i.next();
            if ( PeicesRequested.get( k ) && !PeicesReceived.get( k ) )
            {
                r++;
            }
        }
        return r;
    }

    public synchronized boolean ProcessPiece( LocalFileReference ref )
    {
        boolean used = false;
        if ( Mode == PENDING_PRIMARY_DOWNLOAD )
        {
            if ( !PrimaryPeice.equals( ref.getFileReference().getUnsignedDigest() ) )
            {
                return false;
            }

            try
            {
                if ( processPrimaryFile( ref.getFileReference().getFile() ) )
                {
                    used = true;
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        } else if ( Mode == PENDING_PEICES )
        {
            Boolean checkit = PeicesReceived.get( ref.getFileReference().getUnsignedDigest() );
            if ( checkit != null && checkit == false )
            {
                try
                {
                    FileSplitter.insert( SaveAs, ref.getFileReference().getFile() );
                    DownloadedSize += ( ref.getFileReference().getFile().length() - 16 );
                    PeicesReceived.put( (BBytes)ref.getFileReference().getUnsignedDigest(), true );
                    used = true;
                    if ( !PeicesReceived.containsValue( false ) )
                    {
                        Mode = COMPLETE;
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return used;
    }

    public long getCompleteSize()
    {
        return FinalSize;
    }

    public long getDownloadedSize()
    {
        return DownloadedSize;
    }

    public boolean isPaused()
    {
        return Paused;
    }

    public void setPaused( boolean paused )
    {
        Paused = paused;
    }

    public synchronized boolean isInProgress()
    {
        Iterator<Map.Entry<BBytes, Boolean>> i = PeicesRequested.entrySet().iterator();
        while ( i.hasNext() )
        {
            Map.Entry<BBytes, Boolean> e = i.next();
            if ( e.getValue() == true && PeicesReceived.get( e.getKey() ) == false )
            {
                return true;
            }
        }
        return false;
    }

    public int getPriority()
    {
        return Priority;
    }

    public void setPriority( int priority )
    {
        Priority = priority;
    }

}
