package jcf.fileupload;

import java.io.InputStream;

/**
 * アップロードされたファイルの、永続化処理を行うためのインターフェースです。
 * 実装クラスとして、各ストレージプロダクトに依存した永続化処理を提供します。
 */
public interface PersistenceManager {
	
	/**
	 * URNのファイルリソースのうち、指定した個別ファイル名のファイルを削除します。
	 * @param urn URN
	 * @param individualFileName 個別ファイル名
	 */
	void deleteFile(String urn, String individualFileName);
	
	/**
	 * URNのファイルリソースを全て削除します。
	 * @param urn URN
	 */
	void delete(String urn);
	
	/**
	 * URNにファイルを永続化します。
	 * @param fileInfo ファイル情報
	 * @param urn URN
	 * @param individualFileName 個別ファイル名
	 * @param inputStream ファイルの入力ストリーム
	 */
	FileInfo save(FileInfo fileInfo, String urn, String individualFileName, InputStream inputStream);

	/**
	 * 一時ファイルとしてファイルを永続化します。
	 * @param fileInfo ファイル情報
	 * @param inputStream ファイルの入力ストリーム
	 */
	FileInfo makeTemperaryFile(FileInfo fileInfo, InputStream inputStream);
	
	/**
	 * URNのファイルリソースを出力するためのローダを生成します。
	 * @param urn URN
	 * @param individualFile 個別ファイル名
	 */
	FileLoader getFileLoader(String urn, String individualFile);
	
}
