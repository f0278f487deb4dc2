/*
 * Immutable pair of folder and file name that gives the destination of a task's finished download.
 */
package com.fc.tjlib.apploader.entity;

/**
 * Where a task's finished file is kept: saveDir + File.separator + fileName.
 */
public class FileInfo {
    private final String saveDir;
    private final String fileName;

    public FileInfo(String saveDir, String fileName) {
        this.saveDir = saveDir;
        this.fileName = fileName;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public String getFileName() {
        return fileName;
    }
}
