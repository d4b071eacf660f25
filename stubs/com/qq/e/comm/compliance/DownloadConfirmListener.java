/* Stand-in for the Tencent ad SDK's download-confirm callback type; nothing calls it here. */
package com.qq.e.comm.compliance;

public interface DownloadConfirmListener {
}
