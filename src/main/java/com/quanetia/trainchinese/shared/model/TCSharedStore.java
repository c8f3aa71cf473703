/*
 * Singleton file-backed store whose structure and contents live in "structure.dat" and
 * "contents.dat" under the platform's "shared" directory. Looking up content by word ID is
 * delegated to the shared dictionary store. Every getShared call replaces the stored context, so
 * later delegated lookups use the context from the most recent call.
 */
package com.quanetia.trainchinese.shared.model;

import com.quanetia.trainchinese.platform.TCPlatformContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class TCSharedStore extends TCFileBackedStore {

    private TCPlatformContext context;


    private static TCSharedStore sharedSharedStore;


    /**
     * Only the first call constructs the store. Later calls keep the instance and overwrite its
     * context.
     */
    public static TCSharedStore getShared(TCPlatformContext platformContext) {
        if (sharedSharedStore == null) {
            sharedSharedStore = new TCSharedStore(platformContext);
        }
        sharedSharedStore.context = platformContext;
        return sharedSharedStore;
    }


    protected TCSharedStore(TCPlatformContext platformContext) {
        super(platformContext, 2);
    }


    /**
     * Never returns null here, because new File does not check whether the file exists.
     */
    public File getStructureFileOrNull(TCPlatformContext platformContext) {
        return new File(platformContext.getDir("shared", 0), "structure.dat");
    }


    public File getWritableContentsFileOrNull(TCPlatformContext platformContext) {
        return new File(platformContext.getDir("shared", 0), "contents.dat");
    }


    /**
     * Uses the context saved by the latest getShared call.
     */
    public TCAbstractContent getContentWithID(int wordID) {
        return TCDictionaryStore.getShared(context).getContentWithID(wordID);
    }


    protected void addContentsForIDs(int[] wordIDs, int maxWords, List<TCAbstractContent> results) {
        TCDictionaryStore.getShared(context).addContentsForIDs(wordIDs, maxWords, results);
    }


    /**
     * File.length returns 0 when the file does not exist, so a missing contents file reads as
     * empty.
     */
    protected long getContentsLength(TCPlatformContext platformContext) throws IOException {
        return getWritableContentsFileOrNull(platformContext).length();
    }


    /**
     * Throws FileNotFoundException, an IOException, when the file is missing.
     */
    protected InputStream openStructureInputStream(TCPlatformContext platformContext) throws IOException {
        return new FileInputStream(getStructureFileOrNull(platformContext));
    }


    protected InputStream openContentsInputStream(TCPlatformContext platformContext) throws IOException {
        return new FileInputStream(getWritableContentsFileOrNull(platformContext));
    }


    /**
     * FileOutputStream creates the file or truncates an existing one, so any earlier structure
     * data is lost on open.
     */
    protected OutputStream openStructureOutputStream(TCPlatformContext platformContext) throws IOException {
        return new FileOutputStream(getStructureFileOrNull(platformContext));
    }


    /**
     * Opening truncates the existing contents file in the same way.
     */
    protected OutputStream openContentsOutputStream(TCPlatformContext platformContext) throws IOException {
        return new FileOutputStream(getWritableContentsFileOrNull(platformContext));
    }

}
