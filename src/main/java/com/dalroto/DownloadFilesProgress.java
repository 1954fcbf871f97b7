/*
 * Value holder for one progress report of a multi-file download: the current file name, its
 * percent done, its position counting from 1 and the total number of files.
 */
package com.dalroto;

public class DownloadFilesProgress {

	private String _fileName;
	private Integer _progress;
	private Integer _filePosition;
	private Integer _numberOfFiles;

	public Integer getFilePosition() {
		return _filePosition;
	}

	public void setFilePosition(Integer valueFilePosition) {
		_filePosition = valueFilePosition;
	}

	public Integer getNumberOfFiles() {
		return _numberOfFiles;
	}

	public void setNumberOfFiles(Integer valueNumberOfFiles) {
		_numberOfFiles = valueNumberOfFiles;
	}

	public String getFileName() {
		return _fileName;
	}

	public void setFileName(String valueFileName) {
		_fileName = valueFileName;
	}

	public Integer getProgress() {
		return _progress;
	}

	public void setProgress(Integer valueProgress) {
		_progress = valueProgress;
	}

	/**
	 * DownloadFilesTask passes a percent from 0 to 100 and a position starting at 1, so position
	 * equals numberOfFiles while the last file is handled.
	 */
	public DownloadFilesProgress(String fileName, Integer progress, Integer filePosition, Integer numberOfFiles) {
		setFileName(fileName);
		setProgress(progress);
		setFilePosition(filePosition);
		setNumberOfFiles(numberOfFiles);
	} 

}
