/*
 * Shows Facebook and Google sign-in buttons inside a SigninActivity, sets their visibility and
 * order from a ThirdPartInfo, and turns taps into an analytics event plus an activity call.
 * Construction inflates the layout and registers this view as the click listener.
 * updateLoginButtons later applies visibility and order. Every lookup goes through findCachedView,
 * which keeps found views in a map, so onClick compares against the same button objects that
 * updateLoginButtons moves around.
 */
package com.zalrolix.wrenda.workflow.pages.account

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.alnoro.freeprints.utilities.networking.FreePrintsApi
import com.zalrolix.views.TextCapWordsButton
import com.zalrolix.wrenda.ViewIds
import com.zalrolix.wrenda.workflow.pages.account.ThirdPartConfig.ThirdPartInfo
import com.zalrolix.wrendafr.R

class ThirdPartSignView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
    View.OnClickListener {

    /**
     * This map is created on the first lookup and is keyed by view id.
     */
    private var buttonCache: HashMap<Int, View?>? = null
    private var activity: SigninActivity? = null

    init {
        // The cast throws ClassCastException unless the view is inflated with a SigninActivity
        // context.
        activity = context as SigninActivity
        setupViews()
    }

    fun setupViews() {
        LayoutInflater.from(context).inflate(R.layout.third_part_login_layout, this, true)
        (findCachedView(ViewIds.ButtonIds.loginFacebook) as TextCapWordsButton).setOnClickListener(this)
        (findCachedView(ViewIds.ButtonIds.loginGoogle) as TextCapWordsButton).setOnClickListener(this)
    }

    /**
     * Taps are ignored once the activity is finishing or destroyed. The tapped view is matched by
     * identity against the cached buttons. Facebook sends "facebook_click" and then calls
     * showNotificationDialog. Google sends "google_click" and then calls loginWithGoogle.
     */
    override fun onClick(v: View) {
        if (activity == null || activity!!.isFinishing || activity!!.isDestroyed) {
            return
        }

        when (v) {
            (findCachedView(ViewIds.ButtonIds.loginFacebook) as TextCapWordsButton) -> {
                FreePrintsApi.getsInstance()
                    .sendMarketCollectScreen("enter_screen", "facebook_click", null)
                activity!!.showNotificationDialog()
            }
            (findCachedView(ViewIds.ButtonIds.loginGoogle) as TextCapWordsButton) -> {
                FreePrintsApi.getsInstance()
                    .sendMarketCollectScreen("enter_screen", "google_click", null)
                activity!!.loginWithGoogle()
            }
        }
    }

    fun updateLoginButtons(thirdPartInfo: ThirdPartInfo) {
        // If neither provider is shown, the whole view becomes GONE and no "btn" event is sent.
        // Otherwise the event is sent on every call.
        if (thirdPartInfo.isFacebookShow || thirdPartInfo.isGoogleShow) {
            visibility = View.VISIBLE
            FreePrintsApi.getsInstance().sendMarketCollectScreen("enter_screen", "btn", null)
        } else {
            visibility = View.GONE
            return
        }

        (findCachedView(ViewIds.ButtonIds.loginFacebook) as TextCapWordsButton).visibility =
            if (thirdPartInfo.isFacebookShow) View.VISIBLE else View.GONE
        (findCachedView(ViewIds.ButtonIds.loginGoogle) as TextCapWordsButton).visibility =
            if (thirdPartInfo.isGoogleShow) View.VISIBLE else View.GONE

        // An empty listSort keeps whatever order the layout already has.
        if (thirdPartInfo.listSort.isEmpty()){
            return
        }
        (findCachedView(ViewIds.ButtonIds.loginButtonLayout) as LinearLayout).removeAllViews()

        // Only the first entry decides the order. "google" puts Google first, and any other value,
        // such as "facebook" or "apple", puts Facebook first. A hidden button stays in the layout,
        // only GONE.
        if (thirdPartInfo.listSort[0]=="google"){
            (findCachedView(ViewIds.ButtonIds.loginButtonLayout) as LinearLayout).addView(
                findCachedView(ViewIds.ButtonIds.loginGoogle) as TextCapWordsButton)

            (findCachedView(ViewIds.ButtonIds.loginButtonLayout) as LinearLayout).addView(
                findCachedView(ViewIds.ButtonIds.loginFacebook)  as TextCapWordsButton)
        }else{

            (findCachedView(ViewIds.ButtonIds.loginButtonLayout) as LinearLayout).addView(
                findCachedView(ViewIds.ButtonIds.loginFacebook)  as TextCapWordsButton)

            (findCachedView(ViewIds.ButtonIds.loginButtonLayout) as LinearLayout).addView(
                findCachedView(ViewIds.ButtonIds.loginGoogle) as TextCapWordsButton)
        }
    }

    /**
     * A null result is stored too, but get then returns null again, so a missing id is looked up
     * anew on every call.
     */
    fun findCachedView(i: Int): View? {
        if (buttonCache == null) {
            buttonCache = HashMap()
        }

        var view = buttonCache!!.get(i)
        if (view == null) {
            view = findViewById(i)
            buttonCache!!.put(i, view)
        }
        return view
    }
}
