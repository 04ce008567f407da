/*
 * Receives a follow-up page of videos, or null after a cancel.
 */
package pt.aldalor.cascaiscidade.social_networks.youtube;

import java.util.ArrayList;

public interface IYoutubeUpdate {
	
	public void postUpdateExecute(ArrayList<VideoItem> response, String nextPageToken, boolean isChannel);

}
