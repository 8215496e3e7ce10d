/*
 * Turns DFU library callbacks into updates of the plugin's firmware session. Every callback first
 * calls refreshSession, so events act only while the session is "uploading", and each event pushes
 * the 60-second watchdog forward. Completion and abort end the session through failDfu. Errors
 * either start a new DFU scan or end the session. Progress across parts is merged into one
 * percentage, which is emitted when it changes.
 */
package app.device;

import android.util.Log;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;

import b3.WatchdogTask;
import f7.NumberUtil;

public final class DfuProgressListener extends DfuProgressListenerAdapter {
	public final RingPlugin owner;

	public DfuProgressListener(RingPlugin ringPlugin) {
		this.owner = ringPlugin;
	}

	// Returns the uploading session and re-arms its watchdog, or null when no upload is running
	public final DfuSession refreshSession() {
		RingPlugin plugin = owner;
		DfuSession dfuSession = plugin.firmwareSession;
		if (dfuSession != null) {
			if (!dfuSession.state.equals("uploading")) {
				dfuSession = null;
			}
			if (dfuSession != null) {
				// Pre-incrementing gives the new watchdog a token higher than any token posted
				// before.
				int token = ++dfuSession.watchdogToken;
				plugin.mainHandler.postDelayed(new WatchdogTask(plugin, dfuSession, token), 60000L);
				return dfuSession;
			}
		}
		return null;
	}

	@Override
	public final void onDeviceConnected(String address) {
		// A null address throws NullPointerException here; every callback starts with this check.
		address.getClass();
		refreshSession();
	}

	@Override
	public final void onDeviceConnecting(String address) {
		address.getClass();
		refreshSession();
	}

	@Override
	public final void onDfuAborted(String address) {
		address.getClass();
		DfuSession dfuSession = refreshSession();
		if (dfuSession == null) {
			return;
		}
		owner.failDfu(dfuSession, "failed", "DFU_ABORTED");
	}

	@Override
	public final void onDfuCompleted(String address) {
		address.getClass();
		DfuSession dfuSession = refreshSession();
		if (dfuSession == null) {
			return;
		}
		// Success also goes through failDfu, with the state "completed" and no error code.
		owner.failDfu(dfuSession, "completed", null);
	}

	@Override
	public final void onDfuProcessStarted(String address) {
		address.getClass();
		refreshSession();
	}

	@Override
	public final void onDfuProcessStarting(String address) {
		address.getClass();
		refreshSession();
	}

	@Override
	public final void onError(String address, int errorCode, int errorType, String message) {
		address.getClass();
		DfuSession dfuSession = refreshSession();
		if (dfuSession == null) {
			return;
		}
		int attempt = dfuSession.attempts;
		Log.e("NovaTrack", "Firmware transfer failed: error " + errorCode + ", type " + errorType + ", attempt " + attempt);
		// The controller is cleared before both the retry path and the failure path. For example,
		// errorType 1 with 2 attempts retries, but with 3 attempts it fails.
		dfuSession.controller = null;
		RingPlugin ringPlugin = owner;
		// Transient errors are retried while fewer than three attempts were made
		if (((errorType == 2 || errorType == 1 || errorCode == 4096) && dfuSession.attempts < 3)) {
			ringPlugin.startDfuScan(dfuSession);
			return;
		}
		ringPlugin.failDfu(dfuSession, "failed", "DFU_FAILED");
	}

	@Override
	public final void onFirmwareValidating(String address) {
		address.getClass();
		refreshSession();
	}

	@Override
	public final void onProgressChanged(String address, int progress, float avgSpeed, float currentSpeed, int currentPart, int totalParts) {
		address.getClass();
		DfuSession dfuSession = refreshSession();
		if (dfuSession == null) {
			return;
		}
		int percent = progress;
		// Spread the progress of multi-part uploads over the whole transfer
		if (totalParts > 1) {
			// For example, part 2 of 2 at 50% gives (50 + 100) / 2 = 75; integer division rounds
			// down.
			percent = ((percent + (currentPart - 1) * 100)) / totalParts;
		}
		// An unchanged value emits nothing, although refreshSession has already re-armed the
		// watchdog.
		if (percent == dfuSession.progress) {
			return;
		}
		dfuSession.progress = NumberUtil.clamp(percent, 0, 100);
		owner.emitFirmwareState(dfuSession, "uploading", null);
	}
}
