/*
 * Splits a file into temporary piece files and writes pieces back into a target file at their
 * recorded offsets. Each piece begins with a 16-byte header of two longs, the piece's offset in
 * the source and its payload length. split returns the pieces in source order. insert reads one
 * piece's header, checks it against MAXFILESIZE and against the piece's actual length, then copies
 * the payload to that offset. Pieces can be inserted in any order because each carries its own
 * position.
 */
package org.aldenix.filehander;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

public class FileSplitter {
    
    /**
     * insert checks each piece against this limit; split does not consult it.
     */
    public static long MAXFILESIZE = 1024L * 1024 * 1024 * 100;//files bigger than 100gb cannot be added
    
    /**
     * size is payload bytes per piece, excluding the header, and the last piece takes the
     * remainder: a 2500-byte file with size 1000 gives headers (0,1000), (1000,1000) and
     * (2000,500); an empty file gives an empty list.
     */
    public static List<File> split(File f,File tmpdir,long size) throws IOException
    {
        LinkedList<File> rl = new LinkedList<File>();
        FileInputStream fis = new FileInputStream(f);
        FileChannel fic = fis.getChannel();
        try {
            long remainlen = fic.size();
            long pos = 0;
            while (remainlen > 0l){
                File nf = File.createTempFile("peice", ".dat", tmpdir);
                rl.add(nf);
                FileOutputStream fos = new FileOutputStream(nf);
                FileChannel foc = fos.getChannel();
                try {
                    //the first 16 bytes of each peice hold its position
                    //in the full file and its length
                    ByteBuffer buf = ByteBuffer.allocate(16);
                    long transfersize = Math.min(remainlen, size);
                    remainlen -= transfersize;
                    buf.putLong(pos);
                    buf.putLong(transfersize);
                    // Resets position to 0 and limit to 16 so the whole header just filled gets
                    // written.
                    buf.clear();
                    while(buf.hasRemaining()){
                        foc.write(buf);
                    }
                    long wrlen = fic.transferTo(pos, transfersize, foc);
                    //transferTo may not transfer the whole amount at once, so 
                    //this loop finishes the job
                    while(wrlen < transfersize){
                        transfersize -= wrlen;
                        // Advancing pos here and adding the final wrlen below leaves pos at this
                        // piece's end offset, where the next piece starts.
                        pos += wrlen;
                        wrlen = fic.transferTo(pos, transfersize, foc);
                    }
                    pos += wrlen;
                } finally {
                    foc.close();
                }
            }
        } finally {
            fic.close();
        }
        return rl;
    }
    
    public static void insert(File fullfile,File peice)throws IOException
    {
        RandomAccessFile raf = new RandomAccessFile(fullfile, "rw");
        FileChannel foc = raf.getChannel();
        try {
            FileInputStream fis = new FileInputStream(peice);
            FileChannel fic = fis.getChannel();
            try {
                //the first 16 bytes of the peice hold its position
                //in the full file and its length
                ByteBuffer buf = ByteBuffer.allocate(16);
                while(buf.hasRemaining()){
                    if (fic.read(buf) < 0){
                        throw new IOException("File peice corrupted.");
                    }
                }
                buf.clear();
                long pos = buf.getLong();
                long size = buf.getLong();
                if ((pos < 0) || (size < 0)){
                    throw new IOException("File peice corrupted.");
                }
                // Comparing size with MAXFILESIZE - pos avoids overflowing pos + size; the
                // subtraction cannot go negative once pos is within the limit.
                if ((pos > MAXFILESIZE) || (size > (MAXFILESIZE - pos))){
                    throw new IOException("Cannot create file this large.");
                }
                // After the header the channel sits at byte 16, so the declared length must equal
                // exactly what follows it.
                if (size != (fic.size()-fic.position())){
                    throw new IOException("File peice corrupted.");
                }
                foc.position(pos);
                buf = ByteBuffer.allocateDirect(1024);
                while(size > 0){
                    fic.read(buf);
                    buf.flip();
                    foc.write(buf);
                    // After flip and write, position counts the bytes actually written; compact
                    // keeps any unwritten bytes for the next pass.
                    size -= buf.position();
                    buf.compact();
                }
            } finally {
                fic.close();
            }
        } finally {
            foc.close();
        }
    }
}
