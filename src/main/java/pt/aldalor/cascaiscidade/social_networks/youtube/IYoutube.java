/*
 * Receives the first page of videos and the token for the next.
 */
package pt.aldalor.cascaiscidade.social_networks.youtube;

import java.util.ArrayList;

public interface IYoutube {

    public void postExecuteMethod(ArrayList<VideoItem> response, String nextPageToken, boolean isChannel);

}
