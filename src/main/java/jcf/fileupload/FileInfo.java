package jcf.fileupload;

import org.apache.commons.fileupload.FileItemHeaders;

/**
 * アップロードされたファイル1つの情報です。
 */
public class FileInfo {

	private final String fieldName;
	private final String name;
	private final String type;
	private final FileItemHeaders headers;
	private final String urn;
	private final int fileCount;
	private long size;

	/**
	 * 新しいファイル情報を生成します。
	 * @param fieldName フォームのフィールド名
	 * @param name ファイル名
	 * @param type コンテントタイプ
	 * @param headers パートのヘッダ
	 * @param urn URN
	 * @param fileCount リクエスト内のファイルの番号(0から)
	 */
	public FileInfo(String fieldName, String name, String type, FileItemHeaders headers, String urn, int fileCount){
		this.fieldName = fieldName;
		this.name = name;
		this.type = type;
		this.headers = headers;
		this.urn = urn;
		this.fileCount = fileCount;
	}

	/**
	 * フォームのフィールド名を返します。
	 */
	public String getFieldName(){
		return fieldName;
	}

	/**
	 * ファイル名を返します。
	 */
	public String getName(){
		return name;
	}

	/**
	 * コンテントタイプを返します。
	 */
	public String getType(){
		return type;
	}

	/**
	 * パートのヘッダを返します。
	 */
	public FileItemHeaders getHeaders(){
		return headers;
	}

	/**
	 * 保存先のURNを返します。
	 */
	public String getUrn(){
		return urn;
	}

	/**
	 * リクエスト内のファイルの番号(0から)を返します。
	 */
	public int getFileCount(){
		return fileCount;
	}

	/**
	 * 保存されたファイルのサイズ(bytes)を返します。
	 */
	public long getSize(){
		return size;
	}

	/**
	 * 保存されたファイルのサイズ(bytes)を設定します。
	 * @param size
	 */
	public void setSize(long size){
		this.size = size;
	}

}
