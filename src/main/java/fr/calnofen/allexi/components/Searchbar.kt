/*
 * Wraps a search bar view that holds a departure and an arrival text view, and keeps the chosen
 * start and end places in step with the text shown. The text views and progress bars start null
 * and are supplied later by setAdresses and setProgresses; until then, place setters, hints and
 * progress toggles only update stored state or do nothing. Tapping either field copies its text
 * into the fragment's address edit text and sets CommandFragment.IS_SEARCHING_FROM to mark which
 * end is being searched. It then switches the fragment into address search and hides the bar with
 * an animation.
 */
package fr.calnofen.allexi.components

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.TextView
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.main.CommandFragment
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.PlaceUtils
import fr.calnofen.allexi.utils.Variables

class Searchbar(
    private val mFragment: CommandFragment,
    private val mView: View
) {
    private var mPlaceStart: PlaceModel? = null
    private var mPlaceEnd: PlaceModel? = null
    private var mDepart: TextView? = null
    private var mArrivee: TextView? = null
    /**
     * Set to false at the start of setHidden, so it can read false while the disappear animation
     * is still playing.
     */
    var isVisible = false
        private set
    private var mProgressDepart: ProgressBar? = null
    private var mProgressArrivee: ProgressBar? = null

    /**
     * Setting a place also rewrites the departure text from PlaceUtils.getFormatedAddress; before
     * setAdresses, only the stored place changes.
     */
    var startPlace: PlaceModel?
        get() = mPlaceStart
        set(placeStart) {
            mPlaceStart = placeStart
            mDepart?.text = PlaceUtils.getFormatedAddress(mPlaceStart)
        }

    var endPlace: PlaceModel?
        get() = mPlaceEnd
        set(placeEnd) {
            mPlaceEnd = placeEnd
            mArrivee?.text = PlaceUtils.getFormatedAddress(mPlaceEnd)
        }

    fun resetStartPlace() {
        mDepart?.text = ""
        mPlaceStart = null
    }

    /**
     * Clearing the arrival text fires the watcher added in setAdresses, which calls hidePrice on
     * the fragment.
     */
    fun resetEndPlace() {
        mArrivee?.text = ""
        mPlaceEnd = null
    }

    fun setDepartHint(text: String) {
        mDepart?.hint = text
    }

    fun setArriveeHint(text: String) {
        mArrivee?.hint = text
    }

    /**
     * Before setAdresses this yields the four-letter string "null", because toString is applied to
     * a null reference.
     */
    val arriveeText: String
        get() = mArrivee?.text.toString()

    /**
     * Also true while no departure view has been attached.
     */
    val isDepartEmpty: Boolean
        get() = mDepart?.text.isNullOrEmpty()

    val isArriveeEmpty: Boolean
        get() = mArrivee?.text.isNullOrEmpty()

    fun setVisible() {
        // When not logged in the call does nothing and isVisible stays false.
        if (!Variables.IS_LOGGED_IN) return
        if (!isVisible) {
            isVisible = true
            mView.visibility = View.VISIBLE
            val animation =
                AnimationUtils.loadAnimation(mFragment.context, R.anim.searchbar_appear)
            mView.startAnimation(animation)
        }
    }

    fun setHidden() {
        if (isVisible) {
            isVisible = false
            val animation =
                AnimationUtils.loadAnimation(mFragment.context, R.anim.searchbar_disappear)
            mView.startAnimation(animation)
            // GONE is applied only when the animation ends, so the view stays drawn while it fades
            // out.
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    mView.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        }
    }

    /**
     * Skips the animation and hides at once.
     */
    fun fastHide() {
        mView.visibility = View.GONE
        isVisible = false
    }

    fun setProgresses(depart: ProgressBar, arrivee: ProgressBar) {
        mProgressDepart = depart
        mProgressArrivee = arrivee
    }

    fun setDepartProgressVisible() {
        // INVISIBLE keeps the text view's layout space, so the bar does not shift while the
        // spinner shows.
        mDepart?.visibility = View.INVISIBLE
        mProgressDepart?.visibility = View.VISIBLE
    }

    fun setDepartProgressHidden() {
        mDepart?.visibility = View.VISIBLE
        mProgressDepart?.visibility = View.INVISIBLE
    }

    fun setArriveeProgressVisible() {
        mArrivee?.visibility = View.INVISIBLE
        mProgressArrivee?.visibility = View.VISIBLE
    }

    fun setArriveeProgressHidden() {
        mArrivee?.visibility = View.VISIBLE
        mProgressArrivee?.visibility = View.GONE
    }

    fun setAdresses(depart: TextView, arrivee: TextView) {
        mDepart = depart
        mArrivee = arrivee

        // Start Text.
        mDepart?.setOnClickListener {
            CommandFragment.IS_SEARCHING_FROM = true
            // The listener is registered only on the view just assigned, so mDepart is non-null
            // here.
            mFragment.mAddressEditText?.setText(mDepart!!.text.toString())
            // Puts the cursor after the copied text; a missing edit text falls back to position 0.
            mFragment.mAddressEditText?.setSelection(mFragment.mAddressEditText?.length() ?: 0)
            mFragment.setSearchAddress(true, false)
            setHidden()
        }

        // Dest Text.
        mArrivee?.setOnClickListener {
            CommandFragment.IS_SEARCHING_FROM = false
            mFragment.mAddressEditText?.setText(mArrivee!!.text.toString())
            mFragment.mAddressEditText?.setSelection(mFragment.mAddressEditText?.length() ?: 0)
            mFragment.setSearchAddress(true, false)
            setHidden()
        }
        // Fires on every arrival change, including resetEndPlace and the endPlace setter.
        mArrivee?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Only an emptied arrival field hides the price; nothing here shows it again.
                if (mArrivee?.length() == 0) mFragment.hidePrice()
            }
        })
    }
}
