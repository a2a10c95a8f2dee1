package jcf.exception;

/**
 * メッセージを持つ、アプリケーションの非検査例外の基底クラスです。
 */
public class MessageException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * 新しい例外を生成します。
	 * @param message エラーメッセージ
	 */
	public MessageException(String message){
		super(message);
	}

	/**
	 * 新しい例外を原因例外とともに生成します。
	 * @param message エラーメッセージ
	 * @param cause 原因例外
	 */
	public MessageException(String message, Throwable cause){
		super(message, cause);
	}

}
