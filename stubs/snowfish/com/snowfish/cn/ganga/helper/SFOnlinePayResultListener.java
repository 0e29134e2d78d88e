// Stand-in for the Snowfish channel SDK (com.snowfish.cn.ganga.helper), which no registry serves:
// only what MainActivity calls.
package com.snowfish.cn.ganga.helper;

public interface SFOnlinePayResultListener {
	void onSuccess(String msg);

	void onOderNo(String msg);

	void onFailed(String msg);
}
