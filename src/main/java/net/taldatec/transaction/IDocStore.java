/*
 * Stores document files keyed by a root id, a type string, a document id and a version. It offers
 * stream access, upload, commit, deletion and resolution to File locations, and every operation
 * reports problems as DocException.
 */
package net.taldatec.transaction;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public interface IDocStore
{

    /**
     * Document id and version are primitives here, unlike the boxed parameters of the stream
     * getters, so callers must always supply them.
     */
    public DocFileInfo addDocument(Integer drId, String type, long documentId, int docVersion, InputStream doc)
        throws DocException;

    /**
     * @return an input stream on a file
     */
    public InputStream getInputStream(Integer drId, String type, Long documentId, Integer docVersion)
        throws DocException;

    /**
     * @return an output stream on a file
     */
    public OutputStream getDocumentOutputStream(Integer drId, String type, Long documentId, Integer docVersion)
        throws DocException;

    /**
     * upload the specified file to the document root.
     */
    public DocFileInfo uploadDocument(Integer drId, String type, InputStream in)
        throws DocException;

    public boolean commitDocument(Integer drId, String type, long documentId, int docVersion, File doc)
        throws DocException;

    public boolean deleteDocument(Integer drId, String type, long documentId, int docVersion)
        throws DocException;

    /**
     * This overload deletes by a File handle instead of the four-part key.
     */
    public boolean deleteDocument(File doc)
        throws DocException;

    public File getDocRoot(Integer drId, String type)
        throws DocException;

    public File getFileFor(Integer drId, String type, long documentId, int docVersion)
        throws DocException;
}
