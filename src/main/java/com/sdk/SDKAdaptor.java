package com.sdk;

import com.github.welnerix.launcher.CELauncher;

/**
 * 
 *SDKCore中SDK适配基类
 */
public abstract class SDKAdaptor extends CELauncher{
	
	/**
	 * 初始化SDK
	 * @param gameId 用于sdk初始化的参数，一般由C++传入
	 * 这里做sdk的一些初始化工作和其它异步操作
	 * 将初始化结果返回给C++端 参照nativeInitResult(int)
	 */
	abstract public void initSDK(String gameId);
	/**
	 * 销毁SDK
	 */
	abstract public void uninitSDK();
	/**
	 * 登录SDK
	 */
	abstract public void loginSDK();
	
	/**
	 * Default does nothing; subclasses whose SDK supports a silent login override it, and callers
	 * can set it without checking the adaptor type.
	 */
	public void setSilentLoginSDK(boolean silent){
		
	}
	
	/**
	 * 登出SDK，一般用于手工账号切换
	 */
	abstract public void logoutSDK();


	/**
	 * 注意，SDK初始化后，要告知C++端的初始化结果
	 * @param errorCode 初始化错误码，可以参照{@link #SDKErrorCode.InitErrorCode} 类中参数
	 */
	public native void nativeInitResult(int errorCode);
	
	/**
	 * SDK登录结果告知，无论是否登录成功，都要告知C++端
	 * @param errorCode 登录错误码，可以参照{@link #SDKErrorCode.LoginErrorCode} 类中参数
	 * @param extra 这个可以是json类型的，给C++传入一些参数，例如,可以用于pay
	 * @param channelInfo 多渠道信息，可以是json类型的
	 */
	public native void nativeLoginResult(int errorCode, String extra, String channelInfo);
	
	
	/**
	 * 登出结果通知，无论是否登出成功，都要通知C++端
	 * @param errorCode 登出错误吗，可以参照{@link #SDKErrorCode.LogoutErrorCode}
	 */
	public native void nativeLogoutResult(int errorCode);
	
	/**
	 * 
	 * @param errorCode 退出错误码，可以参照{@link #SDKErrorCode.ExitErrorCode}
	 */
	public native void nativeExitResult(int errorCode);
}
