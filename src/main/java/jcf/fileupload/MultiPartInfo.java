/*
 * Holds the parsed multipart request: form values by field name and the saved files in the order
 * they arrived.
 */
package jcf.fileupload;

import java.util.List;
import java.util.Map;

/**
 * マルチパートリクエストの内容(フォームの値とファイルの情報)です。
 */
public class MultiPartInfo {

	private final Map<String, String> attributes;
	/**
	 * The list position matches each file's number in the request.
	 */
	private final List<FileInfo> fileInfos;

	/**
	 * 新しいマルチパートの情報を生成します。
	 * @param attributes フォームのフィールド名と値
	 * @param fileInfos ファイルの情報
	 */
	public MultiPartInfo(Map<String, String> attributes, List<FileInfo> fileInfos){
		this.attributes = attributes;
		this.fileInfos = fileInfos;
	}

	/**
	 * フォームのフィールド名と値を返します。
	 */
	public Map<String, String> getAttributes(){
		return attributes;
	}

	/**
	 * アップロードされたファイルの情報を、順に返します。
	 */
	public List<FileInfo> getFileInfos(){
		return fileInfos;
	}

}
