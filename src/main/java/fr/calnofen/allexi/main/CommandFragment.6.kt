package fr.calnofen.allexi.main

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.google.android.gms.maps.OnMapReadyCallback
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.model.Spe
import fr.calnofen.allexi.utils.ThemeUtils
import fr.calnofen.allexi.utils.Utils

class CommandFragment : Fragment(), OnMapReadyCallback, LifecycleObserver {
    /**
     * Every view field is nullable and is only used through safe calls, so a view that has not
     * been bound is skipped without error.
     */
    private var mTypeBerlineText: TextView? = null
    private var mTypeMonospaceText: TextView? = null
    private var mTypeVanText: TextView? = null
    private var mTypePmrText: TextView? = null
    private var mTypeGreenText: TextView? = null
    private var mTypeBreakText: TextView? = null
    private var mTypeBerlineImage: ImageView? = null
    private var mTypeMonospaceImage: ImageView? = null
    private var mTypeVanImage: ImageView? = null
    private var mTypePmrImage: ImageView? = null
    private var mTypeGreenImage: ImageView? = null
    private var mTypeBreakImage: ImageView? = null
    private var mTypeBerlineCheck: ImageView? = null
    private var mTypeMonospaceCheck: ImageView? = null
    private var mTypeVanCheck: ImageView? = null
    private var mTypePmrCheck: ImageView? = null
    private var mTypeGreenCheck: ImageView? = null
    private var mTypeBreakCheck: ImageView? = null
    private var mTypeBerlineView: View? = null
    private var mTypeMonospaceView: View? = null
    private var mTypeVanView: View? = null
    private var mTypePmrView: View? = null
    private var mTypeGreenView: View? = null
    private var mTypeBreakView: View? = null
    /**
     * Holds the chosen vehicle specification. Null means no vehicle type is selected.
     */
    private var specifVehicle: Spe.Value? = null

    // Resets the colours, checks and backgrounds of all vehicle type options, then
    // highlights the chosen option and stores the matching vehicle specification.
    // Choosing the already selected type clears the selection.
    private fun selectVehicleType(vehicleType: Int?) {
        // This logs the state before the change; the log at the end shows the result.
        Utils.logd(
            "CommandFragment",
            "selectVehicleType() : vehicleType = $vehicleType - specifVehicle = ${specifVehicle?.label}"
        )

        // The value from ThemeUtils.getColorControlNormal is passed to ContextCompat.getColor as a
        // colour resource id, not as a colour value. requireActivity and requireContext throw if
        // the fragment is not attached, so this method must only run while attached.
        mTypeBerlineText?.setTextColor(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeBerlineImage?.setColorFilter(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        // GONE hides the check mark and frees its layout space. Only the selected option's check
        // is made VISIBLE again below.
        mTypeBerlineCheck?.visibility = View.GONE
        // Resource id 0 removes the background, undoing the background_option_button set when the
        // option was selected.
        mTypeBerlineView?.setBackgroundResource(0)

        mTypeBreakText?.setTextColor(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeBreakImage?.setColorFilter(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeBreakCheck?.visibility = View.GONE
        mTypeBreakView?.setBackgroundResource(0)

        mTypeMonospaceText?.setTextColor(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeMonospaceImage?.setColorFilter(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeMonospaceCheck?.visibility = View.GONE
        mTypeMonospaceView?.setBackgroundResource(0)

        mTypeVanText?.setTextColor(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeVanImage?.setColorFilter(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeVanCheck?.visibility = View.GONE
        mTypeVanView?.setBackgroundResource(0)

        mTypePmrText?.setTextColor(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypePmrImage?.setColorFilter(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypePmrCheck?.visibility = View.GONE
        mTypePmrView?.setBackgroundResource(0)

        mTypeGreenText?.setTextColor(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeGreenImage?.setColorFilter(
            ContextCompat.getColor(
                requireActivity(),
                ThemeUtils.getColorControlNormal(requireContext())
            )
        )
        mTypeGreenCheck?.visibility = View.GONE
        mTypeGreenView?.setBackgroundResource(0)
        // All six options are reset before this branch, so at most one option ends up highlighted
        // and a cleared selection shows none.
        when {
            // This toggle test runs before the id branches, so choosing the type that is already
            // stored clears it, and the reset above leaves every option unhighlighted. A null id
            // skips the test and falls through to the else branch.
            vehicleType != null && specifVehicle == getSpeVehicleFromId(vehicleType) -> {
                specifVehicle = null
            }
            // Each branch pairs one numeric id with one row of views and stores
            // getSpeVehicleFromId of that same id. The toggle test above only works if the id
            // passed in and the id used here agree.
            vehicleType == 22 -> {
                mTypeBerlineText?.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeBerlineImage?.setColorFilter(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeBerlineCheck?.visibility = View.VISIBLE
                mTypeBerlineView?.setBackgroundResource(R.drawable.background_option_button)
                specifVehicle = getSpeVehicleFromId(22)
            }
            vehicleType == 11 -> {
                mTypeBreakText?.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeBreakImage?.setColorFilter(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeBreakCheck?.visibility = View.VISIBLE
                mTypeBreakView?.setBackgroundResource(R.drawable.background_option_button)
                specifVehicle = getSpeVehicleFromId(11)
            }
            vehicleType == 12 -> {
                mTypeMonospaceText?.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeMonospaceImage?.setColorFilter(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeMonospaceCheck?.visibility = View.VISIBLE
                mTypeMonospaceView?.setBackgroundResource(R.drawable.background_option_button)
                specifVehicle = getSpeVehicleFromId(12)
            }
            vehicleType == 23 -> {
                mTypeVanText?.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeVanImage?.setColorFilter(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeVanCheck?.visibility = View.VISIBLE
                mTypeVanView?.setBackgroundResource(R.drawable.background_option_button)
                specifVehicle = getSpeVehicleFromId(23)
            }
            vehicleType == 4 -> {
                mTypePmrText?.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypePmrImage?.setColorFilter(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypePmrCheck?.visibility = View.VISIBLE
                mTypePmrView?.setBackgroundResource(R.drawable.background_option_button)
                specifVehicle = getSpeVehicleFromId(4)
            }
            vehicleType == 64 -> {
                mTypeGreenText?.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeGreenImage?.setColorFilter(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorAccent
                    )
                )
                mTypeGreenCheck?.visibility = View.VISIBLE
                mTypeGreenView?.setBackgroundResource(R.drawable.background_option_button)
                specifVehicle = getSpeVehicleFromId(64)
            }
            else -> {
                // A null or unrecognised id lands here, so it always clears the stored
                // specification and leaves all options in their reset state.
                specifVehicle = null
            }
        }

        // This logs the label after the when block. It prints "null" when the selection was
        // cleared or the id was not recognised.
        Utils.logd("CommandFragment", "Nouveau vehicule sélectionné - specifVehicle = ${specifVehicle?.label}")

    }

}
