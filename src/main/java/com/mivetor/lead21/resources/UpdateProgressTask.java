package com.mivetor.lead21.resources;

import android.view.View;

class UpdateProgressTask implements Runnable {
	private final UserBookBrowseActivity activity;
	private final BookBrowseItemView itemView;
	private final int progress;
	
	UpdateProgressTask(UserBookBrowseActivity activity, 
			BookBrowseItemView itemView, int progress) {
		this.activity = activity;
		this.itemView = itemView;
		this.progress = progress;
	}

	@Override
	public void run() {
		ProgressView obj = itemView.progressView;
        // Item views without a progress bar are skipped.
        if (obj == null) {
        	return ;
        }
        
        // Visibility is only changed when needed, so repeated updates just set the progress value.
        if (obj.getVisibility() != View.VISIBLE) {
            obj.setVisibility(View.VISIBLE);
        }
        obj.setProgress(progress);
	}
}
