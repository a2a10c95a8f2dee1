/*
 * Logs upload progress for one request at debug level, throttled so that a line appears only when
 * a new part starts, the body completes, or more than a second has passed since the last logged
 * line.
 */
package jcf.fileupload;

import java.text.NumberFormat;

import org.apache.commons.fileupload.ProgressListener;

class UploadProgressListener implements ProgressListener{

	final TransmissionOperator operator;
	long lapMs;
	long lastBytesRead;
	int lastItem;
	NumberFormat numberFormat;
	
	UploadProgressListener(TransmissionOperator operator){
		this.operator = operator;
		this.lapMs = System.currentTimeMillis();
		this.lastBytesRead = 0;
		this.lastItem = -1;
		this.numberFormat = NumberFormat.getNumberInstance();
	}
	
	public void update(long bytesRead, long contentLength, int items) {
		long currentMs = System.currentTimeMillis();
		// Adding 1 keeps the divisor above zero when two updates arrive in the same millisecond;
		// for example, 50000 bytes over 499 ms gives 1000*50000/500 = 100000 byte/s.
		long deltaMs = (currentMs - lapMs) + 1;
		//バイト/秒
		String throughput = numberFormat.format(1000 * (bytesRead - lastBytesRead)/deltaMs);
		if(lastItem != items || bytesRead == contentLength || deltaMs > 1000){
			if(contentLength == -1){
				TransmissionOperator.logger.debug("[{}] {} / {} ({}byte/s)", items, bytesRead, contentLength, throughput);
			}else{
				TransmissionOperator.logger.debug("[{}] {} / {} ({}%, {}byte/s)", items, bytesRead, contentLength, (bytesRead * 100)/contentLength, throughput);
			}
			lastItem = items;
			lastBytesRead = bytesRead;
			lapMs = currentMs;
		}
	}
	
}
