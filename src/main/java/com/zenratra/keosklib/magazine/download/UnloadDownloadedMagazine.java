package com.zenratra.keosklib.magazine.download;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewInterface;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Paths;

import java.io.File;

/**
 * AsyncTask to unload a downloaded magazine
 *
 */
public class UnloadDownloadedMagazine extends AsyncTaskThreadPool<Object, Void, Void> {
    /** The id of the magazine to unload */
    private String mMagId;

    /** Listener notified when unloading has finished */
    private MagazineOverviewInterface mMagazineOverviewInterface;

    /**
     * Unloads a magazine
     *
     * @param file the file or directory to delete
     */
    private void unloadMagazine(File file) {
        // Deletes depth-first, so each directory is already empty when it is deleted.
        if (file.isDirectory()) {
            for (File child : file.listFiles())
                unloadMagazine(child);
        }
        file.delete();
    }

    @Override
    protected Void doInBackground(Object... strings) {
        // strings[0] = mag path
        // strings[1] = file or folder to delete
        // strings[2] = mag id
        // strings[3] = interface notified when unloading has finished
        unloadMagazine(new File((String) strings[0]));
        // strings[0] must be a String and strings[1] a File, or these casts throw.
        Paths.deleteFilesAndFolders((File) strings[1]);

        // The id and listener are stored here for onPostExecute, which reads them on the main
        // thread.
        mMagId = (String) strings[2];
        mMagazineOverviewInterface = (MagazineOverviewInterface) strings[3];
        return null;
    }

    @Override
    protected void onPostExecute(Void void1) {
        Util.stopLoadingAnimation();
        // strings[3] must be non-null, because it is called without a check.
        mMagazineOverviewInterface.onUnloadFinished(mMagId);
        super.onPostExecute(void1);
    }
}
