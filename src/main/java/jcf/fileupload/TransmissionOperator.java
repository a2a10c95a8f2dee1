/*
 * Receives multipart uploads and serves stored files as downloads, handing storage to a
 * PersistenceManager and per-URN policy to UploadEventHandlers. receiveMultipartRequest picks the
 * first handler whose authorityCheck accepts the URN, or a built-in permissive handler when none
 * are registered. It then sets the size limit, lets the handler prepare storage, and streams each
 * part: form fields into a map, file parts into the persistence manager. The fields and saved
 * FileInfos form a MultiPartInfo that is passed to the handler's postprocess and returned.
 * sendOctetStream asks the manager for a FileLoader and writes its bytes to the response. The
 * persistence manager, size limit, encoding and handlers must be set before requests arrive.
 */
package jcf.fileupload;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * マルチパートリクエストからのファイルのアップロード、ファイルのダウンロード操作を提供するサービスクラスです。
 * このクラスは、各種フレームワークやアプリケーションの実行環境に依存しない、独立したインスタンスです。
 * <p>
 * アップロードされたファイルの保存先情報としてユニークリソースネームを使用します。アプリケーション任意の形式で権限により保護された形式のURNを
 * {@link UploadEventHandler #authorityCheck}で判断させることにより、不正なURNからのアクセスを拒絶します。
 * また、アップロード後の処理も{@link UploadEventHandler #postprocess()}で行うことができます。
 * URN及びバイナリデータそのものの永続化は、各ストレージ固有の処理を{@link PersistenceManager}で行います。
 * <p>
 * アップロード処理には、Apache Commons FileUploadを使用しているため、FileUploadライブラリによる制限が適用されます。
 * プロパティ {@link #setMaxUploadSize} を設定することで、アップロード可能なデータの最大サイズを設定できます。
 * UploadEventHandlerが最大サイズを指定しない(0を返す)場合に適用されます。
 *
 */
public class TransmissionOperator {
	
	/**
	 * Package-visible so that UploadProgressListener logs through this same logger.
	 */
	static final Logger logger = LoggerFactory.getLogger(TransmissionOperator.class);
	
	/**
	 * Used only when no handler array has been set: it accepts every URN, deletes the URN's
	 * existing files before saving, names each file by its zero-based position in the request, and
	 * defers to the operator's size limit.
	 */
	private static final UploadEventHandler defaultHandler = new UploadEventHandler(){
		public boolean authorityCheck(HttpServletRequest request, String urn) {
			logger.info("urn {} is accepted by default uploadEventHandler.", urn);
			return true;
		}
		public void prepareStorage(PersistenceManager persistenceManager, String urn) {
			persistenceManager.delete(urn);
		}
		public void postprocess(String urn, MultiPartInfo multiPartInfo, PersistenceManager persistenceManager) {
			logger.info("form upload attributes : {}", multiPartInfo.getAttributes());
			for(FileInfo fileInfo : multiPartInfo.getFileInfos()){
				logger.info("file uploads : {} {} {} {} {}", 
							fileInfo.getName(), fileInfo.getSize(), fileInfo.getType(), fileInfo.getUrn(), fileInfo.getFileCount());
			}
		}		
		public String buildIndividualFileName(String urn, FileInfo fileInfo) {
			// For the third file part of a request this yields "2", so files from one request get
			// distinct names under the same URN.
			return ""+fileInfo.getFileCount();
		}
		public long getMaxUploadSize() {
			// Zero makes receiveMultipartRequest fall back to the operator's maxUploadSize.
			return 0;
		}
	};

	private PersistenceManager persistenceManager;
	/**
	 * Passed as is to Commons FileUpload's setSizeMax, where a negative value means no limit.
	 */
	private long maxUploadSize = -1;
	private UploadEventHandler[] uploadEventHandlers;
	private String defaultEncoding = "UTF-8"; 
	
	/**
	 * アップロードのデフォルトエンコーディングを設定します。
	 * @param defaultEncoding
	 */
	public void setDefaultEncoding(String defaultEncoding){
		this.defaultEncoding = defaultEncoding;
	}
	
	/**
	 * アップロードされたファイルの永続化処理マネージャを設定します。
	 * @param persistenceManager
	 */
	public void setPersistenceManager(PersistenceManager persistenceManager){
		this.persistenceManager = persistenceManager;
	}
	
	/**
	 * デフォルトの最大アップロードサイズ(bytes)を設定します。
	 * @param maxUploadSize
	 */
	public void setMaxUploadSize(long maxUploadSize){
		this.maxUploadSize = maxUploadSize;
	}
	
	/**
	 * アップロードイベントハンドラーを配列として登録します。
	 * @param uploadEventListeners
	 */
	public void setUploadEventListeners(UploadEventHandler[] uploadEventListeners){
		this.uploadEventHandlers = uploadEventListeners;
	}
	
	/**
	 * アップロードイベントハンドラーを1つ登録します。
	 * @param uploadEventListener
	 */
	public void setUploadEventListener(UploadEventHandler uploadEventListener){
		// Grows by copying into an array one slot longer, so earlier registrations stay ahead in
		// receiveMultipartRequest's first-match search.
		if(uploadEventHandlers == null){
			uploadEventHandlers = new UploadEventHandler[]{uploadEventListener};
		}else{
			int previousLength = uploadEventHandlers.length;
			UploadEventHandler[] newArray = new UploadEventHandler[previousLength + 1];
			System.arraycopy(uploadEventHandlers, 0, newArray, 0, previousLength);
			newArray[previousLength] = uploadEventListener;
			uploadEventHandlers = newArray;
		}
	}
	
	/**
	 * 指定されたHttpServletRequestの内容から、マルチパートのリクエストを処理します。
	 * @param request
	 * @param urn
	 * @return マルチパートの情報 {@link MultiPartInfo}
	 * @throws IOException
	 * @throws org.apache.commons.fileupload.FileUploadException
	 */
	public MultiPartInfo receiveMultipartRequest(HttpServletRequest request, String urn) throws IOException, org.apache.commons.fileupload.FileUploadException{
		// Saves files permanently under the URN rather than as temporary files.
		return receiveMultipartRequest(request, urn, false);
	}
	
	/**
	 * 指定されたHttpServletRequestの内容から、マルチパートのリクエストを処理します。
	 * @param request
	 * @param urn
	 * @param makeTemperary 一時ファイルとして保存する場合はtrue
	 * @return マルチパートの情報 {@link MultiPartInfo}
	 * @throws IOException
	 * @throws org.apache.commons.fileupload.FileUploadException
	 */
	public MultiPartInfo receiveMultipartRequest(HttpServletRequest request, String urn, boolean makeTemperary) throws IOException, org.apache.commons.fileupload.FileUploadException{
		UploadEventHandler acceptedHandler = null;
		// Handlers are tried in array order and the first to accept wins; if handlers exist but
		// none accepts, the request is rejected before its body is read or storage is touched.
		if(uploadEventHandlers != null){
			for(int i = 0; i < uploadEventHandlers.length; i++){
				if(uploadEventHandlers[i].authorityCheck(request, urn)){
					acceptedHandler = uploadEventHandlers[i];
					break;
				}
			}
			if(acceptedHandler == null){
				throw new org.apache.commons.fileupload.FileUploadException("unauthorized access to " + urn);
			}
		}else{
			acceptedHandler = defaultHandler;
		}
		Map<String, String> formFields = new HashMap<String, String>();
		List<FileInfo> files = new ArrayList<FileInfo>();
		{
            boolean isMultipart = ServletFileUpload.isMultipartContent(request);
            if(!isMultipart){
            	throw new org.apache.commons.fileupload.FileUploadException("not a multipart request.");
            }
            
            ServletFileUpload upload = new ServletFileUpload();
            // A new listener per request, so its byte and timing counters start fresh.
            upload.setProgressListener(new UploadProgressListener(this));
            // The encoding must be in place before the iterator reads the body; it is also used
            // below to decode form field values.
            if(request.getCharacterEncoding() == null){
            	request.setCharacterEncoding(defaultEncoding);
            }
            // A handler returning 0 defers to the operator default: handler 0 with default 1000
            // gives a 1000-byte cap, while handler 500 gives 500 whatever the default.
            upload.setSizeMax(acceptedHandler.getMaxUploadSize() == 0 ? maxUploadSize : acceptedHandler.getMaxUploadSize());
            FileItemIterator iter = upload.getItemIterator(request);
            // Storage is prepared only after the multipart check and iterator creation succeed;
            // the default handler deletes everything under the URN at this point.
            acceptedHandler.prepareStorage(persistenceManager, urn);
            int fileCount = 0;
            // Parts are consumed in stream order, and each part's stream must be read before the
            // next call to hasNext, which is why saving happens inside the loop.
            while (iter.hasNext()) {
                FileItemStream item = iter.next();
                String name = item.getFieldName();
                InputStream stream = item.openStream();
                if (item.isFormField()) {
                    // If a field name repeats, the later value replaces the earlier one in the
                    // map.
                    String value = Streams.asString(stream, request.getCharacterEncoding());
                    formFields.put(name, value);
                } else {
                	// fileCount counts only file parts, so form fields between files leave no gaps
                	// in the numbering.
                	FileInfo fileInfo = new FileInfo(item.getFieldName(), item.getName(), item.getContentType(), item.getHeaders(), urn, fileCount);
                	if(makeTemperary){
                		files.add(persistenceManager.makeTemperaryFile(fileInfo, stream));
                	}else{
                		files.add(persistenceManager.save(fileInfo, urn, acceptedHandler.buildIndividualFileName(urn, fileInfo), stream));
                	}
                    fileCount ++;
                }
            }
		}
		MultiPartInfo multiPartInfo = new MultiPartInfo(formFields, files);
		// Reached only when every part was processed; an exception in the loop propagates and
		// skips postprocess.
		acceptedHandler.postprocess(urn, multiPartInfo, persistenceManager);
		return multiPartInfo;
	}
	
	/**
	 * 指定したURN、個別ファイル名のファイルをコンテントタイプ application/octet-stream でダウンロードさせ、レスポンスを送信します。
	 * @param request
	 * @param response
	 * @param urn
	 * @param individualFileName
	 * @throws IOException 
	 */
	public void sendOctetStream(HttpServletRequest request, HttpServletResponse response, String urn, String individualFileName) throws IOException{
		
		// The loader is fetched first so its size can fill Content-Length before any body bytes
		// are written.
		FileLoader fileLoader = persistenceManager.getFileLoader(urn, individualFileName);
		
		response.setContentType("application/octet-stream;charset=utf-8");
        response.setHeader("Content-Disposition", "attachment;filename=\"" + individualFileName + "\"");
        response.setContentLengthLong(fileLoader.getFileSize());
        // When the session ID came from the URL and a session exists, the client is redirected to
        // getRequestURI() instead of receiving the file, and no body is written.
        if(request.isRequestedSessionIdFromURL() && request.getSession(false) != null){
        	response.sendRedirect(request.getRequestURI());
        	return;
        }
        fileLoader.sendFile(response.getOutputStream());
	}
	
}
