/*
 * Scan callback bound to one DfuSession. It posts every result list, single result and failure to
 * the plugin's main handler, together with the session and itself.
 */
package app.device;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

import l5.ScanResultTask;

public final class ScanListener extends ScanCallback {
	public final RingPlugin owner;
	public final DfuSession session;

	public ScanListener(RingPlugin owner, DfuSession session) {
		this.owner = owner;
		this.session = session;
	}

	@Override
	public final void onBatchScanResults(List results) {
		results.getClass();
		RingPlugin owner = this.owner;
		owner.mainHandler.post(new ScanResultTask(results, owner, session, this, 2));
	}

	@Override
	public final void onScanFailed(int errorCode) {
		RingPlugin ringPlugin = owner;
		// A failure posts a kind-1 ScanStopTask instead of a result task.
		ringPlugin.mainHandler.post(new ScanStopTask(ringPlugin, session, this, 1));
	}

	@Override
	public final void onScanResult(int callbackType, ScanResult result) {
		result.getClass();
		RingPlugin owner = this.owner;

		// 从主线程执行
		owner.mainHandler.post(new ScanResultTask(owner, session, this, result, 1));
	}

}
