/*
 * Event with one flag, showAdsAfterClose. The no-argument constructor leaves it false, the same as
 * passing false.
 */
package lordario.good_songs.events;

public class OnRewardVideoPremiumShowEvent {
    private boolean showAdsAfterClose;

    public OnRewardVideoPremiumShowEvent() {

    }

    public OnRewardVideoPremiumShowEvent(boolean showAdsAfterClose) {
        this.showAdsAfterClose = showAdsAfterClose;
    }

    public boolean isShowAdsAfterClose() {
        return showAdsAfterClose;
    }
}
