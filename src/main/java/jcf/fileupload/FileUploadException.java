package jcf.fileupload;

import java.io.IOException;

import jcf.exception.MessageException;

/**
 * ファイルアップロード失敗時に発生する例外です。
 */
public class FileUploadException extends MessageException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * 新しい例外を生成します。
	 * @param message エラーメッセージ
	 */
	public FileUploadException(String message){
		super(message);
	}
	
	/**
	 * 新しい例外を原因例外とともに生成します。
	 * @param message エラーメッセージ
	 * @param cause 原因例外
	 */
	public FileUploadException(String message, IOException cause){
		super(message, cause);
	}

}
