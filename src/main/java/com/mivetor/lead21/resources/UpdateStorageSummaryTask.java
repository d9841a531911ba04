/*
 * Runs on the activity's handler after local books load. It shows the empty view when the data
 * path is empty, the books total under 1 MB, or reading free space throws. Otherwise it shows used
 * and free megabytes, enables editing with a select-all button, shows the bottom bar and refreshes
 * the adapter.
 */
package com.mivetor.lead21.resources;

import android.os.StatFs;
import android.text.TextUtils;
import android.view.View;

import com.mivetor.lead21.util.NetworkUtils;

class UpdateStorageSummaryTask implements Runnable {

	final LocalBooksLoadListener parent;

	final long totalBytes;

	UpdateStorageSummaryTask(LocalBooksLoadListener parent, long totalBytes) {
		this.parent = parent;
		this.totalBytes = totalBytes;
	}

	@Override
	public void run() {
		String storagePath = NetworkUtils.getDataPath();
		if (TextUtils.isEmpty(storagePath)) {
			parent.activity.showEmptyView();
		} else {
			try {
				StatFs statFs = new StatFs(storagePath);

				long blockSize = statFs.getBlockSize();
				long availableBlocks = statFs.getAvailableBlocks();
				// Bytes become whole megabytes by truncating division: 5,000,000 bytes gives 4 MB,
				// and anything under 1,048,576 gives 0.
				long usedMB = totalBytes / 1048576L;
				// Free space is available blocks times block size, so 2000 blocks of 4096 bytes is
				// 8,192,000 bytes, which gives 7 MB.
				long restMB = ((availableBlocks * blockSize) / 1048576L);
				if (usedMB == 0) {
					parent.activity.showEmptyView();
				} else {
					parent.activity.summaryText.setVisibility(View.VISIBLE);
					parent.activity.summaryText.setText(parent.activity
							.getString(R.string.my_book_summary, usedMB,
									restMB));
					parent.activity.setEditable(true);
					parent.activity.setRightButtonText(parent.activity
							.getString(R.string.management_sel_all));
					parent.activity.findViewById(R.id.bottom_view).setVisibility(
							View.VISIBLE);
					parent.activity.bookAdapter.refresh();
				}
			} catch (Exception e) {
				// Any exception, such as StatFs rejecting the path, falls back to the empty view.
				parent.activity.showEmptyView();
				Logger.info("Get data path vaild.");
				e.printStackTrace();
			}
		}
	}
}
