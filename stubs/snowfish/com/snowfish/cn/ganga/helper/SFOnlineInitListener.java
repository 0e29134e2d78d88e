// Stand-in for the Snowfish channel SDK (com.snowfish.cn.ganga.helper), which no registry serves:
// only what MainActivity calls.
package com.snowfish.cn.ganga.helper;

public interface SFOnlineInitListener {
	void onResponse(String status, String errMsg);
}
