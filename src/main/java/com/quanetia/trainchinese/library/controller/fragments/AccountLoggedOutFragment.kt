/*
 * Shows the logged-out account screen and forwards its create-account and log-in taps to the host,
 * which must implement the listener or attaching throws. On each resume it loads a looping preview
 * video asynchronously. Once the video is prepared, and only if the fragment is still resumed, it
 * starts playback and a handler loop that sets a caption from the playback position. Pausing
 * removes the pending caption callbacks.
 */
package com.quanetia.trainchinese.library.controller.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.quanetia.trainchinese.library.R
import com.yqritc.scalablevideoview.ScalableVideoView

class AccountLoggedOutFragment : Fragment() {

    /**
     * Kept apart from listener and never cleared in onDetach; onResume loads the video only when
     * this context has a non-null package name.
     */
    private var listenerContext:Context? = null
    private var listener: OnFragmentInteractionListener? = null
    private var videoCaptionHandler:Handler? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_account_logged_out, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.createAccountButton)!!.setOnClickListener {
            listener?.onAccountLoggedOutFragmentTappedCreateAccount()
        }
        requireView().findViewById<Button>(R.id.logInButton)!!.setOnClickListener {
            listener?.onAccountLoggedOutFragmentTappedLogIn()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listenerContext = context
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Fails the attach at once, so any host activity must implement the interface below.
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // After this, taps do nothing because listener is called with a safe call.
        listener = null
    }

    override fun onResume() {
        super.onResume()
        if (view != null && listenerContext?.packageName != null) {
            // Any exception while loading or preparing is swallowed, leaving the screen with no
            // video and no changing captions.
            try {
                requireView().findViewById<ScalableVideoView>(R.id.videoView)?.setRawData(R.raw.android_preview_hq)
                requireView().findViewById<ScalableVideoView>(R.id.videoView)?.setLooping(true)
                requireView().findViewById<ScalableVideoView>(R.id.videoView)?.prepareAsync {
                    // Preparation can finish after a pause or after the view is destroyed;
                    // requireView would throw on a null view, so nothing starts then.
                    if (!isResumed || view == null) return@prepareAsync
                    requireView().findViewById<ScalableVideoView>(R.id.videoView)!!.start()
                    // Handler() binds to the looper of the thread running this callback, and a new
                    // one replaces the field on every completed preparation.
                    videoCaptionHandler = Handler()
                    videoCaptionHandler?.postDelayed(videoCaptionRunnable, 50)
                }
            } catch (e:Exception) {
            }
        }
    }

    // Refreshes the caption every 500 ms while the preview video is playing
    private val videoCaptionRunnable: Runnable = object : Runnable {
        override fun run() {
            // The loop ends by itself once playback stops and restarts only after the next
            // completed preparation.
            if (requireView().findViewById<ScalableVideoView>(R.id.videoView)!!.isPlaying) {
                updateVideoCaption(requireView().findViewById<TextView>(R.id.captionTextView)!!, requireView().findViewById<ScalableVideoView>(R.id.videoView)!!.currentPosition)
                videoCaptionHandler?.postDelayed(this, 500)
            } else {
                return
            }
        }
    }

    override fun onPause() {
        super.onPause()
        videoCaptionHandler?.removeCallbacks(videoCaptionRunnable)
    }

    // Picks the caption for the given playback position in milliseconds
    fun updateVideoCaption(textView: TextView, elapsed: Int) {
        // A position of 12000 ms gives the second caption, and exactly 19000 ms gives the third.
        if (elapsed < 5000) {
            textView.setText(R.string.account_get_started_1)
        } else if (elapsed < 19000) {
            textView.setText(R.string.account_get_started_2)
        } else {
            textView.setText(R.string.account_get_started_3)
        }
    }

    interface OnFragmentInteractionListener {
        fun onAccountLoggedOutFragmentTappedLogIn()
        fun onAccountLoggedOutFragmentTappedCreateAccount()
    }
}
