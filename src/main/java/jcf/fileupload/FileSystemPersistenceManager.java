/*
 * Stores uploaded files as plain files at base directory/URN/individual name, creating the URN
 * directory on first save. Uploads are copied straight from the request stream and their byte
 * counts are recorded in the FileInfo. Temporary uploads get a fresh random URN. Reads go through
 * a FileLoader that opens the file only when it is sent.
 */
package jcf.fileupload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.commons.fileupload.util.Streams;

/**
 * ファイルシステムにファイルを永続化する{@link PersistenceManager}です。
 * ベースディレクトリ/URN/個別ファイル名 のファイルとして保存します。
 */
public class FileSystemPersistenceManager implements PersistenceManager {

	/**
	 * Must be set before any other call, since every path is resolved against it.
	 */
	private File baseDirectory;

	/**
	 * 保存先のベースディレクトリを設定します。
	 * @param baseDirectory
	 */
	public void setBaseDirectory(File baseDirectory){
		this.baseDirectory = baseDirectory;
	}

	private File storedFile(String urn, String individualFileName){
		return new File(new File(baseDirectory, urn), individualFileName);
	}

	public void deleteFile(String urn, String individualFileName) {
		storedFile(urn, individualFileName).delete();
	}

	/**
	 * Deletes only the directory's direct entries and then the directory. A URN that was never
	 * saved lists as null and is skipped.
	 */
	public void delete(String urn) {
		File directory = new File(baseDirectory, urn);
		File[] files = directory.listFiles();
		if(files != null){
			for(File file : files){
				file.delete();
			}
		}
		directory.delete();
	}

	public FileInfo save(FileInfo fileInfo, String urn, String individualFileName, InputStream inputStream) {
		// mkdirs builds nested URNs such as docs/1 in one step.
		new File(baseDirectory, urn).mkdirs();
		try{
			// Streams.copy closes the file output and returns the number of bytes copied, which
			// becomes the file's size.
			fileInfo.setSize(Streams.copy(inputStream, new FileOutputStream(storedFile(urn, individualFileName)), true));
		}catch(IOException e){
			throw new FileUploadException("failed to save " + urn + "/" + individualFileName, e);
		}
		return fileInfo;
	}

	/**
	 * 新しい一時URNの個別ファイル名「ファイルの番号」として保存し、その一時URNを持つファイル情報を返します。
	 */
	public FileInfo makeTemperaryFile(FileInfo fileInfo, InputStream inputStream) {
		// A new UUID per call gives each temporary file its own directory. For example, the second
		// file of a request is stored as temporary-<uuid>/1.
		String temporaryUrn = "temporary-" + UUID.randomUUID();
		FileInfo temporaryFileInfo = new FileInfo(fileInfo.getFieldName(), fileInfo.getName(), fileInfo.getType(), fileInfo.getHeaders(), temporaryUrn, fileInfo.getFileCount());
		return save(temporaryFileInfo, temporaryUrn, String.valueOf(fileInfo.getFileCount()), inputStream);
	}

	public FileLoader getFileLoader(String urn, String individualFile) {
		final File file = storedFile(urn, individualFile);
		return new FileLoader(){
			public long getFileSize() {
				return file.length();
			}
			public void sendFile(OutputStream os) throws IOException {
				// Passing false leaves the caller's stream open; only the file input is closed.
				Streams.copy(new FileInputStream(file), os, false);
			}
		};
	}

}
