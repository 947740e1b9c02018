package com.cyderix.common.base;

/**
 * These are the op codes passed to handleTask. OP_NONE lies outside the 1 to 6 range.
 */
public interface IEvent {
	// 0 保留，无效
	public final static int IO = 1;// IO指令集

	public final static int OP_NONE = 999;// 保留，无效

	// IO指令操作
	public final static int OP_START = 1;// 开始
	public final static int OP_ING = 2;// 进行中： 场景：下载进度
	public final static int OP_SUCCESS = 3;// 结束
	public final static int OP_FAIL = 4;// 失败
	public final static int OP_CANCEL = 5;// 被取消
	public final static int OP_TOKEN = 6;// 请求服务器需要token验证
}
