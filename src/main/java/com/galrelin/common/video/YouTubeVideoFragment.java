/*
 * Shows a YouTube thumbnail for one video and, on tap, opens the standalone YouTube player through
 * an intent. onCreateView starts thumbnail-view initialization, and the loader it yields is kept
 * in player. refreshPlayer loads the thumbnail only once both a loader and a videoId exist, so
 * setVideoId and initialization may arrive in either order. Until the thumbnail arrives, the
 * loading image shows and the play button stays hidden; the loaded listener swaps them and
 * dismisses the loading dialog, which the error listener also dismisses. A nonzero request code
 * makes the tap start the player for a result.
 */
package com.galrelin.common.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galrelin.common.media.AppResources;
import com.galrelin.common.media.WebViewHandler;
import com.galrelin.common.networking.LoadingDialog;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

public class YouTubeVideoFragment extends Fragment {

	private View rootView;
	
	private WebViewHandler callback = null;
	private String videoId;
	private int requestCode;
	private YouTubeThumbnailLoader player;
	private View playButton;
	private View loadingView;
	private YouTubeThumbnailView thumbnailView;

	private YouTubeThumbnailView.OnInitializedListener thumbnailListener = new YouTubeThumbnailView.OnInitializedListener() {

        @Override
        public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult error) {
    		// On failure any loader is dropped, so refreshPlayer takes its waiting branch and the
    		// play button stays hidden.
    		Toast.makeText(getActivity(), AppResources.StringIds.toast_error_youtube_api, Toast.LENGTH_LONG).show();
            player = null;
            refreshPlayer();
        }

        @Override
        public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loadedPlayer) {
            player = loadedPlayer;
            refreshPlayer();
        }
    };
    
    private YouTubeThumbnailLoader.OnThumbnailLoadedListener playerListener = new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {

        @Override
        public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {
        	LoadingDialog.dismissDialog();
            // Only three error reasons get a toast; any other reason just closes the dialog
            // without a message.
            switch (errorReason) {
			case UNKNOWN:
				Toast.makeText(getActivity(), AppResources.StringIds.toast_error_youtube_unknown, Toast.LENGTH_LONG).show();
				break;
			case INTERNAL_ERROR:
	            Toast.makeText(getActivity(), AppResources.StringIds.toast_error_youtube_internal, Toast.LENGTH_LONG).show();
	            break;
			case NETWORK_ERROR:
	            Toast.makeText(getActivity(), AppResources.StringIds.toast_error_youtube_network, Toast.LENGTH_LONG).show();
	            break;
			default:
	            break;
            }
        }

        @Override
        public void onThumbnailLoaded(YouTubeThumbnailView view, String video) {
        	if (loadingView != null)
        		loadingView.setVisibility(View.GONE);
        	if (playButton != null)
        		playButton.setVisibility(View.VISIBLE);
        	
        	LoadingDialog.dismissDialog();
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (callback != null)
				callback.release();
			
			// The arguments after videoId start playback at 0 ms, turn autoplay on and open the
			// player in lightbox mode.
			Intent intent = YouTubeStandalonePlayer.createVideoIntent(getActivity(), "YOUR_YOUTUBE_API_KEY", videoId, 0, true, true);
			
			// Zero means no result is wanted, so a plain startActivity is used. Any other value
			// lets the hosting screen receive the player's result under that code.
			if (requestCode != 0) {
				startActivityForResult(intent, requestCode);
			}
			else {
				startActivity(intent);
			}
		}
	};
	
    private void refreshPlayer() {
    	if (videoId != null && player != null) {
    		// The dialog may still be up from an earlier call, so it is shown only when it is not
    		// already showing.
    		if (!LoadingDialog.isShowing())
    			LoadingDialog.show(getActivity());
    		
            // The listener is set before setVideo so that the load result reaches playerListener.
            player.setOnThumbnailLoadedListener(playerListener);
            player.setVideo(videoId);
            
            if (loadingView != null)
                loadingView.setVisibility(View.VISIBLE);
            if (playButton != null)
                playButton.setVisibility(View.GONE);
        }
    	else {
            if (loadingView != null)
    			loadingView.setVisibility(View.VISIBLE);
    		if (playButton != null)
    			playButton.setVisibility(View.GONE);
    	}
    }
	
	public YouTubeVideoFragment() {
		super();
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}
	public void setCallback(WebViewHandler callback) {
		this.callback = callback;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
		refreshPlayer();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(AppResources.LayoutIds.fragment_youtube_video, container, false);
		
		loadingView = rootView.findViewById(AppResources.ViewIds.img_youtube_loading);
		playButton = rootView.findViewById(AppResources.ViewIds.img_youtube_play);
		thumbnailView = (YouTubeThumbnailView)rootView.findViewById(AppResources.ViewIds.img_youtube_thumb); 
		
		thumbnailView.setOnClickListener(clickListener);
		// The play button stays hidden until onThumbnailLoaded reveals it.
		playButton.setVisibility(View.GONE);
		// A loader left over from an earlier view is released before initialize obtains a new one
		// through onInitializationSuccess.
		if (player != null) {
			player.release();
			player = null;
		}
        thumbnailView.initialize("YOUR_YOUTUBE_API_KEY", thumbnailListener);
		
		return rootView;
	}

	@Override
	public void onDestroy() {
    	// Releases the loader obtained for the current view, if initialization succeeded.
    	if (player != null)
    		player.release();
		super.onDestroy();
	}

}
