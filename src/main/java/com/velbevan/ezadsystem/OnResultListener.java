package com.velbevan.ezadsystem;

/**
 * The listener interface for receiving notification of result.
 * For example, when the request to the server is succeed or fail, then the library notifies the result through this interface.  
 * 
 * 
 * @version 1.3.2
 *
 */
public interface OnResultListener {
	/**
	 * Codes 1 to 5 are passed as errorCode to onResultFail; 0 is not among them.
	 */
	public final static int ERROR_UNKNOWN				= 0x01;
	public final static int ERROR_NETWORK				= 0x02;
	public final static int ERROR_NO_AD					= 0x03;
	public final static int ERROR_ALREADY_INSTALLED		= 0x04;
	public final static int ERROR_EZAD_NOT_AVAILABLE	= 0x05;

	/**
	 * 성공이라도 OnResultListener 에서 성공을 알려주는 방식이다
	 */
	public void onResultSuccess(String clickurl);
	/**
	 * 창이 닫힐 때 호출
	 */
	public void onWindowClose(String clickurl);
	/**
	 * @param reason The rason why this method invoked
	 * @param errorCode Integer result code 
	 */
	public void onResultFail(String reason, int errorCode);
	
	
	
	
}
