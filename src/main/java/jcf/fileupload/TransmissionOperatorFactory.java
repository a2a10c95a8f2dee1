/*
 * Spring factory bean that exposes one shared TransmissionOperator, created along with the factory
 * and configured only when the application context is refreshed. The factory's setters only store
 * values. onApplicationEvent copies the size limit, persistence manager and encoding into the
 * operator and registers every UploadEventHandler bean found in the context. Until the first
 * refresh event, the operator returned by getObject has no persistence manager and uses its own
 * defaults.
 */
package jcf.fileupload;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * {@link TransmissionOperator}のインスタンスを作成するファクトリです。
 * アプリケーションコンテキストに登録された{@link UploadEventHandler}の組み込みを行います。
 * 
 */
public class TransmissionOperatorFactory implements FactoryBean<TransmissionOperator>, ApplicationListener<ContextRefreshedEvent>{
	
	private final Logger logger = LoggerFactory.getLogger(TransmissionOperatorFactory.class);
	
	/**
	 * Created eagerly so that getObject returns the same instance before and after configuration.
	 */
	private TransmissionOperator transmissionOperator = new TransmissionOperator();
	
	private long maxUploadSize = -1;
	private PersistenceManager persistenceManager;
	private String defaultEncoding = "UTF-8";
	
	/**
	 * 設定された上限値以上のファイルがアップロードされた場合、そのアップロードを拒絶します。
	 * アップロードイベントハンドラーによる個別の設定が無い場合に使用されます。
	 * 0を入力するとオーバーフロー時に例外が発生します。
	 * @param maxUploadSize
	 */
	public void setMaxUploadSize(long maxUploadSize){
		this.maxUploadSize = maxUploadSize;
	}
	
	/**
	 * アップロードファイル及びストレージの処理を行う、永続化マネージャクラスを設定します。
	 * @param persistenceManager
	 */
	public void setPersistenceManager(PersistenceManager persistenceManager){
		this.persistenceManager = persistenceManager;
	}
	
	/**
	 * アップロードのデフォルトエンコーディングを設定します。
	 * @param defaultEncoding
	 */
	public void setDefaultEncoding(String defaultEncoding){
		this.defaultEncoding = defaultEncoding;
	}
	
	public void onApplicationEvent(ContextRefreshedEvent event) {
		
		transmissionOperator.setMaxUploadSize(maxUploadSize);
		transmissionOperator.setPersistenceManager(persistenceManager);
		transmissionOperator.setDefaultEncoding(defaultEncoding);
		
		// The iteration order of this map becomes the handlers' first-match order in
		// receiveMultipartRequest.
		Map<String, UploadEventHandler> uploadEventHandlers = event.getApplicationContext().getBeansOfType(UploadEventHandler.class);
		// With no handler beans the operator keeps its earlier array, or the permissive default
		// handler if none was ever set; on a repeated refresh a non-empty set replaces the array
		// instead of appending to it.
		if(!uploadEventHandlers.isEmpty()){
			logger.info("registering UploadEventHandlers {}", uploadEventHandlers.keySet());
			UploadEventHandler[] uploadEventListeners = uploadEventHandlers.values().toArray(new UploadEventHandler[0]);
			transmissionOperator.setUploadEventListeners(uploadEventListeners);
		}
	}
	
	
	public TransmissionOperator getObject() throws Exception {
		return transmissionOperator;
	}

	public Class<?> getObjectType() {
		return TransmissionOperator.class;
	}

	public boolean isSingleton() {
		return true;
	}

}
