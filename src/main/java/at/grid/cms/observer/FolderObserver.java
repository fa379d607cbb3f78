/*
 * Polls a folder once per second on its own thread and reports file names that were not there
 * before. The constructor creates the folder if needed. run() records the names already present,
 * then on each poll collects unseen names, but only while a listener is registered. It passes
 * those names to the listener and merges them into the known list. Names of deleted files stay in
 * the known list. The loop ends after stopRunning() or an interrupt, and then terminated is set.
 */
package at.grid.cms.observer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

public class FolderObserver extends Thread
{
    /**
     * Shared across instances, so observers get ids 1, 2, 3 in construction order.
     */
    private static int COUNTER = 1;
    
    // der wievielte Observer ist das
    private int observerID = 1;
    
    // Welcher folder wird überwacht?
    private File folder;
    
     // running aktiv?
    private volatile boolean running = false;
    
    private volatile boolean terminated = false;
    
    // die bisher im Folder gefundenen filenamen
    private ArrayList<String> filenames = new ArrayList<>();
    
    //die neuen Files
    private ArrayList<String> newfilenames = new ArrayList<>();
    
    // Gibt an, ob neue Files vorhanden sind
    public boolean newfiles = false;
    
    FolderListener listener;
    
    Logger logger = null;
    
    public FolderObserver(Logger l, File f)
    {
        logger = l;
        // Post-increment: the first observer gets id 1 and leaves COUNTER at 2.
        observerID = COUNTER++;
        initialise(f);
    }
    
    public FolderObserver(File f)
    {
        this(null, f);
    }
    
    public FolderObserver(String fn)
    {
        this(null, new File(fn));
    }
    
    public void initialise(File f)
    {
        running = false;
        folder              = f;
        
        filenames.clear();
        newfilenames.clear();
        newfiles            = false;
        
        // A missing path is allowed and is created by mkdirs below, but an existing plain file is
        // rejected.
        if(folder.exists() && !folder.isDirectory())
            throw new IllegalArgumentException("The defined folder '"+f.getAbsolutePath()+"' is a file");
        
        folder.mkdirs();
    }
    
    public void setFolder(File folder)
    {
        this.folder = folder;
    }
    
    public File getFolder()
    {
        return folder;
    }

    public void setRunning(boolean r)
    {
        running = r;
    }
    
    /** 
     * Stoppen !
     */
    public void stopRunning()
    {
        running = false;
    }
    
    /**
     * Aktiv ?
     */
    public boolean isRunning()
    {
        return running;
    }
    
    /**
     * Beendet
     */
    public boolean isTerminated()
    {
        return terminated;
    }
    
    public boolean hasNewfiles()
    {
        return newfiles;
    }
    
    /** 
     * Volle Liste aller Files im Folder
     */
    public synchronized ArrayList<String> getFilenames()
    {
        // Reading the full list acknowledges new files, so hasNewfiles() returns false until the
        // next poll finds more.
        newfiles = false;
        return filenames;
    }
    
    public synchronized void registerListener(FolderListener l)
    {
        listener = l;
    }
    
    public synchronized void unregisterListener()
    {
        listener = null;
    }
    
    public int getNumberOfFiles()
    {
        return filenames.size();
    }
    
    @Override
    public void run()
    {
        // The names present at start are the baseline and are never reported as new; list()
        // returns null on an I/O error, which becomes an empty listing.
        String[] fns = folder.list();
        if(fns == null) fns = new String[0];
        filenames = new ArrayList<>();
        filenames.addAll(Arrays.asList(fns));
        
        newfilenames = new ArrayList<>();
        running = true;
        newfiles = false;
        if(logger != null)
            logger.info("FolderObserver #"+observerID+" THREAD '"+folder.getAbsolutePath()+"' started ("+filenames.size()+" files) ...");
        while(running)
        {
            try
            {
                // An interrupt during the sleep is the only way besides stopRunning() to leave the
                // loop early.
                Thread.sleep(1000);
            }
            catch(InterruptedException ex)
            {
                running = false;
                break;
            }
            
            // Without a listener the folder is not scanned at all, so files that appear then are
            // neither reported nor added to the known list until a listener is registered.
            if(listener != null)
            {
                // 1. neue Files auslesen
                fns = folder.list();
                if(fns == null) fns = new String[0];
                for(String fn : fns)
                {
                    // Example: known [a, b] and listing [a, b, c] gives newfilenames [c].
                    if(!filenames.contains(fn))
                    {
                        newfilenames.add(fn);
                        newfiles = true;
                    }
                }
                
                // 2. Wenn neue Files dann onNewFiles und neue filenames in entsprechende Liste
                if(logger != null)
                    logger.fine("FolderObserver #"+observerID+" found "+newfilenames.size()+" new files in '"+folder.getAbsolutePath()+"' with previously "+filenames.size()+" files ...");
                if(newfilenames.size() > 0)
                {
                    // The listener receives the same list object that is cleared two lines later,
                    // so it must copy the names if it keeps them past the callback.
                    if(listener != null) listener.onNewFiles(this, newfilenames);
                    // Merging after the callback means each name is reported at most once, e.g.
                    // known [a, b] becomes [a, b, c].
                    filenames.addAll(newfilenames);
                    newfilenames.clear();
                }
            }
        }
        if(logger != null)
            logger.info("FolderObserver #"+observerID+" THREAD '"+folder.getAbsolutePath()+"' stopped!");
        
        // Set only after the loop ends, so callers can wait on isTerminated() to know no further
        // callbacks will run.
        terminated = true;
    }
}
