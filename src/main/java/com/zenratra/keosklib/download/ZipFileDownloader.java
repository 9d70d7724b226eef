package com.zenratra.keosklib.download;

import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A class to download .zip files and extract the zip contents into a given folder.
 */
public class ZipFileDownloader extends AbstractGenericDownloader<byte[]>
{
    private static final String LOG_TAG = ZipFileDownloader.class.getName();

    public ZipFileDownloader()
    {
        super( false, null, 0, -1, 0, null, true );
    }

    /**
     * Downloads a given ZIP file and extracts it into the target directory.
     *
     * Note: If the extraction fails for any reason after a successful download,
     * the download is still reported as successful.
     * @param zipUrl the url of the ZIP file
     * @param downloadListener download listener which will be notified of download progress/finish
     * @param targetDir target directory to where the zip contents will be extracted
     */
    public void downloadAndExtract( String zipUrl,
                                    final DataDownloadListener<?> downloadListener,
                                    final File targetDir )
    {
        DataDownloadListener<byte[]> zipDownloadListener = new BaseDataDownloadListener<byte[]>()
        {
            @Override
            public void onBytesReceived( int currentBytes, int totalBytes )
            {
                downloadListener.onBytesReceived( currentBytes, totalBytes );
            }

            @Override
            public void onDownloadComplete( byte[] data, boolean memoryCacheHit )
            {
                downloadListener.onDownloadComplete( null, memoryCacheHit );
            }

            @Override
            public void onDownloadAbort( boolean cancelled, String exceptionMessage )
            {
                downloadListener.onDownloadAbort( cancelled, exceptionMessage );
            }
        };

        download( zipUrl, zipDownloadListener, targetDir, null, 0 );
    }

    @Override
    protected DataDownloaderTask forceCreateDownloadTask( String zipUrl, DataDownloadListener<byte[]> zipDownloadListener,
                                                          File fileCacheDir, int threadPriority )
    {
        return new ZipDownloadTask( zipUrl, zipDownloadListener, fileCacheDir, threadPriority );
    }

    @Override
    protected byte[] deserializeDataFromByteArray( byte[] bytes )
    {
        // The raw bytes are returned so the task can extract them after the download
        return bytes;
    }

    @Override
    protected byte[] deserializeDataFromFile( File zipFile )
    {
        // ZIP data is not read back from a file
        return null;
    }

    @Override
    protected void serializeDataToStream( byte[] data, byte[] rawData, OutputStream out ) throws IOException
    {
        // Intentionally does nothing
    }

    private static void extractZipDataToDirectory( byte[] zipFileBytes, File targetDir )
    {
        ZipInputStream zipInputStream = null;

        try
        {
            zipInputStream = new ZipInputStream( new ByteArrayInputStream( zipFileBytes ) );

            ZipEntry ze;
            while ( ( ze = zipInputStream.getNextEntry() ) != null )
            {
                unzipEntry( zipInputStream, ze, targetDir );
            }
        }
        catch ( Exception ex )
        {
            Log.w( LOG_TAG, "Failed to extract ZIP file to " + targetDir.getPath() );
        }
        finally
        {
            if ( zipInputStream != null )
            {
                try
                {
                    zipInputStream.close();
                }
                catch ( IOException e )
                {
                    Log.w( LOG_TAG, "Failed to close ZIP file input stream!" );
                }
            }
        }
    }

    private static void unzipEntry( ZipInputStream zipInputStream, ZipEntry entry, File saveDir )
            throws IOException
    {
        // Reject entries that would end up outside the target directory
        String targetPath = saveDir.getCanonicalPath();
        String entryPath = new File( saveDir, entry.getName() ).getCanonicalPath();
        if ( !entryPath.equals( targetPath ) && !entryPath.startsWith( targetPath + File.separator ) )
        {
            throw new IOException( "ZIP entry outside of target dir: " + entry.getName() );
        }

        if ( entry.isDirectory() )
        {
            // If the zip entry is a directory, we need to create the directory first
            createDir( new File( saveDir, entry.getName() ) );
        }
        else
        {
            File outputFile = new File( saveDir, entry.getName() );
            // Creating the parent directory is enough here, since mkdirs() also creates
            // all missing path components of the entry name, so the directory entries
            // don't need to be known in advance.
            createDir( outputFile.getParentFile() );

            BufferedOutputStream bufferedOutputStream = null;

            try
            {
                byte[] buffer = new byte[1024];
                // Write the file contents encrypted to file
                bufferedOutputStream = new BufferedOutputStream(
                        Encryption.getEncryptedOutputStream( new FileOutputStream( outputFile ) ),
                        buffer.length );

                int count = zipInputStream.read( buffer );
                while ( count != -1 )
                {
                    bufferedOutputStream.write( buffer, 0, count );
                    count = zipInputStream.read( buffer );
                }
            }
            finally
            {
                // Close the output stream
                if ( bufferedOutputStream != null )
                {
                    try
                    {
                        bufferedOutputStream.close();
                    }
                    catch ( IOException e )
                    {
                        Log.w( LOG_TAG, "Failed to close output stream to " + outputFile.getPath() );
                    }
                }
            }
        }
    }

    private static void createDir( File dir ) throws IOException
    {
        if ( !dir.exists() && !dir.mkdirs() )
        {
            throw new IOException( "Failed to create entry dir " + dir.getPath() );
        }
    }

    private class ZipDownloadTask extends DataDownloaderTask
    {
        public ZipDownloadTask( String url, DataDownloadListener<byte[]> downloadListener,
                                File fileCacheDir, int threadPriority )
        {
            super( url, downloadListener, true, fileCacheDir, threadPriority );
        }

        @Override
        protected byte[] doInBackground( String... params )
        {
            android.os.Process.setThreadPriority( mThreadPriority );

            byte[] zipFileBytes = super.doInBackground( params );

            if ( !isCancelled() && zipFileBytes != null && mFileCacheDir != null )
            {
                extractZipDataToDirectory( zipFileBytes, mFileCacheDir );
            }

            return zipFileBytes;
        }
    }
}
