package jcf.fileupload;

import javax.servlet.http.HttpServletRequest;

/**
 * アップロードされたリソースの扱いを決定するリスナーです。
 * 
 */
public interface UploadEventHandler {
	
	/**
	 * このイベントハンドラがアップロードリクエスト全体の最大サイズを指定します。
	 * 0の場合はデフォルトの最大サイズが使用されます。
	 * @return
	 */
	long getMaxUploadSize();
	
	/**
	 * マルチパートリクエストによるアップロードの受付けの認可処理を行います。
	 * @param request HttpServletRequest リクエスト
	 * @param urn UniformResourceName 保存されるリソースの名称。
	 * @return アップロードを許可する場合はtrue、拒否する場合はfalse
	 */
	boolean authorityCheck(HttpServletRequest request, String urn);
	
	/**
	 * 保存されるファイルの名前を決定します。
	 * ビジネスロジックによっては、所属するエンティティで一意なカラムの値にすることもできます。
	 * @param urn
	 * @param fileInfo
	 * @return
	 */
	String buildIndividualFileName(String urn, FileInfo fileInfo);
	
	/**
	 * ストレージの準備
	 * @param persistenceManager
	 * @param urn
	 */
	void prepareStorage(PersistenceManager persistenceManager, String urn);
	
	/**
	 * アップロードに成功したときの追加の後処理を行います。
	 * @param urn UniformResourceName
	 */
	void postprocess(String urn, MultiPartInfo multiPartInfo, PersistenceManager persistenceManager);

}
