/*
 * Reacts to button clicks in UserGuideActivity by closing the activity or opening a guide page
 * inside it.
 */
package vn.ixlavel.myassistant;

import android.view.View;

/**
 * action 0 and 1 both close the guide. Any other value opens the guide page picked by
 * WebPageUrls.resolve.
 */
public final class UserGuideClickListener implements View.OnClickListener {
    /**
     * Fixed at construction. Only 0 and 1 have their own branches; every other value opens the
     * page.
     */
    public final int action;
    public final UserGuideActivity activity;

    public UserGuideClickListener(UserGuideActivity userGuideActivity, int action) {
        this.action = action;
        this.activity = userGuideActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        UserGuideActivity userGuideActivity = this.activity;
        switch (this.action) {
            case 0: {
                userGuideActivity.finish();
                return;
            }
            case 1: {
                userGuideActivity.finish();
                return;
            }
            default: {
                // resolve gets the activity and two page names, and its result is handed straight
                // to openUrl.
                userGuideActivity.openUrl(WebPageUrls.resolve(userGuideActivity, "huongdan.html", "huongdan-en.html"));
                return;
            }
        }
    }
}
