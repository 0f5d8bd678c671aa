/*
 * Holds a file's name, md5, length and local path, all fixed at construction.
 * Message.getTextObject parses it back from type 5 and 6 text.
 */
package com.selsatec.chat.logic.chat_root.model;

/**
 * Content of a file (type 5) or short video (type 6) message.
 */
public class FileMeta {
    private String fileName;
    private String fileMd5;
    /**
     * A long, so lengths beyond the int range fit.
     */
    private long fileLength;
    private String filePath;

    public FileMeta(String fileName, String fileMd5, long fileLength, String filePath) {
        this.fileName = fileName;
        this.fileMd5 = fileMd5;
        this.fileLength = fileLength;
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public long getFileLength() {
        return fileLength;
    }

    public String getFilePath() {
        return filePath;
    }
}
