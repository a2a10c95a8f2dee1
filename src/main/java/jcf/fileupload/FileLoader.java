/*
 * Streams a stored file resource to an output stream, reporting its byte size beforehand.
 */
package jcf.fileupload;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ファイルをOutputStreamに出力するためのローダです。
 */
public interface FileLoader {
	
	long getFileSize();
	
	void sendFile(OutputStream os) throws IOException;

}
