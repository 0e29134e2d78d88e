// Stand-in for the Snowfish channel SDK (com.snowfish.cn.ganga.helper), which no registry serves:
// only what MainActivity calls.
package com.snowfish.cn.ganga.helper;

public interface SFOnlineLoginListener {
	void onLoginSuccess(SFOnlineUser user, Object customParams);

	void onLoginFailed(String error, Object customParams);

	void onLogout(Object customParams);
}
